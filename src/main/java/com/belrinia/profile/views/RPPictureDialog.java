/*
 * Builds a non-cancelable picture-choice dialog with gallery, camera, adjust-thumbnail and cancel
 * entries. Every constructor calls initUI, which inflates the layout, sizes and centres the
 * container, and wires the four text views to this listener. A click stores the matching button
 * constant in buttonActionType and then dismisses the dialog, so the choice is read through
 * getButtonActionType once the dialog is gone.
 */
package com.belrinia.profile.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPPictureDialog extends Dialog implements View.OnClickListener {
	public final static int GALLERY_BUTTON = 1;
	public final static int CAMERA_BUTTON = 2;
	public final static int ADJUST_THUMBNAIL_BUTTON = 3;
	public final static int CANCEL_BUTTON = 4;

	private int dialogType = -1;
	/**
	 * Stays -1 until a click stores one of the button constants, 1 to 4, so -1 means no choice has
	 * been made.
	 */
	private int buttonActionType = -1;

	private TextView tvTitle = null;
	private TextView tv_gallery = null;
	private TextView tv_camera = null;
	private TextView tv_adjustThumbnail = null;
	private TextView tv_cancel = null;

	public RPPictureDialog(Context context) {
		super(context);
		initUI();
	}

	public RPPictureDialog(Context context, int theme) {
		super(context, theme);
		initUI();
	}

	protected RPPictureDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initUI();
	}

	/**
	 * @description - Method to set up UI for the picture dialog
	 * @return - void
	 */
	private void initUI() {
		// Initialise parameters
		this.setContentView(R.layout.dialog_picture_layout);
		View container = findViewById(R.id.ll_three_button_dialog_container);

		// The container gets the width from RPUtility and a wrap-content height, centred by a
		// RelativeLayout rule, which only takes effect if its parent is a RelativeLayout.
		int width = RPUtility.getDialogWidth(getContext());
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(layoutParams);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tv_gallery = (TextView) findViewById(R.id.tv_gallery);
		tv_camera = (TextView) findViewById(R.id.tv_camera);
		tv_adjustThumbnail = (TextView) findViewById(R.id.tv_adjust_thumbnail);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);

		// OnClick Functions
		tv_cancel.setOnClickListener(this);
		tv_gallery.setOnClickListener(this);
		tv_camera.setOnClickListener(this);
		tv_adjustThumbnail.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);

		// With cancel disabled, the back key does not close the dialog, so a user leaves it
		// through one of the four buttons and a choice is always recorded.
		this.setCancelable(false);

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
		// Each handled case sets the choice before dismiss, so code reacting to the dismissal
		// already sees the new value.
		switch (v.getId()) {
		case R.id.tv_gallery:
			// gallery chooser is clicked
			setButtonActionType(RPPictureDialog.GALLERY_BUTTON);
			dismiss();
			break;
		case R.id.tv_camera:
			// camera icon is clicked
			setButtonActionType(RPPictureDialog.CAMERA_BUTTON);
			dismiss();
			break;
		case R.id.tv_adjust_thumbnail:
			// adjust thumbnail icon is clicked action
			setButtonActionType(RPPictureDialog.ADJUST_THUMBNAIL_BUTTON);
			dismiss();
			break;
		case R.id.tv_cancel:
			// cancel button is clicked action
			setButtonActionType(RPPictureDialog.CANCEL_BUTTON);
			dismiss();
			break;
		// Clicks from any other view leave the choice and the dialog unchanged.
		default:
			break;
		}
	}

}
