/*
 * Shows a modal, non-cancelable dialog with a title and three labelled buttons, and records which
 * button was pressed. Every constructor runs initUI, so the views exist before setUIElements fills
 * in the texts. Each button click stores one of the three public constants and then dismisses, so
 * callers learn the choice from getButtonActionType after dismissal.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPThreeButtonDialog extends Dialog implements View.OnClickListener{
	public static final int POSITIVE_BUTTON_ONE = 1;
	public static final int POSITIVE_BUTTON_TWO = 2;
	public static final int NEGATIVE_BUTTON = 3;
	
	private int dialogType = -1;
	/**
	 * Holds -1 until a button is clicked, then POSITIVE_BUTTON_ONE, POSITIVE_BUTTON_TWO or
	 * NEGATIVE_BUTTON.
	 */
	private int buttonActionType = -1;
	
	//UI Elements
	private RPCustomTextView tvTitle = null;
	private RPCustomTextButton btPositiveOne = null;
	private RPCustomTextButton btPositiveTwo = null;
	private RPCustomTextButton btNegative = null;
	
	public RPThreeButtonDialog(Context context) {
		super(context);
		
		initUI();
	}
	
	public RPThreeButtonDialog(Context context, int theme) {
		super(context, theme);
		
		initUI();
	}

	protected RPThreeButtonDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.dialog_three_button_layout);
		
		View container = findViewById(R.id.ll_three_button_dialog_container);
		int width = RPUtility.getDialogWidth(getContext());
		// The width comes from RPUtility.getDialogWidth and the height wraps the content. These
		// params require the container's parent to be a RelativeLayout, which keeps it centered.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(layoutParams);
		
		tvTitle = (RPCustomTextView)findViewById(R.id.tv_three_button_dialog_title);
		btPositiveOne = (RPCustomTextButton)findViewById(R.id.bt_three_dialog_positive_one);
		btPositiveTwo = (RPCustomTextButton)findViewById(R.id.bt_three_dialog_positive_two);
		btNegative = (RPCustomTextButton)findViewById(R.id.bt_three_dialog_negative);
		
		btPositiveOne.setOnClickListener(this);
		btPositiveTwo.setOnClickListener(this);
		btNegative.setOnClickListener(this);
		// Back presses and outside taps cannot close the dialog, so it ends through a button or an
		// explicit dismiss.
		setCancelable(false);
	}
	
	public void setUIElements(String title, String positiveOneText, String positiveTwoText, String negativeText){
		tvTitle.setText(title);
		btPositiveOne.setText(positiveOneText);
		btPositiveTwo.setText(positiveTwoText);
		btNegative.setText(negativeText);
	}

	public int getDialogType() {
		return dialogType;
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
			case R.id.bt_three_dialog_positive_one:
				// The choice is stored before dismiss, so callbacks triggered by the dismissal
				// already see it.
				setButtonActionType(POSITIVE_BUTTON_ONE);
				dismiss();
				break;
			case R.id.bt_three_dialog_positive_two:
				setButtonActionType(POSITIVE_BUTTON_TWO);
				dismiss();
				break;
			case R.id.bt_three_dialog_negative:
				setButtonActionType(NEGATIVE_BUTTON);
				dismiss();
				break;
		}		
	}
}
