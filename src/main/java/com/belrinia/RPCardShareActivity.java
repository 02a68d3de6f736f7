/*
 * Shows the user's saved contacts as cards in an OpenGL cover flow, lets them mark contacts, and
 * sends a request to share the card whose id arrived in the launching intent. onCreate reads that
 * id and builds the views, then loads users from the database on a worker thread. Back on the UI
 * thread it creates the cover flow, which calls back here for the item count, each card bitmap
 * (drawCanvas) and the current top position. The top-position callback fills the flippable overlay
 * card. Typing in the search box narrows searchRippleUsers, the list the cover flow reads, while
 * share() collects marked users from the full rippleUsers list and posts them through
 * VolleyHelper. The response opens a toast dialog whose dismissal closes the screen, and onDestroy
 * removes the GL view after a short delay behind a snapshot mask.
 */
package com.belrinia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.coverflow.CoverFlowOpenGL;
import com.belrinia.coverflow.DrawCanvasListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPImageHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.HeightAnimation;
import com.belrinia.views.RPRoundedCornerCardView;
import com.belrinia.views.RPToastDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as click, dialog-dismiss, API, flip, scroll, image-download and canvas-drawing
 * listener for the components it creates, so each of those callbacks lands in a method below.
 */
public class RPCardShareActivity extends Activity implements View.OnClickListener,
		DialogInterface.OnDismissListener, APIObserver, FlipViewLayout.OnFlipCallback,
		FlipViewLayout.OnEndFlipCallback, FlipViewLayout.OnCardScrollCallBack,
		RPImageDownloader.ImageDownloadCompleteListener, DrawCanvasListener {
	private RPApplication application;
	private RPDatabaseHelper databaseHelper;
    private TextView tvShare, tvStatus, tvStatusLabel;
    private ImageButton btAdd;
    private LinearLayout otherDetails;
    
    private RelativeLayout carousalContainer;
    private FlipViewLayout carousalView;
    private RPRoundedCornerCardView imgProfile, tileTemplateImageProfile;
    private RelativeLayout frontContainer;
    private TextView tileTemplateName, tvCompanyTemplate, tileTemplateJob, tvStatusDetailsTemplate,
    tvSkillsTemplate, tvPortfolioTemplate;
    private RelativeLayout tileTemplate, tileTemplateTransparent, noRippleCardsFound, rlSkills, rlCompany, rlPortfolio, searchContainer;
    private RelativeLayout cardDetailsBackContainer, cardDetailsBackContainerTemplate, cardDetails;
	/**
	 * DIALOG_TYPE_SHARED tags every dialog raised after a share response, and onDismiss finishes
	 * the activity only for that type. DIALOG_TYPE_SHARE tags the "nothing selected" message,
	 * whose dismissal only closes the progress dialog.
	 */
	private final int DIALOG_TYPE_SHARED = 1, DIALOG_TYPE_SHARE = 2;
    private TextView btMore, btLess, tvCompany, tvPortfolio, tvSkills, tvStatusDetails;
	/**
	 * Last user toggled by the add/remove button; only onClick assigns it.
	 */
	private RPRippleUser user;
	/**
	 * Taken from the "RippleUserId" intent extra and sent as "sharedCardUserId" in the share
	 * request.
	 */
	private String rippleUserId;
	
	/**
	 * Target height of the expanded details panel, measured in showMore and reused by showLess as
	 * its starting height, so showLess must follow a showMore.
	 */
	private int cardDetailsHeight;
	/**
	 * True from the end of the expand animation until the end of the collapse animation;
	 * loadCarousal and onResume read it to reapply the hidden-carousel state.
	 */
	private boolean isRippleCardMore = false;

	/**
	 * Captured once in initUI and reapplied to the overlay card each time a new card reaches the
	 * top.
	 */
	private ViewGroup.LayoutParams layoutParams;
	/**
	 * Null until loadCarousal runs and again after removeOpenGlRunnable; callers null-check it,
	 * and fetchRippleUsers checks it so a second cover flow is not built.
	 */
	private CoverFlowOpenGL mCoverFlow;
	private ImageView ivCarousalMask;
	/**
	 * Snapshot of the carousel area, built on first use and reused by every later showCarousalMask
	 * call.
	 */
	private Bitmap mBmpCarousalMask;

	private  Handler removeOpenGlHandler = null;
	/**
	 * Posted 50 ms after removeOpenglCoverFlow; the renderer is told to free its data before the
	 * view is detached, and the reference is cleared so later null checks skip it.
	 */
	private Runnable removeOpenGlRunnable = new Runnable() {
		@Override
		public void run() {
			if(mCoverFlow != null) {
				// send message to the opengl renderer to destroy the resource
				mCoverFlow.destroyCoverFlowData();
				RPUtility.CCDisplayLog("CoverFlow"+"destroyCoverFlowData");
			}
			// remove the cover flow view from the layout
			carousalContainer.removeView(mCoverFlow);
			mCoverFlow = null;
			// Only a request to the VM to collect the released bitmaps; the runtime may ignore it.
			System.gc();
		}
	};
	
	/**
	 * Full list loaded from the database on a worker thread, null until then; search() filters it
	 * and share() scans it.
	 */
	private ArrayList<RPRippleUser> rippleUsers = null;
	/**
	 * Filtered list that the cover flow reads through getCount, drawCanvas, tileOnTop and
	 * getCardCacheID. It holds the same objects as rippleUsers, so a selection flag set through
	 * one list is seen through the other.
	 */
	private ArrayList<RPRippleUser> searchRippleUsers = new ArrayList<RPRippleUser>();
	private EditText etSearch;
	private RelativeLayout rootView = null;
	private View offlineLayout;
	private ImageView cancelSearch;
	/**
	 * Reports finished downloads to onImageDownloadCompleteCallback; the listener is removed in
	 * onDestroy.
	 */
	private RPImageDownloader imageDownloader = null;
	
	private BroadcastReceiver networkReceiver;
	
	/**
	 * Static, so once built they are kept for later instances of this activity in the same process
	 * and never redrawn from a new layout.
	 */
	private static Bitmap mBitmapTemplate, mBitmapTemplateTransparent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invities);
		application = (RPApplication) getApplication();
		databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
		// The downloader reuses Volley's shared image loader, and this activity registers as its
		// completion listener.
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
				getApplicationContext()).getImageLoader());
		imageDownloader.setImageDownloadCompleteListener(this);
		
		// The target card's id must arrive as the "RippleUserId" extra. finish() only schedules
		// the close, so the rest of onCreate still runs when the extra is missing.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("RippleUserId")) {
			rippleUserId = intent.getStringExtra("RippleUserId");
		} else
			finish();
		initUI();
		registerListener();

		// Stays visible until fetchRippleUsers dismisses it on the UI thread, in both the empty
		// and non-empty branch.
		application.showProgressDialog(this,
				getString(R.string.loading), false);

		// The database read happens off the UI thread; fetchRippleUsers posts all view work back
		// with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchRippleUsers();
			}
		}).start();
		
		IntentFilter internetFilter = new IntentFilter(
				"com.ripple.NETWORK_CHANGE");
		if(networkReceiver == null){
			// A broadcast without the IS_ONLINE extra keeps isOnline false, which shows the
			// offline banner.
			networkReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean isOnline = false;
					if(intent.hasExtra("IS_ONLINE")){
						isOnline = intent.getBooleanExtra("IS_ONLINE", isOnline);
					}
					showOfflineText(!isOnline);
				}
			};
		}
		
		// Paired with unregisterReceiver in onDestroy; the two must stay balanced or the platform
		// reports a leaked or unregistered receiver.
		registerReceiver(networkReceiver, internetFilter);
		
		// Sets the initial banner state, since the receiver only reacts to later broadcasts.
		showOfflineText(!application.isAppOnline());
	}

	/**
	 * Runs on the worker thread started in onCreate. It copies the database result into the search
	 * list, then either builds the carousel or shows the empty-state view on the UI thread.
	 */
	private void fetchRippleUsers() {
		rippleUsers = new ArrayList<RPRippleUser>();
		rippleUsers = databaseHelper.getRippleUsers();

		searchRippleUsers.addAll(rippleUsers);

		if (searchRippleUsers.size() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The carousel is built only when none exists yet, so a repeated call cannot
					// add a second GL view.
					if (mCoverFlow == null) {
						showCarousal();

						application.dismissProgressDialog();
					}
				}
			});
		} else {
			// views may only be touched on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					application.dismissProgressDialog();
					noRippleCardsFound.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Looks up every view and wires the search watcher; it must run before registerListener and
	 * before any method that reads these fields.
	 */
	private void initUI() {
		searchContainer = (RelativeLayout) findViewById(R.id.rl_searchContainer);
		rootView = (RelativeLayout) findViewById(R.id.main_layout);
		etSearch = (EditText) findViewById(R.id.et_search);
		cancelSearch = (ImageView) rootView.findViewById(R.id.tv_cancelSearch);
		cancelSearch.setOnClickListener(this);
		// The cancel icon starts fully transparent and is faded in by the text watcher once text
		// is typed.
		cancelSearch.setAlpha(0);
		carousalContainer = (RelativeLayout) findViewById(R.id.rl_carousal_container);
		noRippleCardsFound = (RelativeLayout) findViewById(R.id.no_ripple_cards_found);
		carousalView = (FlipViewLayout) findViewById(R.id.rl_carousal_view);
		carousalView.resetFilp();
		carousalView.setOnFlipCallback(this);
		carousalView.setOnEndFlipCallback(this);
		carousalView.setOnCardScrollCallBack(this);
		// Tells the flip layout which child is the card face that flips.
		carousalView.setCardViewId(R.id.rl_container_front);

		layoutParams = carousalView.getLayoutParams();

		offlineLayout = findViewById(R.id.offline_view);

		// These views are drawn or measured into bitmaps; their left/top positions decide where
		// text and images land on every rendered card.
		tileTemplate = (RelativeLayout) findViewById(R.id.rl_container_temp);
		tileTemplateTransparent = (RelativeLayout) findViewById(R.id.rl_container_temp_transparent);
		tileTemplateName = (TextView) findViewById(R.id.tv_contact_name_temp);
		tileTemplateJob = (TextView) findViewById(R.id.tv_contact_job_temp);
		tileTemplateImageProfile = (RPRoundedCornerCardView) findViewById(R.id.imageView_profile_temp);
		btMore = (TextView) findViewById(R.id.bt_more);
		btMore.setVisibility(View.VISIBLE);
		btMore.setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Search when there is text, or when text was removed (before > 0)
				// so that the full list is restored

				RPUtility.searchTextChanged(s, cancelSearch);
                // Filters when there is text, and also when characters were deleted. The second
                // case lets clearing the box run search's empty-query branch and restore the full
                // list. Typing "a" gives before=0 and length 1; deleting it gives before=1 and
                // length 0.
                if(before>0 || s.toString().length()>0){
				    search(s.toString().toLowerCase());
                }

				// Widths are read on first use because a view reports 0 before layout; a 0 here
				// means the width is retried on the next change.
				if (searchBoxWidth == 0) {
					searchBoxWidth = etSearch.getWidth();
				}
				if (cancelSearchWidth == 0) {
					cancelSearchWidth = cancelSearch.getWidth();
				}

				int searchW = etSearch.getWidth();

				// Shrinks the box only while it is still at full width, so later keystrokes do not
				// shrink it again. With a 300 px box and a 40 px cancel icon it animates to 260
				// px; after clearing, 260 < 300, so it grows back to 300 px.
				if (s.toString().length() > 0 && searchBoxWidth == searchW) {
					// Decrease width of search area by width of close btn
					RPUtility.animateViewWidth(etSearch, searchW
							- cancelSearchWidth, 300);
					RPUtility.animateViewAlpha(cancelSearch, true, 300);
				} else if (before > 0 && s.toString().length() == 0
						&& searchBoxWidth > searchW) {
					// Increase width of search area by width of close btn
					RPUtility.animateViewWidth(etSearch, cancelSearchWidth
							+ searchW, 300);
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
		imgProfile = (RPRoundedCornerCardView) findViewById(R.id.imageView_profile);

		// Done is hidden; this screen acts through the share text button instead.
		findViewById(R.id.tv_done).setVisibility(View.INVISIBLE);
		tvShare = (TextView) findViewById(R.id.tv_invite);
		tvShare.setText(getString(R.string.share));
		tvShare.setVisibility(View.VISIBLE);
		btAdd = (ImageButton) findViewById(R.id.ib_add_remove);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvStatusLabel = (TextView) findViewById(R.id.tv_status_label);

		frontContainer = (RelativeLayout) findViewById(R.id.rl_container_front);
		cardDetailsBackContainer = (RelativeLayout) findViewById(R.id.detail_back_container);
		cardDetailsBackContainerTemplate = (RelativeLayout) findViewById(R.id.detail_back_container_template);
		tvStatusDetailsTemplate = (TextView) findViewById(R.id.tv_status_detail_temp);
		tvSkillsTemplate = (TextView) findViewById(R.id.tv_skills_temp);
		tvCompanyTemplate = (TextView) findViewById(R.id.tv_company_temp);
		tvPortfolioTemplate = (TextView) findViewById(R.id.tv_portfolio_temp);
	}

	private void registerListener() {
		findViewById(R.id.tv_done).setOnClickListener(this);
		btAdd.setOnClickListener(this);
		tvShare.setOnClickListener(this);
	}
	/**
	 * Snapshot of the template tile, drawn once and cached in the static field.
	 * createProfilePicture paints it as the card background, so this must run (via loadCarousal)
	 * before any picture is composed. If the template has zero size, createBitmap throws, the
	 * error is logged, and the field stays null so the next call retries.
	 */
	private Bitmap createTemplate() {
		if (mBitmapTemplate == null) {
			try {
				mBitmapTemplate = Bitmap.createBitmap(tileTemplate.getWidth(),
						tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplate);
				tileTemplate.draw(c);
			} catch (Exception ex) {
				ex.printStackTrace();
				RPUtility.CCDisplayLogError("CodeCraft" + ex.getMessage());
			}
		}
		return mBitmapTemplate;
	}
	/**
	 * Builds a transparent bitmap of the transparent template's size containing only a card_grey
	 * rounded rectangle where the profile image sits, with a 10 dp corner radius converted to
	 * pixels. It is cached in a static field like the opaque template.
	 */
	private Bitmap createTransparentTemplate() {
		if (mBitmapTemplateTransparent == null) {
			try {

				mBitmapTemplateTransparent = Bitmap.createBitmap(
						tileTemplateTransparent.getWidth(),
						tileTemplateTransparent.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplateTransparent);
				RectF targetRect = new RectF(tileTemplateImageProfile.getLeft(),
						tileTemplateImageProfile.getTop(),
						tileTemplateImageProfile.getWidth()
								+ tileTemplateImageProfile.getLeft(),
						tileTemplateImageProfile.getHeight()
								+ tileTemplateImageProfile.getTop());

				int px = RPImageHelper.dpToPx(
						10,
						getApplicationContext());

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
	 * Cover flow callback for drawing a card; it delegates to drawCanvas.
	 */
	@Override
	public Bitmap onDrawCanvas(int pos,boolean isProfilePicAvailable) {
		Bitmap bitmap = drawCanvas(pos, isProfilePicAvailable);
		return bitmap;

	}
	/**
	 * Renders one card face for a position in the filtered list: the add or minus icon, the
	 * upper-cased name (split over two lines when too wide) and the job or the "mobile" fallback
	 * string. A position outside the list returns a blank transparent bitmap of tile size. When no
	 * picture is known, it also starts an asynchronous download whose callback redraws the card
	 * with the picture.
	 */
	private Bitmap drawCanvas(int position, boolean isProfileImageAvailable) {
		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
				tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if (searchRippleUsers.size() > position && position >= 0) {

			RPRippleUser rpRippleUser = searchRippleUsers.get(position);
			String name;

			if(rpRippleUser.getLastName() != null){
				name = rpRippleUser.getFirstName() + " " + rpRippleUser.getLastName();
			}
			else{
				name = rpRippleUser.getFirstName();
			}
			final RPRippleUser rippleUser = rpRippleUser;

			String job;

			if(rpRippleUser.getJob() != null){
				job = rpRippleUser.getJob();
			}
			else{
				job = getString(R.string.mobile);
			}

			// getPaint returns the TextView's own paint, so the colour changes below also recolour
			// the template views. txtNamePaint and tempTxtNamePaint are the same object.
			TextPaint txtJobPaint = tileTemplateJob.getPaint();
			TextPaint txtNamePaint = tileTemplateName.getPaint();
			TextPaint tempTxtNamePaint = tileTemplateName.getPaint();

			txtJobPaint.setAntiAlias(true);
			txtNamePaint.setAntiAlias(true);
			tempTxtNamePaint.setAntiAlias(true);

			// White text goes over a profile picture, blue text over the plain tile.
			if(isProfileImageAvailable){
				txtNamePaint.setColor(getResources().getColor(R.color.CCWhite));
				txtJobPaint.setColor(getResources().getColor(R.color.CCWhite));
			}
			else{
				txtNamePaint.setColor(getResources().getColor(R.color.BaseBlue));
				txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));
			}
			Bitmap imgAdd;
			if (rpRippleUser.getIsSelected()) {
				imgAdd = BitmapFactory.decodeResource(getResources(),
						R.drawable.minus);
			} else {
				imgAdd = BitmapFactory.decodeResource(getResources(),
						R.drawable.add);
			}

			// The icon is placed at btAdd's left/top, which are offsets inside btAdd's parent.
			canvas.drawBitmap(imgAdd, btAdd.getLeft(), btAdd.getTop(),
					null);

			name = name.toUpperCase();  

			Rect boundsName = new Rect();
			txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);  // fill the Rect 'boundsName' with the text bounds 

			// The width budget is 90% of the display width. A wider name is cut again to 85% of
			// that budget; a 1080 px display gives 972 px, then 826 px, and
			// prepareLongNameToDisplay writes up to two lines into finalName.
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int devWidth = mDisplay.getWidth();
			devWidth = (int) (devWidth * 0.9);
			int mTextWidth = boundsName.width();
			String[] finalName = new String[2];
			int textX = tileTemplateName.getPaddingLeft()
					+ tileTemplateName.getLeft();
			int textY = tileTemplateName.getPaddingTop()
					+ tileTemplateName.getTop() + boundsName.height();
			float txtSize = -txtNamePaint.ascent() + txtNamePaint.descent();
			float lineSpace = -0.1f * txtSize;
			boolean isDrawn = false;

			if (mTextWidth > devWidth) {
				devWidth = (int) (devWidth * 0.85);
				RPUtility.prepareLongNameToDisplay(name,
						tempTxtNamePaint, devWidth, finalName);

				// Stroked text is taller by the stroke width, so the line step grows to match.
				if(txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE || txtNamePaint.getStyle() == Paint.Style.STROKE){
					txtSize = txtSize + txtNamePaint.getStrokeWidth();
				}
				for (int i = 0; i < finalName.length; i++) {
					if (finalName[i] != null){
						canvas.drawText(finalName[i], textX, textY+(txtSize + lineSpace)*i
								, txtNamePaint);
						isDrawn = true;
					}
				}

			} else {
				canvas.drawText(name, tileTemplateName.getPaddingLeft()
						+ tileTemplateName.getLeft(),
						tileTemplateName.getPaddingTop()
						+ tileTemplateName.getTop()
						+ boundsName.height(), txtNamePaint);
			}

			Rect boundsJob = new Rect();
			txtJobPaint.getTextBounds(job, 0, job.length(), boundsJob);

			// Once any split line has been drawn, the canvas shifts down one line step so the job
			// lands below the name; this happens even when only one entry of finalName was filled.
			if(isDrawn){
				canvas.translate(0, txtSize + lineSpace);
			}
			canvas.drawText(job, tileTemplateJob.getLeft()
					+ tileTemplateJob.getPaddingLeft(),
					tileTemplateJob.getTop() + tileTemplateJob.getPaddingTop()
					+ boundsJob.height(), txtJobPaint);

			// Only cards with a user id and no picture trigger a download. The request runs on the
			// UI thread, and the result arrives in onImageDownloadCompleteCallback with the user
			// as tag.
			if(!isProfileImageAvailable && rpRippleUser.getRippleUserId() != null){
				// check other user profile picture
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String URL = rippleUser.getProfilePicUrl();

						if(URL != null){

							Map<String, String> header = new HashMap<String, String>();
							imageDownloader.downloadImage(URL, header, rippleUser, true);
						}
					}
				});
			}
		}
		return bitmap;
	}

	/**
	 * Draws the top card like drawCanvas, but asks the downloader for the picture synchronously. A
	 * returned bitmap is composed onto the template, briefly set on imgProfile, and switches the
	 * text to white. There is no bounds check, so the position must be valid; tileOnTop checks it
	 * before calling.
	 */
	private Bitmap loadTileOnTop(int position) {
		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
				tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);


			RPRippleUser rpRippleUser = searchRippleUsers.get(position);
			String name;

			if(rpRippleUser.getLastName() != null){
				name = rpRippleUser.getFirstName() + " " + rpRippleUser.getLastName();
			}
			else{
				name = rpRippleUser.getFirstName();
			}

			String job;

			if(rpRippleUser.getJob() != null){
				job = rpRippleUser.getJob();
			}
			else{
				job = getString(R.string.mobile);
			}

			TextPaint txtJobPaint = tileTemplateJob.getPaint();
			TextPaint txtNamePaint = tileTemplateName.getPaint();
			TextPaint tempTxtNamePaint = tileTemplateName.getPaint();

			txtJobPaint.setAntiAlias(true);
			txtNamePaint.setAntiAlias(true);
			tempTxtNamePaint.setAntiAlias(true);

			txtNamePaint.setColor(getResources().getColor(R.color.BaseBlue));
			txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));

			if(rpRippleUser.getRippleUserId() != null){
				// check other user profile picture
				String URL = rpRippleUser.getProfilePicUrl();

				if(URL != null){

					Map<String, String> header = new HashMap<String, String>();
					// When the downloader returns null, the tile keeps the plain blue style.
					Bitmap bmp = imageDownloader.downloadImage(URL, header, rpRippleUser, false);

					if(bmp != null){
						Bitmap bmpToUpdate = createProfilePicture(bmp);
						if(bmpToUpdate != null){
							canvas.drawBitmap(bmpToUpdate, 0, 0, null);

							// set profile image for tile on top
							imgProfile.setImageBitmap(bmp);

							txtNamePaint.setColor(getResources().getColor(R.color.CCWhite));
							txtJobPaint.setColor(getResources().getColor(R.color.CCWhite));
						}
					}
				}
			}


			name = name.toUpperCase();  

			Rect boundsName = new Rect();
			txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);  // fill the Rect 'boundsName' with the text bounds 

			Display mDisplay = getWindowManager().getDefaultDisplay();
			int devWidth = mDisplay.getWidth();
			devWidth = (int) (devWidth * 0.9);
			int mTextWidth = boundsName.width();
			String[] finalName = new String[2];
			int textX = tileTemplateName.getPaddingLeft()
					+ tileTemplateName.getLeft();
			int textY = tileTemplateName.getPaddingTop()
					+ tileTemplateName.getTop() + boundsName.height();
			float txtSize = -txtNamePaint.ascent() + txtNamePaint.descent();
			float lineSpace = -0.1f * txtSize;
			boolean isDrawn = false;

			if (mTextWidth > devWidth) {
				devWidth = (int) (devWidth * 0.85);
				RPUtility.prepareLongNameToDisplay(name,
						tempTxtNamePaint, devWidth, finalName);

				if(txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE || txtNamePaint.getStyle() == Paint.Style.STROKE){
					txtSize = txtSize + txtNamePaint.getStrokeWidth();
				}
				for (int i = 0; i < finalName.length; i++) {
					if (finalName[i] != null){
						canvas.drawText(finalName[i], textX, textY+(txtSize + lineSpace)*i
								, txtNamePaint);
						isDrawn = true;
					}
				}

			} else {
				canvas.drawText(name, tileTemplateName.getPaddingLeft()
						+ tileTemplateName.getLeft(),
						tileTemplateName.getPaddingTop()
						+ tileTemplateName.getTop()
						+ boundsName.height(), txtNamePaint);
			}

			Rect boundsJob = new Rect();
			txtJobPaint.getTextBounds(job, 0, job.length(), boundsJob);

			if(isDrawn){
				canvas.translate(0, txtSize + lineSpace);
			}
			canvas.drawText(job, tileTemplateJob.getLeft()
					+ tileTemplateJob.getPaddingLeft(),
					tileTemplateJob.getTop() + tileTemplateJob.getPaddingTop()
					+ boundsJob.height(), txtJobPaint);

		return bitmap;
	}

	/**
	 * Creates the cover flow from both templates and the filtered list, invisible (alpha 0) under
	 * the mask until its GL surface exists. The mask is shown first so the area does not flash
	 * empty while GL starts.
	 */
	private void loadCarousal() {
		showCarousalMask();
		mCoverFlow = new CoverFlowOpenGL(getApplicationContext(), createTemplate(),
				createTransparentTemplate(), searchRippleUsers, this, CoverFlowOpenGL.CoverFlowType.RPCardShare);
		mCoverFlow.setAlpha(0);
		mCoverFlow.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener() {
			@Override
			public void surfaceCreated(CoverFlowOpenGL view) {
				
				// Once the surface exists, showCarousalRunnable makes the view visible and removes
				// the mask on the UI thread.
				runOnUiThread(showCarousalRunnable);
			}

			@Override
			public int getCount(CoverFlowOpenGL view) {
				// Reads the current filtered size, so a reLoad after a search sees the new count.
				return searchRippleUsers.size();
			}

			@Override
			public void tileOnTop(CoverFlowOpenGL view, int position) {
				final int pos = position;

				RPUtility.CCDisplayLog("posposition: " + pos);
				if (pos >= 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							if (searchRippleUsers != null
									&& searchRippleUsers.size() > pos && pos >= 0) {
								final RPRippleUser rpRippleUser = searchRippleUsers
										.get(pos);
								carousalView.setLayoutParams(layoutParams);

								// Draw image on tile on top
									Bitmap bitmap1 = loadTileOnTop(pos);
									
									// Load front tile
									imgProfile.setImageBitmap(bitmap1);
									// Set local variable to check user is already added or not. Use for display + and -
									btAdd.setTag(rpRippleUser);
									btMore.setTag(rpRippleUser);
									btAdd.setTag(R.id.ib_add_remove,
											pos);
									
									RPUtility.setRippleCardBack(getApplicationContext(), tvStatusLabel, tvStatus, rpRippleUser);
									
									
									// A single space is set for missing fields so the previous
									// user's text is not left behind.
									if (rpRippleUser.getCompany() != null)
										tvCompanyTemplate.setText(rpRippleUser
												.getCompany());
									else
										tvCompanyTemplate
												.setText(" ");
									
									if (rpRippleUser.getStatus() != null) 
										tvStatusDetailsTemplate.setText(rpRippleUser.getStatus());
									else
										tvStatusDetailsTemplate.setText(" ");


									if (rpRippleUser.getSkills() != null)
										tvSkillsTemplate.setText(rpRippleUser
												.getSkills());
									else
										tvSkillsTemplate
												.setText(" ");

									if (rpRippleUser.getPortfolioLink() != null)
										tvPortfolioTemplate
												.setText(rpRippleUser
														.getPortfolioLink());
									else
										tvPortfolioTemplate
												.setText(" ");
									

									// The button background mirrors the selection flag of the user
									// now on top.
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
				// Tiles are first drawn without a picture; a finished download later replaces them
				// through updateItemContent.
				mCoverFlow.updateItemContent(position, drawCanvas(position,false), null);
			}
			
			@Override
			public void showTopCardView(CoverFlowOpenGL view, boolean value) {
				displayView(value);
			}

			@Override
			public void fadeOutComplete(CoverFlowOpenGL view) {

			}

			@Override
			public void fadeInComplete(CoverFlowOpenGL view) {

			}

			// Builds a cache key per card: "r:" plus the user id, or "p:" plus the object id when
			// there is no user id. A user id "42" gives "r:42", and a position past the end of the
			// list gives null.
			@Override
			public String getCardCacheID(int position) {
				String id = null;
				if (searchRippleUsers != null
						&& searchRippleUsers.size() > position) {
					if (searchRippleUsers.get(position).getRippleUserId() != null) {
						id = "r:"
								+ searchRippleUsers.get(position)
								.getRippleUserId();
					} else {
						id = "p:"
								+ searchRippleUsers.get(position)
										.getObjectID();
												
					}
				}
				return id;
			}
		});

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ripple_bg_cell);
		mCoverFlow.setBackgroundBitmap(bitmap);
		// Index 0 puts the GL view first among the container's children, so the others are drawn
		// over it.
		carousalContainer.addView(mCoverFlow, 0);

		// If the details panel is already expanded, the new cover flow is faded out and the
		// expanded state is reapplied, as in onResume.
		if (isRippleCardMore) {
			setCoverFlowAlpha(0);
			carousalView.setVisibility(View.INVISIBLE);
			cardDetailsBackContainer.setVisibility(View.VISIBLE);
			btLess.setEnabled(true);
			hideSearchBar();
			FlipViewLayout.isFlipEnabled = false;
		}

	}


	
	/**
	 * Posts to the UI thread and resets the flip first so the overlay shows its front face.
	 * Showing reveals the overlay; hiding lets the cover flow draw its own top tile instead.
	 */
	private void displayView(final boolean display){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				carousalView.resetFilp();
				
				if(display)
					carousalView.setVisibility(View.VISIBLE);
				else{
					mCoverFlow.showTopOpenGLTile();
					carousalView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * For every filtered position whose user id equals the tag user's id, composes the downloaded
	 * picture onto the template and redraws that tile with white text. A null bitmap, a user
	 * without an id or a missing cover flow leaves tiles unchanged. The tag must be an
	 * RPRippleUser because of the cast.
	 */
	@Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
		
		if(bitmap != null){
			
			RPRippleUser user = (RPRippleUser) tag;
			
			for(int i=0; i < searchRippleUsers.size(); i++){
				
					RPRippleUser rpUser = searchRippleUsers.get(i);
				
					// check ripple card
					if(rpUser.getRippleUserId() != null){
						if(rpUser.getRippleUserId().equals(user.getRippleUserId())){
							if(mCoverFlow != null){
								Bitmap bmpToCoverFlow = createProfilePicture(bitmap);
								if(bmpToCoverFlow != null)
									mCoverFlow.updateItemContent(i, drawCanvas(i, true), bmpToCoverFlow);
							}
						}
					}
				}
			}
	}

	/**
	 * Returns a tile-sized bitmap made of the cached template plus the picture, cropped to the
	 * profile view's size and rounded with a radius of 10. It is placed in the profile view's
	 * rectangle. Any exception, including a still-null mBitmapTemplate, or running out of memory
	 * yields null, and callers then skip the update.
	 */
	private Bitmap createProfilePicture(Bitmap imageBitmap){

		Bitmap bitmap = null;
		try{

			bitmap = Bitmap.createBitmap(tileTemplate.getWidth(),
					tileTemplate.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			
			// Get the size of image profile card view
			final int scaledWidth = tileTemplateImageProfile.getWidth();
			final int scaledHeight = tileTemplateImageProfile.getHeight();
			
			Bitmap mScaledBitmap;

			final RectF targetRect = new RectF(tileTemplateImageProfile.getLeft(),
					tileTemplateImageProfile.getTop(), tileTemplateImageProfile.getLeft()+scaledWidth,
					tileTemplateImageProfile.getTop()+scaledHeight);

			canvas.drawBitmap(mBitmapTemplate,0,0, null);
		
			// Scale the image to the profile view size when it differs
			if (scaledWidth != imageBitmap.getWidth() || scaledHeight != imageBitmap.getHeight())
			{
			    // extractThumbnail scales and centre-crops to the exact target size; a 400x300
			    // image aimed at 200x200 is scaled to about 267x200 and its middle 200 columns are
			    // kept.
			    mScaledBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, scaledWidth, scaledHeight);
			}
			else{
				mScaledBitmap = imageBitmap;
			}
			
			Bitmap roundBitmap = RPImageHelper.getRoundedCornerBitmap(
					mScaledBitmap, 10, getApplicationContext());

			canvas.drawBitmap(roundBitmap, null, targetRect, null);
		}catch(Exception e){
			e.printStackTrace();
			bitmap = null;
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}


	/**
	 * After flipping back to the front (isFlipped false), the cover flow draws the top tile again,
	 * undoing the hide done in onFlip.
	 */
	@Override
	public void onEndFlip(boolean isFlipped) {
		if(!isFlipped)
			// reload top card
			mCoverFlow.showTopOpenGLTile();
	}

	@Override
	public void onFlip(boolean isFlipped, View v) {
		// hide top card
		if(mCoverFlow != null)
			mCoverFlow.hideTopOpenGLTile();
	}

	/**
	 * Touches on the overlay card are forwarded to the cover flow so dragging the card scrolls the
	 * carousel; an open keyboard is closed at the same time.
	 */
	@Override
	public void onCardScroll(View v, MotionEvent event) {
		
		if(mCoverFlow != null)
			mCoverFlow.onTouchEvent(event);

		if(etSearch != null && etSearch.hasFocus())
			RPUtility.hideSoftKeyboard(getApplicationContext(), etSearch);
	}
	
	
	/**
	 * Only 0 is special: it turns the cover flow's enabled flag off and fades it out. Any other
	 * value turns the flag on and fades it in.
	 */
	private void setCoverFlowAlpha(float val) {

		// reduce opacity of cover flow
		if(mCoverFlow != null) {
			if(val == 0) {
				mCoverFlow.setCoverFlowEnabled(false);
				mCoverFlow.fadeOut();
			}
			else {
				mCoverFlow.setCoverFlowEnabled(true);
				mCoverFlow.fadeIn();
			}
		}
	}

	/**
	 * Cached by the text watcher; 0 means the width has not been measured yet.
	 */
	private int searchBoxWidth = 0, cancelSearchWidth = 0;

	/**
	 * Rebuilds the filtered list from the full list and reloads the cover flow. A user matches
	 * when the trimmed "first last" name, lower-cased, contains the query, which the watcher
	 * already lower-cases; the query "ar" matches any name containing "ar" in any case. An empty
	 * or null query restores every user. The empty-state view is shown whenever the result is
	 * empty.
	 */
	private void search(final String query) {

		searchRippleUsers.clear();

		if (query != null && !query.equals("")) {
			searchRippleUsers.clear();
			for (int i = 0; i < rippleUsers.size(); i++) {
				String toSearch;
				// A null last name leaves only the first name, the same rule drawCanvas uses for
				// display.
				if(rippleUsers.get(i).getLastName() != null){
					toSearch =  rippleUsers.get(i).getFirstName()+" "+rippleUsers.get(i).getLastName() ;
					toSearch = toSearch.trim();
				}else{
					toSearch =  rippleUsers.get(i).getFirstName();
					toSearch = toSearch.trim();
				}
				if (toSearch.toLowerCase().contains(query)) {
					searchRippleUsers.add(rippleUsers.get(i));
				}
			}

			if (searchRippleUsers.size() > 0) {
				noRippleCardsFound.setVisibility(View.INVISIBLE);
			} else {
				noRippleCardsFound.setVisibility(View.VISIBLE);
			}

			if(mCoverFlow != null)
				mCoverFlow.reLoad();

		} else {
			searchRippleUsers.clear();
			searchRippleUsers.addAll(rippleUsers);
			noRippleCardsFound.setVisibility(searchRippleUsers.size() > 0 ? View.INVISIBLE : View.VISIBLE);
			if(mCoverFlow != null)
				mCoverFlow.reLoad();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_add_remove:
			// Flips the selection flag on the user stored as tag by tileOnTop. The same object
			// sits in rippleUsers, so share() sees the change, and the tile at the tagged position
			// is redrawn to swap the icon. Any exception, such as a click before any tag was set,
			// is only logged.
			try{
				user = (RPRippleUser) v.getTag();
				if (user.getIsSelected()) {
					user.setIsSelected(false);
				} else {
					user.setIsSelected(true);
				}
				int pos = Integer.parseInt(v.getTag(R.id.ib_add_remove).toString());
				mCoverFlow.notifyItemContentChanged(pos);
			}catch(Exception e){
				RPUtility.CCDisplayLog(e.getMessage());
			}
			break;
		case R.id.bt_more: 
			showMore((RPRippleUser) v.getTag());
			break;
		case R.id.bt_less:
			showLess();
			break;
		case R.id.tv_cancelSearch:
			RPUtility.resetSearchText(etSearch, cancelSearch);
			break;
		case R.id.tv_invite:
			share();
			break;
		case R.id.backButton:
			finish();
			break;
		default:
			break;
		}

	}


	/**
	 * Replaces the back container's content with a freshly inflated details layout, fills it, and
	 * grows the container from the front card's height to the template's measured height over 500
	 * ms. At the start it fades the cover flow and hides the carousel and search bar. At the end
	 * it sets isRippleCardMore, fades in the extra details and enables the less button. The button
	 * stays disabled meanwhile, so a collapse cannot start mid-animation.
	 */
	private void showMore(RPRippleUser rpRippleUser) {
		etSearch.setEnabled(false);
		cardDetailsBackContainer.removeAllViewsInLayout();

		cardDetails = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.card_detail_container, null);

		tvStatusDetails = (TextView) cardDetails
				.findViewById(R.id.tv_status_detail);
		tvSkills = (TextView) cardDetails.findViewById(R.id.tv_skills);
		tvCompany = (TextView) cardDetails.findViewById(R.id.tv_company);
		tvPortfolio = (TextView) cardDetails.findViewById(R.id.tv_portfolio);
		rlSkills = (RelativeLayout) cardDetails.findViewById(R.id.rl_skills);
		rlCompany = (RelativeLayout) cardDetails.findViewById(R.id.rl_company);
		rlPortfolio = (RelativeLayout) cardDetails
				.findViewById(R.id.rl_portfolio);
		otherDetails = (LinearLayout) cardDetails
				.findViewById(R.id.ll_other_details);
		
		btLess = (TextView) cardDetails.findViewById(R.id.bt_less);
		btLess.setOnClickListener(this);
		btLess.setEnabled(false);

		if (rpRippleUser.getCompany() != null)
			tvCompany.setText(rpRippleUser.getCompany());
		else
			tvCompany.setText(" ");

		if (rpRippleUser.getStatus() != null)
			tvStatusDetails.setText(rpRippleUser.getStatus());
		else
			tvStatusDetails.setText(" ");

		if (rpRippleUser.getSkills() != null)
			tvSkills.setText(rpRippleUser.getSkills());
		else
			tvSkills.setText(" ");

		// Runs of spaces become line breaks so each space-separated entry gets its own line: "a b
		// c" becomes "a\nb\nc".
		if (rpRippleUser.getPortfolioLink() != null)
			tvPortfolio.setText(rpRippleUser.getPortfolioLink().trim()
					.replaceAll(" +",
							"\n"));
		else
			tvPortfolio.setText(" ");
		
		cardDetailsBackContainer.addView(cardDetails);

		// The container is fixed at the front card's height first so the animation starts from the
		// card's size.
		cardDetailsHeight = cardDetailsBackContainerTemplate.getMeasuredHeight();
		cardDetailsBackContainer.getLayoutParams().height = frontContainer
				.getMeasuredHeight();
		HeightAnimation animation = new HeightAnimation(
				cardDetailsBackContainer, frontContainer.getMeasuredHeight(),
				cardDetailsHeight);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				setCoverFlowAlpha(0);

				carousalView.setVisibility(View.INVISIBLE);
				cardDetailsBackContainer.setVisibility(View.VISIBLE);
				// Gives the less button the same width as the more button it replaces.
				btLess.setWidth(btMore.getWidth());
				hideSearchBar();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRippleCardMore = true;
				final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(300);
				fadeIn.setFillAfter(true);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

						otherDetails.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				otherDetails.startAnimation(fadeIn);

				btLess.setText(getString(R.string.less));
				btLess.setEnabled(true);
			}
		});

		cardDetailsBackContainer.startAnimation(animation);

	}

	/**
	 * Reverses showMore using the height it stored: the details sections fade out and the search
	 * bar returns at the start. At the end the carousel is shown, the cover flow fades in, and
	 * search and flipping are enabled again.
	 */
	private void showLess() {

		HeightAnimation animation = new HeightAnimation(
				cardDetailsBackContainer, cardDetailsHeight, frontContainer
				.getMeasuredHeight());
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(300);
				fadeOut.setFillAfter(true);

				rlSkills.startAnimation(fadeOut);
				rlCompany.startAnimation(fadeOut);
				rlPortfolio.startAnimation(fadeOut);

				btLess.setText(getString(R.string.less));
				btLess.setEnabled(false);

				showSearchBar();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRippleCardMore = false;
				carousalView.setVisibility(View.VISIBLE);
				cardDetailsBackContainer.setVisibility(View.INVISIBLE);

				setCoverFlowAlpha(1);
				etSearch.setEnabled(true);
				FlipViewLayout.isFlipEnabled = true;

			}
		});

		cardDetailsBackContainer.startAnimation(animation);
	}

	/**
	 * Scans the full list rather than the filtered one, so users hidden by the current search but
	 * still marked are shared too. With nothing marked, a DIALOG_TYPE_SHARE message is shown and
	 * no request is sent.
	 */
	private void share() {
		ArrayList<RPRippleUser> selectedUsers = new ArrayList<RPRippleUser>();
		for (int i = 0; i < rippleUsers.size(); i++) {
			if (rippleUsers.get(i).getIsSelected()) {
				selectedUsers.add(rippleUsers.get(i));
			}
		}

		if (selectedUsers.size() == 0) {
			application.setupToastMessage(this, null,
					getString(R.string.you_havent_selected), null,
					DIALOG_TYPE_SHARE, this);
		} else {
			shareCard(selectedUsers);
		}

	}

	/**
	 * When online, sends {"sharedCardUserId": id, "userIds": [...]} with the app's headers. The
	 * API index 54 passed here is the value onAPIResponse switches on. Offline, the connection
	 * error is shown instead.
	 */
	private void shareCard(ArrayList<RPRippleUser> selectedUsers) {

		if (application.isOnline()) {
			application.showProgressDialog(this,
					getString(R.string.sharing_card), false);

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("sharedCardUserId", rippleUserId);
				jsonObject.put("userIds",
						getShareUserIds(selectedUsers));

				Map<String, String> header = RPUtility
						.getHeader(getApplicationContext());
				VolleyHelper.getInstance(getApplicationContext())
						.shareOnRipple(
								54, jsonObject,
								header, this);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			application.displayInternetConnectionError(this, this);
		}
	}

	/**
	 * Collects each selected user's id in selection order.
	 */
	private JSONArray getShareUserIds(ArrayList<RPRippleUser> selectedUsers) {

		JSONArray shareIdsJsonArray = new JSONArray();
		for (RPRippleUser user : selectedUsers) {
			shareIdsJsonArray.put(user.getRippleUserId());
		}
		return shareIdsJsonArray;
	}

	/**
	 * On success for index 54, a missing "hasError" counts as false through optBoolean, and the
	 * shared dialog is shown. Every dialog raised here uses DIALOG_TYPE_SHARED, so dismissing it
	 * closes the screen even after a failure message. If the dialog itself throws, a plain toast
	 * is tried instead. A failed call only shows a toast and keeps the screen open. The progress
	 * dialog is dismissed on every path.
	 */
	@Override
	public void onAPIResponse(boolean success, String response,
			int responseCode, int apiIndex) {
		RPUtility.CCDisplayLog("Card Share response " + response);
		if (success) {

			switch (apiIndex) {
			case 54:

				try {
					JSONObject jsonObj = new JSONObject(response);

					
					boolean error = jsonObj.optBoolean("hasError");
					if(!error)
						application.setupToastDialog(this, getString(R.string.card_shared), DIALOG_TYPE_SHARED, this);
					else
						application.setupToastMessage(this, null, getString(R.string.sharing_card_failed), null, DIALOG_TYPE_SHARED, this);

				} catch (Exception e) {
					try {
						e.printStackTrace();
						application.setupToastMessage(this, null,
								getString(R.string.connectivity_error_try_again_later),
								null, DIALOG_TYPE_SHARED, this);
					} catch (Exception e1) {
						e1.printStackTrace();
						try {
							RPUtility.DisplayRippleToastMessage(
									getApplicationContext(),
									application.getString(R.string.connectivity_error_try_again_later));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				break;
			}

		} else {
			try {
				RPUtility.DisplayRippleToastMessage(
						getApplicationContext(),
						application.getString(R.string.connectivity_error_try_again_later));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		application.dismissProgressDialog();
	}

	/**
	 * Only RPToastDialog instances are handled; the shared type finishes the activity, and any
	 * other type just clears the progress dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof RPToastDialog) {
			RPToastDialog singleButtonDialog = (RPToastDialog) dialog;

			if (singleButtonDialog.getType() == DIALOG_TYPE_SHARED) {
				application.dismissProgressDialog();
				finish();
			} else
				application.dismissProgressDialog();


		}

	}

	/**
	 * Forwards resume to the GL view and reapplies the expanded-panel state. btLess is only set by
	 * showMore, and isRippleCardMore is only true after showMore's animation ends, so it is
	 * non-null here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mCoverFlow != null)
			mCoverFlow.onResume();
		overridePendingTransition(R.anim.activity_slide_in,
				R.anim.slide_no_change);
		findViewById(R.id.backButton).setVisibility(View.VISIBLE);
		if (isRippleCardMore) {

			setCoverFlowAlpha(0);

			carousalView.setVisibility(View.INVISIBLE);
			cardDetailsBackContainer.setVisibility(View.VISIBLE);
			btLess.setEnabled(true);
			hideSearchBar();
			FlipViewLayout.isFlipEnabled = false;
		}
		
	}

	/**
	 * Forwards pause to the GL view so it can stop rendering while hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.slide_no_change,
				R.anim.slide_out_to_bottom);
		findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
		
		if(mCoverFlow != null)
			mCoverFlow.onPause();
	}

	/**
	 * The cover flow is removed through a delayed handler post, so the removal runs after
	 * onDestroy returns.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(networkReceiver);
		
		// remove Opengl coverflow
		removeOpenglCoverFlow();
		imageDownloader.removeDownloadCompleteListener();
	}

	// ------------------------------------------------------ carousal code
	// ---------------------------------------------------------- //

	private void removeOpenglCoverFlow()
	{
		// The mask covers the carousel area so detaching the GL view does not leave a blank frame
		// visible.
		showCarousalMask(); // decrease flickering
		// The Handler binds to the calling thread's looper, which is the main thread when called
		// from onDestroy.
		removeOpenGlHandler = new Handler();
		// Wait for 50 milli seconds to remove rendered view from base view
		removeOpenGlHandler.postDelayed(removeOpenGlRunnable,
				50);

	}

	/**
	 * The mask bitmap is cached after the first call, so every later call shows that same first
	 * snapshot.
	 */
	private void showCarousalMask() {
		if(ivCarousalMask == null)
			ivCarousalMask = (ImageView) findViewById(R.id.ivCarousalMask);

		ivCarousalMask.setImageBitmap(createCoverFlowMask());
		ivCarousalMask.setVisibility(View.VISIBLE);
	}

	private void hideCarousalMask() {
		if(ivCarousalMask == null)
			ivCarousalMask = (ImageView) findViewById(R.id.ivCarousalMask);

		ivCarousalMask.setVisibility(View.GONE);
	}

	/**
	 * Run from surfaceCreated, once the GL view can draw; it reveals the view and removes the
	 * mask.
	 */
	private Runnable showCarousalRunnable = new Runnable() {
		@Override
		public void run() {
			mCoverFlow.setAlpha(1);
			hideCarousalMask();
		}
	};

	/**
	 * Defers loadCarousal to a later message so this call returns and the mask can be drawn before
	 * the GL setup.
	 */
	private void showCarousal() {
		showCarousalMask(); // decrease flickering
		
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadCarousal();
			}
		});
	}

	/**
	 * Draws the whole root view into a bitmap of its measured size, then crops it to the carousel
	 * container's bounds. While the root is unmeasured, createBitmap throws, the error is printed
	 * and null is returned, leaving the cache empty for a retry.
	 */
	private Bitmap createCoverFlowMask(){
		try {
			if (mBmpCarousalMask == null && rootView != null) {
				mBmpCarousalMask = Bitmap.createBitmap(rootView
						.getMeasuredWidth(), rootView.getMeasuredHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBmpCarousalMask);
				rootView.draw(c);

				mBmpCarousalMask = Bitmap.createBitmap(mBmpCarousalMask,
						carousalContainer.getLeft(),
						carousalContainer.getTop(),
						carousalContainer.getMeasuredWidth(),
						carousalContainer.getMeasuredHeight());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return mBmpCarousalMask;
	}

	/**
	 * Slides the search bar up by its own height, and fillAfter keeps it there after the 300 ms
	 * animation; the view still holds its layout space. Input is disabled as well, since only the
	 * drawing moves.
	 */
	private void hideSearchBar() {

		int height = searchContainer.getMeasuredHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -height);
		anim.setDuration(300);
		anim.setFillAfter(true);
		searchContainer.startAnimation(anim);
		etSearch.setEnabled(false);
		cancelSearch.setEnabled(false);
	}

	/**
	 * Enables input first, then slides the bar back from its own height above to its place.
	 */
	private void showSearchBar() {

		etSearch.setEnabled(true);
		cancelSearch.setEnabled(true);

		int height = searchContainer.getMeasuredHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, -height, 0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		searchContainer.startAnimation(anim);
	}
	
	/**
	 * A null offline layout, before initUI has run, is ignored.
	 */
	private void showOfflineText(boolean show) {
		if (offlineLayout != null) {
			if (show)
				offlineLayout.setVisibility(View.VISIBLE);
			else
				offlineLayout.setVisibility(View.GONE);
		}
	}
}
