/*
 * Sizes the window as a dialog: full width on displays up to 900 pixels wide and a fixed 700
 * pixels on wider ones, with the height always wrapping its content.
 */
package com.bravatra.eljay;

import android.content.Context;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ExpandingDialogActivity extends SherlockFragmentActivity {
	public void setDialogParams() {
		WindowManager w = (WindowManager) getSystemService(
			Context.WINDOW_SERVICE
		);
		
		Display d = w.getDefaultDisplay();
		
		int width = ViewGroup.LayoutParams.FILL_PARENT;
		
		if (d.getWidth() > 900) {
			width = 700;
		}
		
		getWindow().setLayout(
			width,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
	}
}
