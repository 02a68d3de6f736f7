/*
 * Shows the details of a drop bowl notification. Each time the view is created it requests the
 * details with API code 36. onAPIResponse then fills in the drop bowl name, description and
 * picture, the ripple user's card, and the add/remove card control. Tapping that control sends API
 * code 26. On success the code flips isUserPresent, writes the new state into the shared
 * notification and sets it as the host's result. The "more" and "less" buttons animate the back
 * container's height between the front card height and the height measured from a template
 * container. The host RPNotificationDetailsActivity shares its notification, mLatitude, mLongitude
 * and bitmapMarker fields with this fragment.
 */
package com.belrinia.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.LocationActivity;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPNotificationDetailsActivity;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.HeightAnimation;
import com.belrinia.views.RPRoundImageView;
import com.belrinia.views.RPRoundedCornerCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own dialog-dismiss, click, API, flip and image-download listener, so every request
 * and callback it starts comes back into this same instance.
 */
public class RPNotificationDetailsDropBowlFragment extends Fragment
		implements DialogInterface.OnDismissListener, View.OnClickListener, APIObserver,
		FlipViewLayout.OnFlipCallback, RPImageDownloader.ImageDownloadCompleteListener {

	/**
	 * Receives the ripple user's profile bitmap, either straight from downloadImage in the details
	 * response or later through onImageDownloadCompleteCallback.
	 */
	private RPRoundedCornerCardView dropBowlProfile;

	private View rootView;
	private ImageView addRemoveCard;
	private TextView tvDropBowlName, tvDropBowlDescription,
			tvDropBowlExploreCard, tvRippleName, tvRippleStatus, tvRippleJob,
			tvRippleStatusLabel;
	private FlipViewLayout flipView;
	private ProgressBar progressBar;
	private RPNotification notification;
	private TextView btLess;
	private TextView btMore;
	private TextView tvStatusDetails;
	private TextView tvSkills;
	private TextView tvCompany;
	private TextView tvPortfolio;
	private RelativeLayout cardDetails;
	private RelativeLayout viewFrontContainer;
	private RelativeLayout backContainerDetails;
	private RelativeLayout detailContainer;
	private RelativeLayout backContainerDetailsTemplate;
	/**
	 * Target height of the expand animation, measured from the template container in showMore and
	 * reused as the start height in showLess.
	 */
	private int cardDetailsHeight;
	private LinearLayout otherDetails;
	private RPRoundImageView dropBowlPic;
	private ImageButton dropBowlLocation;
	private RelativeLayout addRemoveCardView;
	
	private RPImageDownloader imageDownloader = null;
	private RPApplication application = null;
	/**
	 * Holds the server's "isUserPresent" flag and is flipped after each successful add/remove; it
	 * decides whether a tap sends "0" or "1".
	 */
	private boolean isUserPresent = false;
	/**
	 * Stays null until a details response without errors builds it; the add/remove request reads
	 * its id.
	 */
	private RPDropBowl dropBowl = null;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RPApplication) getActivity().getApplication();
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
				getActivity().getApplicationContext()).getImageLoader());
		// Downloads that finish after downloadImage returns are delivered to
		// onImageDownloadCompleteCallback.
		imageDownloader.setImageDownloadCompleteListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.notification_details_drop_bowl_fragment, null);
		// initUI must run before the request below, because the response handler writes into the
		// views it looks up.
		initUI();
		// The trimming listeners are registered once for each newly created view.
		addOnGlobalLayoutListener();
		// Runs on every new view, so recreating the view fetches the details again.
		getNotificationDetails();
		return rootView;
	}

	/**
	 * Looks up views and wires click and flip listeners. At first the status, skills, company and
	 * portfolio fields point at the template's "_temp" views; showMore later points them at a
	 * freshly inflated card.
	 */
	private void initUI() {
		// findViewById
		dropBowlPic = (RPRoundImageView) rootView
				.findViewById(R.id.iv_drop_bowl_pic);
		dropBowlProfile = (RPRoundedCornerCardView) rootView
				.findViewById(R.id.imageView_drop_bowl_list_profile_image);
		
		dropBowlLocation = (ImageButton) rootView
				.findViewById(R.id.ib_dropBowl_location);
		dropBowlLocation.setOnClickListener(this);
		
		addRemoveCardView = (RelativeLayout) rootView
				.findViewById(R.id.rl_add_remove_ripple_card);
		addRemoveCardView.setOnClickListener(this);
		
		addRemoveCard = (ImageView) rootView
				.findViewById(R.id.imageView_add_remove_drop_card);
		flipView = (FlipViewLayout) rootView
				.findViewById(R.id.fv_drop_bowl_explore);
		flipView.setOnFlipCallback(this);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.explore_progressBar);
		detailContainer = (RelativeLayout) rootView
				.findViewById(R.id.rl_detail_container);
		tvDropBowlName = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_name);
		tvDropBowlDescription = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_description);
		tvDropBowlExploreCard = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_explore_drop_card);
		tvRippleName = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_explore_list_name);
		tvRippleJob = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_explore_list_job);
		tvRippleStatus = (TextView) rootView
				.findViewById(R.id.tv_drop_bowl_explore_list_status);
		tvRippleStatusLabel = (TextView) rootView.findViewById(R.id.tv_status);
		btMore = (TextView) rootView.findViewById(R.id.bt_more);
		btMore.setOnClickListener(this);

		viewFrontContainer = (RelativeLayout) rootView
				.findViewById(R.id.rl_drop_bowl_explore_container_front);
		backContainerDetails = (RelativeLayout) rootView
				.findViewById(R.id.detail_back_container);
		backContainerDetailsTemplate = (RelativeLayout) rootView
				.findViewById(R.id.detail_back_container_template);
		tvStatusDetails = (TextView) rootView
				.findViewById(R.id.tv_status_detail_temp);
		tvSkills = (TextView) rootView
				.findViewById(R.id.tv_skills_temp);
		tvCompany = (TextView) rootView
				.findViewById(R.id.tv_company_temp);
		tvPortfolio = (TextView) rootView
				.findViewById(R.id.tv_portfolio_temp);

	}

	/**
	 * Trims the name to two lines and the job to one, ending with "...". Example: if the name
	 * wraps to three lines and getLineEnd(1) is 40, it keeps the first 37 characters plus "..."
	 * (40 characters). While the text fits, the listener stays registered, so text set later by
	 * the details response is still checked on the next layout.
	 */
	private void addOnGlobalLayoutListener() {
		tvRippleName.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (tvRippleName.getLineCount() > 2) {
							final int MAX_CHAR_COUNT = tvRippleName.getLayout()
									.getLineEnd(1);
							String text = tvRippleName.getText().toString()
									.subSequence(0, MAX_CHAR_COUNT - 3)
									.toString()
									+ "...";
							// Removed before setText so the layout pass caused by the new text
							// does not run the trimming again; each view is trimmed at most once.
							removeOnGlobalLayoutListener(tvRippleName, this);
							tvRippleName.setText(text);
						}
					}
				});
		tvRippleJob.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (tvRippleJob.getLineCount() > 1) {
							final int MAX_CHAR_COUNT = tvRippleJob.getLayout()
									.getLineEnd(0);
							String text = tvRippleJob.getText().toString()
									.subSequence(0, MAX_CHAR_COUNT - 3)
									.toString()
									+ "...";
							// Same ordering as for the name: remove first, then set the text, so
							// the job is trimmed once.
							removeOnGlobalLayoutListener(tvRippleJob, this);
							tvRippleJob.setText(text);
						}
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the host to be RPNotificationDetailsActivity. This keeps the same notification
		// object that the add/remove response updates and returns in the result intent.
		notification = ((RPNotificationDetailsActivity) getActivity()).notification;
	}

	/**
	 * removeOnGlobalLayoutListener exists from API 16 on, hence the annotation. Any exception is
	 * printed and ignored, and the listener then stays registered.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeOnGlobalLayoutListener(View v,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		try {
			ViewTreeObserver obs = v.getViewTreeObserver();
			obs.removeOnGlobalLayoutListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_more:
			// The tag is the RPRippleUser stored on btMore by the details response.
			showMore((RPRippleUser) v.getTag());
			break;
		case R.id.bt_less:
			showLess();
			break;
		case R.id.rl_add_remove_ripple_card:
			// Asks the server to remove the card ("0") when the user is already present, and
			// otherwise to add it ("1").
			if (isUserPresent)
				addRemoveCardFromDropBowl("0");
			else
				addRemoveCardFromDropBowl("1");
			break;
		case R.id.ib_dropBowl_location:
			
			// Turning the drawing cache on lets the current picture be copied into a new bitmap.
			// The copy is kept on the host and sent as the "Marker" extra. The coordinates come
			// from host fields that the details response fills.
			dropBowlPic.setDrawingCacheEnabled(true);
		    ((RPNotificationDetailsActivity)getActivity()).bitmapMarker = Bitmap.createBitmap(dropBowlPic.getDrawingCache());
		    dropBowlPic.setDrawingCacheEnabled(false);
			Intent intent = new Intent(getActivity(), LocationActivity.class);
			intent.putExtra("Latitude", ((RPNotificationDetailsActivity)getActivity()).mLatitude);
			intent.putExtra("Longitude", ((RPNotificationDetailsActivity)getActivity()).mLongitude);
			intent.putExtra("Marker", ((RPNotificationDetailsActivity)getActivity()).bitmapMarker);	
			intent.putExtra("CanEdit", false);
			// There is no break after startActivity, so control falls through to default, which
			// only breaks.
			startActivity(intent);
			
		default:
			break;
		}
	}

	/**
	 * Clears the back container and inflates a new card each time, pointing the text fields at the
	 * new card. Null values become a single space. Portfolio text is trimmed and each run of
	 * spaces becomes a line break, so "a.com  b.com" shows as two lines.
	 */
	private void showMore(RPRippleUser rpRippleUser) {
		{
			backContainerDetails.removeAllViewsInLayout();
			cardDetails = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.card_detail_container, null);
			tvStatusDetails = (TextView) cardDetails
					.findViewById(R.id.tv_status_detail);
			tvSkills = (TextView) cardDetails.findViewById(R.id.tv_skills);
			tvCompany = (TextView) cardDetails.findViewById(R.id.tv_company);
			tvPortfolio = (TextView) cardDetails
					.findViewById(R.id.tv_portfolio);
            otherDetails = (LinearLayout)cardDetails.findViewById(R.id.ll_other_details);
			btLess = (TextView) cardDetails.findViewById(R.id.bt_less);
			btLess.setOnClickListener(this);
			// Kept disabled until the expand animation ends, so showLess cannot start halfway
			// through.
			btLess.setEnabled(false);

			if (rpRippleUser.getCompany() != null) {
				tvCompany.setText(rpRippleUser.getCompany());
			} else {
				tvCompany.setText(" ");
			}

			if (rpRippleUser.getStatus() != null) {
				tvStatusDetails.setText(rpRippleUser.getStatus());
			} else {
				tvStatusDetails.setText(" ");
			}

			if (rpRippleUser.getSkills() != null) {
				tvSkills.setText(rpRippleUser.getSkills());
			} else {
				tvSkills.setText(" ");
			}

			if (rpRippleUser.getPortfolioLink() != null) {
				tvPortfolio.setText(rpRippleUser.getPortfolioLink().trim()
						.replaceAll(" +", "\n"));
			} else {
				tvPortfolio.setText(" ");
			}

			backContainerDetails.addView(cardDetails);

			// The template container holds the same user text and is already measured in the
			// layout, so its height is the expanded height.
			cardDetailsHeight = backContainerDetailsTemplate.getMeasuredHeight();

			// The back container starts at the front card's height so the animation grows from the
			// card's size.
			backContainerDetails.getLayoutParams().height = viewFrontContainer
					.getMeasuredHeight();
			HeightAnimation animation = new HeightAnimation(
					backContainerDetails,
					viewFrontContainer.getMeasuredHeight(), cardDetailsHeight);
			animation.setDuration(500);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Swaps the flipping front card for the back container as soon as the height
					// animation starts.
					flipView.setVisibility(View.INVISIBLE);
					backContainerDetails.setVisibility(View.VISIBLE);
					// Gives the less button the same width as the more button.
					btLess.setWidth(btMore.getWidth());
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When the full height is reached, the extra details fade in over 300 ms.
					// fillAfter keeps them opaque afterwards.
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(300);
					fadeIn.setFillAfter(true);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							otherDetails.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
					otherDetails.startAnimation(fadeIn);
					btLess.setText(getString(R.string.less));
					// Only from here can showLess run.
					btLess.setEnabled(true);
				}
			});
			backContainerDetails.startAnimation(animation);
		}
	}

	/**
	 * Reverses showMore: the height shrinks from cardDetailsHeight back to the front card height
	 * while the extra details fade out. It depends on btLess, otherDetails and cardDetailsHeight
	 * set by showMore, and bt_less only exists inside the card that showMore inflates.
	 */
	private void showLess() {

		{
			HeightAnimation animation = new HeightAnimation(
					backContainerDetails, cardDetailsHeight,
					viewFrontContainer.getMeasuredHeight());
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.0f);
					fadeOut.setDuration(300);
					fadeOut.setFillAfter(true);
					otherDetails.startAnimation(fadeOut);
					btLess.setText(getString(R.string.less));
					// Disabled again so the collapse cannot be triggered twice while it runs.
					btLess.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The front card comes back only after the container has reached the front
					// height.
					flipView.setVisibility(View.VISIBLE);
					backContainerDetails.setVisibility(View.INVISIBLE);
				}

			});
			backContainerDetails.startAnimation(animation);
		}
	}
	
    /**
     * When online, shows the progress dialog and posts dropBowlId and addCard under API code 26.
     * The case 26 branch of onAPIResponse dismisses the dialog. The analytics event is sent only
     * for adding. When offline, it shows a connection error with this fragment as its dismiss
     * listener.
     */
    private void addRemoveCardFromDropBowl(String addCard) {
        if (application.isOnline()) {
            application.showProgressDialog(getActivity(),getString(R.string.loading), false);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            NameValuePair nameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(nameValuePair);

            nameValuePair = new BasicNameValuePair("addCard", addCard);
            nameValuePairs.add(nameValuePair);

            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());

            VolleyHelper.getInstance(getActivity().getApplicationContext()).addRemoveCardFromDropBowl(26, nameValuePairs, header, this);
            
            if(addCard.equals("1"))
            	GoogleAnalyticsHelper.trackEvents(getActivity(), "drop_bowl", "dropped_card", "Card Dropped from notification");
        }
        else {
            application.displayInternetConnectionError(getActivity(), this);
        }
    }
    
	/**
	 * Takes the notification id from the host activity and posts it under API code 36; the result
	 * arrives in onAPIResponse.
	 */
	private void getNotificationDetails() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		NameValuePair nameValuePair = new BasicNameValuePair("notificationId",
				String.valueOf(((RPNotificationDetailsActivity) getActivity()).notification
						.getRippleNotificationId()));
		nameValuePairs.add(nameValuePair);

		Map<String, String> header = RPUtility.getHeader(getActivity()
				.getApplicationContext());

		VolleyHelper.getInstance(getActivity().getApplicationContext())
				.getNotificationDetails(
						36, nameValuePairs, header,
						this);
	}
	
	/**
	 * Makes the control visible and picks the remove or drop icon and label from isUserPresent.
	 */
	private void setUpAddRemoveUI() {
		addRemoveCardView.setVisibility(View.VISIBLE);
		if (isUserPresent) {
			addRemoveCard
					.setBackgroundResource(R.drawable.selector_button_remove_card_arrow_white);
			tvDropBowlExploreCard.setText(getString(R.string.remove_your_ripple_card));
		} else {
			addRemoveCard
					.setBackgroundResource(R.drawable.selector_button_drop_card_arrow_white);
			tvDropBowlExploreCard.setText(getString(R.string.drop_your_ripple_card));
		}
	}

	@Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
		// getActivity() is null once the fragment has detached, and getResources() would then
		// throw, so late downloads are dropped. The text turns white to sit over the picture.
		if (bitmap != null && getActivity() != null) {
			dropBowlProfile.setImageBitmap(bitmap);
			tvRippleName.setTextColor(getResources().getColor(R.color.CCWhite));
			tvRippleJob.setTextColor(getResources().getColor(R.color.CCWhite));
		}

	}

	/**
	 * Dispatches on apiCode: 36 fills the screen and 26 confirms an add/remove. A failed status
	 * shows a connectivity toast and also dismisses the progress dialog when the call was the
	 * add/remove request.
	 */
	@Override
	public void onAPIResponse(boolean status, String responseJSON,
			int responseCode, int apiCode) {

		RPUtility.CCDisplayLog("success: " + status);
		RPUtility.CCDisplayLog("response: " + responseJSON);
		RPUtility.CCDisplayLog("responseCode: " + responseCode);

		if (status) {
			// Check which type of API has been triggered.
			switch (apiCode) {
			case 36:
				try {
					JSONObject jsonObject = new JSONObject(responseJSON);

					boolean hasError = jsonObject.optBoolean("hasError");
					String message = jsonObject.optString("message");

					// A server-side error shows the message in a dialog with this fragment as its
					// dismiss listener; the views stay as they were.
					if (hasError) {
						application.setupToastMessage(
								getActivity(),
								getString(R.string.message_title),
								message,
								getResources().getString(R.string.close),
								-1, this);

					} else {
						// getJSONObject throws when "model" is missing, which leads to the catch
						// and the connectivity toast.
						JSONObject model = jsonObject.getJSONObject("model");
						if (model != null) {
							// When the flag is missing the control is hidden; INVISIBLE still
							// keeps its space in the layout.
							if(!model.has("isUserPresent")) {
								addRemoveCardView.setVisibility(View.INVISIBLE);
							}
							else {
								isUserPresent = model.optBoolean("isUserPresent");
								setUpAddRemoveUI();
							}
							
							JSONObject rippleUserObj = model
									.optJSONObject("rippleUser");
							JSONObject dropBowlObj = model.optJSONObject("dropBowl");
							
							dropBowl = new RPDropBowl(dropBowlObj);
							// If latitude or longitude fails to parse, the error is printed and
							// the host keeps its earlier values.
							try {
								((RPNotificationDetailsActivity)getActivity()).mLatitude = Double.parseDouble(dropBowl.getLatitude());
								((RPNotificationDetailsActivity)getActivity()).mLongitude = Double.parseDouble(dropBowl.getLongitude());
							} catch(Exception e) { e.printStackTrace(); }
							
							HashMap<String,String> headers = new HashMap<String, String>();
							dropBowlPic.setImageUrl(dropBowl.getDropBowlImageURL(), VolleyHelper.getInstance(getActivity().getApplicationContext()).getImageLoader(), headers);
							tvDropBowlName.setText(dropBowl.getDropBowlName());
							tvDropBowlDescription.setText(dropBowl.getDropBowlDescription());
							RPRippleUser rpRippleUser = new RPRippleUser(rippleUserObj);

							// Fills the front of the card; the global layout listeners trim the
							// name and job once these texts are laid out.
							String fullName = rpRippleUser.getFirstName()
									+ " " + rpRippleUser.getLastName();
							tvRippleName.setText(fullName);
							tvRippleJob.setText(rpRippleUser.getJob());
							RPUtility.setRippleCardBack(getActivity(),
									tvRippleStatusLabel, tvRippleStatus,
									rpRippleUser);

							// Writes into whichever views these fields point to. Before showMore
							// these are the template views, and their text sets the height
							// showMore measures.
							tvStatusDetails.setText(rpRippleUser
									.getStatus());
							tvSkills.setText(rpRippleUser.getSkills());
							tvCompany.setText(rpRippleUser.getCompany());
							if (rpRippleUser.getPortfolioLink() != null) {
								tvPortfolio.setText(rpRippleUser
										.getPortfolioLink().trim()
										.replaceAll(" +", "\n"));
							} else {
								tvPortfolio.setText(null);
							}

							progressBar.setVisibility(View.INVISIBLE);
							detailContainer.setVisibility(View.VISIBLE);
							// The more button carries the user so showMore can build the card
							// without another request.
							btMore.setTag(rpRippleUser);
							flipView.setVisibility(View.VISIBLE);
							String URL = rpRippleUser.getProfilePicUrl();
							Bitmap bitmap = imageDownloader.downloadImage(
									URL, headers, rpRippleUser, true);

							// A bitmap returned at once is applied in the same way as in the
							// download callback.
							if (bitmap != null) {
								dropBowlProfile.setImageBitmap(bitmap);
								tvRippleName
										.setTextColor(getResources()
												.getColor(
														R.color.CCWhite));
								tvRippleJob.setTextColor(getResources()
										.getColor(R.color.CCWhite));
							}

						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						// Display error message
						RPUtility
								.DisplayRippleToastMessage(
										getActivity()
												.getApplicationContext(),
										application.getString(R.string.connectivity_error_try_again_later));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 26:
				try {
					// Dismissed first so the progress dialog closes even if parsing the response
					// throws.
					application.dismissProgressDialog();
					JSONObject jsonObject = new JSONObject(responseJSON);

					boolean hasError = jsonObject.optBoolean("hasError");
					String message = jsonObject.optString("message");

					if (hasError) {
						application.setupToastMessage(
								getActivity(),
								getString(R.string.message_title),
								message,
								getResources().getString(R.string.close),
								-1, this);

					} else {
						// The state is flipped locally rather than read from the response; a
						// success therefore means the requested add or remove took effect.
						isUserPresent = !isUserPresent;
						if(notification != null)
							notification.setTargetUserPresentInDropBowl(String.valueOf(isUserPresent));
						setUpAddRemoveUI();
						Intent resultIntent = new Intent();
						resultIntent.putExtra("NOTIFICATION",notification);
						// Returns the updated notification to the activity that started the host,
						// with RESULT_OK.
						getActivity().setResult(Activity.RESULT_OK,resultIntent);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						// Display error message
						RPUtility
								.DisplayRippleToastMessage(
										getActivity()
												.getApplicationContext(),
										application.getString(R.string.connectivity_error_try_again_later));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		} else {
			try {
				if (apiCode == 26)
					application.dismissProgressDialog();
				// Display error message
				RPUtility
						.DisplayRippleToastMessage(
								getActivity().getApplicationContext(),
								application.getString(R.string.connectivity_error_try_again_later));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flip events need no handling here.
	 */
	@Override
	public void onFlip(boolean isFlipped, View v) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the connection-error or server-message dialog also closes any open progress
		// dialog.
		application.dismissProgressDialog();

	}

}
