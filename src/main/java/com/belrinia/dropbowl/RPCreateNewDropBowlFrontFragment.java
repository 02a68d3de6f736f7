/*
 * Drives the front side of the drop bowl create/edit screen: it gathers name, description,
 * picture, invitees and location, validates them and sends them through VolleyHelper. Edit mode is
 * set in onCreate when the static RPDropBowlsAroundMeFragment.dropBowl is set; onCreateView then
 * fills the fields from it, clears it, and requests edit details (API index 49), whose invites are
 * added to the host activity's invitee list. The picture is held as a Base64 string that the image
 * picker result, the image downloader callback or the Volley image listener can fill. Create (18)
 * and update (50) share one response path, and dismissing the success dialog sets result 101 and
 * finishes the activity.
 */
package com.belrinia.dropbowl;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belrinia.LocationActivity;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.RPUploadRoundedImageActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPInvitees;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundImageView;
import com.belrinia.views.RPThreeButtonDialog;
import com.belrinia.views.RPToastDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives clicks, API responses, dialog dismissals and both image-loading callbacks;
 * every cast of getActivity() assumes the host is RPCreateNewDropBowlActivity, which owns the drop
 * bowl type, location and invitee list.
 */
public class RPCreateNewDropBowlFrontFragment extends Fragment implements
		View.OnClickListener, APIObserver, DialogInterface.OnDismissListener,
		RPImageDownloader.ImageDownloadCompleteListener, ImageLoader.ImageListener {

	private View rootView;
	private RPRoundImageView dropBowlImage;
	private RelativeLayout rlInvitees;
	private EditText etDropBowlName, etDropBowlDescription;
	private TextView tvDropBowlType;
	private RPApplication application;
	/**
	 * Toast dialog type ids passed to setupToastMessage and read back in onDismiss through
	 * getType(); only the created and updated ids close the activity.
	 */
	private final int DIALOGUE_NAME = 0;
	private final int DIALOGUE_DESCRIPTION = 1;
	private final int DIALOGUE_DROP_BOWL_IMAGE = 2;
	private final int DIALOGUE_INVITEES = 3;
	private final int DIALOGUE_DROP_BOWL_CREATED = 4;
	private final int DIALOGUE_DROP_BOWL_UPDATED = 5;
	private final int DIALOGUE_UNABLE_TO_LOAD_IMAGE = 6;
	/**
	 * Runtime permission request codes routed in onRequestPermissionsResult; the picker activity
	 * itself is started with the literal request code 10.
	 */
	private static final int CAMERA_ACTION_CODE = 0;
	private static final int GALLERY_ACTION_CODE = 1;
	private ImageButton ibEditLocation;

	private RPCustomTextView tvHeaderTextView;

	/**
	 * Activity request code for the map screen; it shares the value 1 with GALLERY_ACTION_CODE
	 * without clashing, because one arrives in onActivityResult and the other in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_LOCATION = 1;
	/**
	 * Set only by updateFields; a non-null value makes the create button send an update instead of
	 * a create.
	 */
	private String dropBowlId;
	/**
	 * Captured in onCreate, because checkDropBowl clears the static drop bowl during onCreateView.
	 */
	private boolean isEdit;
	private RPImageDownloader imageDownloader = null;
	/**
	 * Null means no picture chosen yet, and the create button refuses to continue while it is
	 * null; as a field it outlives the view, so initUI can restore the picture.
	 */
	private String imageBase64String = null;

	/**
	 * Permission request code that, once CAMERA is granted, opens the take-photo/gallery dialog.
	 */
	private static final int DIALOG_ACTION_CODE = 0x3;
	/**
	 * Path returned by the picker; checkDropBowl also uses it to decide whether the image view is
	 * shown.
	 */
	private String imagePath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
				getActivity().getApplicationContext()).getImageLoader());
		application = ((RPApplication) getActivity().getApplication());
		imageDownloader.setImageDownloadCompleteListener(this);
		// Read here rather than later, since the static drop bowl is set back to null as soon as
		// checkDropBowl has used it.
		isEdit = (RPDropBowlsAroundMeFragment.dropBowl != null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_create_new_drop_bowl_front_side,
				container, false);
		// initUI must run first because the later calls use the views it looks up; checkDropBowl
		// comes last because updateFields writes those views and changes the type.
		initUI();
		registerListener();
		setDropBowlType();
		checkDropBowl();
		// The location hint is hidden unless the host activity reports that the current location
		// was selected.
		if (!((RPCreateNewDropBowlActivity)getActivity()).currentLocationSelected) {
			rootView.findViewById(R.id.tv_location_info).setVisibility(View.INVISIBLE);;
		}
		RPUtility.CCDisplayLog("sssonCreateView");
		return rootView;

	}

	private void initUI() {
		dropBowlImage = (RPRoundImageView) rootView.findViewById(R.id.iv_drop_bowl_image);
		// When the view is rebuilt after a picture was chosen, the stored Base64 string is decoded
		// back into the image; otherwise the placeholder is shown.
		if (imageBase64String == null) {
			dropBowlImage
					.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
		} else {
			dropBowlImage.setLocalImageBitmap(RPUtility.Base64StringToImage(imageBase64String));
		}
		rlInvitees = (RelativeLayout) rootView.findViewById(R.id.rl_invitees);
		tvDropBowlType = (TextView) rootView.findViewById(R.id.tv_private_switch);
		etDropBowlName = (EditText) rootView.findViewById(R.id.et_drop_bowl_title);
		etDropBowlDescription = (EditText) rootView.findViewById(R.id.et_drop_bowl_description);
		ibEditLocation = (ImageButton) rootView.findViewById(R.id.ib_edit_location);
		tvHeaderTextView = (RPCustomTextView) rootView.findViewById(R.id.textView1);
		// In edit mode the type button is hidden so the drop bowl type cannot be changed.
		if (isEdit){
			rootView.findViewById(R.id.ib_edit_dropBowl_type).setVisibility(View.INVISIBLE);;
		}
	}

	private void registerListener() {
		rootView.findViewById(R.id.ib_edit_dropBowl_type).setOnClickListener(this);
		rootView.findViewById(R.id.ib_add_contacts).setOnClickListener(this);
		rootView.findViewById(R.id.ib_create_drop_bowl).setOnClickListener(this);
		rootView.findViewById(R.id.ib_close_drop_bowl).setOnClickListener(this);
		rootView.findViewById(R.id.bt_take_photo).setOnClickListener(this);
		rootView.findViewById(R.id.bt_choose_from_gallery).setOnClickListener(this);
		ibEditLocation.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_drop_bowl_image: {
			// Each image action checks its own permission; when it is missing, the request code
			// tells onRequestPermissionsResult which action to run after a grant.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.CAMERA}, DIALOG_ACTION_CODE);
			}
			else showImagePicDialog(getString(R.string.choose_picture));
			break;
		}
		case R.id.ib_edit_location: {
			Intent intent = new Intent(getActivity(), LocationActivity.class);
			// The current location is passed so the map opens there; ShowHeader is set to false
			// only when a location is known.
			Location location = ((RPCreateNewDropBowlActivity)getActivity()).getLocation();
			if (location != null) {
				intent.putExtra("Latitude", location.getLatitude());
				intent.putExtra("Longitude", location.getLongitude());
				intent.putExtra("ShowHeader", false);
			}
			startActivityForResult(intent, REQUEST_LOCATION);
			break;
		}
		case R.id.ib_close_drop_bowl:
			getActivity().finish();
			break;
		case R.id.bt_take_photo:
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_ACTION_CODE);
			}
			else openCamera();

			break;
		case R.id.bt_choose_from_gallery:
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_ACTION_CODE);
			}
			else openGallery();
			break;

		case R.id.ib_create_drop_bowl: {
			String dropBowlName = etDropBowlName.getText().toString();
			String dropBowlDescription = etDropBowlDescription.getText()
					.toString();
			// Checks run in order: name, description, picture, invitees. The first failure shows a
			// toast with its DIALOGUE id, and whitespace-only text such as "  " trims to length 0,
			// so it counts as empty.
			if (TextUtils.isEmpty(dropBowlName) || dropBowlName.trim().length()==0) {
				application.setupToastMessage(getActivity(), null, getString(R.string.please_name_the_drop_bowl),
						DIALOGUE_NAME, true, this);
			} else if (TextUtils.isEmpty(dropBowlDescription) || dropBowlDescription.trim().length()==0) {
				application.setupToastMessage(getActivity(), null,
						getString(R.string.please_describe_your_drop_bowl),
						DIALOGUE_DESCRIPTION, true,
						this);
			} else if (imageBase64String == null) {
				application.setupToastMessage(getActivity(), null, getString(R.string.select_drop_bowl_picture),
						DIALOGUE_DROP_BOWL_IMAGE, true,
						this);
			} else if (getInvitees().length() == 0
					&& ((RPCreateNewDropBowlActivity) getActivity())
							.getDropBowlType() == 1) {
				// Only type 1 requires at least one invitee; an empty invitee array with type 2 or
				// 3 still passes.
				application.setupToastMessage(getActivity(), null, getString(R.string.you_havent_invited),
						DIALOGUE_INVITEES, true,
						this);
			} else if (dropBowlId != null) {
				// dropBowlId exists only after updateFields has loaded an existing drop bowl, so
				// this branch is the edit path.
				updateDropBowl();
			} else {
				createNewDropBowl();
			}
			break;
		}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted CAMERA or storage entry triggers an action. A denial does nothing, and the
		// user must tap again.
		int len = permissions.length;
		for (int i = 0; i < len; i++){
			String permission = permissions[i];
			if ((Manifest.permission.CAMERA.equals(permission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) && grantResults[i] == PackageManager.PERMISSION_GRANTED){
				// The request code picks the action: 0 opens the camera, 1 the gallery and 3 the
				// picture dialog.
				switch (requestCode){
					case CAMERA_ACTION_CODE : {
						openCamera();
						break;
					}
					case GALLERY_ACTION_CODE : {
						openGallery();
						break;
					}
					case DIALOG_ACTION_CODE : {
						showImagePicDialog(getString(R.string.choose_picture));
						break;
					}
				}
			}
		}
	}

	/**
	 * Both picker helpers start RPUploadRoundedImageActivity with request code 10 and differ only
	 * in the extra: 1 for camera, 0 for gallery.
	 */
	private void openCamera(){
		Intent intent = new Intent(getActivity(), RPUploadRoundedImageActivity.class);
		intent.putExtra("rpupload_image_request_code", 1);
		startActivityForResult(intent, 10);
	}

	private void openGallery(){
		Intent intent = new Intent(getActivity(), RPUploadRoundedImageActivity.class);
		intent.putExtra("rpupload_image_request_code", 0);
		startActivityForResult(intent, 10);
	}

	/**
	 * The user's choice is read in onDismiss through getButtonActionType; action 1 starts the
	 * camera intent, action 2 the gallery one.
	 */
	private void showImagePicDialog(String title) {
		application.setupThreeButtonDialog(getActivity(), title,
				getString(R.string.take_photo),
				getString(R.string.choose_from_gallery),
				getString(R.string.cancel), 0, this);
	}

	private void checkDropBowl() {
		if (RPDropBowlsAroundMeFragment.dropBowl != null) {
			// This progress dialog is closed by the index-49 response handler or by
			// connectivityError.
			application.showProgressDialog(getActivity(), getString(R.string.loading), false);
			// Fields are filled at once from the list item; the network call below only adds the
			// current invitees.
			updateFields(RPDropBowlsAroundMeFragment.dropBowl);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			NameValuePair basicNameValuePair = new BasicNameValuePair(
					"dropBowlId",
					RPDropBowlsAroundMeFragment.dropBowl.getDropBowlId());
			nameValuePairs.add(basicNameValuePair);
			if (((RPApplication) getActivity().getApplication()).isOnline()) {
				Map<String, String> header = RPUtility
						.getHeader(getActivity().getApplicationContext());
				VolleyHelper
						.getInstance(getActivity().getApplicationContext())
						.getDropBowlEditDetails(49,
								nameValuePairs, header, this);

			} else {
				connectivityError();
			}
			// Cleared whether or not the request went out, so the next time this screen opens it
			// starts in create mode.
			RPDropBowlsAroundMeFragment.dropBowl = null;
		}
		if(imageBase64String!=null || imagePath!=null) dropBowlImage.setVisibility(View.VISIBLE);
	}

	private void updateFields(RPDropBowl dropBowl) {
		if (dropBowl != null) {
			tvHeaderTextView.setText(getResources().getString(
					R.string.edit_drop_bowl));
			dropBowlId = dropBowl.getDropBowlId();
			etDropBowlName.setText(dropBowl.getDropBowlName());
			etDropBowlDescription.setText(dropBowl.getDropBowlDescription());
			imageBase64String = dropBowl.getDropBowlImage();
			// The image field may hold the literal text "null"; that is treated as no inline
			// image, and the picture is loaded from its URL instead.
			if (imageBase64String == null || imageBase64String.equals("null")) {
				imageBase64String = null;
				String URL = dropBowl.getDropBowlImageURL();
				Map<String, String> header = new HashMap<String, String>();
				dropBowlImage.setVisibility(View.VISIBLE);
				dropBowlImage
						.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
				dropBowlImage.setImageUrl(URL,
						VolleyHelper.getInstance(getActivity()).getImageLoader());
				// If the returned container already holds a bitmap, it is encoded at once;
				// otherwise onResponse encodes it when the load finishes.
				ImageLoader.ImageContainer imageContainer = VolleyHelper.getInstance(getActivity()).getImageLoader().get(URL, this, header);
				if (imageContainer != null && imageContainer.getBitmap() != null){
					imageBase64String = RPUtility.drawableToBase64String(imageContainer.getBitmap());
				}
			} else {
				try {
					dropBowlImage.setLocalImageBitmap(RPUtility.Base64StringToImage(imageBase64String));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			dropBowlImage.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ib_edit_dropBowl_type).setVisibility(
					View.INVISIBLE);
			// The type id must be a numeric string. Values 1–3 are copied to the activity, 3 also
			// hides the invitees row, and any other value leaves the activity's type as it was.
			switch (Integer.parseInt(dropBowl.getDropBowlTypeId())) {
			case 1:
				((RPCreateNewDropBowlActivity) getActivity())
						.setDropBowlType(1);
				break;
			case 2:
				((RPCreateNewDropBowlActivity) getActivity())
						.setDropBowlType(2);
				break;
			case 3:
				((RPCreateNewDropBowlActivity) getActivity())
						.setDropBowlType(3);
				rlInvitees.setVisibility(View.INVISIBLE);
				break;
			}
			// Refreshes the type label after the activity's type may have changed.
			setDropBowlType();
		}
	}

	@Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
		// A null bitmap is ignored, so the placeholder and any earlier Base64 string stay.
		if (bitmap != null) {
			try {
				dropBowlImage.setLocalImageBitmap(bitmap);

				imageBase64String = RPUtility.drawableToBase64String(bitmap);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void createNewDropBowl() {
		application.showProgressDialog(getActivity(), getString(R.string.creating_new_drop_bowl), true, false);
		JSONObject jsonObject = new JSONObject();
		// Any exception while building the object is only logged, so the request still goes out
		// with the keys put so far.
		try {
			jsonObject.put("dropBowlDescription", etDropBowlDescription
					.getText().toString());
			jsonObject.put("dropBowlImage", imageBase64String);
			jsonObject.put("dropBowlName", etDropBowlName.getText().toString());
			jsonObject.put("dropBowlTypeId", String
					.valueOf(((RPCreateNewDropBowlActivity) getActivity())
							.getDropBowlType()));
			jsonObject.put("invitees", getInvitees());
			jsonObject.put("latitude", ((RPCreateNewDropBowlActivity)getActivity()).location.getLatitude());
			// The location name is always this fixed text; the coordinates are read directly from
			// the activity's location field.
			jsonObject.put("location" , "Current location");
			jsonObject.put("longitude", ((RPCreateNewDropBowlActivity)getActivity()).location.getLongitude());

		} catch (Exception e) {
			RPUtility.CCDisplayLog(e.getMessage());
		}
		if (((RPApplication) getActivity().getApplication()).isOnline()) {
			Map<String, String> header = RPUtility
					.getHeader(getActivity().getApplicationContext());
			// 18 comes back as apiIndex in onAPIResponse and selects the create branch there.
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.createNewDropBowls(18,
							jsonObject, header, this);
		} else {
			connectivityError();
		}
	}

	private void updateDropBowl() {
		application.showProgressDialog(getActivity(), getString(R.string.updating_new_drop_bowl), true, false);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("dropBowlId", dropBowlId);
			jsonObject.put("dropBowlDescription", etDropBowlDescription
					.getText().toString());
			// Unlike create, the image key is omitted when no picture is held, for example when
			// the URL image failed to load.
			if (imageBase64String != null) {
				jsonObject.put("dropBowlImage", imageBase64String);
			}
			jsonObject.put("dropBowlName", etDropBowlName.getText().toString());
			jsonObject.put("dropBowlTypeId", String
					.valueOf(((RPCreateNewDropBowlActivity) getActivity())
							.getDropBowlType()));
			jsonObject.put("invitees", getInvitees());
			jsonObject.put("latitude", ((RPCreateNewDropBowlActivity)getActivity()).location.getLatitude());
			jsonObject.put("location" , "Current location");
			jsonObject.put("longitude", ((RPCreateNewDropBowlActivity)getActivity()).location.getLongitude());
		} catch (Exception e) {
			RPUtility.CCDisplayLog(e.getMessage());
		}
		if (((RPApplication) getActivity().getApplication()).isOnline()) {
			Map<String, String> header = RPUtility
					.getHeader(getActivity().getApplicationContext());
			// 50 comes back as apiIndex and shares the create branch, with the updated message.
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.updateDropBowls(50,
							jsonObject, header, this);

		} else {
			connectivityError();
		}
	}

	private JSONArray getInvitees() {
		RPDatabaseHelper db = null;
		RPRippleUser rpRippleUser = null;
		try{
			// If the user lookup throws, rpRippleUser stays null and is still passed to
			// getJSONArray together with the activity's invitee list.
			db = RPDatabaseHelper.getInstance(this.getActivity().getApplicationContext());
			rpRippleUser = db.getUserDetails();
		}catch(Exception e){
			e.printStackTrace();
		}
		JSONArray jsonArray = new RPInvitees().getJSONArray(
				((RPCreateNewDropBowlActivity) getActivity()).getInvitees(),rpRippleUser);
		RPUtility.CCDisplayLog("createNewDropBowl  " + jsonArray.toString());
		return jsonArray;
	}

	@Override
	public void onAPIResponse(boolean success, String response,
							  int responseCode, int apiIndex) {
		RPUtility.CCDisplayLog("sResponse: " + response);
		switch (apiIndex) {
		case 49:
			try {
				JSONObject json = new JSONObject(response);
				boolean error = json.optBoolean("hasError");
				if (!error) {
					JSONObject obj = json.optJSONObject("model");
					// For every invite that has a deviceId, that value is passed to
					// updateInvitedList and compared with the ripple user ids.
					if (obj != null && obj.has("dropBowlUserInvites")) {
						JSONArray jsonArray = obj.optJSONArray("dropBowlUserInvites");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								if (jsonArray.optJSONObject(i).has("deviceId") ) {
									String rippleUserId = jsonArray.optJSONObject(i).optString("deviceId");
									if (rippleUserId != null) {
										 updateInvitedList(rippleUserId);
									}
								}
							}
						}
					}
				} else {
					// hasError true shows the generic connectivity toast, not the server's
					// message.
					RPUtility.DisplayRippleToastMessage(getActivity()
							.getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				RPUtility.DisplayRippleToastMessage(getActivity()
						.getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));

			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Runs after both catch blocks, so the loading dialog closes whether parsing succeeded
			// or not.
			try {
				application.dismissProgressDialog();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 18:
		case 50:
			try {
				JSONObject json = new JSONObject(response);
				boolean error = json.optBoolean("hasError");
				String message = json.optString("message");
				if (!error) {
					application.dismissProgressDialog();
					// Only a create is tracked in analytics; both outcomes show a toast dialog
					// whose dismissal finishes the activity.
					if (apiIndex == 18) {
						Activity activity = getActivity();
						GoogleAnalyticsHelper.trackEvents(activity, "drop_bowl", "created", "DropBowl created");
						application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_created),
								DIALOGUE_DROP_BOWL_CREATED, true,
								this);						
					} else {
						application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_updated),
								DIALOGUE_DROP_BOWL_UPDATED, true,
								this);	
					}		
					// On success the result code 101 is set; the activity is closed when the dialog
					// is dismissed.
					// getActivity() can be null once the fragment is detached.
					if(getActivity() != null) {
						getActivity().setResult(101);
							}
				}else {
					serverError(message);
					application.dismissProgressDialog();
				}

			} catch (Exception e) {
				// A response that is not valid JSON is reported as a connectivity error.
				connectivityError();
				application.dismissProgressDialog();
			}
			break;
		
		}
	}
	/**
	 * @param rippleUserId
	 * 
	 * This method updated ripple friends list who are part of current drop bowl
	 * invitees.
	 * 
	 */
	private void updateInvitedList(String rippleUserId) {
		ArrayList<RPRippleUser> inviteeList = ((RPCreateNewDropBowlActivity)getActivity()).getInvitees();
		// Linear search over the activity's static user list: the first user whose id equals the
		// given value is marked selected, appended to the invitee list, and the search stops. If
		// nothing matches, nothing is added.
		if (RPCreateNewDropBowlActivity.rippleUserArrayList != null) {
			for (int i = 0; i < RPCreateNewDropBowlActivity.rippleUserArrayList
					.size(); i++) {
				RPRippleUser rpRippleUser = RPCreateNewDropBowlActivity.rippleUserArrayList
						.get(i);
				if(rpRippleUser.getRippleUserId() != null){
					if (rpRippleUser.getRippleUserId().equals(rippleUserId)) {
						rpRippleUser.setIsSelected(true);
						inviteeList.add(rpRippleUser);
						return;
					}	
				}
			}
		}
	}

	private void setDropBowlType() {
		// Maps type 1, 2 and 3 to their labels; any other value leaves the label text unchanged.
		switch (((RPCreateNewDropBowlActivity) getActivity()).getDropBowlType()) {
		case 1:
			tvDropBowlType.setText(getString(R.string.private_d));
			break;
		case 2:
			tvDropBowlType.setText(getString(R.string.public_d));
			break;
		case 3:
			tvDropBowlType.setText(getString(R.string.owner_d));
			break;

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		if (dialog instanceof RPThreeButtonDialog) {
			RPThreeButtonDialog rdb = (RPThreeButtonDialog) dialog;
			// Any other action type, such as the cancel button, starts nothing.
			if (rdb.getButtonActionType() == 1) {
				Intent intent = new Intent(getActivity(), RPUploadRoundedImageActivity.class);
				intent.putExtra("rpupload_image_request_code", 1);
				startActivityForResult(intent, 10);
			} else if (rdb.getButtonActionType() == 2) {
				Intent intent = new Intent(getActivity(), RPUploadRoundedImageActivity.class);
				intent.putExtra("rpupload_image_request_code", 0);
				startActivityForResult(intent, 10);
			} 
		} else if (dialog instanceof RPToastDialog) {
			RPToastDialog rdb = (RPToastDialog) dialog;
			// Only the created and updated dialogs close the screen; validation toasts just close
			// the progress dialog and let the user keep editing.
			if (rdb.getType() == DIALOGUE_DROP_BOWL_CREATED || rdb.getType() == DIALOGUE_DROP_BOWL_UPDATED) {
				application.dismissProgressDialog();
				if(getActivity() != null) {
					getActivity().setResult(101);
					getActivity().finish();					
						}
			} else {
				application.dismissProgressDialog();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker results use request code 10: the returned path is decoded, sampled to the round
		// view's size, shown and stored as Base64.
		if (resultCode == Activity.RESULT_OK && requestCode == 10 && data != null) {
			try {
				imagePath = data.getStringExtra("upload_image_path_intent_key");
				if (imagePath != null){
					Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath, RPUtility.getRoundImageWidth(dropBowlImage), RPUtility.getRoundImageHeight(dropBowlImage));
					dropBowlImage.setVisibility(View.VISIBLE);
					dropBowlImage.setLocalImageBitmap(bitmap);
					imageBase64String = RPUtility.drawableToBase64String(bitmap);
				} else if (application != null && getActivity() != null){
					// A result without a path shows an unable-to-load dialog with a settings
					// button, using type 6.
					application.setupToastMessage(getActivity(), application.getString(R.string.error_location_service_title), application.getString(R.string.unable_to_load_image), application.getString(R.string.settings), DIALOGUE_UNABLE_TO_LOAD_IMAGE, this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
			}
		}  else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_LOCATION && data != null) {
			// -1 marks a missing extra. For example, lat 40.7 and lng -74.0 are both applied; if
			// Longitude is absent, lng stays -1 and the activity's location is unchanged.
			double lat = -1, lng = -1;
			try {
				if (data.hasExtra("Latitude")) lat = data.getDoubleExtra("Latitude", -1);
				if (data.hasExtra("Longitude")) lng = data.getDoubleExtra("Longitude", -1);
				if (lng != -1 && lat != -1){
					((RPCreateNewDropBowlActivity) getActivity()).setLocationLatLong(lat, lng);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The toast is wrapped in try because getActivity() is null once the fragment is detached.
	 */
	private void connectivityError() {
		application.dismissProgressDialog();
		try {
			RPUtility.DisplayRippleToastMessage(getActivity()
					.getApplicationContext(),application.getString(R.string.connectivity_error_try_again_later));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same as connectivityError, but it shows the server's own message, which can be empty when
	 * the response had no message key.
	 */
	private void serverError(String message) {
		application.dismissProgressDialog();
		try {
			RPUtility.DisplayRippleToastMessage(getActivity()
					.getApplicationContext(),message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		// Volley may call this once immediately with no bitmap and again when loading ends; only a
		// non-null bitmap replaces the stored string.
		if (response != null && response.getBitmap() != null){
			imageBase64String = RPUtility.drawableToBase64String(response.getBitmap());
		}
	}

	/**
	 * Load errors are ignored: the placeholder stays and imageBase64String stays null, so an
	 * update then leaves out the image key.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {

	}
}
