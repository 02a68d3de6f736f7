/*
 * Loads the user's contacts in the background, shows them as cards in an OpenGL cover flow, lets
 * the user toggle contacts into an invite list, and sends that list for the drop bowl passed in
 * the intent. onCreate starts the contact fetch, and onContactCallBack fills rippleUsers and
 * searchRippleUsers, then builds the carousel 100 ms later through showCarousal and loadCarousal.
 * The cover flow asks back for card bitmaps by position, and these are painted from the template
 * views' layout; finished image downloads repaint matching cards. searchRippleUsers is the list
 * every card position indexes into, and search rebuilds it in place. The invite button posts JSON
 * with API index 46, and dismissing the "sent" dialog finishes the activity.
 */
package com.belrinia.dropbowl;

import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.FetchContactsAsyncTask;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.coverflow.CoverFlowOpenGL;
import com.belrinia.coverflow.DrawCanvasListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPInvitees;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPContactListener;
import com.belrinia.utility.RPImageHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.RPRoundedCornerCardView;
import com.belrinia.views.RPToastDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPAddInvitees extends Activity implements View.OnClickListener,
		DialogInterface.OnDismissListener, APIObserver, FlipViewLayout.OnFlipCallback, FlipViewLayout.OnEndFlipCallback,
		FlipViewLayout.OnCardScrollCallBack, RPImageDownloader.ImageDownloadCompleteListener,RPContactListener, DrawCanvasListener {

	/**
	 * Compared with RPToastDialog.getType() in onDismiss; only DIALOG_TYPE_INVITE_SENT makes the
	 * activity finish.
	 */
	private final int DIALOG_TYPE_INVITE = 3;
	private final int DIALOG_TYPE_INVITE_SENT = 4;
	/**
	 * Posted 50 ms after removeOpenGlCoverFlow shows the mask. It frees the cover flow data,
	 * detaches the view and nulls the field, so the null checks elsewhere then skip the carousel.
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
	 * The full, unfiltered contact list, filled in onContactCallBack and cleared in onDestroy;
	 * search filters it into searchRippleUsers.
	 */
	public static ArrayList<RPRippleUser> rippleUsers = null;
	private RPDropBowl dropBowl = null;
	/**
	 * The same instance is handed to CoverFlowOpenGL, so it is only ever cleared and refilled in
	 * place, never reassigned; cover flow positions and button tags index into it.
	 */
	private ArrayList<RPRippleUser> searchRippleUsers = new ArrayList<RPRippleUser>();
	/**
	 * Users the add button has toggled on; each also has its isSelected flag set, which onDestroy
	 * resets.
	 */
	private ArrayList<RPRippleUser> selectedInvitees = new ArrayList<RPRippleUser>();
	private RPApplication application;
	private RPRippleUser user;
	private RPDatabaseHelper databaseHelper;
	private EditText etSearch;
	private ImageView cancelSearch;
	private RPRoundedCornerCardView imgProfile;
	private ImageButton btAdd;
	private TextView tvInvite, tvStatus, tvStatusLabel;	
	private RelativeLayout carousalContainer;
	private RelativeLayout rootView = null;
	private CoverFlowOpenGL mCoverFlow;
	private FlipViewLayout carousalView;
	private RelativeLayout noRippleCardsFound;
	private RPImageDownloader imageDownloader = null;	
	/**
	 * Static, so the two template bitmaps are built once by createTemplate and
	 * createTransparentTemplate and then reused.
	 */
	private static Bitmap mBitmapTemplate;
	private static Bitmap mBitmapTemplateTransparent;
	private Handler removeOpenGlHandler = null;
	private RPRoundedCornerCardView tileTemplateImageProfile;
	private RelativeLayout tileTemplate,tileTemplateTransparent;
	private TextView tileTemplateName, tileTemplateJob;
	private ImageView ivCarousalMask;
	private Bitmap mBmpCarousalMask;
	/**
	 * Run when the GL surface exists; it reveals the cover flow, which loadCarousal created at
	 * alpha 0, and removes the screenshot mask that covered it.
	 */
	private Runnable showCarousalRunnable = new Runnable() {

		@Override
		public void run() {
			mCoverFlow.setAlpha(1);
			hideCarousalMask();
		}
	};

	/**
	 * Original widths of the search box and cancel icon, captured on the first text change after
	 * layout, used to shrink or widen the box by the icon's width.
	 */
	private int searchBoxWidth = 0;
	private int cancelSearchWidth = 0;

	/**
	 * initUI must run before registerListener, which uses btAdd and tvInvite. rippleUsers is
	 * created before the fetch starts because onContactCallBack only fills it when it is non-null.
	 * The progress dialog stays up until onContactCallBack dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invities);
		application = (RPApplication) getApplication();
		databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getApplicationContext()).getImageLoader());
		imageDownloader.setImageDownloadCompleteListener(this);
		initUI();
		registerListener();

		if (getIntent().hasExtra("DROP_BOWL"))
			dropBowl = getIntent().getParcelableExtra("DROP_BOWL");
		
		application.showProgressDialog(this, getString(R.string.loading), false);
		rippleUsers = new ArrayList<RPRippleUser>();
		
		// load user from database
		loadFromDatabase();
	}

	/**
	 * The activity is passed to FetchContactsAsyncTask as its listener, and results come back
	 * through onContactCallBack. The lists are cleared right after the task is launched. If
	 * launching throws, the progress dialog is dismissed here, since no callback would dismiss it.
	 */
	private void loadFromDatabase() {
		try{			
			/*
			 * Async task to fetch contacts with in background thread
			 */
			new FetchContactsAsyncTask(this).execute(getApplicationContext(),false);
			rippleUsers.clear();
			searchRippleUsers.clear();
		}catch (Exception e) {
			e.printStackTrace();
			application.dismissProgressDialog();
		}
	}

	/**
	 * Looks up the views and wires the flip, scroll and text callbacks; the cancel icon starts
	 * fully transparent and fades in on typing.
	 */
	private void initUI() {
		rootView = (RelativeLayout) findViewById(R.id.main_layout);
		etSearch = (EditText) findViewById(R.id.et_search);
		cancelSearch = (ImageView) rootView.findViewById(R.id.tv_cancelSearch);
		cancelSearch.setOnClickListener(this);
		cancelSearch.setAlpha(0);

		carousalContainer = (RelativeLayout) findViewById(R.id.rl_carousal_container);
		noRippleCardsFound = (RelativeLayout) findViewById(R.id.no_ripple_cards_found);
		carousalView = (FlipViewLayout) findViewById(R.id.rl_carousal_view);
		carousalView.resetFilp();
		carousalView.setOnFlipCallback(this);
		carousalView.setOnEndFlipCallback(this);
		carousalView.setOnCardScrollCallBack(this);
		carousalView.setCardViewId(R.id.rl_container_front);
		
		// These template views supply the card bitmap size and the positions where names, job
		// text, icon and picture are drawn.
		tileTemplate = (RelativeLayout) findViewById(R.id.rl_container_temp);
		tileTemplateTransparent = (RelativeLayout) findViewById(R.id.rl_container_temp_transparent);
		tileTemplateName = (TextView) findViewById(R.id.tv_contact_name_temp);
		tileTemplateJob = (TextView) findViewById(R.id.tv_contact_job_temp);
		tileTemplateImageProfile = (RPRoundedCornerCardView) findViewById(R.id.imageView_profile_temp);

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				RPUtility.searchTextChanged(s, cancelSearch);
				
				// Runs on any non-empty text and also when text was deleted, so clearing the box
				// searches with "" and restores the full list.
				if (before > 0 || s.toString().length() > 0) {
					search(s.toString().toLowerCase());
				}

				// Widths are zero before layout, so each is retried on later changes until a real
				// width is read.
				if (searchBoxWidth == 0)
					searchBoxWidth = etSearch.getWidth();

				if (cancelSearchWidth == 0)
					cancelSearchWidth = cancelSearch.getWidth();
				
				
				// Example: box 600 px and icon 60 px. Typing the first character while the box is
				// still 600 animates it to 540 and fades the icon in. Deleting back to empty while
				// it is 540 (< 600) widens it to 600 again. Comparing with searchBoxWidth stops
				// repeated shrinking.
				int searchW = etSearch.getWidth();				
				if (s.toString().length() > 0 && searchBoxWidth == searchW) {
					RPUtility.animateViewWidth(etSearch, searchW - cancelSearchWidth, 300);
					RPUtility.animateViewAlpha(cancelSearch, true, 300);
				} else if (before > 0 && s.toString().length() == 0 && searchBoxWidth > searchW) {
					RPUtility.animateViewWidth(etSearch, searchW + cancelSearchWidth, 300);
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
		// This screen uses the invite button in place of the done button.
		findViewById(R.id.tv_done).setVisibility(View.INVISIBLE);
		tvInvite = (TextView) findViewById(R.id.tv_invite);
		tvInvite.setVisibility(View.VISIBLE);
		btAdd = (ImageButton) findViewById(R.id.ib_add_remove);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvStatusLabel = (TextView) findViewById(R.id.tv_status_label);
	}

	private void registerListener() {
		findViewById(R.id.tv_done).setOnClickListener(this);
		btAdd.setOnClickListener(this);
		tvInvite.setOnClickListener(this);		
	}

	/**
	 * Draws tileTemplate into a bitmap once. Before layout its size is 0, which makes
	 * Bitmap.createBitmap throw IllegalArgumentException; that is caught, and the field stays
	 * null, so the next call tries again.
	 */
	private Bitmap createTemplate() {
		if (mBitmapTemplate == null) {
			try {
				mBitmapTemplate = Bitmap.createBitmap(tileTemplate.getWidth() , tileTemplate.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplate);				
				tileTemplate.draw(c);
			} catch (Exception ex) {
				ex.printStackTrace();
				RPUtility.CCDisplayLogError("CodeCraft"+ex.getMessage());
			}
		}
		return mBitmapTemplate;
	}
	
	/**
	 * A blank bitmap holding only a card_grey rectangle with 10 dp corners where the profile
	 * picture sits in the template.
	 */
	private Bitmap createTransparentTemplate(){
		if (mBitmapTemplateTransparent == null) {
			try {
				mBitmapTemplateTransparent = Bitmap.createBitmap(tileTemplateTransparent.getWidth() , tileTemplateTransparent.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmapTemplateTransparent);				
				RectF targetRect = new RectF(
						tileTemplateImageProfile.getLeft(),
						tileTemplateImageProfile.getTop(),
						(tileTemplateImageProfile.getWidth() + tileTemplateImageProfile.getLeft()),
						(tileTemplateImageProfile.getHeight() + tileTemplateImageProfile.getTop()));				
				int px = RPImageHelper.dpToPx(10, getApplicationContext());
				Paint tint = new Paint();
				tint.setColor(getResources().getColor(R.color.card_grey));
				c.drawRoundRect(targetRect,px, px, tint);				
			} catch (Exception ex) {
				ex.printStackTrace();			
			}
		}
		return mBitmapTemplateTransparent;
	}

	@Override
	public Bitmap onDrawCanvas(int pos,boolean isProfilePicAvailable) {
		return drawCanvas(pos,isProfilePicAvailable);
	}	
	
	/**
	 * Paints one card for searchRippleUsers[position] at the template's size; an out-of-range
	 * position returns a blank bitmap. Text is white when a picture is behind it and BaseBlue
	 * otherwise. When no picture is available and the user has a ripple id, a download is started,
	 * and onImageDownloadCompleteCallback repaints the card with true.
	 */
	private Bitmap drawCanvas(final int position, boolean isProfileImageAvailable) {
		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(), tileTemplate.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if(searchRippleUsers.size() > position && position >=0 ){
			final RPRippleUser rpRippleUser = searchRippleUsers.get(position);
			String name;
			if (rpRippleUser.getLastName() != null)
				name = rpRippleUser.getFirstName() + " "+ rpRippleUser.getLastName();
			else
				name = rpRippleUser.getFirstName();
			String job;
			if (rpRippleUser.getJob() != null)
				job = rpRippleUser.getJob();
			else
				job = getString(R.string.mobile);
			
			// TextView.getPaint returns each view's own paint, so these colour changes stick to
			// the template views. txtNamePaint and tempTxtNamePaint are the same object.
			TextPaint txtJobPaint = tileTemplateJob.getPaint();
			TextPaint txtNamePaint = tileTemplateName.getPaint();
			TextPaint tempTxtNamePaint = tileTemplateName.getPaint();
			
			txtJobPaint.setAntiAlias(true);
			txtNamePaint.setAntiAlias(true);
			tempTxtNamePaint.setAntiAlias(true);
			
			if (isProfileImageAvailable) {
				txtNamePaint.setColor(getResources().getColor(R.color.CCWhite));
				txtJobPaint.setColor(getResources().getColor(R.color.CCWhite));
			}else{	
				txtNamePaint.setColor(getResources().getColor(R.color.BaseBlue));
				txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));
			}
			
			Bitmap imgAdd = null;
			if(rpRippleUser.getIsSelected())
				imgAdd = BitmapFactory.decodeResource(getResources(),R.drawable.minus);
			else
				imgAdd= BitmapFactory.decodeResource(getResources(),R.drawable.add);
			// The add or minus icon is drawn at btAdd's layout position, so the painted card lines
			// up with the real button shown over the top card.
			canvas.drawBitmap(imgAdd, btAdd.getLeft(), btAdd.getTop(), null);
			name = name.toUpperCase();
			Rect boundsName = new Rect();
			txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);
			// Names wider than 90% of the display are wrapped. Example: on a 1080 px display the
			// limit is 972, and a longer name is split into up to two lines fitting 826 px (85% of
			// 972).
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int devWidth = mDisplay.getWidth();
			devWidth = (int) (0.9 * devWidth);
			int mTextWidth = boundsName.width();

			String[] finalName = new String[2];
			int textX = tileTemplateName.getPaddingLeft()+ tileTemplateName.getLeft();
			int textY = tileTemplateName.getPaddingTop()+ tileTemplateName.getTop() + boundsName.height();
			float txtSize = -tempTxtNamePaint.ascent()+ tempTxtNamePaint.descent();
			float lineSpace = -(0.1f * txtSize);
			boolean isDrawn = false;

			if (mTextWidth > devWidth) {
				devWidth = (int) (0.85 * devWidth);
				RPUtility.prepareLongNameToDisplay(name, tempTxtNamePaint, devWidth, finalName);
				// With stroked text the stroke width is added to the line height so wrapped lines
				// don't overlap.
				if (txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE
						|| txtNamePaint.getStyle() == Paint.Style.STROKE) {
					txtSize = txtSize+ tempTxtNamePaint.getStrokeWidth();
				}
				for (int i = 0; i < finalName.length; i++) {
					if (finalName[i] == null)
						continue;
					canvas.drawText(finalName[i], textX, textY+ (txtSize + lineSpace) * i, txtNamePaint);
					isDrawn = true;
				}
			} else {
				canvas.drawText(name, tileTemplateName.getPaddingLeft()+ tileTemplateName.getLeft(),
						tileTemplateName.getPaddingTop()+ tileTemplateName.getTop()+ boundsName.height(),txtNamePaint);
			}
			Rect boundsJob = new Rect();
			txtJobPaint.getTextBounds(job, 0, job.length(), boundsJob);

			// After a wrapped name, everything drawn later is shifted down by one line (txtSize +
			// lineSpace) so the job text sits below the second name line.
			if (isDrawn) {
				canvas.translate(-tileTemplateJob.getLeft()+tileTemplateJob.getPaddingLeft(),
						txtSize + lineSpace);
			}

			canvas.drawText(job, tileTemplateJob.getLeft()+ tileTemplateJob.getPaddingLeft(), tileTemplateJob.getTop()
					+ tileTemplateJob.getPaddingTop()+ boundsJob.height(), txtJobPaint);
			
			// The download is only requested when the caller passed false, which stops the repaint
			// in onImageDownloadCompleteCallback from fetching again.
			if(!isProfileImageAvailable){
				if(rpRippleUser.getRippleUserId()!=null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String URL = rpRippleUser.getProfilePicUrl();
							if (URL != null) {
								Map<String, String> header = new HashMap<String, String>();
								imageDownloader.downloadImage(URL, header,rpRippleUser, true);
							}
						}
					});
				}
			}
		}
		
		return bitmap;
	}

			
	/*
	 * Bringing this function to load tile exactly where the ripple card is 
	 * showing the image. 
	 */	
	private Bitmap loadTileOnTop(int position){
		// Unlike drawCanvas it has no bounds check; tileOnTop checks the position before calling.
		// The picture is only drawn if downloadImage with false returns a bitmap at once;
		// otherwise the card stays blue-on-template. The caller later overwrites imgProfile with
		// this whole tile.
		Bitmap bitmap = Bitmap.createBitmap(tileTemplate.getWidth(), tileTemplate.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		final RPRippleUser rpRippleUser = searchRippleUsers.get(position);

		String name;
		if (rpRippleUser.getLastName() != null)
			name = rpRippleUser.getFirstName() + " "
					+ rpRippleUser.getLastName();
		else
			name = rpRippleUser.getFirstName();
		String job;
		if (rpRippleUser.getJob() != null)
			job = rpRippleUser.getJob();
		else
			job = getString(R.string.mobile);
		
		TextPaint txtJobPaint = tileTemplateJob.getPaint();
		TextPaint txtNamePaint = tileTemplateName.getPaint();
		TextPaint tempTxtNamePaint = tileTemplateName.getPaint();
		
		txtJobPaint.setAntiAlias(true);
		txtNamePaint.setAntiAlias(true);
		tempTxtNamePaint.setAntiAlias(true);		
		txtNamePaint.setColor(getResources().getColor(R.color.BaseBlue));
		txtJobPaint.setColor(getResources().getColor(R.color.BaseBlue));
		
		if(rpRippleUser.getRippleUserId()!=null){
			String URL = rpRippleUser.getProfilePicUrl();
			if (URL != null) {
				Map<String, String> header = new HashMap<String, String>();
				Bitmap bitmap1 = imageDownloader.downloadImage(URL, header,
						rpRippleUser, false);
				if (bitmap1 != null) {	
					Bitmap bmpToUpdate = createProfilePicture(bitmap1);
					if (bmpToUpdate != null) {						
						canvas.drawBitmap(bmpToUpdate, 0, 0, null);
						imgProfile.setImageBitmap(bitmap1);						
						txtNamePaint.setColor(getResources().getColor(R.color.CCWhite));
						txtJobPaint.setColor(getResources().getColor(R.color.CCWhite));
					}
				}
			}
		} 
		
		name = name.toUpperCase();
		Rect boundsName = new Rect();
		txtNamePaint.getTextBounds(name, 0, name.length(), boundsName);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int devWidth = mDisplay.getWidth();
		devWidth = (int) (0.9 * devWidth);
		int mTextWidth = boundsName.width();

		String[] finalName = new String[2];
		int textX = tileTemplateName.getPaddingLeft()+ tileTemplateName.getLeft();
		int textY = tileTemplateName.getPaddingTop()+ tileTemplateName.getTop() + boundsName.height();
		float txtSize = -tempTxtNamePaint.ascent()+ tempTxtNamePaint.descent();
		float lineSpace = -(0.1f * txtSize);
		boolean isDrawn = false;

		if (mTextWidth > devWidth) {
			devWidth = (int) (0.85 * devWidth);
			RPUtility.prepareLongNameToDisplay(name, tempTxtNamePaint,devWidth, finalName);
			if (txtNamePaint.getStyle() == Paint.Style.FILL_AND_STROKE
					|| txtNamePaint.getStyle() == Paint.Style.STROKE) {
				txtSize = txtSize+ tempTxtNamePaint.getStrokeWidth();
			}
			for (int i = 0; i < finalName.length; i++) {
				if (finalName[i] == null)
					continue;
				canvas.drawText(finalName[i], textX, textY + (txtSize + lineSpace)* i, txtNamePaint);
				isDrawn = true;
			}

		} else {

			canvas.drawText(name, tileTemplateName.getPaddingLeft() + tileTemplateName.getLeft(),
					tileTemplateName.getPaddingTop() + tileTemplateName.getTop()+ boundsName.height(), txtNamePaint);
		}
		Rect boundsJob = new Rect();
		txtJobPaint.getTextBounds(job, 0, job.length(), boundsJob);

		if (isDrawn) {

			canvas.translate(-tileTemplateJob.getLeft()+tileTemplateJob.getPaddingLeft(),
					txtSize + lineSpace);
		}
		canvas.drawText(job , tileTemplateJob.getLeft()
				+ tileTemplateJob.getPaddingLeft(), tileTemplateJob.getTop()
				+ tileTemplateJob.getPaddingTop() + boundsJob.height(),
				txtJobPaint);
		
		
		return bitmap;
	}
	
	/**
	 * The mask screenshot covers the container while the GL view starts at alpha 0; surfaceCreated
	 * later posts showCarousalRunnable to reveal it. Both template bitmaps are built here, so the
	 * template views must already be laid out.
	 */
	private void loadCarousal() {
		showCarousalMask();
		mCoverFlow = new CoverFlowOpenGL(getApplicationContext(),
				createTemplate(), createTransparentTemplate() , searchRippleUsers ,this, CoverFlowOpenGL.CoverFlowType.RPAddInvitees);
		mCoverFlow.setAlpha(0);
		mCoverFlow.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener() {

			@Override
			public int getCount(CoverFlowOpenGL view) {
				return searchRippleUsers.size();
			}

			@Override
			public void tileOnTop(CoverFlowOpenGL view,
					final int position) {
				
				// The work is posted to the UI thread, and the position is checked again there
				// because search can rebuild searchRippleUsers before it runs.
				int pos = position;
				RPUtility.CCDisplayLog("Ripple posposition: "+pos);				
				if(pos >= 0){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(searchRippleUsers != null && searchRippleUsers.size()>position && position>=0){						
							final RPRippleUser rpRippleUser = searchRippleUsers.get(position);	
							Bitmap bitmap = loadTileOnTop(position);							
							imgProfile.setImageBitmap(bitmap);							
							// The user and position tags are read back in onClick when btAdd is
							// pressed.
							btAdd.setTag(rpRippleUser);
							btAdd.setTag(R.id.ib_add_remove,position);
							RPUtility.setRippleCardBack(getApplicationContext(), tvStatusLabel, tvStatus, rpRippleUser);
							
							if (rpRippleUser.getIsSelected()) {
								  btAdd.setBackgroundResource(R.drawable.selector_button_minus_green_bg);
							}else{
									btAdd.setBackgroundResource(R.drawable.selector_button_add_green_bg);
							}							
						}
					}
				});
			}
			}

			@Override
			public void prepareImage(int position) {
				
				// Cards are first drawn with no picture, which starts the download described in
				// drawCanvas.
				mCoverFlow.updateItemContent(position,drawCanvas(position,false), null);
			}

			@Override
			public void showTopCardView(CoverFlowOpenGL view,
					boolean value) {
				displayView(value);
			}

			@Override
			public void fadeInComplete(CoverFlowOpenGL view) {}
			
			@Override
			public void fadeOutComplete(CoverFlowOpenGL view) {}

			@Override
			public void surfaceCreated(CoverFlowOpenGL view) {
				runOnUiThread(showCarousalRunnable);
			}
			
			@Override
			public String getCardCacheID(int position){
				// Cache key: "r:" plus the ripple user id when present, else "p:" plus the object
				// id (e.g. id 42 gives "r:42"); null when the position is past the end of the
				// list.
				return searchRippleUsers != null && searchRippleUsers.size()>position?(searchRippleUsers.get(position).getRippleUserId()!=null?"r:"+searchRippleUsers.get(position).getRippleUserId():
					"p:"+searchRippleUsers.get(position).getObjectID()):null;
				
			}
		});
		// The background drawable is cropped by 1 px on every side, e.g. 100x80 becomes 98x78.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ripple_bg_cell);
		Bitmap bgBitmap = Bitmap.createBitmap(bitmap, 1, 1,
				bitmap.getWidth() - 2, bitmap.getHeight() - 2);
		mCoverFlow.setBackgroundBitmap(bgBitmap);
		// Index 0 puts the GL view first in drawing order, under the container's other children
		// such as the flip card view.
		carousalContainer.addView(mCoverFlow,0);
	}

	/**
	 * true shows the flip card view over the carousel; false hides it and shows the GL top tile in
	 * its place.
	 */
	private void displayView(final boolean display) {
		runOnUiThread(new Runnable() {

			@Override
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
	 * tag is the RPRippleUser passed to downloadImage. Every card whose ripple id matches is
	 * repainted with the picture; nothing is done once the cover flow is gone.
	 */
	@Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {		
		if (bitmap != null) {
			RPRippleUser user= (RPRippleUser) tag;
			for (int i = 0; i < searchRippleUsers.size(); i++) {
				 RPRippleUser rpUser = searchRippleUsers.get(i);
				 if(rpUser.getRippleUserId()!=null){
					 if(rpUser.getRippleUserId().equals(user.getRippleUserId()) && mCoverFlow != null){							 
						 Bitmap bmpToCoverFlow = createProfilePicture(bitmap);								 
						 if (bmpToCoverFlow != null) {							
							mCoverFlow.updateItemContent(i, drawCanvas(i,true), bmpToCoverFlow);
						 }
					 }
				 }
			}
		}
	}
	
	/**
	 * Draws mBitmapTemplate, so createTemplate must already have built it. The picture is used as
	 * is when its size matches the profile slot; otherwise ThumbnailUtils centre-crops it to the
	 * slot size. It is then given 10-unit rounded corners and drawn into the slot. Any exception
	 * or out-of-memory error returns null, which both callers check.
	 */
	private Bitmap createProfilePicture(Bitmap imageBitmap) {
		Bitmap bitmap = null;
		try {
			
			bitmap = Bitmap.createBitmap(tileTemplate.getWidth() , tileTemplate.getHeight(),Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);			
			final int scaledWidth = tileTemplateImageProfile.getWidth();
			final int scaledHeight = tileTemplateImageProfile.getHeight();
			RectF targetRect = new RectF(
					tileTemplateImageProfile.getLeft(),
					tileTemplateImageProfile.getTop(),
					(tileTemplateImageProfile.getLeft() + scaledWidth),
					(tileTemplateImageProfile.getTop() + scaledHeight));
			canvas.drawBitmap(mBitmapTemplate , 0, 0, null);
			Bitmap mScaledBitmap;
			 if (scaledWidth == imageBitmap.getWidth() && scaledHeight == imageBitmap.getHeight()) {
		            mScaledBitmap = imageBitmap;
		        }else{
		        	mScaledBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, scaledWidth, scaledHeight);
		        }
			Bitmap roundBitmap = RPImageHelper.getRoundedCornerBitmap(mScaledBitmap, 10,getApplicationContext());
			canvas.drawBitmap(roundBitmap,null, targetRect,null);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Together with onFlip: the GL top tile is hidden while the card view flips and shown again
	 * only when it ends unflipped.
	 */
	@Override
	public void onEndFlip(boolean isFlipped) {
		if (!isFlipped)
			mCoverFlow.showTopOpenGLTile();
	}

	@Override
	public void onFlip(boolean isFlipped, View v) {
		if (mCoverFlow != null)
			mCoverFlow.hideTopOpenGLTile();
	}

	/**
	 * A drag on the card view hides it and passes the event to the cover flow, so the carousel
	 * scrolls from the card too; the keyboard is closed as well.
	 */
	@Override
	public void onCardScroll(View v, MotionEvent event) {
		carousalView.resetFilp();
		carousalView.setVisibility(View.GONE);
		if (mCoverFlow != null)
			mCoverFlow.onTouchEvent(event);

		if (etSearch != null && etSearch.hasFocus()) {
			RPUtility.hideSoftKeyboard(getApplicationContext(),etSearch);			
			etSearch.clearFocus();
		}
	}

	/**
	 * An empty query restores the full list. Otherwise it keeps users whose lowercased "first
	 * last" name contains the query, which the caller has already lowercased. Example: "an"
	 * matches "Dana Lee". reLoad runs after every rebuild because the cover flow shares this list.
	 */
	private void search(String query) {
		searchRippleUsers.clear();
		if (query == null || query.equals("")) {	
			searchRippleUsers.clear();
			searchRippleUsers.addAll(rippleUsers);			
			if (searchRippleUsers.size() > 0)
				noRippleCardsFound.setVisibility(View.INVISIBLE);
			if (mCoverFlow != null)
				mCoverFlow.reLoad();
		} else {		
			searchRippleUsers.clear();
			for (int i = 0; i < rippleUsers.size(); i++) {
				String toSearch;
				if (rippleUsers.get(i).getLastName() != null)
					toSearch = (rippleUsers.get(i).getFirstName() + " " + rippleUsers
							.get(i).getLastName()).trim();
				else
					toSearch = rippleUsers.get(i).getFirstName().trim();

				if (toSearch.toLowerCase().contains(query)) {
					searchRippleUsers.add(rippleUsers.get(i));
				}
			}
			if (searchRippleUsers.size() > 0)
				noRippleCardsFound.setVisibility(View.INVISIBLE);
			else
				noRippleCardsFound.setVisibility(View.VISIBLE);
			if (mCoverFlow != null)
				mCoverFlow.reLoad();
				
		}
	}

	/**
	 * tvInvite was disabled in onClick; it is enabled again here when nothing is selected, since
	 * no request will follow.
	 */
	private void addInvitees() {
		if (selectedInvitees.size() == 0) {
			tvInvite.setEnabled(true);
			application.setupToastMessage(this, null,getString(R.string.you_havent_invited), null, 3, this);
		} else {
			inviteUsers(selectedInvitees);
		}
	}

	/**
	 * Index 46 is the value onAPIResponse switches on. The button stays disabled until a response
	 * arrives, except when offline or when building the request throws.
	 */
	private void inviteUsers(ArrayList<RPRippleUser> selectedInvitees) {
		if(application.isOnline()){
		application.showProgressDialog(this,
				getString(R.string.sending_invites), false);
		try {		
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("dropBowlId",dropBowl.getDropBowlId());
			jsonObject.put("invitees", getInvitees(selectedInvitees));
			Map<String, String> header = RPUtility.getHeader(getApplicationContext());
			VolleyHelper.getInstance(getApplicationContext()).inviteUsers(46,jsonObject, header, this);

		} catch (Exception e) {			
			e.printStackTrace();
			tvInvite.setEnabled(true);
		}
		}else{
			tvInvite.setEnabled(true);
			application.displayInternetConnectionError(this, this);
		}
	}

	/**
	 * The sender's details come from the database; if the lookup throws, user stays null and is
	 * still passed to RPInvitees.
	 */
	private JSONArray getInvitees(ArrayList<RPRippleUser> selectedInvitees) {
		RPRippleUser user = null;
		try {
			RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
			user = databaseHelper.getUserDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray jsonArray = new RPInvitees().getJSONArray(selectedInvitees, user);
		RPUtility.CCDisplayLog("RPAddInvitees  "+ jsonArray.toString());
		return jsonArray;
	}

	/**
	 * Selection is kept both as the user's isSelected flag and as list membership; the contains
	 * checks stop duplicates or failed removals. notifyItemContentChanged makes the card repaint
	 * with the new add or minus icon. A missing tag, for example before any card reached the top,
	 * is caught and logged.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_invite:
			tvInvite.setEnabled(false);
			addInvitees();
			break;
		case R.id.tv_cancelSearch:
			RPUtility.resetSearchText(etSearch,cancelSearch);
			break;
		case R.id.ib_add_remove:
			try{				
				user = (RPRippleUser) v.getTag();
				if (user.getIsSelected()) {
					user.setIsSelected(false);
					if (selectedInvitees.contains(user))selectedInvitees.remove(user);					
				} else {
					user.setIsSelected(true);
					if (!selectedInvitees.contains(user))selectedInvitees.add(user);					
				}
				int pos = Integer.parseInt(v.getTag(R.id.ib_add_remove).toString());	
				mCoverFlow.notifyItemContentChanged(pos);	
			}catch (Exception e) {
				RPUtility.CCDisplayLog(e.getMessage());
			}
			break;
		}
	}

	@Override
	public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
		// Re-enabled on every response, whether it succeeded or failed.
		tvInvite.setEnabled(true);
		if (success) {
			switch (apiIndex) {		
			case 46:		
				try {
					JSONObject jsonObject = new JSONObject(response);
					// optBoolean gives false when "hasError" is missing, so such a response counts
					// as a success.
					boolean error = jsonObject.optBoolean("hasError");
					if (!error) {
						application.dismissProgressDialog();
						application.setupToastDialog(this, null,getString(R.string.invites_sent), DIALOG_TYPE_INVITE_SENT,this);
					} else {
						application.dismissProgressDialog();
						RPUtility.DisplayRippleToastMessage(getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));
					}
				} catch (Exception e) {
					try {
						
						e.printStackTrace();
						application.dismissProgressDialog();
						RPUtility.DisplayRippleToastMessage(getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));
					} catch (Exception e1) {
						e1.printStackTrace();
						try{
							application.dismissProgressDialog();
							RPUtility.DisplayRippleToastMessage(getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));
						}catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				break;
			}
		} else {
			try{
				application.dismissProgressDialog();
				RPUtility.DisplayRippleToastMessage(getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));	
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	
	/**
	 * Only the invite-sent dialog closes the screen; any other toast dialog just dismisses the
	 * progress dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// to identify the dialog
				if (dialog instanceof RPToastDialog) {
					RPToastDialog toastDialog = (RPToastDialog) dialog;
					if (toastDialog.getType() == DIALOG_TYPE_INVITE_SENT) {
						application.dismissProgressDialog();
						finish();
						safelyDestroyFragmentWithCoverFlow();
					}else{
						application.dismissProgressDialog();
					}
				}

	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.activity_slide_in,R.anim.slide_no_change);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.slide_no_change,R.anim.slide_out_to_bottom);
	}

	/**
	 * Selection lives on the user objects themselves, so the flags are reset here. Any pending
	 * teardown is cancelled before a new one is scheduled by removeOpenGlCoverFlow.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(selectedInvitees != null){
			for (int i = 0; i < selectedInvitees.size(); i++) {
				selectedInvitees.get(i).setIsSelected(false);
			}
		}
		if(rippleUsers != null){
			rippleUsers.clear();
		}
		if (removeOpenGlHandler != null)
			removeOpenGlHandler.removeCallbacksAndMessages(null);
		removeOpenGlCoverFlow();
		imageDownloader.removeDownloadCompleteListener();
	}

	/**
	 * The mask covers the container, then the cover flow is removed 50 ms later by
	 * removeOpenGlRunnable.
	 */
	private void removeOpenGlCoverFlow() {
		showCarousalMask();
		removeOpenGlHandler = new Handler();
		removeOpenGlHandler.postDelayed(removeOpenGlRunnable, 50);
	}
	
	private void showCarousalMask(){
		if(ivCarousalMask == null)
			ivCarousalMask = (ImageView) findViewById(R.id.ivCarousalMask);
		ivCarousalMask.setImageBitmap(createCoverFlowMask());
		ivCarousalMask.setVisibility(View.VISIBLE);
	}
	
	private void hideCarousalMask(){
		if(ivCarousalMask == null)
			ivCarousalMask = (ImageView) findViewById(R.id.ivCarousalMask);
		ivCarousalMask.setVisibility(View.GONE);
	}

	private void showCarousal() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				loadCarousal();
			}
		}, 100);
	}

	/**
	 * Screenshots the measured root view and crops it to the carousel container's rectangle, e.g.
	 * left 0, top 200, size 1080x900. It is built once and cached; if the root has not been
	 * measured, createBitmap throws, the exception is caught, and null is returned.
	 */
	private Bitmap createCoverFlowMask() {
		try {
			if (mBmpCarousalMask == null && rootView != null) {
				mBmpCarousalMask = Bitmap.createBitmap(rootView.getMeasuredWidth(), rootView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBmpCarousalMask);
				rootView.draw(c);
				mBmpCarousalMask = Bitmap.createBitmap(mBmpCarousalMask,carousalContainer.getLeft(), carousalContainer.getTop(), carousalContainer.getMeasuredWidth(),carousalContainer.getMeasuredHeight());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mBmpCarousalMask;
	}
	
	
	/**
	 * Needs mCoverFlow to be non-null when the posted runnable runs; it frees the cover flow data,
	 * then pops the fragment back stack.
	 */
	private void safelyDestroyFragmentWithCoverFlow() {
		showCarousalMask();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mCoverFlow.destroyCoverFlowData();
				getFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * UI work is posted with runOnUiThread, while the lists are refilled in place on the calling
	 * thread. The carousel is created only while mCoverFlow is null; otherwise only the shared
	 * lists change.
	 */
	@Override
	public void onContactCallBack(ArrayList<RPRippleUser> users,
			boolean isBackup) {
		RPUtility.CCDisplayLog("onContactCallBack ");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				application.dismissProgressDialog();
			}
		});
		
		if (rippleUsers != null) {
			rippleUsers.clear();
			rippleUsers.addAll(users);
			searchRippleUsers.clear();
			searchRippleUsers.addAll(rippleUsers);		
		}
		
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				if (mCoverFlow == null) {
					showCarousal();
					application.dismissProgressDialog();
				}
			}
		});
	}
}
