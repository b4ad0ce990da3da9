/*
 * Hosts AppsBuilderFragmentWebView in R.id.realtabcontent of the tabview layout.
 */
package com.torvador;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows AppsBuilderFragmentWebView, with this activity's extras as its arguments.
 */
public class AppsBuilderWebView extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabview);
		// After recreation the fragment manager restores the fragment, so it is added only on a
		// fresh start.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
			.add(R.id.realtabcontent, Fragment.instantiate(this, AppsBuilderFragmentWebView.class.getName(), getIntent().getExtras())).commit();
	}
}
