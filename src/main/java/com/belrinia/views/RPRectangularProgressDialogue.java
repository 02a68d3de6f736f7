/*
 * A dialog with a square panel, 65% of the device width, centered in a layout that holds a
 * ProgressBar and a message. A tap on the panel's container cancels the dialog only after
 * setCancelable(true). setMax and publishProgress forward to the bar. The layout is set in each
 * constructor, so the message setter can run straight after construction.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPRectangularProgressDialogue extends Dialog implements View.OnClickListener{

	private ProgressBar progressBar;
	/**
	 * Holds the last value given to setCancelable. It is false until then, so taps on the
	 * container do nothing by default.
	 */
	private boolean isCancelable = false;

	public RPRectangularProgressDialogue(Context context, int theme) {
		super(context, theme);
		initUI(context);
	}

	protected RPRectangularProgressDialogue(Context context,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initUI(context);
	}

	public RPRectangularProgressDialogue(Context context) {
		super(context);
		initUI(context);
	}

	private void initUI(Context context){
		setContentView(R.layout.dialog_rectamgular_progress_layout);
		RelativeLayout container = (RelativeLayout) findViewById(R.id.layout_background);
		// The click listener goes on the container view; onClick checks this id before cancelling.
		findViewById(R.id.progress_bar_container).setOnClickListener(this);

		int w = RPUtility.getDeviceWidthAndHeight(context, 0);
		// For a width of 1080, the panel is 702 px square. Both sides use the same value, so the
		// panel is square.
		w = (int)(w * 0.65f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,w);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		container.setLayoutParams(params);

		progressBar = (ProgressBar) findViewById(R.id.progressBar_enter_phone_number);
		setProgressColor(getContext().getResources().getColor(R.color.CCWhite));
	}

	public void setUIElement(String text) {	
		RPCustomTextView tvProgressText = (RPCustomTextView) findViewById(R.id.tv_dialog_progress_text);
		// The text view is adjusted from the message before the message is set.
		RPUtility.setDialogAndToastTextViewSize(tvProgressText, text);
		tvProgressText.setText(text);
	}

	public void setUIBackground(){

	}

	public void setProgressDrawable(Drawable d){
		progressBar.setProgressDrawable(d);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		isCancelable = flag;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.progress_bar_container){
			if(isCancelable){
				cancel();
			}
		}
	}

	public void setProgressColor(int progressColor){
	}

	public void setMax(int max){
		// The null checks skip the call when the layout has no bar with the expected id.
		if(progressBar != null){
			progressBar.setMax(max);
		}
	}

	public void publishProgress(int progress){
		if(progressBar != null){
			progressBar.setProgress(progress);
		}
	}
}
