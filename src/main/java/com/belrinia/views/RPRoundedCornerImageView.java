/*
 * Shows a network-loaded picture as a rounded rectangle with a colour overlay on top, in a view
 * whose height is a fixed fraction of the screen width. Each constructor runs initUI once: it
 * reads the fraction from XML and turns it into imageSize, and onMeasure then reports that as the
 * height. Every non-null bitmap that reaches setImageBitmap first updates whatever objects are
 * stored in the view's tags. It is then scaled to the current view width and wrapped in a
 * StreamDrawable, which clips it to rounded corners and paints the overlay colour over it. The
 * header-taking setImageUrl sends loading through a header-adding loader.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belrinia.network.HeaderImageLoader;
import com.belrinia.R;
import com.belrinia.model.RPRippleUser;
import com.belrinia.uicontrols.RPContactCustomBaseAdapter;
import com.belrinia.uicontrols.RPDropBowlExploreListAdapter;
import com.belrinia.uicontrols.RPExchangeCardBaseAdapter;
import com.belrinia.uicontrols.RPInviteesCustomBaseAdapter;

import java.lang.ref.WeakReference;

import java.util.Map;

public class RPRoundedCornerImageView extends NetworkImageView {

    /**
     * Fixed measured height in pixels, recomputed by initUI from the screen width and
     * imageSizePrecentage.
     */
    private int imageSize = 10;
    /**
     * Fraction of the screen width used as the height; 0.25 unless the XML attribute overrides it.
     */
    private float imageSizePrecentage = 0.25f;
    /**
     * Overlay colour handed to each new StreamDrawable; the default has alpha 0, so the overlay
     * paints nothing visible.
     */
    private int color = 0x00FFFFFF;

    public RPRoundedCornerImageView(Context context) {
        super(context);
        initUI(null);
    }

    public RPRoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(attrs);
    }

    public RPRoundedCornerImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    	initUI(attrs);
    }
    
    @TargetApi(13)
	private void initUI(AttributeSet attrs){
    	if(attrs != null){
    		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RPRoundedCornerImageView);
            // Index 0 is the first attribute of the RPRoundedCornerImageView styleable; when the
            // attribute is absent, 0.25 is kept.
            imageSizePrecentage = a.getFloat(0, 0.25f);  
            a.recycle();
    	}
    	WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)); 
    	Display display = wm.getDefaultDisplay();
    	// Display.getSize exists only from API 13, so older devices fall back to the deprecated
    	// getWidth; both paths yield the width in pixels.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 
    		Point size = new Point();
    		display.getSize(size);
    		// Example: a 1080-pixel-wide screen with fraction 0.25 gives imageSize 270.
    		imageSize = getImageSize(size.x, imageSizePrecentage);
    	}   
    	else{
    		imageSize = getImageSize(display.getWidth(), imageSizePrecentage);
    	}
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
    	// A null bitmap is ignored entirely, so the current drawable stays as it was.
    	if(bm != null){
    		// A user object stored under R.id.imageView is marked as having its image set, so
    		// other code can tell that the picture has arrived.
    		if(getTag(R.id.imageView) instanceof RPRippleUser){
    			((RPRippleUser)getTag(R.id.imageView)).setIsImageSet(true);
    		}
    		
    		// When the plain tag holds one of the adapters' ViewHolders, that row's text views are
    		// switched to the CCWhite colour; any other tag type skips this step.
    		if(getTag() instanceof RPContactCustomBaseAdapter.ViewHolder){
    			((RPContactCustomBaseAdapter.ViewHolder) getTag()).tvName.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
        		((RPContactCustomBaseAdapter.ViewHolder) getTag()).tvLabel.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
        		((RPContactCustomBaseAdapter.ViewHolder) getTag()).tvCompany.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		}
    		else if(getTag() instanceof RPDropBowlExploreListAdapter.ViewHolder){
    			((RPDropBowlExploreListAdapter.ViewHolder) getTag()).tvName.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPDropBowlExploreListAdapter.ViewHolder) getTag()).tvJob.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPDropBowlExploreListAdapter.ViewHolder) getTag()).tvCompany.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPDropBowlExploreListAdapter.ViewHolder) getTag()).tvRequestStatus.setTextColor(getContext().getResources().getColor(R.color.CCWhite));

    		}
    		else if(getTag() instanceof RPInviteesCustomBaseAdapter.ViewHolder){
    			((RPInviteesCustomBaseAdapter.ViewHolder) getTag()).tvName.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
        		((RPInviteesCustomBaseAdapter.ViewHolder) getTag()).tvCompany.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
        		((RPInviteesCustomBaseAdapter.ViewHolder) getTag()).tvLabel.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    			
    		}
    		else if(getTag() instanceof RPExchangeCardBaseAdapter.ViewHolder){
    			((RPExchangeCardBaseAdapter.ViewHolder) getTag()).tvName.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPExchangeCardBaseAdapter.ViewHolder) getTag()).tvCompany.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPExchangeCardBaseAdapter.ViewHolder) getTag()).tvJob.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		    ((RPExchangeCardBaseAdapter.ViewHolder) getTag()).tvRequestStatus.setTextColor(getContext().getResources().getColor(R.color.CCWhite));
    		}
        	// Width is 0 before layout; in that case the bitmap is not shown, because no target
        	// size is known yet.
        	if(this.getWidth() > 0){       		
        	    int bitmapWidth = bm.getWidth();
        	    int bitmapHeight = bm.getHeight();
        	    int newWidth = this.getWidth();

        	    // Keeps the aspect ratio at the view's width, rounding down. Example: a 400x300
        	    // bitmap in a 200-pixel-wide view gives newHeight = floor(300 * 0.5) = 150.
        	    int newHeight = (int) Math.floor((double) bitmapHeight *( (double) newWidth / (double) bitmapWidth));

        	    Bitmap newbitMap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        		// Corner radius 5 and margin 0 are fixed here, and the colour is copied now, so a
        		// later setColor reaches the overlay only with the next bitmap.
        		setImageDrawable(new StreamDrawable(this, newbitMap, 5.0f, 0, color));
        	}    
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	try{
        	// The height is always imageSize, whatever the parent asks for; the width argument is
        	// passed through as received, and any exception is only printed.
        	setMeasuredDimension(widthMeasureSpec, imageSize);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private int getImageSize(int size, float imageSizePrecentage){
    	// The cast truncates toward zero, e.g. 1081 * 0.25 = 270.25 becomes 270.
    	return (int)(size * imageSizePrecentage);
    }

	/**
	 * Draws a bitmap clipped to a rounded rectangle that fills its bounds minus the margin, then
	 * paints the overlay colour over the same shape.
	 */
	private static class StreamDrawable extends Drawable {
		
		private static final boolean USE_VIGNETTE = false;
		
		/**
		 * Weak, so the drawable does not keep the view alive; the overlay is drawn only while the
		 * view is still reachable.
		 */
		private WeakReference<RPRoundedCornerImageView> weakReference = null;

	    private final float mCornerRadius;
	    private final RectF mRect = new RectF();
	    private final BitmapShader mBitmapShader;
	    private final Paint mPaint;
	    private final int mMargin;
	    private int color = 0x00FFFFFF;
	    private Paint mPaintOverlay = null;

	    StreamDrawable(RPRoundedCornerImageView imageView, Bitmap bitmap, float cornerRadius, int margin, int color) {
	    	weakReference = new WeakReference<RPRoundedCornerImageView>(imageView);
	        mCornerRadius = cornerRadius;

	        // CLAMP with no shader matrix draws the bitmap at the drawable's origin, one-to-one,
	        // and stretches its edge pixels past its size, which is why the caller scales the
	        // bitmap first.
	        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

	        mPaint = new Paint();
	        mPaint.setAntiAlias(true);
	        mPaint.setShader(mBitmapShader);

	        mMargin = margin;
	        this.color = color;
	        this.mPaintOverlay = new Paint();
	        mPaintOverlay.setColor(color);
	    }

	    @Override
	    protected void onBoundsChange(Rect bounds) {
	        super.onBoundsChange(bounds);
	        // Recomputed whenever the bounds change, so draw always uses the current size; with
	        // margin 0 the rectangle equals the bounds.
	        mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
	    }

	    @Override
	    public void draw(Canvas canvas) {
	        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
	        
	        if(weakReference != null){
	        	if(weakReference.get() != null){
	        		canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaintOverlay);
	        	}
	        }
	    }

	    @Override
	    public int getOpacity() {
	        // Translucent because the cut-off corners, and any overlay alpha, leave pixels
	        // see-through.
	        return PixelFormat.TRANSLUCENT;
	    }

	    @Override
	    public void setAlpha(int alpha) {
	        // Alpha and the colour filter below affect only the bitmap paint, not the overlay
	        // paint.
	        mPaint.setAlpha(alpha);
	    }

	    @Override
	    public void setColorFilter(ColorFilter cf) {
	        mPaint.setColorFilter(cf);
	    }
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		// Stores the colour and requests a redraw; the drawable already shown keeps the colour it
		// was built with.
		this.color = color;
	    postInvalidate();
	}

	/** Loads the picture with the given request headers (RPUtility.getHeader). */
	public void setImageUrl(String url, ImageLoader imageLoader, Map<String, String> headers) {
		// Wraps the given loader with the headers and hands it to NetworkImageView, whose response
		// ends up in setImageBitmap above.
		setImageUrl(url, HeaderImageLoader.withHeaders(imageLoader, headers));
	}
}
