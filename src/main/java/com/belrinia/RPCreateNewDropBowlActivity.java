/*
 * Runs a form screen that either creates a new drop bowl or edits one passed in the launching
 * intent under "dropBowl", gathering name, description, picture, location and an optional expiry
 * duration. In create mode the location comes from the GPS manager or the application's stored
 * location and is turned into an address by a background service that reports back through
 * AddressResultReceiver; the place picker can replace it. On save, inputs are validated; if a
 * picture was chosen, it and a cropped thumbnail are uploaded to an S3 bucket, and the create or
 * update request is posted only after the main upload completes. onAPIResponse handles the server
 * reply, sets the activity result and closes the screen, while a broadcast receiver toggles an
 * offline banner.
 */
package com.belrinia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.squareup.picasso.Picasso;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPInvitees;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.services.FetchAddressIntentService;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCircularSliderSelector;
import com.belrinia.views.RPThreeButtonDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for location fixes, slider moves, clicks, dialog dismissal, the event
 * checkbox and API responses, so every callback reads and writes the same fields below.
 */
public class RPCreateNewDropBowlActivity extends AppCompatActivity implements RPLocationListener,RPCircularSliderSelector.OnSliderMovedListener,View.OnClickListener,DialogInterface.OnDismissListener,CompoundButton.OnCheckedChangeListener,APIObserver {

	/**
	 * Request and result codes exposed for callers that start this screen for a result; the save
	 * flow itself finishes with RESULT_OK rather than these values.
	 */
	public static final int DROP_BOWL_CREATED_REQUEST_CODE = 100;
	public static final int DROP_BOWL_CREATED_RESULT_CODE = 101;
	/**
	 * Type identifiers; only PUBLIC (2) and EVENT (4) are sent as dropBowlTypeId, chosen by the
	 * event checkbox.
	 */
	public static final int DROP_BOWL_TYPE_PRIVATE= 1;
	public static final int DROP_BOWL_TYPE_PUBLIC= 2;
	public static final int DROP_BOWL_TYPE_OWNER= 3;
	public static final int DROP_BOWL_TYPE_EVENT= 4;
	private Toolbar toolbar;
	private CheckBox cb_isEvent;
	private TextView tv_toolbar_heading;
	private ImageView iv_dropBowlPic;
	private EditText et_dropBowlName,et_dropBowlDesc;
	private TextView tv_selector_duration,tv_selector_days_label,tv_location,tv_duration,tv_saveChanges;
    /**
     * Dialog identifiers handed to application dialog helpers; only DIALOGUE_UNABLE_TO_LOAD_IMAGE
     * is passed on in this activity.
     */
    private  final int DIALOGUE_UNABLE_TO_LOAD_IMAGE = 6,DIALOGUE_DROP_BOWL_CREATED = 4,DIALOGUE_DROP_BOWL_UPDATED = 5;

    private RPCircularSliderSelector cs_durationSelector;
	private RelativeLayout rl_selectorContainer,rl_durationContainer;
    /**
     * Request code for the place picker, matched in onActivityResult together with RESULT_OK.
     */
    int PLACE_PICKER_REQUEST = 1;
    /**
     * Static, so it is shared by every instance and outlives this activity; onDestroy clears it.
     */
    public static ArrayList<RPRippleUser> rippleUserArrayList=new ArrayList<>();
    /**
     * Users sent as the "invitees" array in create and update requests; onDestroy resets each
     * one's selected flag.
     */
    private ArrayList<RPRippleUser> invitees=new ArrayList<>();
    /**
     * Local path of the picture chosen through the upload activity; non-empty means a new picture
     * must be uploaded on save.
     */
    private String imagePath;
    private String fileName;
    private String thumbnailFileName;
    /**
     * Non-null only in edit mode; almost every branch of the save flow and the response handling
     * switches on this.
     */
    private RPDropBowl dropBowl;
	private View offlineLayout;
	private BroadcastReceiver networkReceiver;
	private RPApplication application;
	private static final int DROP_BOWL_DEFAULT_DURATION = 1;
    private RPGPSManager gpsManager=null;
    public Location location=null;
	/**
	 * Set only when a new picture is picked; the save check uses its non-null value as proof that
	 * a picture was chosen for a new drop bowl.
	 */
	private String imageBase64String;
	/**
	 * Defaults to 2, the public type.
	 */
	private int dropBowlType=2;
	/**
	 * Held for the address receiver, which posts its UI work through runOnUiThread.
	 */
	Activity activity= this;
    public boolean currentLocationSelected=true;
    /**
     * -1 on both coordinates is the "no location yet" sentinel checked before saving; real values
     * come from GPS, the existing drop bowl or the place picker.
     */
    private double currentLat=-1;
    private double currentLng=-1;
	private ProgressDialog progressBar;
	/**
	 * Created with a null handler, so its callback runs on whatever thread the address service
	 * sends from.
	 */
	private AddressResultReceiver mResultReceiver;
	/**
	 * Kept so onDestroy can drop the upload listener and stop it calling into a destroyed
	 * activity.
	 */
	private TransferObserver transferObserver;


	/**
	 * initUI must run before the mode branches because it creates gpsManager, application and the
	 * receivers used below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_drop_bowl);
		dropBowl = getIntent().getParcelableExtra("dropBowl");
		initUI();
		setUpListeners();
		// Edit mode: the form is pre-filled from the passed drop bowl and the location comes from
		// its stored coordinates, not from GPS.
		if(dropBowl!= null){
			et_dropBowlName.setText(dropBowl.getDropBowlName());
			et_dropBowlDesc.setText(dropBowl.getDropBowlDescription());
			Picasso.with(this).load(dropBowl.getDropBowlImageURL())
					.placeholder(R.drawable.profile_pic_placeholder)
					.error(R.drawable.profile_pic_placeholder)
					.into(iv_dropBowlPic);
            // A non-null, non-zero expiry date marks an event, so the checkbox is ticked and the
            // slider restored to the stored duration.
            if(dropBowl.getExpiryDate() !=null && dropBowl.getExpiryDate() != 0) {
                cb_isEvent.setChecked(true);
                cb_isEvent.setText(getString(R.string.yes));
                onSliderMoved(dropBowl.getDuration());
                cs_durationSelector.setValue(dropBowl.getDuration());
            }
            else {
                cb_isEvent.setChecked(false);
            }
            // Stored coordinates arrive as strings and are parsed here; a malformed value would
            // throw during onCreate.
            currentLat = Double.parseDouble(dropBowl.getLatitude());
            currentLng=  Double.parseDouble(dropBowl.getLongitude());
            tv_location.setText(dropBowl.getLocation());
			tv_saveChanges.setText(getString(R.string.save_changes));
		}
        else{
            // Create mode: the cached fix is used first, then any location held by the application
            // replaces it; later fixes arrive in onLocationCallback.
            if(gpsManager.isGPSAvailable()) {
                if (gpsManager.getCachedLocation() != null) {
                    location= gpsManager.getCachedLocation();
                }
                gpsManager.startLocationUpdates();
            }else {
                RPUtility.DisplayRippleToastMessage(getApplicationContext(), getString(R.string.error_location_service_message));
            }
            if(application.getLocation() != null) {
                location = application.getLocation();
            }
            if(location != null) {
                currentLat = location.getLatitude();
                currentLng =location.getLongitude();
                // Posting defers the address lookup until after onCreate returns rather than
                // starting the service mid-creation.
                new Handler().post(new Runnable() {
                    public void run() {
                       startAddressIntentService();
                    }
                });
            }


        }
	}

	/**
	 * Initializes the elements of this screen.
	 */
	private void initUI() {
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		tv_toolbar_heading = (TextView) toolbar.findViewById(R.id.tv_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		tv_toolbar_heading.setText("");
		offlineLayout = findViewById(R.id.offline_view);
		iv_dropBowlPic = (ImageView)findViewById(R.id.iv_dropbowl_pic);
		et_dropBowlName = (EditText)findViewById(R.id.et_dropbowl_name);
		et_dropBowlDesc = (EditText)findViewById(R.id.et_dropbowl_desc);
		tv_selector_duration = (TextView)findViewById(R.id.tv_duration_days);
		tv_selector_days_label = (TextView)findViewById(R.id.tv_duration_days_text);
		tv_duration= (TextView)findViewById(R.id.tv_duration);
		tv_location= (TextView)findViewById(R.id.tv_location);
		cs_durationSelector = (RPCircularSliderSelector)findViewById(R.id.cs_duration_selector);
		rl_selectorContainer = (RelativeLayout)findViewById(R.id.rl_selector_container);
		cb_isEvent = (CheckBox)findViewById(R.id.cb_is_event);
		rl_durationContainer=(RelativeLayout)findViewById(R.id.rl_duration_container);
		tv_saveChanges=(TextView)findViewById(R.id.tv_save_changes);
		// Starts the label, slider and duration text at the default of 1 day before any saved
		// duration is applied.
		tv_selector_duration.setText(""+DROP_BOWL_DEFAULT_DURATION);
		onSliderMoved(DROP_BOWL_DEFAULT_DURATION);
		cs_durationSelector.setValue(DROP_BOWL_DEFAULT_DURATION);
		//GPS
		application = (RPApplication)getApplication();
		// The manager gets only a weak reference to this activity, so it does not keep the
		// activity alive.
		WeakReference<RPLocationListener> locationCallback = new WeakReference<>((RPLocationListener)this);
		gpsManager = new RPGPSManager(getApplicationContext(), locationCallback);
		mResultReceiver = new AddressResultReceiver(null);
		progressBar = new ProgressDialog(this);
	}

	/**
	 * 	Sets up the listeners for various UI interactions
	 */
	private void setUpListeners() {
		// The receiver listens for a custom network-change action; registration happens further
		// down, after the click listeners.
		IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast without the "IS_ONLINE" extra is treated as offline and shows
					// the banner.
					boolean isOnline = false;
					if(intent.hasExtra("IS_ONLINE"))
						isOnline = intent.getBooleanExtra("IS_ONLINE", isOnline);
					showOfflineText(!isOnline);
				}
			};
		}

		iv_dropBowlPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the picture itself only hides the keyboard; the picture is changed
				// through the separate edit button.
				RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());

			}
		});

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(networkReceiver, intentFilter);
		cs_durationSelector.setOnSliderMovedListener(this);
		findViewById(R.id.ib_edit_duration).setOnClickListener(this);
		findViewById(R.id.rl_selector_container).setOnClickListener(this);
		findViewById(R.id.ib_edit_drop_bowl_pic).setOnClickListener(this);
		findViewById(R.id.ib_edit_location).setOnClickListener(this);
		tv_saveChanges.setOnClickListener(this);
		cb_isEvent.setOnCheckedChangeListener(this);
	}

	@Override
	public void onLocationCallback(Location location) {
		this.location = location;
		if (location != null) {
			try {
				currentLat = location.getLatitude();
                currentLng =location.getLongitude();
                application.setLocation(location);
                new Handler().post(new Runnable() {
                    public void run() {
                       startAddressIntentService();
                    }
                });
			} catch (Exception e) {
				// Errors are only logged; the coordinates may already be updated when the failure
				// happens.
				e.printStackTrace();
			}
		}
	}

	public void setDropBowlType(int dropBowlType){
		this.dropBowlType=dropBowlType;
	}

	/**
	 *
	 * @return
	 * Return Drop Bowl Type
	 * Example :-
	 * DROP_BOWL_TYPE_PRIVATE
	 * DROP_BOWL_TYPE_PUBLIC
	 * DROP_BOWL_TYPE_OWNER
	 * DROP_BOWL_TYPE_EVENT
	 */
	public int getDropBowlType(){
		// Reports the stored field; the requests sent from this screen derive their type from the
		// event checkbox instead.
		return dropBowlType;
	}
	public ArrayList<RPRippleUser> getInvitees(){
		return invitees;
	}

	public ArrayList<RPRippleUser>getRippleUserArrayList(){
		return rippleUserArrayList;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sets the latitude and the longitude of the current location of the selected Drop Bowl.
	 * @param latitude : The latitude of the location
     * @param longitude : The longitude of the location
	 */
	public void setLocationLatLong(double latitude,double longitude){
        if(location != null) {
            if(currentLat==latitude && currentLng==longitude) {
              currentLocationSelected=true;
            }else{
                currentLocationSelected=false;
            }
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
	}

	public Location getLocation(){
		return location;
	}

	@Override
	protected void onDestroy() {
		if (transferObserver != null) {
			transferObserver.cleanTransferListener();
			transferObserver = null;
		}
		unregisterReceiver(networkReceiver);
		// Selection flags are reset on each invitee so a later screen sharing these user objects
		// does not see them still selected.
		if(invitees != null){
			for(int i=0; i<invitees.size();i++){
				invitees.get(i).setIsSelected(false);
			}
		}
		if(rippleUserArrayList != null){
			rippleUserArrayList.clear();
		}
		super.onDestroy();
	}

	/**
	 * Shows offline text for no network on screen
	 * @param show
	 */
	private void showOfflineText(boolean show) {
		if(offlineLayout != null) {
			if (show) {
				offlineLayout.setVisibility(View.VISIBLE);
			} else {
				offlineLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSliderMoved(int position) {
		tv_selector_duration.setText(position+"");
		if(position == 1){
			tv_selector_days_label.setText(getResources().getString(R.string.day));
			tv_duration.setText(position+" "+getResources().getString(R.string.day));
		}else{
			tv_selector_days_label.setText(getResources().getString(R.string.days));
			tv_duration.setText(position+" "+getResources().getString(R.string.days));

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){

			// Shows the slider overlay; tapping the overlay container itself hides it again.
			case R.id.ib_edit_duration:
				RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
				rl_selectorContainer.setVisibility(View.VISIBLE);
 				break;

			case R.id.rl_selector_container:
				rl_selectorContainer.setVisibility(View.GONE);
				break;

			case R.id.ib_edit_drop_bowl_pic:
				// Without camera permission the request is made first, and the picture dialog
				// opens from onRequestPermissionsResult once it is granted.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					showImagePicDialog(getResources().getString(R.string.select_drop_bowl_picture));
				}
				break;

			case R.id.ib_edit_location:{
					RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                        // Building or starting the place picker can throw when its service is
                        // unavailable, so the user gets an alert instead of a crash.
                        startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                    RPUtility.showAlertDialog(this, getString(R.string.could_not_start_google_map_service));
                }

            }
				break;

			case R.id.tv_save_changes:

				// Checks run in order and each failing check stops the save with an alert: name,
				// description, a picture for a new drop bowl, a known location, a non-zero event
				// duration, and no shorter duration when editing.
				RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
				String dropBowlName = et_dropBowlName.getText().toString();
				String dropBowlDescription = et_dropBowlDesc.getText().toString();

				// Whitespace-only input counts as empty.
				if(TextUtils.isEmpty(dropBowlName) || dropBowlName.trim().length() == 0) {
					RPUtility.showAlertDialog(this, getString(R.string.please_name_the_drop_bowl));
					break;
				}
				if(TextUtils.isEmpty(dropBowlDescription)|| dropBowlDescription.trim().length()==0) {
					RPUtility.showAlertDialog(this, getString(R.string.please_describe_your_drop_bowl));
					break;
				}
				// Editing may keep the existing picture, so a new picture is required only when
				// creating.
				if(dropBowl==null && imageBase64String ==null){
					RPUtility.showAlertDialog(this, getString(R.string.select_drop_bowl_picture));
					break;
				}
                // -1 on both coordinates means no location has been detected yet
                if(currentLat==-1 && currentLng==-1){
                    RPUtility.showAlertDialog(this, getString(R.string.location_not_detected));
                    break;
                }

				// Compares the displayed text, which onSliderMoved keeps equal to the slider
				// position.
				if(cb_isEvent.isChecked() && tv_selector_duration.getText().toString().equals("0")) {
					RPUtility.showAlertDialog(this, getString(R.string.enter_valid_drop_bowl_duration));
					break;
				}

				// When editing an event the duration may only grow, e.g. original 5 with slider at
				// 3 shows the alert and snaps the slider back to 5.
				if(dropBowl != null && cb_isEvent.isChecked()) {
					if(Integer.parseInt(tv_selector_duration.getText().toString()) < dropBowl.getDuration()) {
						RPUtility.showAlertDialog(this, getString(R.string.duration_cant_be_reduced_from_original_value));
						onSliderMoved(dropBowl.getDuration());
						cs_durationSelector.setValue(dropBowl.getDuration());
						break;
					}
				}

				// A new picture means uploading first; otherwise the update is sent straight away
				// with the existing image URLs.
				if(imagePath!= null && !imagePath.isEmpty()) {
					// The bitmap is decoded at the image view's size and only used to build the
					// cropped thumbnail; the full-size upload reads the original file at
					// imagePath.
					Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath, RPUtility.getImageWidth(iv_dropBowlPic), RPUtility.getImageHeight(iv_dropBowlPic));
					try {
						RPDatabaseHelper rpDatabaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
						RPRippleUser requestedByUser = rpDatabaseHelper.getCurrentUser();
						// Both S3 keys share one prefix built from the lowercased first name and
						// the current time in milliseconds, e.g. prefix p gives p.jpg and
						// p_th.jpg, and requestNewDropBowl and updateDropBowl build the public
						// URLs from these fields.
						String fileNamePrefix = requestedByUser.getFirstName().toLowerCase()+"_"+Calendar.getInstance().getTimeInMillis();
						fileName = fileNamePrefix+".jpg";
						thumbnailFileName = fileNamePrefix+"_th.jpg";
                        Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
						String thumbFilePath = saveBitmap(thumbBitmap,thumbnailFileName);
						// When offline nothing is uploaded or sent at this point.
						if(application.isOnline()) {
                            if(dropBowl != null){
                                showProgressDialog(getString(R.string.updating_drop_bowl), true);
                            }else{
                                showProgressDialog(getString(R.string.requesting_drop_bowl), true);
                            }
							AmazonS3 s3 = new AmazonS3Client(((RPApplication) getApplication()).getAWSCredentialProvider());
							TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
							// Uploaded with public-read access so the image URLs sent to the
							// server are reachable.
							TransferObserver observer = transferUtility.upload("example-public-bucket", fileName, new File(imagePath), CannedAccessControlList.PublicRead);
							observer.setTransferListener(new TransferListener() {
								@Override
								public void onStateChanged(int id, TransferState state) {
									// The create or update request is sent only after the main
									// image upload reports COMPLETED; thumbnail progress is not
									// tracked.
									if (state == TransferState.COMPLETED) {
                                        if(dropBowl != null){
                                            updateDropBowl();
                                        }else{
                                            requestNewDropBowl();
                                        }
									}

								}

								@Override
								public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
								}

								@Override
								public void onError(int id, Exception ex) {
                                    dismissProgressDialog();
                                    RPUtility.showAlertDialog(RPCreateNewDropBowlActivity.this, getString(dropBowl != null ? R.string.drop_bowl_not_updated : R.string.drop_bowl_not_be_requested));
								}
							});
							// Stored so onDestroy can clear this listener.
							transferObserver = observer;
							transferUtility.upload("example-public-bucket", thumbnailFileName, new File(thumbFilePath), CannedAccessControlList.PublicRead);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						dismissProgressDialog();
						RPUtility.showAlertDialog(this, getString(dropBowl != null ? R.string.drop_bowl_not_updated : R.string.drop_bowl_not_be_requested));
					}
				}else{
                    // Reached with no picked picture, which the earlier check allows only in edit
                    // mode, so this path always updates.
                    showProgressDialog(getString(R.string.updating_drop_bowl), true);
                    updateDropBowl();
                }


				break;
		}
	}


	/**
	 * Compresses the bitmap as JPEG at quality 100 into memory, writes it to a file in the
	 * external cache directory and returns the absolute path, or null if compressing or writing
	 * failed.
	 */
	private String saveBitmap(Bitmap bitmap, String filename) {
		String filePath = null;
		FileOutputStream fos = null;
		try {
			File file = null;
			// Write into the external cache directory
			file = new File(getExternalCacheDir(), filename);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			fos = new FileOutputStream(file);
			fos.write(bitmapdata);
			if(file != null) {
				filePath = file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return filePath;
	}

	/**
	 * Posts the data to the server with required flags
	 */
	private void requestNewDropBowl() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("dropBowlDescription", et_dropBowlDesc.getText().toString());
			jsonObject.put("dropBowlName", et_dropBowlName.getText().toString());
			jsonObject.put("dropBowlImageUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/"+fileName);
			jsonObject.put("dropBowlThumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/"+thumbnailFileName);
			// Each invitee goes as {identifier, userPresent}, in a JSON array.
			jsonObject.put("invitees", new RPInvitees().getJSONArray(getInvitees()));
			jsonObject.put("latitude", currentLat);
			// canExpire and the type both follow the checkbox, e.g. unchecked sends false and 2,
			// checked sends true and 4; duration is sent as text either way.
			jsonObject.put("canExpire", cb_isEvent.isChecked());
			if(cb_isEvent.isChecked()){
				jsonObject.put("dropBowlTypeId",DROP_BOWL_TYPE_EVENT);
			}else {
				jsonObject.put("dropBowlTypeId",DROP_BOWL_TYPE_PUBLIC);
			}
			jsonObject.put("duration", tv_selector_duration.getText().toString());
			jsonObject.put("location", tv_location.getText().toString());
			jsonObject.put("longitude", currentLng);

		} catch (Exception e) {
			RPUtility.CCDisplayLog(e.getMessage());
		}

		if(application.isOnline()) {
			Map<String, String> headers = RPUtility.getHeader(getApplicationContext());
			VolleyHelper.getInstance(getApplicationContext()).requestNewDropBowls(79, jsonObject, headers, RPCreateNewDropBowlActivity.this);
		} else {
			RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
		}
	}

    /**
     * Sends the edited fields with the existing drop bowl id; the reply arrives in onAPIResponse
     * under request code 50.
     */
    private void updateDropBowl() {
        JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
            jsonObject.put("dropBowlDescription", et_dropBowlDesc.getText().toString());
			// New URLs are added when a picture was uploaded; the next block overwrites them with
			// the stored URLs if the drop bowl still holds an image URL, which onActivityResult
			// clears when a new picture is picked.
			if(imagePath!= null && !imagePath.isEmpty()) {
				jsonObject.put("dropBowlImageUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/"+fileName);
				jsonObject.put("dropBowlThumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/"+thumbnailFileName);
			}
            // With no new picture, this keeps the current image and thumbnail URLs in the request.
            if(dropBowl.getDropBowlImageURL() != null && !dropBowl.getDropBowlImageURL().isEmpty()){
                jsonObject.put("dropBowlImageUrl", dropBowl.getDropBowlImageURL());
                if(dropBowl.getDropBowlThumbnailURL() != null ){
                    jsonObject.put("dropBowlThumbnailUrl", dropBowl.getDropBowlThumbnailURL());
                }
            }
            jsonObject.put("dropBowlName", et_dropBowlName.getText().toString());
			jsonObject.put("invitees", new RPInvitees().getJSONArray(getInvitees()));
			jsonObject.put("latitude", currentLat);
			jsonObject.put("canExpire", cb_isEvent.isChecked());
			if(cb_isEvent.isChecked()){
				jsonObject.put("dropBowlTypeId",DROP_BOWL_TYPE_EVENT);
			}else {
				jsonObject.put("dropBowlTypeId",DROP_BOWL_TYPE_PUBLIC);
			}
            jsonObject.put("duration", tv_selector_duration.getText().toString());
            jsonObject.put("location", tv_location.getText().toString());
            jsonObject.put("longitude", currentLng);

        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        }

        if(application.isOnline()) {
            Map<String, String> headers = RPUtility.getHeader(getApplicationContext());
            VolleyHelper.getInstance(getApplicationContext()).updateDropBowls(50, jsonObject, headers, RPCreateNewDropBowlActivity.this);
        } else {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
        }
    }

	/******
	 * Manages the interaction with server
	 * @param isSuccess : Tells whether the request was successful or not
	 * @param response : The response sent back to the client by the server
	 * @param requestCode : The request code for a specific request to the server
	 */
	@Override
	public void onAPIResponse(boolean isSuccess, String response, int responseCode, int requestCode) {
		dismissProgressDialog();
		switch(requestCode) {

			// Reads the invites array but produces no visible result apart from an error toast
			// when hasError is set or the JSON cannot be parsed.
			case 49: {
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean hasError = jsonObject.optBoolean("hasError");
				if (hasError == false) {
					JSONObject modelObject = jsonObject.optJSONObject("model");
					if(modelObject != null) {
						if(modelObject.has("dropBowlUserInvites")) {
							JSONArray invitesArray = modelObject.optJSONArray("dropBowlUserInvites");
							if (invitesArray != null) {
								if(invitesArray.length() > 0) {
									String message;
									for (int i = 0; i < invitesArray.length(); i++) {
										if (invitesArray.optJSONObject(i).has("deviceId")) {
											message = invitesArray.optJSONObject(i).optString("deviceId");
										}
									}


								}
							}
						}
					}
				}
				else {
					RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				application.dismissProgressDialog();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
			break;
			case 79:
                case 50:
				// Shared handling for create and update; a false hasError closes the screen with a
				// result, otherwise an alert names which action failed.
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean hasError = jsonObject.optBoolean("hasError");
					String message = jsonObject.optString("message");
					if (hasError == false) {
						application.dismissProgressDialog();
						if (requestCode == 79) {
                            // After a create, the caller only gets a "refresh" flag and is
                            // expected to reload.
                            Toast.makeText(this,getString(R.string.drop_bowl_requested),Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK,new Intent().putExtra("refresh", true));
                        }
						else {
                            Toast.makeText(this,getString(R.string.drop_bowl_updated),Toast.LENGTH_LONG).show();
                            // After an update, the caller receives a drop bowl rebuilt from the
                            // reply's model, keeping the owner from the edited one.
                            JSONObject modelObject = jsonObject.optJSONObject("model");
                            JSONObject dropBowlInfo = modelObject.optJSONObject("dropBowl");
                            RPDropBowl newDropBowl = new RPDropBowl(dropBowlInfo);
                            newDropBowl.setOwner(dropBowl.getOwner());
                            setResult(RESULT_OK,new Intent().putExtra("dropBowl", newDropBowl));

                        }
						finish();
						overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
					}else {
                        if (requestCode == 79)
                            RPUtility.showAlertDialog(this,getString(R.string.drop_bowl_not_be_requested));
                        else
                            RPUtility.showAlertDialog(this,getString(R.string.drop_bowl_not_updated));

                    }
				} catch (Exception e) {
                    if (requestCode == 79)
                        RPUtility.showAlertDialog(this,getString(R.string.drop_bowl_not_be_requested));
                    else
                        RPUtility.showAlertDialog(this,getString(R.string.drop_bowl_not_updated));
				}
				break;
		}
	}


    private void showImagePicDialog(String overHeading){
		// The dialog reports its choice through onDismiss, which this activity handles because it
		// is passed as the listener.
		application.setupThreeButtonDialog(this,overHeading,getString(R.string.take_photo),getString(R.string.choose_from_gallery),getString(R.string.cancel),0,this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up button closes the screen with the same transition used after a
		// successful save.
		if(id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Action type 1 launches the upload activity with image request code 1, type 2 with code
		// 0; both return under request code 10, and other types just close the dialog.
		if(dialogInterface instanceof RPThreeButtonDialog){
			RPThreeButtonDialog threeButtonDialog = (RPThreeButtonDialog)dialogInterface;
			if(threeButtonDialog.getButtonActionType() == 1){
				Intent uploadActivityIntent = new Intent(this,RPUploadRoundedImageActivity.class);
				uploadActivityIntent.putExtra("rpupload_image_request_code",1);
				startActivityForResult(uploadActivityIntent,10);
			}else if(threeButtonDialog.getButtonActionType() == 2){
				Intent uploadActivityIntent = new Intent(this,RPUploadRoundedImageActivity.class);
				uploadActivityIntent.putExtra("rpupload_image_request_code",0);
				startActivityForResult(uploadActivityIntent,10);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked image replaces the preview and sets imagePath and imageBase64String, which the
		// save flow checks.
		if(resultCode == RESULT_OK && requestCode == 10) {
			try {
				if (data != null) {
					String pickedPath = data.getStringExtra("upload_image_path_intent_key");
					if(pickedPath != null) {
						imagePath = pickedPath;
						// The measured width is used for both sizes, so the preview is decoded
						// against a square.
						Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath, iv_dropBowlPic.getMeasuredWidth(), iv_dropBowlPic.getMeasuredWidth());
						iv_dropBowlPic.setImageBitmap(bitmap);
						imageBase64String = RPUtility.drawableToBase64String(bitmap);
						if(dropBowl!=null){
							// Clearing the stored URL stops updateDropBowl from overwriting the
							// new image URLs with the old ones.
							dropBowl.setDropBowlImageURL(null);
						}
					}else {
						if(application != null && RPCreateNewDropBowlActivity.this != null) {
							application.setupToastMessage(RPCreateNewDropBowlActivity.this, application.getString(R.string.error_location_service_title), application.getString(R.string.unable_to_load_image), application.getString(R.string.settings), DIALOGUE_UNABLE_TO_LOAD_IMAGE, RPCreateNewDropBowlActivity.this);
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}catch (OutOfMemoryError oe){
				oe.printStackTrace();
			}
		}
        else if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            // A picked place overwrites the current coordinates and sets the location text with a
            // direct geocoder lookup instead of the address service.
            Place place = PlacePicker.getPlace(data, this);
            currentLng= place.getLatLng().longitude;
            currentLat= place.getLatLng().latitude;
            tv_location.setText(getAddress(currentLat,currentLng));
        }

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted camera permission opens the picture dialog; a denial does nothing
		// further.
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (Manifest.permission.CAMERA.equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				showImagePicDialog(getResources().getString(R.string.select_drop_bowl_picture));
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
		// The checkbox text and the duration section follow the checked state; the state also
		// drives canExpire and the type in both requests.
		if(b){
			cb_isEvent.setText(getString(R.string.yes));
			rl_durationContainer.setVisibility(View.VISIBLE);
		} else {
			rl_durationContainer.setVisibility(View.GONE);
			cb_isEvent.setText(getString(R.string.no));

		}
	}

    /**
     * Gets results from FetchAddressIntentService; result code 0 puts the returned address text in
     * the location field, and other codes do nothing visible.
     */
    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {

            if (resultCode == 0) {
                Address address = (Address) resultData.getParcelable("com.belrinia.RESULT_ADDRESS");
                if (activity != null) {
                    // Because the receiver has no handler, the callback may arrive off the main
                    // thread, so the view is updated through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_location.setText(resultData.getString("com.belrinia.RESULT_DATA_KEY"));

                        }
                    });
                }
            } else {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

        }
    }

	/**
	 * Reuses the one ProgressDialog created in initUI, so only one progress message shows at a
	 * time.
	 */
	private void showProgressDialog(String message,boolean isCancelable){
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }
	/**
	 * Dismissal errors are swallowed so response handling can go on.
	 */
	private void dismissProgressDialog() {
		try {
			progressBar.dismiss();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * @param latitude = A double number
     * @param longitude = A double number
     * @return Address containing <latitude, longitude>
     */
    public String getAddress(double latitude, double longitude) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        StringBuilder builder = new StringBuilder();
        String finalAddress = null;
        try {
            List<Address> address = geoCoder.getFromLocation(latitude, longitude, 1);
            if (address != null && !address.isEmpty()) {
                int maxLines = address.get(0).getMaxAddressLineIndex();
                for (int i=0;i<=maxLines; i++) {
                    String addressStr = address.get(0).getAddressLine(i);
                    if (addressStr.contains("null")) {
                        addressStr = addressStr.replace("null", "");
                    }
                    builder.append(addressStr);
                    builder.append(" ");
                }
                finalAddress = builder.toString(); //This is the complete address.
            }
        } catch (IOException | NullPointerException e) {
        }
        return finalAddress;
    }

    /**
     * Sends the current coordinates, fetch type 2 and mResultReceiver to the address service; the
     * answer comes back in AddressResultReceiver.onReceiveResult.
     */
    protected void startAddressIntentService(){
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.belrinia.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra("com.belrinia.FETCH_TYPE_EXTRA", 2);
        // Converting to text and back yields the same double value.
        intent.putExtra("com.belrinia.LOCATION_LATITUDE_DATA_EXTRA", Double.parseDouble("" + currentLat));
        intent.putExtra("com.belrinia.LOCATION_LONGITUDE_DATA_EXTRA",Double.parseDouble(""+ currentLng));
        // Start the service. If the service isn't already running, it is instantiated and started
        startService(intent);
    }
}
