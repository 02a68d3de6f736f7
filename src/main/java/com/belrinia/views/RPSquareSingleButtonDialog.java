/*
 * The square form of the one-button message dialog: its container is a centred square sized from
 * the device metric, and the message text is sized to fit before it is shown. Each constructor
 * runs initUI to inflate the layout, fix the container size, look up the views and turn off
 * cancelling. The only close path for the user is the OK button; dialogType is a caller-owned tag
 * that the dialog never reads.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPSquareSingleButtonDialog extends Dialog  implements View.OnClickListener{

	public static final int DIALOG_TYPE_DEFAULT = -1;
	public static final int DIALOG_TYPE_INTERNET_ERROR = 0;
	public static final int DIALOG_TYPE_LOCATION_SERVICES = 1;
	private RelativeLayout container;

	private int dialogType = DIALOG_TYPE_DEFAULT;
	private RPCustomTextView tvTitle = null;
	private RPCustomTextView tvMessage = null;
	private ImageButton tvButton = null;
	
	public RPSquareSingleButtonDialog(Context context) {
		super(context);
		initUI(context);
	}

	public RPSquareSingleButtonDialog(Context context, int theme) {
		super(context, theme);
		initUI(context);
	}

	protected RPSquareSingleButtonDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initUI(context);
	}
	 
	private void initUI(Context context ){
		setContentView(R.layout.dialog_single_button_layout);
		container =  (RelativeLayout) findViewById(R.id.rl_single_button_dialog_container);
		
		// 65% of RPUtility.getDeviceWidthAndHeight(context, 0) becomes both sides, e.g. 1080 gives
		// 702x702, centred in the parent.
		int w = (int) (RPUtility.getDeviceWidthAndHeight(context, 0) * 0.65f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,w);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(params);
		
		tvTitle = (RPCustomTextView) findViewById(R.id.tv_single_button_dialog_title);
		tvMessage = (RPCustomTextView) findViewById(R.id.tv_single_button_dialog_message);
		tvButton = (ImageButton) findViewById(R.id.tv_single_button_dialog_okay);
		tvButton.setOnClickListener(this);
		// Overrides whatever cancelable value the protected constructor passed to super.
		setCancelable(false);
	}
	
	public void setUIElements(String message){
		// The text size is set from the message before the text itself, so the new text is laid
		// out once at its final size.
		RPUtility.setDialogAndToastTextViewSize(tvMessage, message);
		tvMessage.setText(message);
	}
	
	public void setBackground(){
		container.setBackgroundResource(R.drawable.shape_round_corner_white_bg);
		tvMessage.setTextColor(getContext().getResources().getColor(R.color.BaseGreen));
		tvButton.setBackgroundResource(R.drawable.approve_green);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_single_button_dialog_okay:
			// The only registered click source; other ids fall through without effect.
			dismiss();
		     break;
		}	
	}

	public int getDialogType() {
		return dialogType;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}
}
