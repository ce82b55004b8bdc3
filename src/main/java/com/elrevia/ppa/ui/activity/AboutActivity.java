/*
 * Shows the about screen from its layout and closes it when the back icon is tapped. Slide-back
 * stays off because the inherited flag defaults to false.
 */
package com.elrevia.ppa.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.elrevia.ppa.R;
import com.elrevia.ppa.ui.widget.Icon;

public class AboutActivity extends BaseActivity {
	private Icon backIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initBackButton();
	}

	private void initBackButton() {
		backIcon = findViewById(R.id.tv_back);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
