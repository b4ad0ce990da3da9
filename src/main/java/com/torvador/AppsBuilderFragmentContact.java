/*
 * Shows a category page of contact entries as a list and opens each tapped entry with an
 * ACTION_VIEW intent. onCreateView resolves the node from the "category" path argument and sets
 * the title and backgrounds, and onActivityCreated runs the auth check with a handler given this
 * fragment. onPrepareLayout reads the entries from the node's option "values" array and binds the
 * adapter. onItemClick indexes into that same array by the tapped position.
 */
package com.torvador;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentContact extends Fragment implements AdapterView.OnItemClickListener, AppsBuilderApplication.OnPrepareLayoutListener {
    private View view;
    private JSONObject infos;
    /**
     * Entries read in onPrepareLayout; each must have "type" and "value" strings for onItemClick
     * to act on it.
     */
    private JSONArray items;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.listview, container, false);
        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
        ArrayList<Integer> category = new ArrayList<Integer>();
        ArrayList<Integer> c = getArguments().getIntegerArrayList("category");  
        // Defaults to false; true picks the "header"/"bg" backgrounds, and false picks
        // "header2"/"bg2" plus the header from Utility.setHeader.
        Boolean isHome = getArguments().getBoolean("home", false);
        if (c != null)
            category.addAll(c);
        
        infos = app.getCategory(getActivity(), category);
        String title = infos.optString("nome", null);
        if(title != null){
            TextView t = (TextView)view.findViewById(R.id.title);
            t.setText(title);        
        }
        JSONObject layoutoption = infos.optJSONObject("layoutoption");
        if(isHome){
            Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
        }
        else{
            Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
            Utility.setHeader(getActivity(), view);
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        JSONObject auth = null;
        try {
            // Without "pageoption", auth stays null and is still handed to checkForAuth.
            auth = infos.getJSONObject("pageoption").optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
        Utility.checkForAuth(getActivity(), auth, handler);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

        try {
            // An entry without "type" or "value" throws JSONException, which is caught below, so
            // the tap does nothing.
            JSONObject it = items.getJSONObject(position);
            String type = it.getString("type");
            String value = it.getString("value");
            // Types other than phone, sms, mail and map use the value itself as the URI. E.g. a
            // map entry with value "Main St 1" gives the query q=Main%20St%201.
            String url = value;
            if(type.equals("phone")){
                url = "tel:"+value;
            }
            else if(type.equals("sms")){
                url = "sms:"+value;
            }
            else if(type.equals("mail")){
                url = "mailto:"+value;
            }
            else if(type.equals("map")){
                url = "http://maps.google.com/?q="+Uri.encode(value);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            // Nothing on the device opens this kind of entry, so the tap does nothing.
            e.printStackTrace();
        }

    }

    @Override
    public void onPrepareLayout() {
        try {
            // If option or its values array is missing, the list gets no adapter, but the ad setup
            // after the try still runs.
            items = infos.getJSONObject("option").getJSONArray("values");    
            ListView listView = (ListView) view.findViewById(android.R.id.list); 
           
            JSONObject layoutoption = infos.optJSONObject("layoutoption");
            AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getActivity(), items, layoutoption, R.layout.listitem, false);
            if(layoutoption != null){
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if(layoutoption.has("bgcolor")){
                        String bgcolor = layoutoption.getString("bgcolor");
                        double opacity = layoutoption.optDouble("bgalpha", 1);
                        feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }          
            // Rows take their title from the entry's "name" and their description from its
            // "value", with "feed_title" and "feed_desc" passed alongside as the second keys.
            feedAdapter.setTitleKeys("name", "feed_title");
            feedAdapter.setDescriptionKeys("value", "feed_desc");
            feedAdapter.setContactImg(true);
            listView.setAdapter(feedAdapter);
            listView.setOnItemClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utility.setAdv(getActivity(), view);
    }
}
