/*
 * Lets the user pick invitees from their contacts, shown as cards in an OpenGL cover flow, and
 * filter them with a search box. On view creation it shows a loading dialog and starts
 * FetchContactsAsyncTask. onContactCallBack fills rippleUsers and searchRippleUsers, then
 * checkInvitee runs on a worker thread, marks contacts already in the activity's invitee list and
 * builds the carousel on the UI thread. The cover flow draws cards by calling back into drawCanvas
 * and loadTileOnTop, which paint bitmaps from hidden template views. Downloaded profile pictures
 * redraw the matching card, and a mask copied from the screen covers the carousel while it is
 * built or torn down.
 */
package com.belrinia.dropbowl;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.controllers.FetchContactsAsyncTask;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.coverflow.CoverFlowOpenGL;
import com.belrinia.coverflow.DrawCanvasListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPContactListener;
import com.belrinia.utility.RPImageHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.RPRoundedCornerCardView;
import com.belrinia.views.RPSquareTwoButtonDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RPSelectInviteesFragment extends Fragment implements
		View.OnClickListener, DialogInterface.OnDismissListener,
		FlipViewLayout.OnFlipCallback, FlipViewLayout.OnEndFlipCallback,
		FlipViewLayout.OnCardScrollCallBack,
		RPImageDownloader.ImageDownloadCompleteListener, RPContactListener,
		DrawCanvasListener {

	/**
	 * OpenGL carousel. It is null until loadCarousal runs and again after removeOpenGlRunnable, so
	 * callbacks check it before use.
	 */
	private CoverFlowOpenGL mCoverFlow;

	/**
	 * Layout params captured from carousalView in initUI and set on it again each time a new tile
	 * reaches the top.
	 */
	private ViewGroup.LayoutParams layoutParams;

	/**
	 * Name text view of the hidden tile template. Its paint, padding and position are reused to
	 * draw each card's name.
	 */
	private TextView tileTemplateName;

	/**
	 * Job text view of the template. Its paint and position place the job line on each card
	 * bitmap.
	 */
	private TextView tileTemplateJob;

	/**
	 * Template layout whose size sets the size of every card bitmap and which createTemplate
	 * renders once.
	 */
	private RelativeLayout tileTemplate;

	private RelativeLayout tileTemplateTransparent;

	/**
	 * Profile image slot in the template. Its bounds give the rectangle where photos and the grey
	 * placeholder are drawn.
	 */
	private RPRoundedCornerCardView tileTemplateImageProfile;

	private TextView tvStatus;

	private TextView tvStatusLabel;

	/**
	 * Static, so the rendered template is kept across fragment instances and built only while it
	 * is still null. createProfilePicture draws over it.
	 */
	private static Bitmap mBitmapTemplate;

	/**
	 * Static placeholder bitmap built once by createTransparentTemplate.
	 */
	private static Bitmap mBitmapTemplateTransparent;

	private View rootView;

	/**
	 * Container the cover flow view is added to at index 0, beneath its other children.
	 */
	private RelativeLayout carousalContainer;

	/**
	 * Profile view on the real front card. tileOnTop gives it the bitmap built by loadTileOnTop.
	 */
	private RPRoundedCornerCardView imgProfile;

	private ImageView cancelSearch;

	private EditText etSearch;

	/**
	 * Add/remove button on the front card. tileOnTop tags it with the current user and position,
	 * and onClick reads both tags.
	 */
	private ImageButton btAdd;

	private RPApplication application;

	/**
	 * Dialog type codes compared with RPSquareTwoButtonDialog.getDialogType in onDismiss.
	 */
	private final int DIALOG_TYPE_CALL = 1;

	private final int DIALOG_TYPE_EMAIL = 2;

	/**
	 * Number dialled by onDismiss for a call dialog. It is trimmed before use.
	 */
	private String phoneNo;

	private String emailID;

	private RPDatabaseHelper databaseHelper;

	/**
	 * Posted 50 ms after onDestroy. It frees the cover flow data, detaches the view and drops the
	 * reference.
	 */
	private Runnable removeOpenGlRunnable = new Runnable() {

		@Override
		public void run() {
			if (mCoverFlow != null) {
				mCoverFlow.destroyCoverFlowData();
				RPUtility.CCDisplayLog("CoverFlowdestroyCoverFlowData");
			}
			carousalContainer.removeView(mCoverFlow);
			mCoverFlow = null;
			System.gc();
		}
	};

	/**
	 * Full contact list with selection flags, which search filters from. onCreateView points it at
	 * the activity's static list, so clear and addAll change that shared list in place.
	 */
	private ArrayList<RPRippleUser> rippleUsers = null;

	/**
	 * Filtered list the cover flow displays. Every position passed to or from the cover flow is an
	 * index into this list.
	 */
	private ArrayList<RPRippleUser> searchRippleUsers = new ArrayList<RPRippleUser>();

	private FlipViewLayout carousalView;

	private RPImageDownloader imageDownloader = null;

	private RPRippleUser user;

	/**
	 * Created in removeOpenglCoverFlow. onDestroy clears its pending callbacks before scheduling
	 * the removal again.
	 */
	private Handler removeOpenGlHandler = null;
	
	private ImageView ivCarousalMask;
	
	/**
	 * Cached mask, built once by createCoverFlowMask.
	 */
	private Bitmap mBmpCarousalMask;
	
	/**
	 * Run on the UI thread once the GL surface exists. It makes the cover flow visible, since
	 * loadCarousal created it fully transparent.
	 */
	private Runnable showCarousalRunnable = new Runnable() {

		@Override
		public void run() {		
			mCoverFlow.setAlpha(1f);
			//Hide carousal mask
			hideCarousalMask();
		}
	};

	/**
	 * Full width of the search box, captured on the first text change and then compared with the
	 * current width to tell whether the box is shrunk.
	 */
	private int searchBoxWidth  = 0;
	
	private int cancelSearchWidth = 0;
	/**
	 * Creates an image downloader whose completion callbacks arrive at
	 * onImageDownloadCompleteCallback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RPApplication) getActivity().getApplication();
		databaseHelper = RPDatabaseHelper.getInstance(getActivity()
				.getApplicationContext());
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
				getActivity().getApplicationContext()).getImageLoader());
		imageDownloader.setImageDownloadCompleteListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up before the dialog is shown and the load starts. onContactCallBack or
		// the failure path of loadFromDatabase dismisses the dialog.
		rootView = inflater.inflate(R.layout.activity_invities, null);

		initUI();
		registerListener();

		application.showProgressDialog(getActivity(),
				getString(R.string.loading), false);
		// The list must be set before loadFromDatabase, which clears it.
		rippleUsers = RPCreateNewDropBowlActivity.rippleUserArrayList;
		loadFromDatabase();

		return rootView;
	}

	/**
	 * Starts the asynchronous contact fetch, whose results come back through onContactCallBack,
	 * then empties both lists until that callback refills them.
	 */
	private void loadFromDatabase() {

		try {
			new FetchContactsAsyncTask(RPSelectInviteesFragment.this)
					.execute(getActivity().getApplicationContext(), false);

			rippleUsers.clear();
			searchRippleUsers.clear();

		} catch (Exception e) {
			// On any exception the loading dialog is dismissed here.
			e.printStackTrace();
			application.dismissProgressDialog();
		}
	}

	private void initUI() {

		etSearch = (EditText) rootView.findViewById(R.id.et_search);

		cancelSearch = (ImageView) rootView.findViewById(R.id.tv_cancelSearch);
		cancelSearch.setOnClickListener(this);
		// The cancel icon starts invisible and fades in only when text is typed.
		cancelSearch.setAlpha(0.0f);

		carousalContainer = (RelativeLayout) rootView
				.findViewById(R.id.rl_carousal_container);

		carousalView = (FlipViewLayout) rootView
				.findViewById(R.id.rl_carousal_view);
		// Cards start unflipped. Flip and scroll events are routed back to this fragment.
		carousalView.resetFilp();

		carousalView.setOnFlipCallback(this);
		carousalView.setOnEndFlipCallback(this);

		carousalView.setOnCardScrollCallBack(this);
		// Marks the front face of the flip layout by its view id.
		carousalView.setCardViewId(R.id.rl_container_front);

		layoutParams = carousalView.getLayoutParams();

		tileTemplate = (RelativeLayout) rootView
				.findViewById(R.id.rl_container_temp);

		tileTemplateTransparent = (RelativeLayout) rootView
				.findViewById(R.id.rl_container_temp_transparent);

		tileTemplateName = (TextView) rootView
				.findViewById(R.id.tv_contact_name_temp);

		tileTemplateJob = (TextView) rootView
				.findViewById(R.id.tv_contact_job_temp);

		tileTemplateImageProfile = (RPRoundedCornerCardView) rootView
				.findViewById(R.id.imageView_profile_temp);

		tvStatus = (TextView) rootView.findViewById(R.id.tv_status);
		tvStatusLabel = (TextView) rootView.findViewById(R.id.tv_status_label);

		// Filters the cards and animates the search box width as text changes.
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				RPUtility.searchTextChanged(s, cancelSearch);

				// Runs when text exists or characters were removed, so clearing the box calls
				// search("") and restores the full list. The query is lowercased to match the
				// lowercased names in search.
				if (before > 0 || s.toString().length() > 0) {
					search(s.toString().toLowerCase());
				}
				// The first width read is the unshrunk width, because it is taken before any
				// animation runs.
				if (searchBoxWidth == 0) {
					searchBoxWidth = etSearch.getWidth();
				}
				if (cancelSearchWidth == 0) {
					cancelSearchWidth = cancelSearch.getWidth();
				}
				int searchW = etSearch.getWidth();

				// Once text appears while the box is still full width, it shrinks by the icon
				// width over 300 ms. For example, a 600 px box with a 60 px icon animates to 540
				// px while the icon fades in.
				if (s.toString().length() > 0
						&& (searchBoxWidth == searchW)) {

					RPUtility.animateViewWidth(etSearch, searchW
							- cancelSearchWidth, 300);
					RPUtility.animateViewAlpha(cancelSearch, true, 300);

				} else if (before > 0 && s.toString().length() == 0
						&& (searchBoxWidth > searchW)) {

					RPUtility.animateViewWidth(etSearch, searchW
							+ cancelSearchWidth, 300);
					RPUtility.animateViewAlpha(cancelSearch, false, 300);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		imgProfile = (RPRoundedCornerCardView) rootView
				.findViewById(R.id.imageView_profile);
		btAdd = (ImageButton) rootView.findViewById(R.id.ib_add_remove);
		btAdd.setOnClickListener(this);
	}

	private void registerListener() {

		// Done button; onClick handles it.
		rootView.findViewById(R.id.tv_done).setOnClickListener(this);

	}

	/**
	 * Renders the template layout into a bitmap once. The view must already be laid out: with zero
	 * size, createBitmap throws, the error is logged, and the field stays null so a later call
	 * retries.
	 */
	private Bitmap createTemplate() {
		if (mBitmapTemplate == null) {
			try {
				mBitmapTemplate = Bitmap.createBitmap(
						tileTemplate.getWidth(), tileTemplate.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplate);
				tileTemplate.draw(c);
			} catch (Exception ex) {
				RPUtility.CCDisplayLog("Bluefin" + ex.getMessage());
			}
		}
		return mBitmapTemplate;
	}

	/**
	 * Builds a blank bitmap of the transparent template's size with only a grey rounded rectangle
	 * where the profile image sits, for cards without a photo.
	 */
	private Bitmap createTransparentTemplate() {
		if (mBitmapTemplateTransparent == null) {
			try {
				mBitmapTemplateTransparent = Bitmap.createBitmap(
						tileTemplateTransparent.getWidth(),
						tileTemplateTransparent.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplateTransparent);
				// Rectangle from the profile slot's offset and size. For example, left 20, top 30
				// and a 100×100 slot give (20, 30, 120, 130).
				RectF targetRect = new RectF(tileTemplateImageProfile.getLeft(),
						tileTemplateImageProfile.getTop(),
						tileTemplateImageProfile.getWidth()
								+ tileTemplateImageProfile.getLeft(),
						tileTemplateImageProfile.getHeight()
								+ tileTemplateImageProfile.getTop());

				// Corner radius of 10 dp, converted to pixels for the current screen density.
				int px = RPImageHelper.dpToPx(10, getActivity()
						.getApplicationContext());

				Paint tint = new Paint();
				tint.setColor(getResources().getColor(R.color.card_grey));
				c.drawRoundRect(targetRect, px, px, tint);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mBitmapTemplateTransparent;
	}

	/**
	 * Cover flow callback, delegated to drawCanvas.
	 */
	@Override
	public Bitmap onDrawCanvas(int pos, boolean isProfilePicAvailable) {
		return drawCanvas(pos, isProfilePicAvailable);
	}

	/**
	 * Paints one card's name, job line and add/remove icon onto a fresh transparent bitmap the
	 * size of the tile. A position outside searchRippleUsers yields a blank bitmap. Without a
	 * profile picture, it also starts a download whose completion redraws the card with white
	 * text.
	 */
	private Bitmap drawCanvas(final int position,
			boolean isProfileImageAvailable) {
		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
				tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if (searchRippleUsers.size() > position && position >= 0) {

			final RPRippleUser rpRippleUser = searchRippleUsers.get(position);

			String name = "";
			String job = "";
			// The name is "first last", or just the first name when there is no last name.
			if (rpRippleUser.getLastName() != null) {
				name = rpRippleUser.getFirstName() + " "
						+ rpRippleUser.getLastName();
			} else {
				name = rpRippleUser.getFirstName();
			}

			// A missing job falls back to the "mobile" string.
			if (rpRippleUser.getJob() != null) {
				job = rpRippleUser.getJob();
			} else {
				job = getString(R.string.mobile);
			}

			// These are the template views' own paints, so colour changes stay on them.
			// tempTxtNamePaint is the same object as txtNamePaint.
			TextPaint txtJobPaint = tileTemplateJob.getPaint();
			TextPaint txtNamePaint = tileTemplateName.getPaint();
			TextPaint tempTxtNamePaint = tileTemplateName.getPaint();
			txtJobPaint.setAntiAlias(true);
			txtNamePaint.setAntiAlias(true);
			tempTxtNamePaint.setAntiAlias(true);
			

			// White text sits over a photo. Blue text is used on the plain card.
			if (isProfileImageAvailable) {
				txtNamePaint.setColor(getResources().getColor(R.color.CCWhite));
				txtJobPaint.setColor(getResources().getColor(R.color.CCWhite));
			} else {
				txtNamePaint
						.setColor(getResources().getColor(R.color.BaseBlue));
				txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));
			}

			Bitmap imgAdd;
			// Selected users get the minus icon and others the add icon. It is drawn at btAdd's
			// offset so it lines up with the real button.
			if (rpRippleUser.getIsSelected()) {
				imgAdd = BitmapFactory
						.decodeResource(getResources(), R.drawable.minus);
			} else {
				imgAdd = BitmapFactory
						.decodeResource(getResources(), R.drawable.add);
			}

			canvas.drawBitmap(imgAdd, btAdd.getLeft(), btAdd.getTop(), null);

			
			
			// Uppercased before measuring, so the bounds match the drawn text.
			name = name.toUpperCase();
			Rect boundsName = new Rect();
			txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);
			

			// The wrap limit is 90% of the display width. For example, 1080 px gives 972 px.
			Display mDisplay = getActivity().getWindowManager()
					.getDefaultDisplay();
			int devWidth = mDisplay.getWidth();
			devWidth = (int) (devWidth * 0.90);
			
			int mTextWidth = boundsName.width();
			String[] finalName = new String[2];
			int textX = tileTemplateName.getPaddingLeft()
					+ tileTemplateName.getLeft();
			int textY = tileTemplateName.getPaddingTop()
					+ tileTemplateName.getTop() + boundsName.height();
			// Line height is descent minus ascent, with a negative 10% spacing. For example,
			// ascent -40 and descent 10 give txtSize 50 and lineSpace -5, so a second line sits 45
			// px below the first.
			float txtSize = -txtNamePaint.ascent() + txtNamePaint.descent();

			float lineSpace = -(0.1f * txtSize);
			boolean isDrawn = false;
			// A name wider than the limit uses a tighter width (972 × 0.85 = 826 px).
			// prepareLongNameToDisplay fills up to two strings in finalName, and each non-null one
			// is drawn on its own line.
			if (mTextWidth > devWidth) {
				devWidth = (int) (devWidth * 0.85);
				
				RPUtility.prepareLongNameToDisplay(name, tempTxtNamePaint,
						devWidth, finalName);
				
				// Stroked text is thicker, so the stroke width is added to the line height.
				if (txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE
						|| txtNamePaint.getStyle() == Paint.Style.STROKE) {
					txtSize += txtNamePaint.getStrokeWidth();
				}
				
				for (int i = 0; i < finalName.length; i++) {
					if (finalName[i] != null) {
						canvas.drawText(finalName[i], textX, textY + (txtSize + lineSpace)* i, txtNamePaint);
						isDrawn = true;
					}
				}
				
			} else {
				// A name that fits is drawn on one line, with its baseline at the view's top plus
				// padding plus the measured text height.
				canvas.drawText(name, tileTemplateName.getPaddingLeft()+ tileTemplateName.getLeft(), tileTemplateName
						.getPaddingTop() + tileTemplateName.getTop() + boundsName.height(), txtNamePaint);
			}
			
			Rect boundsJob = new Rect();
			txtJobPaint.getTextBounds(job, 0, job.length(), boundsJob);
			// After a wrapped name, the canvas moves down one name line, and horizontally by the
			// job view's padding minus its left, before the job line is drawn.
			if (isDrawn) {
				canvas.translate(-tileTemplateJob.getLeft() + tileTemplateJob.getPaddingLeft(),txtSize + lineSpace);
			}
			
			canvas.drawText(job, tileTemplateJob.getLeft() + tileTemplateJob.getPaddingLeft(), tileTemplateJob.getTop() + tileTemplateJob.getPaddingTop() + boundsJob.height(), txtJobPaint);

			
			// Only contacts with a rippleUserId and no picture yet request one. The request is
			// made on the UI thread with an empty header map, and the result reaches
			// onImageDownloadCompleteCallback.
			if (!isProfileImageAvailable
					&& rpRippleUser.getRippleUserId() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String URL = rpRippleUser.getProfilePicUrl();
						if (URL != null) {
							Map<String, String> header = new HashMap<String, String>();
							imageDownloader.downloadImage(URL, header, rpRippleUser,true);
						}
					}
				});
			}
		}
		return bitmap;
	}

	/**
	 * Builds the bitmap for the front card at a position the caller has already bounds-checked.
	 * There is no add icon. If downloadImage returns a bitmap at once, the photo is composited and
	 * the text turns white. Otherwise the card keeps blue text and no photo.
	 */
	private Bitmap loadTileOnTop(int position) {

		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
				tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		RPRippleUser rpRippleUser = searchRippleUsers.get(position);

		String name = "";
		String job = "";
		if (rpRippleUser.getLastName() != null) {
			name = rpRippleUser.getFirstName() + " "
					+ rpRippleUser.getLastName();
		} else {
			name = rpRippleUser.getFirstName();
		}

		if (rpRippleUser.getJob() != null) {
			job = rpRippleUser.getJob();
		} else {
			job = getString(R.string.mobile);
		}

		TextPaint txtJobPaint = tileTemplateJob.getPaint();
		TextPaint txtNamePaint = tileTemplateName.getPaint();
		TextPaint tempTxtNamePaint = tileTemplateName.getPaint();
		txtJobPaint.setAntiAlias(true);
		txtNamePaint.setAntiAlias(true);
		tempTxtNamePaint.setAntiAlias(true);
		
		// Blue is the default. It switches to white only once a profile picture has been
		// composited.
		txtNamePaint.setColor(getResources().getColor(R.color.BaseBlue));
		txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));

		if (rpRippleUser.getRippleUserId() != null) {
			String URL = rpRippleUser.getProfilePicUrl();
			if (URL != null) {
				Map<String, String> header = new HashMap<String, String>();
				Bitmap bitmap1 = imageDownloader.downloadImage(URL, header,
						rpRippleUser, false);
				if (bitmap1 != null) {
					Bitmap profilePic = createProfilePicture(bitmap1);
					if (profilePic != null) {
						canvas.drawBitmap(profilePic, 0, 0, null);
						// tileOnTop replaces this with the bitmap this method returns.
						imgProfile.setImageBitmap(bitmap1);
						txtNamePaint.setColor(getResources().getColor(
								R.color.CCWhite));
						txtJobPaint.setColor(getResources().getColor(
								R.color.CCWhite));
					}
				}
			}
		}

		Rect boundsName = new Rect();
		
		// Same wrapping rules as drawCanvas: 90% of the display width, then 85% of that for a
		// split name.
		name = name.toUpperCase();
		txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);
		Display mDisplay = getActivity().getWindowManager()
				.getDefaultDisplay();
		int devWidth = mDisplay.getWidth();
		devWidth = (int) (devWidth * 0.90);
		
		int mTextWidth = boundsName.width();
		String[] finalName = new String[2];
		int textX = tileTemplateName.getPaddingLeft()
				+ tileTemplateName.getLeft();
		int textY = tileTemplateName.getPaddingTop()
				+ tileTemplateName.getTop() + boundsName.height();
		float txtSize = -txtNamePaint.ascent() + txtNamePaint.descent();
		float lineSpace = -(0.1f * txtSize);
		boolean isDrawn = false;
		if (mTextWidth > devWidth) {
			devWidth = (int) (devWidth * 0.85);
			
			RPUtility.prepareLongNameToDisplay(name, tempTxtNamePaint, devWidth, finalName);
			
			if (txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE
					|| txtNamePaint.getStyle() == Paint.Style.STROKE) {
				txtSize += txtNamePaint.getStrokeWidth();
			}
			for (int i = 0; i < finalName.length; i++) {
				if (finalName[i] != null) {
					canvas.drawText(finalName[i], textX, textY + (txtSize + lineSpace) * i, txtNamePaint);
					isDrawn = true;
				}
			}
		} else {
			canvas.drawText(name, tileTemplateName.getPaddingLeft()+ tileTemplateName.getLeft(), tileTemplateName.getPaddingTop() + tileTemplateName.getTop() + boundsName.height(), txtNamePaint);
		}
		
		Rect boundsJob = new Rect();
		txtJobPaint.getTextBounds(job, 0 , job.length(), boundsJob);
		// Same one-line shift as in drawCanvas, so the job line clears a wrapped name.
		if (isDrawn) {
			canvas.translate(-tileTemplateJob.getLeft() + tileTemplateJob.getPaddingLeft(), txtSize + lineSpace);
		}
		canvas.drawText(
				job,
				tileTemplateJob.getLeft() + tileTemplateJob.getPaddingLeft(),
				tileTemplateJob.getTop() + tileTemplateJob.getPaddingTop()+ boundsJob.height(), txtJobPaint);

		return bitmap;
	}

	/**
	 * Creates the cover flow from the two template bitmaps, the filtered list and this fragment as
	 * the canvas listener. It starts at alpha 0 behind the mask until surfaceCreated. The
	 * templates come from measured views, so this runs from a posted Runnable.
	 */
	private void loadCarousal() {
		showCarousalMask();
		mCoverFlow = new CoverFlowOpenGL(getActivity()
				.getApplicationContext(), createTemplate(),
				createTransparentTemplate(), searchRippleUsers, this, CoverFlowOpenGL.CoverFlowType.RPSelectInvitees);
		mCoverFlow.setAlpha(0f);
		
		mCoverFlow
				.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener() {


					@Override
					public int getCount(CoverFlowOpenGL coverflow) {
						return searchRippleUsers.size();
					}

					@Override
					public void tileOnTop(final CoverFlowOpenGL view,
							int position) {

						final int pos = position;
						RPUtility.CCDisplayLog("bluefin posposition: " + pos);
						if (pos >= 0) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (searchRippleUsers != null
											&& searchRippleUsers.size() > pos
											&& pos >= 0) {

										RPRippleUser rpRippleUser = searchRippleUsers
												.get(pos);
										carousalView
												.setLayoutParams(layoutParams);

										Bitmap bitmap = loadTileOnTop(pos);
										imgProfile.setImageBitmap(bitmap);
										// The user object and its position are stored on the
										// button for onClick to toggle and redraw.
										btAdd.setTag(rpRippleUser);
										btAdd.setTag(R.id.ib_add_remove, pos);

										RPUtility
												.setRippleCardBack(
														getActivity(),
														tvStatusLabel,
														tvStatus,
														rpRippleUser);

										// The button background follows the selection flag: minus
										// when selected, add otherwise.
										if (rpRippleUser.getIsSelected()) {
											btAdd.setBackgroundResource(R.drawable.selector_button_minus_green_bg);
										} else {
											btAdd.setBackgroundResource(R.drawable.selector_button_add_green_bg);
										}

									}
								}
							});
						}
					}

					@Override
					public void prepareImage(int position) {
						mCoverFlow.updateItemContent(position,
								drawCanvas(position, false), null);
					}

					@Override
					public void showTopCardView(CoverFlowOpenGL view,
							boolean value) {
						displayView(value);
					}

					@Override
					public void fadeInComplete(CoverFlowOpenGL view) {

					}

					@Override
					public void fadeOutComplete(CoverFlowOpenGL view) {

					}

					@Override
					public void surfaceCreated(CoverFlowOpenGL coverFlowOpenGL) {
						
						
						getActivity().runOnUiThread(showCarousalRunnable);
						
					}
					
					@Override
					public String getCardCacheID(int position) {
						String rippleID = null;

						if (searchRippleUsers != null
								&& searchRippleUsers.size() > position) {
							RPUtility.CCDisplayLog("searchRippleUsers ObjectId "
									+ searchRippleUsers.get(position)
											.getObjectID());
							RPUtility.CCDisplayLog("searchRippleUsers ObjectId "
									+ searchRippleUsers.get(position)
											.getFirstName());
							RPUtility
									.CCDisplayLog("searchRippleUsers RippleUserId "
											+ searchRippleUsers.get(position)
													.getRippleUserId());
							if (searchRippleUsers.get(position)
									.getRippleUserId() != null) {
								rippleID = "r:"
										+ searchRippleUsers.get(position)
												.getRippleUserId();
							} else {
								rippleID = "p:"
										+ searchRippleUsers.get(position)
												.getObjectID();
							}
						}
						return rippleID;
					}

				});

		// The cell background is cropped by one pixel on each edge. For example, 100×60 becomes
		// 98×58, starting at (1, 1).
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity()
				.getResources(), R.drawable.ripple_bg_cell);

		Bitmap bgBitmap = Bitmap.createBitmap(bitmap, 1, 1,
				bitmap.getWidth() - 2, bitmap.getHeight() - 2);
		mCoverFlow.setBackgroundBitmap(bgBitmap);
		// Index 0 puts the GL view beneath the container's other children.
		carousalContainer.addView(mCoverFlow, 0);
	}

	/**
	 * On the UI thread, resets the flip, then either shows the real front card or shows the GL top
	 * tile and hides the view.
	 */
	private void displayView(final boolean display) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				carousalView.resetFilp();
				if (display) {
					carousalView.setVisibility(View.VISIBLE);
				} else {
					mCoverFlow.showTopOpenGLTile();
					carousalView.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	/**
	 * Finds every position in the filtered list whose rippleUserId matches the downloaded user and
	 * redraws it with white text and the composited photo. Nothing happens if the bitmap is null,
	 * the cover flow is gone, or compositing fails.
	 */
	@Override
	public void onImageDownloadCompleteCallback(final Bitmap bitmap, Object obj) {
		if (bitmap != null) {
			RPRippleUser user = (RPRippleUser) obj;
			for (int i = 0; i < searchRippleUsers.size(); i++) {
				RPRippleUser rpUser = searchRippleUsers.get(i);
				if (rpUser.getRippleUserId() != null
						&& rpUser.getRippleUserId().equals(
								user.getRippleUserId())) {
					if (mCoverFlow != null) {
						Bitmap profilePic = createProfilePicture(bitmap);
						if (profilePic != null) {
							mCoverFlow.updateItemContent(i, drawCanvas(i, true),profilePic);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a tile-sized bitmap with the static template underneath and the photo, scaled to the
	 * profile slot with 10-pixel rounded corners, drawn into that slot. createTemplate must have
	 * run first. On an exception or OutOfMemoryError, whatever bitmap exists so far is returned,
	 * which is null if allocation failed.
	 */
	private Bitmap createProfilePicture(Bitmap imageBitmap) {

		Bitmap bitmap = null;
		Bitmap mScaledBitmap;
		try {
			bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
					tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int scaledWidth = tileTemplateImageProfile.getWidth();
			int scaledHeight = tileTemplateImageProfile.getHeight();
			RectF targetRect = new RectF(tileTemplateImageProfile.getLeft(),
					tileTemplateImageProfile.getTop(),
					tileTemplateImageProfile.getLeft() + scaledWidth,
					tileTemplateImageProfile.getTop() + scaledHeight);
			canvas.drawBitmap(mBitmapTemplate, 0, 0, null);
			// A photo already matching the slot size is used as is. Otherwise
			// ThumbnailUtils.extractThumbnail centre-crops and scales it to the slot.
			if (scaledWidth == imageBitmap.getWidth()
					&& scaledHeight == imageBitmap.getHeight()) {
				mScaledBitmap = imageBitmap;
			} else {
				mScaledBitmap = ThumbnailUtils.extractThumbnail(imageBitmap,
						scaledWidth, scaledHeight);
			}

			Bitmap roundBitmap = RPImageHelper.getRoundedCornerBitmap(
					mScaledBitmap, 10, getActivity()
							.getApplicationContext());
			canvas.drawBitmap(roundBitmap, null, targetRect, null);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError er) {
			er.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * When the card flips back to its front, the GL top tile is shown again.
	 */
	@Override
	public void onEndFlip(boolean isFlipped) {
		if (!isFlipped) {
			mCoverFlow.showTopOpenGLTile();
		}
	}

	/**
	 * The GL top tile is hidden while the card view flips.
	 */
	@Override
	public void onFlip(boolean isFlipped, View v) {
		if (mCoverFlow != null) {
			mCoverFlow.hideTopOpenGLTile();
		}
	}

	/**
	 * Forwards touches on the card view to the cover flow so swipes scroll the carousel. It also
	 * hides the keyboard and clears focus from the search box.
	 */
	@Override
	public void onCardScroll(View v, MotionEvent event) {
		if (mCoverFlow != null) {
			mCoverFlow.onTouchEvent(event);
		}
		if (getActivity() != null && etSearch != null) {
			if (etSearch.hasFocus()) {
				RPUtility.hideSoftKeyboard(
						getActivity().getApplicationContext(), etSearch);

				etSearch.clearFocus();
			}
		}
	}

	/**
	 * Rebuilds searchRippleUsers from rippleUsers, then reloads the cover flow if it exists. An
	 * empty query copies every contact. Otherwise a contact is kept when its trimmed, lowercased
	 * "first last" name contains the query. For example, "nn sm" matches "Ann Smith".
	 */
	private void search(String query) {

		searchRippleUsers.clear();
		if (query == null || query.equals("")) {
			searchRippleUsers.clear();
			searchRippleUsers.addAll(rippleUsers);
			if (mCoverFlow != null) {
				mCoverFlow.reLoad();
			}
		} else {
			searchRippleUsers.clear();
			for (int i = 0; i < rippleUsers.size(); i++) {
				String toSearch = "";
				if (rippleUsers.get(i).getLastName() != null) {
					toSearch = rippleUsers.get(i).getFirstName() + " "
							+ rippleUsers.get(i).getLastName();
					toSearch = toSearch.trim();
				} else {
					toSearch = rippleUsers.get(i).getFirstName();
					toSearch = toSearch.trim();
				}

				toSearch = toSearch.toLowerCase();
				if (toSearch.contains(query)) {
					searchRippleUsers.add(rippleUsers.get(i));
				}

			}

			if (mCoverFlow != null) {
				mCoverFlow.reLoad();
			}
		}
	}

	/**
	 * Runs on the worker thread started by onContactCallBack. Each contact is compared with the
	 * activity's invitees by rippleUserId, or by objectID when it has no user id. The inner loop
	 * stops at the first match, so the flag ends true on any match and false otherwise. It stays
	 * unchanged when the invitee list is empty.
	 */
	private void checkInvitee() {
		try {
			if (rippleUsers != null) {
				for (int i = 0; i < rippleUsers.size(); i++) {
					for (int j = 0; j < ((RPCreateNewDropBowlActivity) getActivity())
							.getInvitees().size(); j++) {
						if (rippleUsers.get(i).getRippleUserId() != null) {
							if (rippleUsers
									.get(i)
									.getRippleUserId()
									.equals(((RPCreateNewDropBowlActivity) getActivity())
											.getInvitees().get(j)
											.getRippleUserId())) {
								rippleUsers.get(i).setIsSelected(true);
								break;
							} else {
								rippleUsers.get(i).setIsSelected(false);
							}
						} else if (rippleUsers.get(i).getObjectID() != null) {
							if (rippleUsers
									.get(i)
									.getObjectID()
									.equals(((RPCreateNewDropBowlActivity) getActivity())
											.getInvitees().get(j).getObjectID())) {
								rippleUsers.get(i).setIsSelected(true);
								break;
							} else {
								rippleUsers.get(i).setIsSelected(false);
							}
						}
					}
				}

				//UI thread to assign
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						searchRippleUsers.clear();
						searchRippleUsers.addAll(rippleUsers);
						// The carousel is created only when none exists, and the loading dialog
						// closes at that point.
						if (mCoverFlow == null) {
							showCarousal();
							application.dismissProgressDialog();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the activity's invitees with every selected contact in the full list, so selections
	 * hidden by the current search still count.
	 */
	private void addInvitees() {
		((RPCreateNewDropBowlActivity) getActivity()).getInvitees().clear();
		for (int i = 0; i < rippleUsers.size(); i++) {
			if (rippleUsers.get(i).getIsSelected()) {
				((RPCreateNewDropBowlActivity) getActivity()).getInvitees()
						.add(rippleUsers.get(i));
			}
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.tv_cancelSearch:
			// Clears the search text, which calls search("") through the text watcher.
			RPUtility.resetSearchText(etSearch, cancelSearch);
			break;

		case R.id.ib_add_remove:
			// Toggles the tagged user's flag and asks the cover flow to redraw that position. A
			// missing tag or a null cover flow throws, and the exception is caught and logged.
			try {
				user = (RPRippleUser) v.getTag();
				if (user.getIsSelected()) {
					user.setIsSelected(false);
				} else {
					user.setIsSelected(true);
				}
				int pos = Integer.parseInt(v.getTag(R.id.ib_add_remove)
						.toString());
				mCoverFlow.notifyItemContentChanged(pos);
			} catch (Exception e) {
				RPUtility.CCDisplayLog(e.getMessage());
			}
			break;

		case R.id.tv_done:
			// Invitees are written to the activity before the fragment is popped.
			addInvitees();
			safelyDestroyFragmentWithCoverFlow();			
			break;
		}
	}

	/**
	 * Acts only when the dismissed two-button dialog reports button action 1. A call dialog dials
	 * phoneNo with ACTION_CALL. An email dialog opens a chooser addressed to emailID, and a
	 * missing mail app is ignored.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		RPSquareTwoButtonDialog twoButtonDialog;
		if (dialog instanceof RPSquareTwoButtonDialog) {
			twoButtonDialog = (RPSquareTwoButtonDialog) dialog;

			if (twoButtonDialog.getDialogType() == DIALOG_TYPE_CALL
					&& twoButtonDialog.getButtonActionType() == 1) {
				String number = "tel:" + phoneNo.trim();
				Intent callIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse(number));
				startActivity(callIntent);
			} else if (twoButtonDialog.getDialogType() == DIALOG_TYPE_EMAIL
					&& twoButtonDialog.getButtonActionType() == 1) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailID
						.trim() });
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, "");

				try {
					startActivity(Intent.createChooser(intent,
							"Choose an Email client"));
				} catch (ActivityNotFoundException ex) {

				}
			}
		}
	}

	/**
	 * Cancels pending removal callbacks, schedules the delayed cover flow removal and detaches the
	 * download listener so later downloads no longer call back here.
	 */
	@Override
	public void onDestroy() {		
		super.onDestroy();
		if(removeOpenGlHandler!=null) {
			removeOpenGlHandler.removeCallbacksAndMessages(null);
		}
		removeOpenglCoverFlow();
		imageDownloader.removeDownloadCompleteListener();
		
	}

	/**
	 * The mask goes up first so the carousel area keeps its image while the GL view is removed 50
	 * ms later.
	 */
	private void removeOpenglCoverFlow() {
		//Set mask to display carousal
		showCarousalMask();
		
		removeOpenGlHandler = new Handler();
		removeOpenGlHandler.postDelayed(removeOpenGlRunnable, 50);
	}

	/**
	 * Shows the cached screen copy over the carousel area, looking up the view on first use.
	 */
	private void showCarousalMask() {
		if(ivCarousalMask==null) {
			ivCarousalMask = (ImageView) rootView.findViewById(R.id.ivCarousalMask);
		}
		ivCarousalMask.setImageBitmap(createCoverFlowMask());
		ivCarousalMask.setVisibility(View.VISIBLE);
	}
	
	private void hideCarousalMask() {
		if(ivCarousalMask==null) {
			ivCarousalMask = (ImageView) rootView.findViewById(R.id.ivCarousalMask);
		}
		ivCarousalMask.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the mask, then posts loadCarousal to a Handler on the current thread's looper. Here
	 * that is the UI thread, from checkInvitee, so it runs after the current message.
	 */
	private void showCarousal() {
		showCarousalMask();
		
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadCarousal();
			}
		});
		
	}

	
    /**
     * Built once. It draws the whole root view at its measured size, then crops to the container's
     * rectangle. For example, a container at (0, 200) sized 1080×900 gives a 1080×900 mask.
     * Failures are logged and leave it null.
     */
    private Bitmap createCoverFlowMask() {
    	
    	try {
			if (mBmpCarousalMask == null && rootView!=null) {			
				mBmpCarousalMask = Bitmap.createBitmap(rootView.getMeasuredWidth(), rootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBmpCarousalMask);
				rootView.draw(c);
				mBmpCarousalMask = Bitmap.createBitmap(mBmpCarousalMask, carousalContainer.getLeft(), carousalContainer.getTop(), carousalContainer.getMeasuredWidth(), carousalContainer.getMeasuredHeight());
			}
    	}catch (Exception ex) {
			ex.printStackTrace();
		}catch (OutOfMemoryError er) {
			er.printStackTrace();
		}		
		
    	return mBmpCarousalMask;
	}
    
    /**
     * Masks the carousel, then on the UI thread frees the cover flow data and pops the back stack.
     * onDestroy later removes the view itself.
     */
    public void safelyDestroyFragmentWithCoverFlow() {
		showCarousalMask();

		//UI thread to assign
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mCoverFlow != null) {
					mCoverFlow.destroyCoverFlowData();
				}
				getFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * Dismisses the loading dialog on the UI thread if the fragment is still attached. It then
	 * replaces both lists in place and checks existing invitees on a new thread. When rippleUsers
	 * is null, the lists stay untouched and checkInvitee does nothing.
	 */
	@Override
	public void onContactCallBack(ArrayList<RPRippleUser> users,
			boolean isBackup) {

		RPUtility.CCDisplayLog("onContactCallBack ");
		// Remove Contact Progress
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					application.dismissProgressDialog();
				}
			});
		}

		if (rippleUsers != null) {
			rippleUsers.clear();
			rippleUsers.addAll(users);
			searchRippleUsers.clear();
			searchRippleUsers.addAll(rippleUsers);
		}

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				checkInvitee();
			}
		}).start();
		

	}
	
}
