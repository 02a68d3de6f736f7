/*
 * A square two-button question dialog that remembers which button closed it. initUI inflates the
 * layout, sizes the container as a centred square from the device metric, wires both buttons to
 * onClick and turns off cancelling. Each button stores POSITIVE_BUTTON or NEGATIVE_BUTTON in
 * buttonActionType before dismissing. Callers then read getButtonActionType after dismissal.
 * dialogType is a free tag that the caller owns.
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

public class RPSquareTwoButtonDialog extends Dialog  implements View.OnClickListener{

	public static final int POSITIVE_BUTTON = 1;
	public static final int NEGATIVE_BUTTON = 2;
	
	private RelativeLayout container;

	/**
	 * The dialog itself never reads this; -1 until the caller sets a type.
	 */
	private int dialogType = -1;
	/**
	 * Stays -1 until a button is pressed; because the dialog is not cancelable, -1 after dismissal
	 * means dismiss was called from code.
	 */
	private int buttonActionType = -1;
	private RPCustomTextView tvTitle = null;
	private RPCustomTextView tvMessage = null;
	private ImageButton btPositive = null;
	private ImageButton btNegative = null;
	
	public RPSquareTwoButtonDialog(Context context) {
		super(context);
		initUI(context);
	}

	public RPSquareTwoButtonDialog(Context context, int theme) {
		super(context, theme);
		initUI(context);
	}

	protected RPSquareTwoButtonDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initUI(context);
	}
	 
	private void initUI(Context context){
		setContentView(R.layout.dialog_two_button_layout);
		container =  (RelativeLayout) findViewById(R.id.rl_two_button_dialog_container);
		
		// Example: a metric of 1080 makes the container 702x702 pixels, centred.
		int w = (int) (RPUtility.getDeviceWidthAndHeight(context, 0) * 0.65f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,w);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(params);
		
		tvTitle = (RPCustomTextView) findViewById(R.id.tv_two_button_dialog_title);
		tvMessage = (RPCustomTextView) findViewById(R.id.tv_two_button_dialog_message);
		btPositive = (ImageButton) findViewById(R.id.tv_two_button_dialog_positive);
		btNegative = (ImageButton) findViewById(R.id.tv_two_button_dialog_negative);
		
		btPositive.setOnClickListener(this);
		btNegative.setOnClickListener(this);
		
		setCancelable(false);
	}
	
	public void setUIElements(String message){
		RPUtility.setDialogAndToastTextViewSize(tvMessage, message);
		tvMessage.setText(message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_two_button_dialog_positive:
			// Stored before dismiss so the choice is already in place by the time any dismiss
			// listener reads getButtonActionType.
			setButtonActionType(POSITIVE_BUTTON);
			dismiss();
		     break;
		case R.id.tv_two_button_dialog_negative:
			setButtonActionType(NEGATIVE_BUTTON);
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

	public int getButtonActionType() {
		return buttonActionType;
	}

	public void setButtonActionType(int buttonActionType) {
		this.buttonActionType = buttonActionType;
	}

	public void setBackground() {
		// Only the container background changes; the text and button styles are left as they are.
		container.setBackgroundResource(R.drawable.shape_rounded_red_fill);
	}
}
