/*
 * A dialog that shows a fixed progress layout. Each constructor sets the content view, so the two
 * setters can find the layout's views right away. setUIElement changes the message.
 * setUIBackground switches to a white rounded background with green text.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

import com.belrinia.R;

public class RPProgressDialog extends Dialog {

	public RPProgressDialog(Context context, int theme) {
		super(context, theme);
		initUI();
	}

	protected RPProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initUI();
	}

	public RPProgressDialog(Context context) {
		super(context);
		initUI();
	}

	private void initUI(){
		setContentView(R.layout.dialog_progress_layout);
	}
	
	public void setUIElement(String text){
		// The layout must contain an RPCustomTextView with this id, or the cast or the setText
		// call fails.
		RPCustomTextView tvProgressText = (RPCustomTextView) findViewById(R.id.tv_dialog_progress_text);
		tvProgressText.setText(text);
	}
	
	public void setUIBackground(){
		
		// The layout must have a RelativeLayout with this id for the background to be swapped.
		RelativeLayout layoutBackground = (RelativeLayout) findViewById(R.id.layout_background);
		layoutBackground.setBackgroundResource(R.drawable.shape_round_corner_white_bg);
		
		RPCustomTextView tvProgressText = (RPCustomTextView) findViewById(R.id.tv_dialog_progress_text);
		tvProgressText.setTextColor(getContext().getResources().getColor(R.color.BaseGreen));
	}
}
