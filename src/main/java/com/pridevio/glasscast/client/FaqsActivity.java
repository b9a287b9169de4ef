/*
 * Only shows the faqs layout; it reads nothing from its intent and keeps no state.
 */
package com.pridevio.glasscast.client;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's questions and answers.
 */
public class FaqsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faqs);
	}
}
