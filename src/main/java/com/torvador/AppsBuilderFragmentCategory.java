/*
 * Shows one page of the category tree: the "category" argument, a path of child positions, picks a
 * node from the application, and the node's own layout (or the app-wide one) decides between a
 * plain ListView and a panel or grid view built by AppsBuilderAdapter. After the view exists,
 * onActivityCreated runs the auth check with a handler given this fragment. onPrepareLayout then
 * picks the items: the root "categories" array, a node's "child" array, or a downloaded feed. An
 * AsyncTask's onPostExecute calls setData to fill the view on the main thread. Tapping an item
 * extends the path by its position and replaces the tab content with the page class that
 * Utility.getClass names, adding it to the back stack.
 */
package com.torvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields set in onCreateView and setLayout are read by all later callbacks, so those must run
 * first; categories stays null until onPrepareLayout assigns it.
 */
public class AppsBuilderFragmentCategory extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener{
    private View view;
    private JSONObject infos;
    private JSONObject feed;
    private JSONArray categories;
    private JSONObject layoutoption;
    /**
     * Resolved layout name, tested by prefix: "lowpanel…", "grid…" and exactly "list1" take the
     * panel path, anything else takes the ListView path.
     */
    private String layout;
    private AppsBuilderAdapter adapter;
    /**
     * Path of child positions from the root to this page, empty for the root; categoryClick copies
     * it and appends one index per level.
     */
    private ArrayList<Integer> category;
    private boolean isHome;
    private String title;
    private AppsBuilderApplication app;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    private TextView progressMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (AppsBuilderApplication) getActivity().getApplication();
        isHome = getArguments().getBoolean("home", false);
        category = new ArrayList<Integer>();
        // A missing "category" argument leaves the path empty.
        ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
        if (c != null)
            category.addAll(c);
        
        infos = app.getCategory(getContext(), category);
        title = infos.optString("nome", null);
        layout = infos.optString("layout",null);
        layoutoption = infos.optJSONObject("layoutoption");
        // App-wide layout, or "list" when the app infos have none.
        String glayout = ( app.getInfos(getContext())).optString("layout", "list");
        // The category's own layout wins; without one the app-wide value is used, except that
        // "lowpanel…" becomes "list". E.g. global "grid" gives "grid", and global "lowpanel2"
        // gives "list".
        if(layout == null){
            if(glayout.startsWith("lowpanel")){
                layout = "list";
            }
            else{
                layout = glayout;
            }
        }
        
        setLayout(inflater, container);
        
        // The home page uses the "header"/"bg" backgrounds; deeper pages use "header2"/"bg2" and
        // also get the header from Utility.setHeader.
        if(isHome){
            Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
        }
        else{
            Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
            Utility.setHeader(getActivity(), view); 
        }
        if(title != null){
            TextView t = (TextView)view.findViewById(R.id.title);
            t.setText(title);        
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing "pageoption" throws here and leaves auth null, which is still passed to
        // checkForAuth.
        JSONObject auth = null;
        try {
            auth = infos.getJSONObject("pageoption").optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        // The handler receives this fragment as its OnPrepareLayoutListener; nothing else in this
        // class calls onPrepareLayout.
        Handler handler = new AppsBuilderApplication.AuthHandler(getContext(), this);
        Utility.checkForAuth(getActivity(), auth, handler);
    }

    /**
     * Inflates the view for the resolved layout and puts a progress view inside it as the loading
     * and empty indicator. The panel, grid and list1 branches only place it under
     * android.R.id.empty, while the ListView branch also creates the adapter and registers the
     * indicator as the list's empty view.
     */
    protected void setLayout(LayoutInflater inflater, ViewGroup container) {
        // A "list…" layout whose options fail checkForLayoutList is drawn as "list1", which then
        // takes the panel branch below.
        if(layout.startsWith("list") && !Utility.checkForLayoutList(layoutoption)){
            layout = "list1";
        }
        if(layout.startsWith("lowpanel")){
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(android.R.id.empty), false);
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
            root.addView(emptyView);
        }    
        else if(layout.startsWith("grid") || layout.equalsIgnoreCase("list1")){
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(android.R.id.empty), false);
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
            root.addView(emptyView);
        }
        else{
            view = inflater.inflate(R.layout.listview, container, false);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            // categories is not loaded yet here; setData later hands the items to this same
            // adapter through setItems.
            adapter = new AppsBuilderAdapter(getActivity(), categories, layoutoption, R.layout.listitem, false);
            if(layoutoption != null){
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if(layoutoption.has("bgcolor")){
                        String bgcolor = layoutoption.getString("bgcolor");
                        // bgalpha defaults to fully opaque; any exception while reading or
                        // converting the colour leaves the adapter's default background.
                        double opacity = layoutoption.optDouble("bgalpha", 1);
                        adapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }
            
            emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(R.id.items), false);
            ViewGroup root = (ViewGroup) view.findViewById(R.id.items);
            root.addView(emptyView);
            listView.setEmptyView(emptyView);
         }
        // Every branch above has set emptyView, so the spinner and message are looked up inside
        // it.
        progressBar = (ProgressBar)emptyView.findViewById(android.R.id.progress);
        // A brightness result of 0 selects the dark spinner drawable, and any other value selects
        // the light one.
        if( Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0){
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
        }
        else{
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
        }
        progressMessage = (TextView)emptyView.findViewById(R.id.message);
    }
    
    /**
     * Runs on the main thread from the tasks' onPostExecute and needs categories set. An empty
     * array keeps the empty view showing, with the spinner hidden and an "Item empty..." message.
     * Panel and grid layouts build a new adapter on each call; the plain list reuses the one from
     * setLayout. A page left before its data arrived has no activity any more and shows nothing.
     */
    public void setData(){
        if (getActivity() == null)
            return;
        
        if(categories.length()>0){
            Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
        }
        else{
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressMessage.setText("Item empty...");
        }
        // Panel and grid layouts get a fresh adapter whose setGridLayout receives this fragment,
        // which implements the click and touch listeners handled in onClick and onTouch.
        if(layout.startsWith("lowpanel")){
            adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false);
            adapter.setItems(categories);
            adapter.setGridLayout(getActivity(), view, layout, this);
        } 
        else if(layout.startsWith("grid") || layout.equalsIgnoreCase("list1")){
            // list1 shares the grid path but uses the list row layout for its items.
            if(layout.startsWith("grid")){
                adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false);                
            } 
            else{                
               adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.listitem, false);
            }
            adapter.setItems(categories);
            adapter.setGridLayout(getActivity(), view, layout, this);
        }
        else{
            // Reuses the adapter built in setLayout and registers the item listener again before
            // binding.
            ListView listView = (ListView) view.findViewById(android.R.id.list); 
            listView.setOnItemClickListener(this);
            adapter.setItems(categories);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the home page adds the reload and info menu; other pages defer to Fragment, which
        // adds no items.
        if(isHome){
            inflater.inflate(R.menu.homemenu, menu);
        }
        else{
            super.onCreateOptionsMenu(menu, inflater);
        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
           case R.id.reload: 
                // Restarts at the splash screen; with FLAG_ACTIVITY_CLEAR_TOP, a splash instance
                // already in the task has the activities above it finished.
                Intent i = new Intent(getActivity().getBaseContext(), AppsBuilderSplash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
           case R.id.info:                
            // These locals shadow the fields, so the info text comes from the app-wide infos, not
            // from this category. A missing "info" key is caught and no dialog is shown.
            AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
            JSONObject infos = app.getInfos(getContext());
            try {
                String info = infos.getString("info");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(info);
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {                
                e.printStackTrace();
            } 
                break;
           default:           
            flag = super.onOptionsItemSelected(item);             
        }
        return flag;
    }

    public void categoryClick(int position){
        // Works on a copy so this page's own path stays unchanged; e.g. path [2] and position 3
        // give [2, 3] for the new page.
        ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
        cat.add(position);
        try {
            // A position outside categories throws JSONException. An unknown class name leaves
            // fragmentClass null, so newInstance throws NullPointerException. Both are caught
            // below and nothing opens.
            JSONObject elem = categories.getJSONObject(position);
            
            Bundle bundle = Utility.getClass(getActivity(), elem, cat);
            Fragment fragment = null;
            try {
                Class<?> fragmentClass = null;
                try {
                    fragmentClass = Class.forName(bundle.getString("class"));
                } catch (ClassNotFoundException e) {                    
                    e.printStackTrace();
                }             
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // The arguments are the bundle from Utility.getClass, which was built from the
            // extended path.
            fragment.setArguments(bundle);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.realtabcontent, fragment);
            // Back then returns to this page instead of leaving the tab.
            ft.addToBackStack(null);
            ft.commit();
            // Runs the replace at once instead of on a later pass of the main loop.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        } catch(NullPointerException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        categoryClick(position);        
    }

    @Override
    public void onClick(View v) {
        // Views using this listener must carry their item position as an Integer tag; any other
        // tag type throws ClassCastException, and a missing tag throws NullPointerException.
        int position = (Integer)v.getTag();
        categoryClick(position);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // dim the touched view while pressed, restore it otherwise
        if (((event.getAction() & MotionEvent.ACTION_DOWN) <= 0) && (((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0))){
            if(Utility.hasHoneycomb())
               v.setAlpha(0.4f);

        }
        else{
            if(Utility.hasHoneycomb())
            v.setAlpha(1.0f);
        }
        v.invalidate();
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    /**
     * Returns the hosting activity, which is null once the fragment is detached; setData checks
     * for this case.
     */
    private Activity getContext() {
        return getActivity();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Each call commits a new transaction; commit is asynchronous, so the show or hide takes
        // effect when the manager next runs its pending transactions.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(this);
        ft.commit();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this);
        ft.commit();
    }

    @Override
    public void onPrepareLayout() {
        try {
            
            // The home page outside tab mode lists the root "categories" array. Otherwise, a node
            // whose option has type "xml" and urltype "feeds" downloads its items, and any other
            // node lists its "child" array. A missing array throws JSONException, which is caught,
            // so setData never runs and the loading indicator stays.
            if(isHome && !app.isTab()){
                categories = infos.getJSONArray("categories");
                // No work is done in the background here; the task only makes setData run from
                // onPostExecute, as it does after a real download.
                new SimulateDownloadTask().execute();
            }
            else{
                JSONObject option = infos.optJSONObject("option");
                boolean isFeeds = false;
                if (option != null) {
                    String type = option.optString("type", null);
                    if (type != null) {
                        if (type.equals("xml")) {
                            if (option.optString("urltype").equals("feeds")) {
                                isFeeds = true;
                            }
                        }
                    }
                }
                if(isFeeds){
                    new DownloadTask().execute(option.getString("url"));
                }
                else{ 
                    categories = infos.getJSONArray("child");
                    new SimulateDownloadTask().execute();
                }
            }            
        } catch (JSONException e) {
            e.printStackTrace();
        }     
    }
    
    private class SimulateDownloadTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
           // Returns at once with true, so onPostExecute always calls setData.
           return true;           
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if(result)
            setData();
        }        
    }

    private class DownloadTask extends AsyncTask<String, Integer, JSONArray>  {
        
        @Override
        protected JSONArray doInBackground(String... urls) {            
            JSONArray array = null;
            // Emptied first so a failed parse or a feed without items leaves no stale items behind
            // and shows the empty message.
            categories = new JSONArray();
            try {
               
                    // Runs off the main thread: the feed is built by JSONManager from this
                    // category's infos and the current location, and its items are passed with
                    // this page's path to app.addTree.
                    feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));                
                    categories = feed.getJSONArray("items");
                    app.addTree(getActivity(), category, categories);
                    array = categories;
            } catch (JSONException e) {
                e.printStackTrace();
            }           
            return array;
        }  
        
        @Override
        protected void onPostExecute(JSONArray items) {            
            // Ignores the returned array and reads the categories field instead, which holds the
            // feed items or the empty array.
            setData();
        }        
    }
}
