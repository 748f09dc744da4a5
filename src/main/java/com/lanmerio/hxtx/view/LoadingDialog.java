/*
 * A title-less dialog that shows a spinner with a message to its right, built in code.
 */
package com.lanmerio.hxtx.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 等待框：转圈和提示文字
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout vLayout = new LinearLayout(context);
		// The default horizontal orientation puts the text to the right of the spinner, both
		// centered vertically.
		vLayout.setGravity(Gravity.CENTER_VERTICAL);
		// 16 dp in pixels, e.g. 32 px at density 2, used around the row and between spinner and
		// text.
		int vPadding = (int) (16 * context.getResources().getDisplayMetrics().density);
		vLayout.setPadding(vPadding, vPadding, vPadding, vPadding);
		vLayout.addView(new ProgressBar(context));
		TextView vMessage = new TextView(context);
		vMessage.setPadding(vPadding, 0, 0, 0);
		vMessage.setText(message);
		vLayout.addView(vMessage);
		setContentView(vLayout);
	}
}
