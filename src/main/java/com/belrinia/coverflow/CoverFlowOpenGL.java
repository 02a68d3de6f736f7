package com.belrinia.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.belrinia.model.RPRippleUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*******************************************************************************
 *
 * OpenGL cover-flow of cards, stacked vertically: the card on top sits in the middle of the view at
 * full size, the cards before and after it peek out above and below it, smaller and darker.
 * Dragging up or down (also events forwarded from the card view laid over the top card) scrolls
 * through them; on release, or after a fling, the flow settles on one card and the listener hears
 * which card is on top (tileOnTop, then showTopCardView(true)); when the flow starts moving it hears
 * showTopCardView(false).
 *
 * A card is its background (the card's own picture given to updateItemContent, otherwise the
 * template with the transparent template's picture placeholder on it) under its content (the card's
 * text, asked for with prepareImage and redrawn through DrawCanvasListener.onDrawCanvas). The
 * textures are kept in CoverFlowRecords in a DataCache keyed by the listener's card cache id, so
 * they survive reLoad; evicted textures are freed on the GL thread. Listener methods are called on
 * the GL thread.
 *
 ******************************************************************************/
public class CoverFlowOpenGL extends GLSurfaceView implements GLSurfaceView.Renderer {

	/** The screen the flow is on. All three draw and scroll alike. */
	public enum CoverFlowType {
		RPCardShare, RPAddInvitees, RPSelectInvitees
	}

	public interface CoverFlowListener {
		int getCount(CoverFlowOpenGL view);

		/** The flow has settled with this card on top. */
		void tileOnTop(CoverFlowOpenGL view, int position);

		/** The card at position has no content yet: answer with updateItemContent. */
		void prepareImage(int position);

		/** true once the flow has settled on a card, false when it starts moving or is empty. */
		void showTopCardView(CoverFlowOpenGL view, boolean value);

		void fadeOutComplete(CoverFlowOpenGL view);

		void fadeInComplete(CoverFlowOpenGL view);

		void surfaceCreated(CoverFlowOpenGL view);

		/** Identifies the card at position across reloads; null past the end. */
		String getCardCacheID(int position);
	}

	/** The texture handles of one card; 0 is none. */
	public static class CoverFlowRecord {
		private int mTexture;
		private int mBackgroundTexture;
		private boolean mRequested;

		/** Returns the content texture and forgets it; the caller frees it. */
		public int removeMTexture() {
			int texture = mTexture;
			mTexture = 0;
			return texture;
		}

		/** Returns the background texture and forgets it; the caller frees it. */
		public int removeMBackgroundTexture() {
			int texture = mBackgroundTexture;
			mBackgroundTexture = 0;
			return texture;
		}
	}

	private static final int CACHE_CAPACITY = 12;
	private static final int VISIBLE_EACH_SIDE = 3;
	/** Distance between the centres of neighbouring cards, in card heights. */
	private static final float SPACING = 0.18f;
	/** Each card behind is this much smaller and this much darker than the one in front. */
	private static final float SCALE_STEP = 0.08f;
	private static final float SHADE_STEP = 0.15f;
	/** Finger travel that scrolls by one card, in card heights. */
	private static final float DRAG_PER_CARD = 0.5f;
	/** A fling carries on as far as its speed would go in this time. */
	private static final float FLING_SECONDS = 0.25f;
	private static final long FADE_MS = 300;
	private static final int UNREPORTED = -2, HIDDEN = -1;

	private final DrawCanvasListener mDrawCanvasListener;
	private volatile CoverFlowListener mListener;
	private final Bitmap mDefaultBackground;
	private final int mTouchSlop;
	private volatile float mTileWidth, mTileHeight;

	// GL thread only.
	private DataCache<String, CoverFlowRecord> mCache;
	private ArrayList<Integer> mDumpedTextures;
	private final SparseArray<String> mCardIds = new SparseArray<String>();
	private final FloatBuffer mUnitSquare;
	private int mDefaultTexture, mBackgroundTexture, mMaxTextureSize = 1024;
	private int mWidth, mHeight;
	private int mReportedTop = UNREPORTED;

	// Shared with the UI thread, guarded by mLock.
	private final Object mLock = new Object();
	private final ArrayList<Object[]> mPendingContent = new ArrayList<Object[]>();
	private final ArrayList<Integer> mChangedItems = new ArrayList<Integer>();
	private Bitmap mBackgroundBitmap;
	private boolean mBackgroundChanged, mReload, mDragging, mTopHidden, mEnabled = true;
	private float mScroll, mTarget, mDownY, mLastY;
	private VelocityTracker mVelocityTracker;
	private float mAlpha = 1, mFadeFrom, mFadeTo = 1;
	private long mFadeStart = -1;

	public CoverFlowOpenGL(Context context, Bitmap template, Bitmap transparentTemplate,
			ArrayList<RPRippleUser> users, DrawCanvasListener drawCanvasListener, CoverFlowType type) {
		super(context);
		mDrawCanvasListener = drawCanvasListener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		Bitmap background = null;
		if (template != null) {
			mTileWidth = template.getWidth();
			mTileHeight = template.getHeight();
			background = template.copy(Bitmap.Config.ARGB_8888, true);
			if (transparentTemplate != null)
				new Canvas(background).drawBitmap(transparentTemplate, 0, 0, null);
		}
		mDefaultBackground = background;
		mUnitSquare = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mUnitSquare.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setCoverFlowListener(CoverFlowListener listener) {
		mListener = listener;
		requestRender();
	}

	/** Drawn over the whole view, behind the cards. */
	public void setBackgroundBitmap(Bitmap bitmap) {
		synchronized (mLock) {
			mBackgroundBitmap = bitmap;
			mBackgroundChanged = true;
		}
		requestRender();
	}

	/**
	 * Gives the card at position its content and, if not null, its own background; a null content
	 * keeps the content it has.
	 */
	public void updateItemContent(int position, Bitmap content, Bitmap background) {
		CoverFlowListener listener = mListener;
		String cardId = listener != null ? listener.getCardCacheID(position) : null;
		if (cardId == null)
			return;
		synchronized (mLock) {
			mPendingContent.add(new Object[] { cardId, content, background });
		}
		requestRender();
	}

	/** Redraws the content of the card at position through DrawCanvasListener. */
	public void notifyItemContentChanged(int position) {
		synchronized (mLock) {
			mChangedItems.add(position);
		}
		requestRender();
	}

	/** The cards have changed: start again at the first one. Cards already drawn keep their textures. */
	public void reLoad() {
		synchronized (mLock) {
			mReload = true;
		}
		requestRender();
	}

	public void showTopOpenGLTile() {
		synchronized (mLock) {
			mTopHidden = false;
		}
		requestRender();
	}

	/** Leaves out the card on top, for while the card view over it turns. */
	public void hideTopOpenGLTile() {
		synchronized (mLock) {
			mTopHidden = true;
		}
		requestRender();
	}

	/** A disabled flow ignores touches. */
	public void setCoverFlowEnabled(boolean enabled) {
		synchronized (mLock) {
			mEnabled = enabled;
			if (!enabled && mDragging) {
				mDragging = false;
				mTarget = Math.round(mScroll);
			}
		}
		requestRender();
	}

	public void fadeIn() {
		fadeTo(1);
	}

	public void fadeOut() {
		fadeTo(0);
	}

	private void fadeTo(float alpha) {
		synchronized (mLock) {
			mFadeFrom = mAlpha;
			mFadeTo = alpha;
			mFadeStart = SystemClock.uptimeMillis();
		}
		requestRender();
	}

	/** Frees every texture on the GL thread. */
	public void destroyCoverFlowData() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mCache != null) {
					mCache.clear();
					deleteDumpedTextures();
				}
				deleteTexture(mDefaultTexture);
				deleteTexture(mBackgroundTexture);
				mDefaultTexture = mBackgroundTexture = 0;
				mCardIds.clear();
				synchronized (mLock) {
					mPendingContent.clear();
					mChangedItems.clear();
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CoverFlowListener listener = mListener;
		int count = listener != null ? listener.getCount(this) : 0;
		float perCard = (mTileHeight > 0 ? mTileHeight : getHeight() / 2f) * DRAG_PER_CARD;
		synchronized (mLock) {
			if (!mEnabled || perCard <= 0)
				return false;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mVelocityTracker != null)
					mVelocityTracker.recycle();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				mDownY = mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker != null)
					mVelocityTracker.addMovement(event);
				if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
					mDragging = true;
					mLastY = event.getY();
				}
				if (mDragging) {
					// Moving the finger up brings the following cards up.
					mScroll = clamp(mScroll + (mLastY - event.getY()) / perCard, count);
					mLastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					float velocity = 0;
					if (mVelocityTracker != null) {
						mVelocityTracker.addMovement(event);
						mVelocityTracker.computeCurrentVelocity(1000);
						velocity = mVelocityTracker.getYVelocity();
					}
					mTarget = clamp(Math.round(mScroll - velocity * FLING_SECONDS / perCard), count);
					mDragging = false;
				}
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			}
		}
		requestRender();
		return true;
	}

	private static float clamp(float position, int count) {
		return Math.max(0, Math.min(position, count - 1));
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context has none of the old textures.
		mCache = new DataCache<String, CoverFlowRecord>(CACHE_CAPACITY);
		mDumpedTextures = new ArrayList<Integer>();
		mCache.setDumpingTextureList(mDumpedTextures);
		mCardIds.clear();
		int[] maxSize = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		if (maxSize[0] > 0)
			mMaxTextureSize = maxSize[0];
		mDefaultTexture = loadTexture(gl, mDefaultBackground);
		mBackgroundTexture = 0;
		synchronized (mLock) {
			mBackgroundChanged = true;
		}
		mReportedTop = UNREPORTED;

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		// Bitmaps are uploaded with premultiplied alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mUnitSquare);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mUnitSquare);

		CoverFlowListener listener = mListener;
		if (listener != null)
			listener.surfaceCreated(this);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mWidth = width;
		mHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Pixels, y down, like the view.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		CoverFlowListener listener = mListener;
		int count = listener != null ? listener.getCount(this) : 0;
		float scroll, alpha;
		boolean moving, settling, topHidden, fadeDone = false, fading;
		Bitmap newBackground = null;
		boolean backgroundChanged;
		synchronized (mLock) {
			if (mReload) {
				mReload = false;
				mCardIds.clear();
				mScroll = mTarget = 0;
				mReportedTop = UNREPORTED;
			}
			mTarget = clamp(mTarget, count);
			if (!mDragging) {
				float distance = mTarget - mScroll;
				mScroll = Math.abs(distance) < 0.002f ? mTarget : mScroll + distance * 0.2f;
			}
			mScroll = clamp(mScroll, count);
			if (mFadeStart >= 0) {
				float t = (SystemClock.uptimeMillis() - mFadeStart) / (float) FADE_MS;
				if (t >= 1) {
					mAlpha = mFadeTo;
					mFadeStart = -1;
					fadeDone = true;
				} else {
					mAlpha = mFadeFrom + (mFadeTo - mFadeFrom) * t;
				}
			}
			scroll = mScroll;
			alpha = mAlpha;
			settling = !mDragging && mScroll != mTarget;
			moving = mDragging || settling;
			fading = mFadeStart >= 0;
			topHidden = mTopHidden;
			backgroundChanged = mBackgroundChanged;
			if (backgroundChanged) {
				newBackground = mBackgroundBitmap;
				mBackgroundChanged = false;
			}
		}
		int top = count > 0 ? Math.round(scroll) : -1;

		deleteDumpedTextures();
		if (backgroundChanged) {
			deleteTexture(mBackgroundTexture);
			mBackgroundTexture = loadTexture(gl, newBackground);
		}
		if (listener != null) {
			// Cards in view are kept newest in the cache, and those without content are asked for it.
			for (int i = Math.max(0, top - VISIBLE_EACH_SIDE); top >= 0 && i <= Math.min(count - 1, top + VISIBLE_EACH_SIDE); i++) {
				String cardId = cardId(listener, i);
				if (cardId == null)
					continue;
				CoverFlowRecord record = mCache.objectForKey(cardId);
				if (record == null) {
					record = new CoverFlowRecord();
				} else {
					mCache.removeKey(cardId);
				}
				mCache.putObjectForKey(cardId, record);
				if (record.mTexture == 0 && !record.mRequested) {
					record.mRequested = true;
					listener.prepareImage(i);
				}
			}
			applyChangedItems(gl, listener);
		}
		applyPendingContent(gl);

		if (listener != null) {
			if (moving || top < 0) {
				if (mReportedTop != HIDDEN) {
					mReportedTop = HIDDEN;
					listener.showTopCardView(this, false);
				}
			} else if (top != mReportedTop) {
				mReportedTop = top;
				listener.tileOnTop(this, top);
				listener.showTopCardView(this, true);
			}
			if (fadeDone) {
				if (alpha == 0)
					listener.fadeOutComplete(this);
				else
					listener.fadeInComplete(this);
			}
		}

		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (mBackgroundTexture != 0)
			drawQuad(gl, mBackgroundTexture, 0, 0, mWidth, mHeight, 1, 1);
		if (top >= 0 && mTileWidth > 0 && alpha > 0) {
			// Farthest first, so the card on top is drawn last.
			for (int k = VISIBLE_EACH_SIDE; k > 0; k--) {
				drawTile(gl, listener, top - k, count, scroll, alpha);
				drawTile(gl, listener, top + k, count, scroll, alpha);
			}
			if (!topHidden)
				drawTile(gl, listener, top, count, scroll, alpha);
		}

		boolean pending;
		synchronized (mLock) {
			pending = !mPendingContent.isEmpty() || !mChangedItems.isEmpty();
		}
		if (settling || fading || pending)
			requestRender();
	}

	private String cardId(CoverFlowListener listener, int position) {
		String cardId = mCardIds.get(position);
		if (cardId == null) {
			cardId = listener.getCardCacheID(position);
			if (cardId != null)
				mCardIds.put(position, cardId);
		}
		return cardId;
	}

	private void drawTile(GL10 gl, CoverFlowListener listener, int position, int count, float scroll, float alpha) {
		if (position < 0 || position >= count)
			return;
		String cardId = cardId(listener, position);
		CoverFlowRecord record = cardId != null ? mCache.objectForKey(cardId) : null;
		float distance = position - scroll;
		float scale = 1 - SCALE_STEP * Math.abs(distance);
		float shade = 1 - SHADE_STEP * Math.abs(distance);
		float width = mTileWidth * scale, height = mTileHeight * scale;
		float x = (mWidth - width) / 2f;
		float y = mHeight / 2f + distance * mTileHeight * SPACING - height / 2f;
		int background = record != null && record.mBackgroundTexture != 0 ? record.mBackgroundTexture : mDefaultTexture;
		if (background != 0)
			drawQuad(gl, background, x, y, width, height, shade, alpha);
		if (record != null && record.mTexture != 0)
			drawQuad(gl, record.mTexture, x, y, width, height, shade, alpha);
	}

	private void drawQuad(GL10 gl, int texture, float x, float y, float width, float height, float shade, float alpha) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glColor4f(shade * alpha, shade * alpha, shade * alpha, alpha);
		gl.glLoadIdentity();
		gl.glTranslatef(x, y, 0);
		gl.glScalef(width, height, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void applyChangedItems(GL10 gl, CoverFlowListener listener) {
		ArrayList<Integer> changed;
		synchronized (mLock) {
			changed = new ArrayList<Integer>(mChangedItems);
			mChangedItems.clear();
		}
		for (int position : changed) {
			String cardId = cardId(listener, position);
			CoverFlowRecord record = cardId != null ? mCache.objectForKey(cardId) : null;
			// A card without content gets it drawn when it comes into view.
			if (record != null && record.mTexture != 0 && mDrawCanvasListener != null) {
				Bitmap content = mDrawCanvasListener.onDrawCanvas(position, record.mBackgroundTexture != 0);
				if (content != null) {
					deleteTexture(record.removeMTexture());
					record.mTexture = loadTexture(gl, content);
				}
			}
		}
	}

	private void applyPendingContent(GL10 gl) {
		ArrayList<Object[]> pending;
		synchronized (mLock) {
			pending = new ArrayList<Object[]>(mPendingContent);
			mPendingContent.clear();
		}
		for (Object[] item : pending) {
			String cardId = (String) item[0];
			Bitmap content = (Bitmap) item[1], background = (Bitmap) item[2];
			CoverFlowRecord record = mCache.objectForKey(cardId);
			if (record == null) {
				record = new CoverFlowRecord();
				mCache.putObjectForKey(cardId, record);
			}
			if (content != null) {
				if (mTileWidth == 0) {
					mTileWidth = content.getWidth();
					mTileHeight = content.getHeight();
				}
				deleteTexture(record.removeMTexture());
				record.mTexture = loadTexture(gl, content);
				record.mRequested = true;
			}
			if (background != null) {
				deleteTexture(record.removeMBackgroundTexture());
				record.mBackgroundTexture = loadTexture(gl, background);
			}
		}
	}

	/** Uploads the bitmap, scaled to power-of-two sides as OpenGL ES 1 needs; 0 for none. */
	private int loadTexture(GL10 gl, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled())
			return 0;
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		Bitmap sized = Bitmap.createScaledBitmap(bitmap, powerOfTwo(bitmap.getWidth()),
				powerOfTwo(bitmap.getHeight()), true);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sized, 0);
		if (sized != bitmap)
			sized.recycle();
		return textures[0];
	}

	/** The nearest power of two, at most the largest texture side. */
	private int powerOfTwo(int size) {
		int power = Integer.highestOneBit(Math.max(1, size));
		if (size - power > power / 2)
			power *= 2;
		return Math.min(power, mMaxTextureSize);
	}

	private void deleteDumpedTextures() {
		if (mDumpedTextures == null)
			return;
		for (Integer texture : mDumpedTextures)
			deleteTexture(texture);
		mDumpedTextures.clear();
	}

	private void deleteTexture(int texture) {
		if (texture != 0)
			GLES10.glDeleteTextures(1, new int[] { texture }, 0);
	}
}
