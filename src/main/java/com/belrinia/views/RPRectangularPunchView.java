package com.belrinia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

/**
 * A View class that will be used to show the Custom View which will Draw punching for an any position on the View's canvas.
 * 
 * -----------------IMPORTANT----------------------
 * Usage. 1) Reference view : This view's punching will be drawn as per the height and positions of its reference view. 
 * 		  2) Align view : This Should be the child of this view. 
 * 		  3) setReference(View) : First of all need to call this function, which will draw the punching. 
 * 
 * -----------------IMPORTANT----------------------
 * 
 */
public class RPRectangularPunchView extends RelativeLayout{

	/**
	 * Full device size in pixels, read in initUI. They size the overlay bitmap and the ListView
	 * height.
	 */
	private int devWidth;
	private int devHeight;
	private Bitmap bitmap = null;
	private Canvas mCanvas = null;
	private RectF rectanglePunchHole = null;
	private Paint eraser;

	/**
	 * Field initializers run before the constructor body, so devWidth and devHeight are still 0
	 * here. right and bottom start at 0 until setReference overwrites them.
	 */
	private int right = devWidth;
	private int left = 60;
	private int top = 590;
	private int bottom = (int)(devHeight * 0.2);
	int statusBarHeight = 0;

	private int startY;
	private View referenceView = null;
	private DataCoordinates coordinatesA, coordinatesB;
	private RoundRectShape roundRectShape = null;
	private float radius = 0F;

	private int childViewMarginTop;

	/*
	 * This class objects are used to save the Positions and Margins of the reference view. Because when any layout change has been made on the
	 * reference view , its initial state's coordinates should be retained to re-draw onto the Canvas of this view.
	 *
	 * Example : Like reference view is at top, and suddenly its size has been shifted due to any layout change in order to display something on any other view.
	 * At that moment if any event occur the view, then this view will recalculate the reference views position, which will cause a malpractice.
	 * So to avoid this scenario we save the initial view's coordinates.
	 */
	private class DataCoordinates {
		public int left;
		public int right;
		public int top;
		public int bottom;
		Integer startY = null;

		DataCoordinates(int left, int right, int top, int bottom, Integer startY) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
			this.startY = startY;
		}
	}

	public RPRectangularPunchView(Context context) {
		super(context);
		initUI();
	}

	public RPRectangularPunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public RPRectangularPunchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI();
	}

	/*
	 * Initializing the values
	 */
	private void initUI() {
		this.devWidth = RPUtility.getDeviceWidthAndHeight(getContext(), 0);
		this.devHeight = RPUtility.getDeviceWidthAndHeight(getContext(), 1);
		statusBarHeight = getStatusBarHeight();
		// The overlay covers the whole device and is drawn at 0,0, so hole coordinates must be in
		// this view's frame.
		bitmap = Bitmap.createBitmap(this.devWidth, this.devHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bitmap);

		eraser = new Paint();
		eraser.setColor(Color.WHITE);
		// CLEAR makes every pixel this paint touches fully transparent, so the white color has no
		// effect on the result.
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setAntiAlias(true);

		// The constructor's call finds no saved record and leaves rectanglePunchHole null. The
		// hole comes from whichever saved record has a startY matching the latest reference top.
		if(coordinatesA != null && startY == coordinatesA.startY){
			// Keeps the saved top but follows the reference's current height. For example, with a
			// saved top of 200 and bottom of 300, a height of 150 moves bottom to 350.
			if(this.referenceView.getHeight() != (coordinatesA.bottom - coordinatesA.top)){
				coordinatesA.bottom = coordinatesA.top + referenceView.getHeight();
			}
			// The hole's bottom also becomes the Y position that setChildListViewMargin gives the
			// ListView.
			rectanglePunchHole = new RectF(coordinatesA.left, coordinatesA.top, coordinatesA.right, childViewMarginTop = coordinatesA.bottom);
		}
		else if(coordinatesB != null && startY == coordinatesB.startY){
			if(this.referenceView.getHeight() != (coordinatesB.bottom - coordinatesB.top)){
				coordinatesB.bottom = coordinatesB.top + referenceView.getHeight();
			}
			rectanglePunchHole = new RectF(coordinatesB.left, coordinatesB.top, coordinatesB.right, childViewMarginTop = coordinatesB.bottom);
		}
		// The corner radius is 10dp converted to pixels, so a density of 2 gives 20px.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	}

	/*
	 * This function is used to set the reference view. Its height and coordinates should be passed in the @param.
	 * @param : childView
	 */
	public void setReference(View childView){
		Rect rct = new Rect();
		childView.getGlobalVisibleRect(rct);
		this.left = rct.left;
		this.right = rct.right;
		// Global coordinates include the status bar. Subtracting it moves them into a frame that
		// starts below the status bar.
		this.top = rct.top - statusBarHeight;
		this.bottom = (rct.bottom - statusBarHeight);
		startY = top;

		// Only the first view passed is kept. forceRefresh, onSizeChanged and the height checks in
		// initUI always use it.
		if(this.referenceView == null){
			this.referenceView = childView;
		}
		// There are two record slots. A holds the first position seen. B is replaced whenever top,
		// bottom and startY all differ from A.
		if(coordinatesA == null){
			coordinatesA = new DataCoordinates(left, right, top, bottom, startY);
		}
		else if(coordinatesA.startY == null && top == coordinatesA.top && bottom == coordinatesA.bottom && left == coordinatesA.left && right == coordinatesA.right){
			coordinatesA.startY = startY;
		}
		else if(top != coordinatesA.top && bottom != coordinatesA.bottom && startY != coordinatesA.startY){
			coordinatesB = new DataCoordinates(left, right, top, bottom, startY);
		}
		// Rebuilds the bitmap and chooses the hole for the new startY, then invalidate triggers a
		// redraw with it.
		initUI();
		invalidate();
	}

	private void releaseResources(){
		coordinatesB = null;
		coordinatesA = null;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		/*
		 * Calling release resources only when the View is set to GONE. ( N.B. : Setting 'INVISIBLE' is not required
		 * because if needed then View will be at INVISIBLE state that we should not release
		 * 
		 * visibility : Possible values are : View.VISIBLE, View.INVISIBLE, View.GONE
		 */
		if(changedView == this && visibility == View.GONE){
			releaseResources();
		}
	}

	/**
	 * The order matters. The bitmap is cleared, dimmed, the hole is cut, and it is blitted before
	 * the children are drawn, so the children are not dimmed.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		//clear the bitmap
		bitmap.eraseColor(Color.TRANSPARENT);
		//draw your background
		mCanvas.drawColor(getResources().getColor(R.color.SemiTransparent_black));
		//draw the rounded rectangle
		mCanvas.drawRoundRect(rectanglePunchHole, radius, radius , eraser);
		//draw it onto your main canvas
		canvas.drawBitmap(bitmap, 0, 0, null);
		//draw the children
		super.dispatchDraw(canvas);
		// Runs after every draw, so the ListView follows the current hole bottom.
		setChildListViewMargin();
	}

	/**
	 * This will call if the positioned view is a ListView. It'll set the Height and Top Margin from the exact Reference view height and coordinates,
	 *  with the help of {@link #childViewMarginTop}
	 */
	private void setChildListViewMargin(){
		if(this.getChildAt(0) instanceof ListView){
			ViewGroup.LayoutParams params = this.getChildAt(0).getLayoutParams();
			// For example, with a device height of 1920, a hole bottom of 400 and a status bar of
			// 75, the height is 1920 - 400 - 75 = 1445.
			params.height = (this.devHeight - childViewMarginTop - statusBarHeight);

			this.getChildAt(0).setY(childViewMarginTop);
			this.getChildAt(0).setLayoutParams(params);
		}
	}

	/**
	 * This is to re-create and re-initialize the instances and redraw the view on the Canvas.
	 */
	public void forceRefresh(){
		setReference(referenceView);
	}

	/**
	 * This function will finds the height of the Status bar of the device.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		// getIdentifier returns 0 when the resource does not exist, so the height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	}

	/*
	 * This function will recalculate the positions of its reference view in cases like device Layout orientation has been called.
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first layout oldh is 0 and this is skipped. The position is recomputed only when
		// the height changes.
		if( oldh > 0){	//Handling the orientation change request
			if(oldh != h)
				setReference(referenceView);
		}
	}

	/**
	 * This will return true if this view is visible else false
	 */
	public boolean isVisible(){
		return (getVisibility() == View.VISIBLE);
	}

}
