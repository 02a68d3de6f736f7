/*
 * Shows a square image clipped to a circle, loaded by URL through Volley's NetworkImageView or set
 * directly as a bitmap. The constructors size the view once, as a fraction of the display's
 * shorter side, and install a placeholder. Each incoming bitmap is scaled to that square and
 * wrapped in a private StreamDrawable whose corner radius is half the side, so the rounded
 * rectangle renders as a circle. The drawable paints the image, then an optional light border, a
 * selection overlay and a tint circle. Selection is read live from the owning view through a weak
 * reference, while the border and tint settings are copied in when each drawable is built.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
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

import java.lang.ref.WeakReference;
import java.util.Map;

/**This Class is custom implementation of Round Image View
 	@code 	mImageView = (RPRoundImageView) convertView.findViewById(R.id.imgProfile);	
 			mImageView.setDrawSelected(false);
			mImageView.setImageBitmap(null);
			mImageView.setImageUrl(previewUrl, imageLoader);
			mImageView.setErrorImageResId(R.drawable.default_profile_icon);. */
public class RPRoundImageView extends NetworkImageView {
	/**
	 * Side length in pixels of the square this view measures to and that every bitmap is scaled
	 * to. onMeasure and setImageBitmap both read it, so setImageSize takes effect on the next
	 * layout and the next bitmap.
	 */
	private int imageSize = 10;
	private boolean isDrawBorder = true;
	private boolean isDrawSelected = false;
	private boolean tintImage;
	private int tintColor;
	private int tintAlpha;
	private Paint tintPaint;
	/**
	 * Fraction of the display's shorter side used for imageSize. With a 1080 x 1920 display and
	 * the default 0.2, the side is (int)(1080 * 0.2) = 216 pixels.
	 */
	private float imageSizePrecentage = 0.2F;
	private int placeHolderId;
	

	public int getImageSize() {
		return imageSize;
	}

	
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public RPRoundImageView(Context context) {
		super(context);
		// In the layout editor initialization is skipped, so the view keeps the field defaults and
		// gets no placeholder.
		if (isInEditMode())
			return;
		initUI(null);
	}

	public RPRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode())
			return;
		initUI(attrs);
	}

	public RPRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode())
			return;
		initUI(attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void initUI(AttributeSet attrs) {
		// Attributes are read by index within the RPRoundImageView styleable: 0 is the placeholder
		// resource, 1 the border flag and 2 the size fraction.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.RPRoundImageView);
			placeHolderId = a.getResourceId(0, R.drawable.ic_launcher);
			imageSizePrecentage = a.getFloat(2, 0.2f);
			isDrawBorder = a.getBoolean(1, true);
			a.recycle();
		}
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Newer platforms report the display size through a Point, while older ones fall back to
		// the width and height getters.
		if (Build.VERSION.SDK_INT > 13) {
			Point size = new Point();
			display.getSize(size);
			imageSize = getPreferedImageSize(size.x, size.y);
		} else
			imageSize = getPreferedImageSize(display.getWidth(),display.getHeight());
		// The placeholder is scaled to the same square and drawn through StreamDrawable, so it
		// appears as a circle just like loaded images.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), placeHolderId);
		bm = Bitmap.createScaledBitmap(bm, imageSize, imageSize, true);
		setImageDrawable(new StreamDrawable(this, bm, (imageSize / 2), 0,isDrawBorder(), isDrawSelected(), tintImage, tintPaint));
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap is ignored and the current drawable stays in place. A non-null one first
		// marks an RPRippleUser tag as having its image set, then is scaled to imageSize.
		if (bm != null) {
			if (getTag() instanceof RPRippleUser)
				((RPRippleUser) getTag()).setIsImageSet(true);
			bm = Bitmap.createScaledBitmap(bm, imageSize, imageSize, true);
			setImageDrawable(new StreamDrawable(this, bm, (imageSize / 2), 0,
					isDrawBorder(), isDrawSelected(), tintImage, tintPaint));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// Measure specs are ignored, so the view is always imageSize square whatever the
			// parent offers.
			setMeasuredDimension(imageSize, imageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getPreferedImageSize(int width, int height) {
		// Taking the shorter side gives the same size in portrait and landscape.
		int h = Math.min(height, width);
		return (int) (h * imageSizePrecentage);
	}

	public boolean isDrawBorder() {
		return isDrawBorder;
	}

	private static class StreamDrawable extends Drawable {

		private WeakReference<RPRoundImageView> weakReference = null;
		private static final boolean USE_VIGNETTE = false;
		private final RectF mRect = new RectF();
		private int circleBorderWidth = 0;

		private Paint mPaintOverlay = null;
		private final BitmapShader mBitmapShader;
		private final Paint mPaint;
		private final Paint circlePaint;
		private final int mMargin;
		private final float mCornerRadius;
		private final boolean isDrawBorder;
		private boolean isDrawSelected;
		private boolean tintImage;
		private Paint tintPaint;

		StreamDrawable(RPRoundImageView roundImageView,Bitmap bitmap, float cornerRadius, int margin,boolean isDrawBorder, boolean isSelected, boolean tintImage, Paint tintPaint) {
			this.weakReference = new WeakReference<RPRoundImageView>(roundImageView);
			mCornerRadius = cornerRadius;
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setShader(mBitmapShader);
			// The border width is 5 percent of the corner radius, truncated: with radius 108 it is
			// 5 pixels. The same value becomes the inset margin, so the stroke fits within the
			// bounds.
			circleBorderWidth = (int)(mCornerRadius * 0.05);
			circlePaint = new Paint();
			circlePaint.setAntiAlias(true);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(circleBorderWidth);
			circlePaint.setColor(Color.rgb(240, 240, 240));
			mMargin = circleBorderWidth;
			this.isDrawBorder = isDrawBorder;
			this.isDrawSelected = isSelected;
			mPaintOverlay = new Paint();
			mPaintOverlay.setColor(-1711276033);
			this.tintImage = tintImage;
			this.tintPaint = tintPaint;
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// The drawing rectangle is inset by the margin on every side. For 216-pixel bounds and
			// a margin of 5 it spans 5 to 211, giving a 206-pixel circle.
			mRect.set(mMargin, mMargin, bounds.width() - mMargin,bounds.height() - mMargin);
		}

		@Override
		public void draw(Canvas canvas) {
			// The corner radius is half the bitmap side, so this rounded rectangle, filled through
			// the clamped bitmap shader, renders as a circle.
			canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
			if (isDrawBorder) {
				canvas.drawCircle(mRect.centerX(), mRect.centerY(),(mRect.width() / 2), circlePaint);
			}
			// Selection is checked on the owning view at draw time, so setDrawSelected needs no
			// new drawable. The weak reference does not keep the view reachable.
			if (weakReference != null && weakReference.get() != null && weakReference.get().isDrawSelected())
				canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius,mPaintOverlay);
			// The tint circle is drawn last, over the image, border and overlay. It appears only
			// when tinting was enabled and a tint paint existed when this drawable was built.
			if(tintImage && tintPaint != null)
				canvas.drawCircle(mRect.centerX(), mRect.centerY(),(mRect.width() / 2), tintPaint);
		}

		@Override
		public int getOpacity() {
			// Translucent because everything outside the circle stays transparent.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			// Only the image paint takes alpha and color filters; the border, overlay and tint are
			// unaffected.
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}
	}

	public boolean isDrawSelected() {
		return isDrawSelected;
	}

	public void setDrawSelected(boolean isDrawSelected) {
		this.isDrawSelected = isDrawSelected;
		// postInvalidate allows this call from any thread, and the drawable picks up the new flag
		// on its next draw.
		this.postInvalidate();
	}
	
	public void setTintImage(boolean tintImage){
		// Only drawables built afterwards, by the next setImageBitmap, see this flag; the current
		// one keeps its own copy.
		this.tintImage = tintImage;
	}
	
	public void setTint(int res, int alpha){
		this.tintColor = res;
		this.tintAlpha = alpha;
		// Once created, this Paint object is shared with every drawable built after it, so later
		// calls recolor those drawables on their next draw. res is a color resource id, and the
		// alpha (0 to 255) is applied after the color, overriding the color's own alpha.
		if(tintPaint == null)
			tintPaint = new Paint();
		tintPaint.setColor(getContext().getResources().getColor(tintColor));
		tintPaint.setAlpha(tintAlpha);
	}

	/** Loads the picture with the given request headers (RPUtility.getHeader). */
	public void setImageUrl(String url, ImageLoader imageLoader, Map<String, String> headers) {
		setImageUrl(url, HeaderImageLoader.withHeaders(imageLoader, headers));
	}

	/** Shows a picture from this device instead of one by URL; later layouts keep it. */
	public void setLocalImageBitmap(Bitmap bitmap) {
		setDefaultImageBitmap(bitmap);
		setImageUrl(null, null);
	}
}
