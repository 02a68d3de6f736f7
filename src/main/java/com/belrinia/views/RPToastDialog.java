/*
 * Shows a toast-like message dialog that closes itself. show starts a timer for the chosen
 * duration, then the content fades out and the dialog dismisses. Both constructors run initUI,
 * which sizes the container, finds the views, makes the dialog non-cancelable and sets
 * DURATION_SHORT as the default. Every setUIElements overload funnels into the four-argument form,
 * and only the overloads taking a DURATION replace the duration.
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPToastDialog extends Dialog{
	private RPCustomTextView tvTitle = null;
	private RPCustomTextView tvMessage = null;
	private RelativeLayout container;
	private RelativeLayout rlParentContainer;
	
	// fade out the dialog box in 1000 milliseconds
	private static int FADE_DURATION = 1000;
	
	/**
	 * A caller-defined tag that is stored by setUIElements and returned by getType; this class
	 * never interprets it.
	 */
	private int type = -1;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public RPToastDialog(Context context) {
		super(context);
		
		initUI(context);
	}
	
	public RPToastDialog(Context context, int theme) {
		super(context, theme);
		
		initUI(context);
	}
	
	private void initUI(Context context){
		setContentView(R.layout.dialog_toast_layout);
		
		container = (RelativeLayout)findViewById(R.id.rl_toast_dialog_container);
		int w = RPUtility.getDeviceWidthAndHeight(context, 0);
		// The container is a square whose side is 65% of the value returned for index 0; for
		// example, 1080 gives 702 by 702.
		w = (int) (0.65f * w);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(params);
		
		tvTitle = (RPCustomTextView)findViewById(R.id.tv_toast_dialog_title);
		tvMessage = (RPCustomTextView)findViewById(R.id.tv_toast_dialog_message);
		rlParentContainer = (RelativeLayout)findViewById(R.id.rl_parent_container);
		
		setCancelable(false);
		
		setDuration(DURATION.DURATION_SHORT);
	}
	
	public void setUIElements(String message, DURATION duration, int type) {
		setUIElements(message, false, false, type);
		// The duration is assigned after delegating, so the value passed here replaces the default
		// set in initUI.
		this.duration = duration;
	}
	
	public void setUIElements(String message, boolean whiteBackground, DURATION duration, int type) {
		setUIElements(message, false, whiteBackground, type);
		this.duration = duration;
	}
	
	/**
	 * Keeps whatever duration is already set, which is DURATION_SHORT unless setDuration was
	 * called.
	 */
	public void setUIElements(String message, int type){
		setUIElements(message, false, false, type);
	}
	
	public void setUIElements(String message, boolean whiteBackground, int type){
		setUIElements(message, false, whiteBackground, type);
	}
	
	/**
	 * The message text is sized before it is set. Cancelability is applied on every call, but the
	 * white style is only ever added, never removed.
	 */
	public void setUIElements(String message, boolean cancelable, boolean whiteBackground, int type){
		RPUtility.setDialogAndToastTextViewSize(tvMessage, message);
		tvMessage.setText(message);
		setCancelable(cancelable);
		if(whiteBackground){
			setWhiteBackground();
		}
		this.type = type;
	}
	
	public void setWhiteBackground(){
		container.setBackgroundResource(R.drawable.shape_round_corner_white_bg);
		tvMessage.setTextColor(getContext().getResources().getColor(R.color.BaseGreen));
	}
	
	/**
	 * Display times in milliseconds before the fade starts. Each is followed by the 1000 ms fade,
	 * so a DURATION_LONG toast is gone after about 4000 ms.
	 */
	public static enum DURATION {
		DURATION_SHORT(1000), 
		DURATION_LONG(3000);
		
		private int duration;
		
		DURATION(int duration) {
			this.duration = duration;
		}

		public int getDuration() {
			return duration;
		}
	}
	
	private DURATION duration;
	
	public void setDuration(DURATION duration) {
		this.duration = duration;
	}

	@Override
	public void show() {
		super.show();
		// The Handler binds to the looper of the thread that calls show, so show must run on a
		// looper thread, normally the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeOutAndDismiss();
			}
		}, duration.getDuration());
	}
	
	private void fadeOutAndDismiss() {
		try {
			AlphaAnimation fadeOutAlphaAnimation = new AlphaAnimation(1.0f, 0f);
			fadeOutAlphaAnimation.setDuration(FADE_DURATION);

			rlParentContainer.startAnimation(fadeOutAlphaAnimation);

			fadeOutAlphaAnimation.start();

			fadeOutAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						// Alpha is forced to 0 so the content stays hidden after the animation
						// ends instead of returning to full opacity before the window closes.
						rlParentContainer.setAlpha(0);						
						dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// If setting up the animation throws, the dialog is dismissed at once without fading.
			dismiss();
		}
	}
}
