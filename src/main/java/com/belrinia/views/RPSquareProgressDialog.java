/*
 * A progress dialog whose panel is a centred square sized from the device metric, with an optional
 * message and a switchable colour scheme. initUI builds the layout, sizes the panel and starts
 * with a CCWhite spinner. Tapping the progress area cancels the dialog only when isCancelable is
 * true. The overridden setCancelable keeps that flag in step with Dialog's own cancelable state.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

/**
 * Use to show progress dialog
 */
public class RPSquareProgressDialog extends Dialog implements View.OnClickListener {

	private RPProgressBar progressBar;
	/**
	 * False unless it is set by the protected constructor or by setCancelable, so by default a tap
	 * does nothing.
	 */
	private boolean isCancelable = false;
	
	public RPSquareProgressDialog(Context context) {
		super(context);
		initUI(context);
	}

	public RPSquareProgressDialog(Context context, int theme) {
		super(context, theme);
		initUI(context);
	}

	protected RPSquareProgressDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		// Set explicitly here so the tap handler matches the constructor argument.
		isCancelable = cancelable;
		initUI(context);
	}
	 
	private void initUI(Context context){
		setContentView(R.layout.dialog_progress_layout);
		RelativeLayout container =  (RelativeLayout) findViewById(R.id.layout_background);
		View touchView =  findViewById(R.id.progress_bar_container);
		touchView.setOnClickListener(this);
		
		// The side is 65% of RPUtility.getDeviceWidthAndHeight(context, 0); for a value of 1080
		// this gives (int) 702.0 = 702 pixels, used for both width and height.
		int w = (int) (RPUtility.getDeviceWidthAndHeight(context, 0) * 0.65f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,w);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(params);              
		progressBar = (RPProgressBar) findViewById(R.id.progressBar_enter_phone_number);
		setProgressColor(getContext().getResources().getColor(R.color.CCWhite));
	}
	
	public void setUIElement(String message){
		RPCustomTextView tvMessage = (RPCustomTextView) findViewById(R.id.tv_dialog_progress_text);
		// The text size is adjusted for the message before the text is set; the view is looked up
		// on every call.
		RPUtility.setDialogAndToastTextViewSize(tvMessage, message);
		tvMessage.setText(message);
	}
	
	  /**
	    * Switches to the white background with green text and progress
	    */
	public void setUIBackground(){
		RelativeLayout container =  (RelativeLayout) findViewById(R.id.layout_background);
		container.setBackgroundResource(R.drawable.shape_round_corner_white_bg);
		((RPCustomTextView) findViewById(R.id.tv_dialog_progress_text)).setTextColor(getContext().getResources().getColor(R.color.BaseGreen));
		setProgressColor(getContext().getResources().getColor(R.color.BaseGreen));
	}
	
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		// Mirrors the flag so that onClick follows the same rule as back-press cancelling.
		isCancelable = flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.progress_bar_container:
			if(isCancelable){
				// cancel, rather than dismiss, so any cancel listener given to the constructor
				// also runs.
				cancel();
			}
		     break;
		}	
	}
	
	public void setProgressColor(int progressColor){
		progressBar.setProgressColor(progressColor);
	}
}
