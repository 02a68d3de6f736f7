/*
 * A ListView with a pull-down header for refresh and a spinning footer for pagination.
 * dispatchTouchEvent measures finger travel from where the list sits at its top and stretches the
 * header by 0.7 of that travel. On release it either starts loading through
 * PullToRefreshListener.onPullDownRefreshData or collapses the header. onScroll records whether
 * the top is reached and calls onPagination when a downward scroll comes within two rows of the
 * end. Loading state lives in the header arrow's visibility, so callers end a refresh with
 * onFinishLoading and a page load with refreshcomplete.
 */
package com.belrinia.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;

/**
 * A special ListView
 * <br/>
 * which can implements PullToRefresh and auto LoadingMore
 * <br/>
 * <p>
 */

		public class PullDownToRefreshListView extends ListView implements AbsListView.OnScrollListener{
	
	PullToRefreshListener pullDownListner = null;
	/**
	 * Pull limits in pixels; init replaces all three with fractions of the screen height.
	 */
	private int MAX_PULL = 250;
	private int MIN_LOAD_HEIGHT = 120;//Actually Both values will be set based heighPixel
	private int LOADING_HEIGHT = 120;

	/**
	 * Set in onScroll when position 0, the header, is the first visible item. Pull handling in
	 * dispatchTouchEvent runs only while it is true.
	 */
	private boolean isTopReached = false;
	/**
	 * Header height per pixel of finger travel, so 100 px of pull gives 70 px of header.
	 */
	float heaightScaleFactor=0.7f;


	private View header = null;
	private TextView headerTextView = null;
	private ImageView headerProgress = null;
	private ImageView headerImageView = null;
	private int itemNumberBottom = 0;
	private int mLastFirstVisibleItem = 0;
	private boolean isScrollingDown = false;
	/**
	 * Set when pagination fires and cleared by refreshcomplete, so onPagination is called once per
	 * page load. While it is set, header pulling is also blocked.
	 */
	private boolean isFooterShown = false;
	private View footerView = null;
	private Animation animationRotate = null;
	private ImageView footerImageView = null;
	private int currentScrollState = 0;
	private boolean pullToRefresh=true;
	private boolean paginate=true;
	/**
	 * Y from which the current pull is measured. The value 999999 makes ev.getY() - yVal negative,
	 * so no header height is applied.
	 */
	private int yVal=999999;
	/**
	 * Latest touch y from any event. onFinishLoading uses it to restart pull measurement from the
	 * finger's position.
	 */
	private int currentY=0;
	public PullDownToRefreshListView(Context context) {
		super(context);
		init();
		
	}
	public PullDownToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public PullDownToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    private void init() {
	   DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
	   // Example: a screen 1920 px tall gives a MAX_PULL of 1920 and 192 for both the release
	   // threshold and the loading height.
	   MAX_PULL=(int) (metrics.heightPixels*1.0);
	   MIN_LOAD_HEIGHT=(int) (metrics.heightPixels*0.1);
	   LOADING_HEIGHT=(int) (metrics.heightPixels*0.1);
	   
	   this.setOnScrollListener(this);
	   LayoutInflater inflater = LayoutInflater.from(getContext());
		header = (View)inflater.inflate(R.layout.layout_pulldown_listview_header,null);
		// The header is added first, so it sits at adapter position 0, which onScroll tests.
		addHeaderView(header);
		
		headerTextView = (TextView) header.findViewById(R.id.tv_pulldown_text);
		headerImageView = (ImageView) header.findViewById(R.id.iv_arrow);
		headerProgress = (ImageView) header.findViewById(R.id.pb_pulldown_progress);
		
		footerView = inflater.inflate(R.layout.footer, null);
    	animationRotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_loading_amin);
		footerImageView = (ImageView) footerView.findViewById(R.id.imageView_footer_rotate);
		addFooterView(footerView);
        // Hiding the arrow here also makes isLoading return true until onFinishLoading first shows
        // it.
        header.setVisibility(View.GONE);
        headerImageView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
	}
	
    public void removeLoadingFooter() {
    	try {
			if (footerView != null) {
				this.removeFooterView(footerView);
			}
		} catch (Exception e) {
			// Exceptions from the removal are printed and otherwise ignored.
			e.printStackTrace();
		}

    }  
    


	public void setOnPullDownListener(PullToRefreshListener listener) {
		pullDownListner = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		currentY = (int) ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			yVal = (int) ev.getY();
		}else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isTopReached) {
		   yVal = 999999;
			if (isLoading()) {
				setHeaderHeight(LOADING_HEIGHT);
			} else {
				if (getHeaderHeight() > 1) {
					if (getHeaderHeight() > MIN_LOAD_HEIGHT) {
						startLoading();
					} else {
						if (!isLoading())
							setHeaderHeight(1);
					}
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (isTopReached && !isFooterShown) {

				if (!isLoading()) {
					// Example with a MIN_LOAD_HEIGHT of 192: a 250 px pull scales to 175 and shows
					// "Keep pulling...", while a 300 px pull scales to 210 and shows "Release to
					// refresh...".
					if (((ev.getY() - yVal) * heaightScaleFactor) < MIN_LOAD_HEIGHT) {
						setLoadText(1);
					} else {
						setLoadText(2);
					}
				}

				// While loading, extra pull is added on top of MIN_LOAD_HEIGHT, which init makes
				// equal to LOADING_HEIGHT. The header therefore grows from its loading size.
				if (yVal < ev.getY()
						&& (int) ((ev.getY() - yVal) * heaightScaleFactor) < MAX_PULL) {
					if (!isLoading()) {
						setHeaderHeight((int) ((ev.getY() - yVal) * heaightScaleFactor));
						rotateArrow((int) (((ev.getY() - yVal)) * heaightScaleFactor));
						
					} else {
						if ((int) ((ev.getY() - yVal) * heaightScaleFactor)
								+ MIN_LOAD_HEIGHT < MAX_PULL) {
							setHeaderHeight(MIN_LOAD_HEIGHT
									+ (int) ((ev.getY() - yVal) * heaightScaleFactor));
							
						}
					}
				}
				// Returning false without calling super keeps the list from scrolling while the
				// header is stretched.
				if ((getHeaderHeight() > 1 && !isLoading())
						|| (getHeaderHeight() > LOADING_HEIGHT && isLoading()))
					return false;
			} else {
				// Until the top is reached, the start point follows the finger, so the pull counts
				// only from where the list hit the top.
				yVal = (int) ev.getY();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setLoadText(int type) {
		switch (type) {
		case 1:
			headerTextView.setText("Keep pulling...");
			break;
		case 2:
			headerTextView.setText("Release to refresh...");
			break;
		case 3:
			headerTextView.setText("Loading...");
			break;
		default:
			break;
		}
	}

	/**
	 * The text and height are set even when already loading. The spinner and the listener start
	 * only when isLoading is false, that is, while the arrow is visible.
	 */
	private void startLoading() {
		setLoadText(3);
		setHeaderHeight(LOADING_HEIGHT);
		if (!isLoading()) {
			headerImageView.setVisibility(View.GONE);
			headerProgress.setVisibility(View.VISIBLE);
			headerProgress.startAnimation(animationRotate);
			if(pullDownListner != null){
				pullDownListner.onPullDownRefreshData(this.getId());

			}
		}
	}

	/**
	 * Loading means the arrow is not VISIBLE, so both GONE and INVISIBLE count.
	 */
	private boolean isLoading() {
		return !(headerImageView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Heights 1 and LOADING_HEIGHT animate from the current height, any other positive height is
	 * applied at once, and zero or less is ignored. getChildAt(0) is the first visible row, which
	 * is the header when the list is at its top. Exceptions are printed and dropped.
	 */
	private void setHeaderHeight(int height) {
		try {
			if (height > 0) {
				if (height == 1 || height == LOADING_HEIGHT) {
					RelativeLayout r = (RelativeLayout) this.getChildAt(0);
					if (r == null) {
						r = (RelativeLayout) header;
					}
					final int targetH = r.getHeight();
					ValueAnimator mAnimator = slideAnimator(targetH, height);
					mAnimator.start();
				} else {
					RelativeLayout r = (RelativeLayout) this.getChildAt(0);
					if (r == null) {
						r = (RelativeLayout) header;
					}
					LayoutParams lp = new LayoutParams(
							LayoutParams.MATCH_PARENT, height);
					r.setLayoutParams(lp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getHeaderHeight() {
		// Reads the height of the first visible row and falls back to the header when the list has
		// no children.
		RelativeLayout r = (RelativeLayout) this.getChildAt(0);
		if (r == null) {
			r = (RelativeLayout) header;
		}
		return (r == null) ? 0 : r.getHeight();
	}

	private void rotateArrow(int height)
	{
		// The arrow turns one degree per pixel of header height.
		headerImageView.setRotation(height);
		
	}
	/**
	 * @descrtiptions Call this function when you finished all loading. It
	 *                hides the progress and collapses the header.
	 */
	public void onFinishLoading() {
		// The header starts GONE from init and is first shown here.
		if (header.getVisibility() == View.GONE) {
			header.setVisibility(View.VISIBLE);
		}
		// Showing the arrow is what ends the loading state.
		headerImageView.setVisibility(View.VISIBLE);
		headerProgress.clearAnimation();
		headerProgress.setVisibility(View.GONE);
		// At the top the collapse is animated. Otherwise the header is not the first visible row,
		// so its height is set directly.
		if (isTopReached) {
			setHeaderHeight(1);
		} else {
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						1);
				header.setLayoutParams(lp);
		}
		// Restarts pull measurement from the finger's last position, so a finger still down does
		// not reopen the header by the earlier distance.
		yVal = currentY;
	}

	public void refreshcomplete() {
		// Ends a page load: it stops the footer spinner, hides the footer and lets onScroll fire
		// onPagination again.
		footerImageView.clearAnimation();
		footerView.setVisibility(View.GONE);
		isFooterShown = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		/**
		 * check whether the list is scrolled to the top
		 */
		isTopReached = false;
		// Position 0 is the header view.
		if (firstVisibleItem == 0) {
			isTopReached = true;
		}

		
		 /**
		 * Checking for down scroll
		 */
		 int currentFirstVisibleItem = this.getFirstVisiblePosition();
		  // Direction comes from comparing the first visible position with the one from the
		  // previous call; if the position is unchanged, the last direction is kept.
		  if(currentFirstVisibleItem > mLastFirstVisibleItem) {
		   isScrollingDown = true;
		  }
		  else if(currentFirstVisibleItem < mLastFirstVisibleItem) {
		   isScrollingDown = false;
		  }
		  mLastFirstVisibleItem = currentFirstVisibleItem;
		 
		 /**
		 * checking for the bottom to start pagination
		 */
		 itemNumberBottom = totalItemCount - 2;
		 
		 int currentBottomItem=firstVisibleItem + visibleItemCount ;
		
		  if (currentBottomItem >= itemNumberBottom && paginate) 
		   {
			  // Fires only while scrolling down, with no footer already shown, with no refresh
			  // loading, and with a listener set.
			  if(isScrollingDown && !isFooterShown && !isLoading())		   
			   if(pullDownListner!= null){
				  	isFooterShown = true;
					this.footerView.setVisibility(View.VISIBLE);
					footerImageView.startAnimation(animationRotate);
					pullDownListner.onPagination(this.getId());
			   }
		   }

	}

	private ValueAnimator slideAnimator(int start, int end) {
		// Each frame replaces the first visible row's layout params with the animated height,
		// using RelativeLayout or LinearLayout params to match that row. Rows of other types are
		// left unchanged.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				try {
					int value = 0;
					if (PullDownToRefreshListView.this.getChildAt(0) instanceof RelativeLayout) {
						value = (Integer) valueAnimator.getAnimatedValue();
						RelativeLayout r = (RelativeLayout) PullDownToRefreshListView.this
								.getChildAt(0);
						LayoutParams layoutParams = new LayoutParams(
								LayoutParams.MATCH_PARENT, value);

						r.setLayoutParams(layoutParams);
					} else if (PullDownToRefreshListView.this.getChildAt(0) instanceof LinearLayout) {
						value = (Integer) valueAnimator.getAnimatedValue();
						LinearLayout r = (LinearLayout) PullDownToRefreshListView.this
								.getChildAt(0);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, value);

						r.setLayoutParams(layoutParams);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return animator;
	}
	
	public static interface PullToRefreshListener {

		public void onPullDownRefreshData(int id);
		public void onPagination(int id);
		
	}
	/**
	 * Takes a resolved color value, not a resource id.
	 */
	public void setPullDownTextColor(int color) {
		try {
			if (headerTextView != null) {
				headerTextView.setTextColor(color);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();

		}
	}
	
	public void setPullToRefresh(boolean pullToRefresh) {
		this.pullToRefresh = pullToRefresh;
		
		
		
	}
	
	public void setPaginate(boolean paginate) {
		// Changing the flag in either direction also hides the footer. onScroll reads the flag on
		// every scroll.
		this.paginate = paginate;
		if(footerView!=null)
			footerView.setVisibility(View.GONE);
		
	}
	
}
