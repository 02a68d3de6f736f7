/*
 * Shows a non-cancelable confirm dialog with a message and two image buttons, and records which
 * button was pressed. Every constructor runs initUI, which finds the views and registers the
 * dialog as their click listener. A click stores POSITIVE_BUTTON or NEGATIVE_BUTTON and then
 * dismisses, so callers read getButtonActionType afterwards. dialogType is a caller-set tag that
 * the class only stores and returns.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belrinia.R;

public class RPTwoButtonDialog extends Dialog implements View.OnClickListener {
	public static final int POSITIVE_BUTTON = 1;
	public static final int NEGATIVE_BUTTON = 2;
	
	private int dialogType = -1;
	/**
	 * Holds -1 until a button is clicked.
	 */
	private int buttonActionType = -1;
	
	private RelativeLayout container;
	
	//UI Elements
	private RPCustomTextView tvTitle = null;
	private RPCustomTextView tvMessage = null;
	private ImageButton btPositive = null;
	private ImageButton btNegative = null;
	
	public RPTwoButtonDialog(Context context) {
		super(context);
		
		initUI();
	}
	
	public RPTwoButtonDialog(Context context, int theme) {
		super(context, theme);
		
		initUI();
	}

	protected RPTwoButtonDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.dialog_two_button_layout);
		
		container = (RelativeLayout)findViewById(R.id.rl_two_button_dialog_container);
		
		tvTitle = (RPCustomTextView)findViewById(R.id.tv_two_button_dialog_title);
		tvMessage = (RPCustomTextView)findViewById(R.id.tv_two_button_dialog_message);
		btPositive = (ImageButton)findViewById(R.id.tv_two_button_dialog_positive);
		btNegative = (ImageButton)findViewById(R.id.tv_two_button_dialog_negative);
		
		btPositive.setOnClickListener(this);
		btNegative.setOnClickListener(this);
		setCancelable(false);
	}
	
	public void setUIElements(String message){
		tvMessage.setText(message);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_two_button_dialog_positive:
				// The choice is stored before dismiss, so callbacks triggered by the dismissal
				// already see it.
				setButtonActionType(POSITIVE_BUTTON);
				dismiss();
				break;
			case R.id.tv_two_button_dialog_negative:
				setButtonActionType(NEGATIVE_BUTTON);
				dismiss();
				break;
		}
	}
	
	/**
	 * Switches the container to the rounded red fill; no method here switches it back.
	 */
	public void setBackground(){
		container.setBackgroundResource(R.drawable.shape_rounded_red_fill);
	}
}
