package com.torvador;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The home. Without tabs it shows the categories page in R.id.realtabcontent; with tabs, one tab
 * for each category, the chosen one's page there.
 */
public class AppsBuilderTabView extends FragmentActivity implements View.OnClickListener {
	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabview);
		app = (AppsBuilderApplication) getApplication();
		// Read before isTab: loading the app JSON is what turns the tabs on.
		JSONArray categories = app.getInfos(this).optJSONArray("categories");
		if (!app.isTab()) {
			if (savedInstanceState == null)
				show(AppsBuilderFragmentCategory.class.getName(), getIntent().getExtras());
			return;
		}
		app.setFixedMenu(true);
		ViewGroup tabs = (ViewGroup) findViewById(R.id.tabs);
		for (int i = 0; i < categories.length(); i++) {
			Button tab = new Button(this);
			tab.setText(categories.optJSONObject(i).optString("nome"));
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(this);
			tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if (savedInstanceState == null && categories.length() > 0)
			onClick(tabs.getChildAt(0));
	}

	/** Shows the tab's category as a home page. */
	@Override
	public void onClick(View tab) {
		ArrayList<Integer> path = new ArrayList<Integer>();
		path.add((Integer) tab.getTag());
		Bundle bundle = Utility.getClass(this, app.getCategory(this, path), path);
		if (bundle == null)
			return;
		bundle.putBoolean("home", true);
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		show(bundle.getString("class"), bundle);
	}

	private void show(String fragmentClass, Bundle arguments) {
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, Fragment.instantiate(this, fragmentClass, arguments)).commit();
	}
}
