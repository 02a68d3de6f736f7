/*
 * Shows the details of one notification as a card: onCreateView fills the message from a string
 * resource named by the notification, then asks the server for the sender's details. onAPIResponse
 * handles that reply and the replies to the accept and exchange requests sent from onClick,
 * telling them apart by the request index each call passed in. The details reply fills the card,
 * decides which of the accept and exchange buttons show, and starts the profile picture download.
 * The More and Less buttons grow and shrink a back panel with a height animation. onAttach must
 * take the notification and onCreate must build the helpers before onCreateView uses them.
 */
package com.belrinia.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPNotificationDetailsActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.NotificationParameters;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.HeightAnimation;
import com.belrinia.views.RPCustomAddButton;
import com.belrinia.views.RPRoundedCornerCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registers itself as the listener for its own buttons, for every API reply, for the flip view,
 * for the message dialog and for finished image downloads, so all callbacks land in this one
 * object.
 */
public class RPNotificationDetailsCardFragment extends Fragment implements DialogInterface.OnDismissListener,  View.OnClickListener,
	                                                                       APIObserver, FlipViewLayout.OnFlipCallback, RPImageDownloader.ImageDownloadCompleteListener{
    
	private RPRoundedCornerCardView rippleProfile;
	/**
	 * The last four fields first point at views in the root layout; showMore rebinds them to its
	 * newly inflated detail views, so later setText calls go to whichever copy was bound last.
	 */
	private TextView tvRippleName, tvRippleJob, tvRippleStatus, tvStatusDetails, tvSkills, tvCompany, tvPortfolio;
    private TextView notificationMessage;
    private RelativeLayout viewFrontContainer, backContainerDetails, backContainerDetailsTemplate,
                           detailContainer;
    private RelativeLayout cardDetails;
    private LinearLayout otherDetails;
    private ProgressBar progressBar;
    private TextView btMore, btLess;
    private RPCustomAddButton btAccept;
    private FlipViewLayout flipView;
    /**
     * Set by showMore from the template's measured height and reused by showLess as its starting
     * height, so showLess depends on an earlier showMore.
     */
    private int cardDetailsHeight;
    private ImageButton btExchange;
    /**
     * Null until the details reply is parsed; the accept and exchange replies may replace it with
     * the user object the server returns.
     */
    private RPRippleUser rippleUser;
    /**
     * Taken from the host activity in onAttach and sent back in the result intent after an accept
     * or exchange.
     */
    private RPNotification notification;
    private RPImageDownloader imageDownloader = null;
    private RPDatabaseHelper databaseHelper;
    private RPApplication application = null;
    
    private View rootView;
    /**
     * Kept so the previous listeners can be removed before new ones are added on each onResume;
     * otherwise they would pile up.
     */
    private ViewTreeObserver.OnGlobalLayoutListener nameLayoutListener, jobLayoutListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the real
     * setup waits for onCreate, when an activity exists.
     */
    public RPNotificationDetailsCardFragment()	{
    	rippleUser = null;
        imageDownloader = null;
        application = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be RPApplication; it is used for
        // progress dialogs and toast dialogs.
        application = (RPApplication) getActivity().getApplication();
        this.databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        // The downloader uses the shared Volley image loader and reports finished downloads to
        // onImageDownloadCompleteCallback.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getActivity().getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.notification_details_ripple_fragment, null);
        // initUI must run first because getNotificationDetails writes to notificationMessage.
        initUI();
        getNotificationDetails();
        return rootView;
    }
    
    /**
     * Binds the views of the inflated root. The Less button is bound in showMore instead, because
     * it belongs to the detail layout inflated there.
     */
    private void initUI() {
        this.rippleProfile = (RPRoundedCornerCardView) rootView.findViewById(R.id.imageView_drop_bowl_list_profile_image);
        this.flipView = (FlipViewLayout) rootView.findViewById(R.id.fv_drop_bowl_explore);
        flipView.setOnFlipCallback(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.explore_progressBar);
        detailContainer = (RelativeLayout) rootView.findViewById(R.id.rl_detail_container);
        this.tvRippleName = (TextView) rootView.findViewById(R.id.tv_drop_bowl_explore_list_name);
        this.tvRippleJob = (TextView) rootView.findViewById(R.id.tv_drop_bowl_explore_list_job);
        this.tvRippleStatus = (TextView) rootView.findViewById(R.id.tv_drop_bowl_explore_list_status);
        this.btMore = (TextView) rootView.findViewById(R.id.bt_more);
        btMore.setOnClickListener(this);
        viewFrontContainer = (RelativeLayout) rootView.findViewById(R.id.rl_drop_bowl_explore_container_front);
        backContainerDetails = (RelativeLayout) rootView.findViewById(R.id.detail_back_container);
        backContainerDetailsTemplate = (RelativeLayout) rootView.findViewById(R.id.detail_back_container_template);
        this.notificationMessage = (TextView) rootView.findViewById(R.id.notification_message);
        tvStatusDetails = (TextView) rootView.findViewById(R.id.tv_status_detail_temp);
        tvSkills = (TextView) rootView.findViewById(R.id.tv_skills_temp);
        tvCompany = (TextView) rootView.findViewById(R.id.tv_company_temp);
        tvPortfolio = (TextView) rootView.findViewById(R.id.tv_portfolio_temp);
        btExchange = (ImageButton) rootView.findViewById(R.id.ib_exchange_card);
        btExchange.setOnClickListener(this);
        btAccept = (RPCustomAddButton) rootView.findViewById(R.id.ib_add_card);
        btAccept.setOnClickListener(this);
    }
    
    /**
     * Clips the name to two lines and the job to one once layout has measured them. Example: a
     * name that wraps to three lines with its second line ending at index 40 becomes its first 37
     * characters plus "...". Each listener removes itself before calling setText, so the relayout
     * that follows does not run it again.
     */
    private void addOnGlobalLayoutListener(){    
        if (nameLayoutListener != null) {
            removeOnGlobalLayoutListener(tvRippleName, nameLayoutListener);
        }
        if (jobLayoutListener != null) {
            removeOnGlobalLayoutListener(tvRippleJob, jobLayoutListener);
        }
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getLayout is used only after a layout pass, when the line count is known.
                if(tvRippleName.getLineCount() > 2) {
                    int lineEndIndex = tvRippleName.getLayout().getLineEnd(1);
                    String text = tvRippleName.getText().subSequence(0, lineEndIndex-3)+"...";
                    removeOnGlobalLayoutListener(tvRippleName, this);
                    tvRippleName.setText(text);
                }
            }
        };
        nameLayoutListener = onGlobalLayoutListener;
        tvRippleName.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(tvRippleJob.getLineCount() > 1) {
                    int lineEndIndex = tvRippleJob.getLayout().getLineEnd(0);
                    String text = tvRippleJob.getText().subSequence(0, lineEndIndex-3)+"...";
                    removeOnGlobalLayoutListener(tvRippleJob, this);
                    tvRippleJob.setText(text);
                }
            }
        };
        jobLayoutListener = onGlobalLayoutListener2;
        tvRippleJob.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener2);
    }    
    
    /**
     * removeOnGlobalLayoutListener exists only from API 16, which the annotation declares. Errors
     * are printed rather than thrown, for example when the view's observer is no longer alive.
     */
    @TargetApi(16)
	private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
    	try {
    		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    	} catch (Exception ex){
    		ex.printStackTrace();
    	}    	
    }    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the host to be RPNotificationDetailsActivity and reads its notification field.
		notification = ((RPNotificationDetailsActivity)getActivity()).notification;
	}    
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the clip listeners are set up again each time the fragment
		// comes back.
		addOnGlobalLayoutListener();
	}	
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.bt_more: //show more details
			// The button's tag is set to the parsed user after the details reply arrives.
			showMore((RPRippleUser)view.getTag());
			break;
		case R.id.bt_less: //show less details
			showLess();
			break;
		case R.id.ib_exchange_card: //exchange card
            try {
                // The progress dialog stays up until the reply handler or connectivityError
                // dismisses it.
                application.showProgressDialog(getActivity(), getString(R.string.saving_ripple_card_sent), false);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
                nameValuePairs.add(nameValuePair);
                Map<String,String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // The index passed here matches the -15 case in onAPIResponse, which handles the
                // exchange reply.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).exchangeCard(-15, nameValuePairs, header, this);
            } catch(Exception ex) {
                ex.printStackTrace();
                connectivityError();
            }
			break;
		case R.id.ib_add_card: //accept card
            try {
                application.showProgressDialog(getActivity(), getString(R.string.saving_ripple_card), false);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
                nameValuePairs.add(nameValuePair);
                Map<String,String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Because && binds before ||, this is (user present and no exchange request
                // received) or type 15. Example: received false goes to acceptCardFromShare;
                // received true with type 15 also goes there; received true with any other type
                // goes to acceptCard.
                if(rippleUser != null && rippleUser.getIsReceivedCardExchangeRequest() == false || notification.getRippleTypeId() == 15) {
                    VolleyHelper.getInstance(getActivity().getApplicationContext()).acceptCardFromShare(-14, nameValuePairs, header, this);
                } else {
                    VolleyHelper.getInstance(getActivity().getApplicationContext()).acceptCard(-14, nameValuePairs, header, this);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                connectivityError();
            }
			break;
		default:
			break;
		}
	}

	/*
	 * show rest of the details for the current card
	 */
	private void showMore(final RPRippleUser rpRippleUser) {
        // Clears the previous detail views so repeated More taps do not stack copies in the back
        // panel.
        backContainerDetails.removeAllViewsInLayout();
		cardDetails = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.card_detail_container, null);
        tvStatusDetails = (TextView) cardDetails.findViewById(R.id.tv_status_detail);
        tvSkills = (TextView) cardDetails.findViewById(R.id.tv_skills);
        tvCompany = (TextView) cardDetails.findViewById(R.id.tv_company);
        tvPortfolio = (TextView) cardDetails.findViewById(R.id.tv_portfolio);
        otherDetails = (LinearLayout) cardDetails.findViewById(R.id.ll_other_details);
        btLess = (TextView) cardDetails.findViewById(R.id.bt_less);
        btLess.setOnClickListener(this);
        // Disabled until the expand animation ends, so Less cannot start a collapse halfway
        // through.
        btLess.setEnabled(false);
        if(rpRippleUser.getCompany() != null) {
        	tvCompany.setText(rpRippleUser.getCompany());
        }
        else {
        	// Missing fields show a single space rather than keeping older text.
        	tvCompany.setText(" ");
        }
        if(rpRippleUser.getStatus() != null) {
        	tvStatusDetails.setText(rpRippleUser.getStatus());
        }
        else {
        	tvStatusDetails.setText(" ");
        }
        if(rpRippleUser.getSkills() != null) {
        	tvSkills.setText(rpRippleUser.getSkills());
        }
        else {
        	tvSkills.setText(" ");
        }
        if(rpRippleUser.getPortfolioLink() != null) {
        	// Runs of spaces become line breaks, so "a.com   b.com" is shown as two lines, "a.com"
        	// and "b.com".
        	tvPortfolio.setText(rpRippleUser.getPortfolioLink().trim().replaceAll(" +", "\n"));
        }
        else {
        	tvPortfolio.setText(" ");
        }
        backContainerDetails.addView(cardDetails);
        // The target height is the template container's measured height; the animation grows from
        // the front card's height to it.
        cardDetailsHeight = backContainerDetailsTemplate.getMeasuredHeight();
        // Setting the starting height before the animation stops the panel from jumping to its
        // full size for a frame.
        backContainerDetails.getLayoutParams().height = viewFrontContainer.getMeasuredHeight();
        HeightAnimation heightAnimation = new HeightAnimation(backContainerDetails, viewFrontContainer.getMeasuredHeight(), cardDetailsHeight);
        heightAnimation.setDuration(500);
        heightAnimation.setAnimationListener(new Animation.AnimationListener() {           
            @Override
            public void onAnimationStart(Animation animation) {
                // At the start the front card is hidden and the back panel shown; matching widths
                // keeps Less the same size as More.
                flipView.setVisibility(View.INVISIBLE);
                backContainerDetails.setVisibility(View.VISIBLE);
                btLess.setWidth(btMore.getWidth());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
	            // The extra details fade in over 300 ms only after the 500 ms height change ends;
	            // fill-after keeps them fully opaque.
	            final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	            fadeInAnimation.setDuration(300);
	            fadeInAnimation.setFillAfter(true);
	            Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
	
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
	            };
	            fadeInAnimation.setAnimationListener(fadeInListener);
	            otherDetails.startAnimation(fadeInAnimation);  
                // Less is enabled only here, once both animations are set up.
                btLess.setText(getString(R.string.less));
                btLess.setEnabled(true);
            }
        });
        backContainerDetails.startAnimation(heightAnimation);
	}

	/**
	 * Reverses showMore, shrinking from cardDetailsHeight back to the front card's height. It uses
	 * otherDetails and btLess from showMore, so it only works after an expand.
	 */
	private void showLess() {
        HeightAnimation heightAnimationNew = new HeightAnimation(backContainerDetails, cardDetailsHeight, viewFrontContainer.getMeasuredHeight());
        heightAnimationNew.setDuration(500);
        heightAnimationNew.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The fade-out starts with the shrink, and fill-after keeps the details
                // transparent once it ends.
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(300);
                fadeOutAnimation.setFillAfter(true);
                otherDetails.startAnimation(fadeOutAnimation);
                btLess.setText(getString(R.string.less));
                btLess.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The front card reappears only after the shrink ends, so the two views never show
                // fully at the same time.
                flipView.setVisibility(View.VISIBLE);
                backContainerDetails.setVisibility(View.INVISIBLE);
            }
        });
        backContainerDetails.startAnimation(heightAnimationNew);
	}	
	
	private void getNotificationDetails() {
		//Get resource id at runtime using context
    	String packageName = getActivity().getApplicationContext().getPackageName();
		// The notification message holds the name of a string resource, not display text. If no
		// string has that name, getIdentifier returns 0 and the message is left empty.
		int resource =  getActivity().getResources().getIdentifier(((RPNotificationDetailsActivity)getActivity()).notification.getMessage(), "string", packageName);
		String notificationData = resource != 0 ? getActivity().getResources().getString(resource) : "";
		
		// The parameters are read from the activity's notification each time rather than from the
		// field.
		for (NotificationParameters keyData : ((RPNotificationDetailsActivity)getActivity()).notification.getNotificationParameters()){
			// Placeholders appear in the resource as ":key". For example, "Hi :name" with key
			// "name" and value "Ann" becomes "Hi Ann", and replace swaps every occurrence. The
			// view is updated once all keys have been applied.
			if(notificationData.contains(keyData.getParameterKey())) {
				String value = keyData.getParameterValue();
				notificationData = notificationData.replace(":"+keyData.getParameterKey(), value.toString());
			}
		}
		notificationMessage.setText(notificationData);
		
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Index 36 sends the reply to the details case in onAPIResponse.
        NameValuePair nameValuePair = new BasicNameValuePair("notificationId", String.valueOf(((RPNotificationDetailsActivity)getActivity()).notification.getRippleNotificationId()));
        nameValuePairs.add(nameValuePair);
        Map<String,String> header = RPUtility.getHeader(getActivity().getApplicationContext());
        VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationDetails(36, nameValuePairs, header, this);
	}

	//----------------------API Observer---------------------

	@Override
	public void onAPIResponse(final boolean success, final String response, int responseCode, int apiIndex) {
		RPUtility.CCDisplayLog("success: " + success);
		RPUtility.CCDisplayLog("response: " + response);
		RPUtility.CCDisplayLog("responseCode: " + responseCode);
		if(success == true) {
			try {
			switch(apiIndex) {
			case 36://Get Notification Details
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A flag set to true shows the server's message in a dialog that has this
					// fragment as its dismiss listener.
					boolean error = jsonObject.optBoolean("hasError");
					String message = jsonObject.optString("message");
					if (error == true) {
						application.setupToastMessage(getActivity(), getString(R.string.message_title), message, getResources().getString(R.string.close), -1, this);
					}
					else {
						// getJSONObject throws when "model" is missing, so that case reaches the
						// catch below and shows a connectivity error.
						JSONObject modelObject = jsonObject.getJSONObject("model");
						if(modelObject != null) {
							JSONObject rippleObject = modelObject.optJSONObject("rippleUser");
                            rippleUser = new RPRippleUser(rippleObject);
							// The full name may be clipped later by the layout listener added in
							// onResume.
							String name = rippleUser.getFirstName() + " " + rippleUser.getLastName();
							tvRippleName.setText(name);
							tvRippleJob.setText(rippleUser.getJob());
							tvRippleStatus.setText(rippleUser.getStatus());
							tvStatusDetails.setText(rippleUser.getStatus());
							tvSkills.setText(rippleUser.getSkills());
							tvCompany.setText(rippleUser.getCompany());
							if(rippleUser.getPortfolioLink() != null) {
								tvPortfolio.setText(rippleUser.getPortfolioLink().trim().replaceAll(" +", "\n"));
							}
							else {
								tvPortfolio.setText(null);
							}
							progressBar.setVisibility(View.INVISIBLE);
							detailContainer.setVisibility(View.VISIBLE);
							// Stores the user on More so that showMore gets it from the clicked
							// view's tag.
							this.btMore.setTag(rippleUser);  
							flipView.setVisibility(View.VISIBLE);
                            int rippleID;


                            // With an exchange request received, both buttons start visible:
                            // accept hides if the sender is already a local contact, and exchange
                            // goes if the server reports a contact present. Otherwise accept shows
                            // and exchange goes only when the sender is not a local contact; if
                            // they are, both buttons keep their layout state.
                            if(rippleUser.getIsReceivedCardExchangeRequest() == true) {
                                btAccept.setVisibility(View.VISIBLE);
                                btExchange.setVisibility(View.VISIBLE);
                                // parseInt throws on an ID that is not numeric; that is caught
                                // below and shown as a connectivity error.
                                rippleID = Integer.parseInt(rippleUser.getRippleUserId());

                                if(databaseHelper.checkContactRippleUser(rippleID)) {
                                    btAccept.setVisibility(View.INVISIBLE);
                                }
                                if(rippleUser.getIsContactPresent()) {
                                    btExchange.setVisibility(View.GONE);
                                }
                            } else {
                                rippleID = Integer.parseInt(rippleUser.getRippleUserId());
                                if(!databaseHelper.checkContactRippleUser(rippleID)) {
                                    btExchange.setVisibility(View.GONE);
                                    btAccept.setVisibility(View.VISIBLE);
                                }
                            }
                            String URL = rippleUser.getProfilePicUrl();
                            Map<String, String> header = new HashMap<String, String>();
                            // A non-null bitmap is shown at once with white text over it;
                            // onImageDownloadCompleteCallback repeats the same steps when it is
                            // called.
                            Bitmap bitmap = imageDownloader.downloadImage(URL, header, rippleUser, true);
                            if(bitmap != null) {
                                rippleProfile.setImageBitmap(bitmap);
                                tvRippleName.setTextColor(getResources().getColor(R.color.CCWhite));
                                tvRippleJob.setTextColor(getResources().getColor(R.color.CCWhite));

                            }
						}
					}
				} catch (Exception e) {
                    e.printStackTrace();
					try {
						connectivityError();
					} catch (Exception ex) {
						e.printStackTrace();
					}
				}
				break;
                //Accept card
                case -14:
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean error = object.optBoolean("hasError");
                        String message = object.optString("message");
                        if (!error) {
                            JSONObject modelObject = object.optJSONObject("model");
                            if (modelObject != null) {
                                JSONObject userObject = modelObject.optJSONObject("rippleUser");
                                if (userObject != null) {
                                    rippleUser = new RPRippleUser(userObject);
                                    btAccept.setVisibility(View.INVISIBLE);
                                    databaseHelper.addContactRippleUser(rippleUser);
                                    databaseHelper.addToRippleUsersList(rippleUser);
                                    application.dismissProgressDialog();
                                    Intent intent = new Intent();
                                    intent.putExtra("NOTIFICATION", notification);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    showToast(getString(R.string.ripple_card_saved));
                                    RPUtility.CCDisplayLog("Response: Card added " +userObject.toString());
                                } else if(rippleUser != null) {
                                    btAccept.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent();
                                    intent.putExtra("NOTIFICATION", notification);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    showToast(getString(R.string.ripple_card_saved));
                                }
                            }
                        } else {
                            serverError(message);
                        }
                    } catch (Exception ex) {
                        connectivityError();
                    } finally {
                        // Runs on every path, including server errors and parse failures, so the
                        // progress dialog is always dismissed.
                        application.dismissProgressDialog();
                    }
                    break;

                // Handles the exchange reply the same way as accept. It also hides both buttons
                // and sets the notification's exchange flag to "false" before putting it into the
                // result intent, so the caller receives the updated flag.
                case -15:
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean error = object.optBoolean("hasError");
                        String message = object.optString("message");
                        if (!error) {
                            JSONObject modelObject = object.optJSONObject("model");
                            if (modelObject != null) {
                                JSONObject userObject = modelObject.optJSONObject("rippleUser");
                                if (userObject != null) {
                                    rippleUser = new RPRippleUser(userObject);
                                    btAccept.setVisibility(View.INVISIBLE);
                                    btExchange.setVisibility(View.INVISIBLE);
                                    databaseHelper.addContactRippleUser(rippleUser);
                                    databaseHelper.addToRippleUsersList(rippleUser);
                                    if (notification != null) {
                                        notification.setCanExchangeCard("false");
                                    }
                                    application.dismissProgressDialog();
                                    Intent intent = new Intent();
                                    intent.putExtra("NOTIFICATION", notification);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    showToast(getString(R.string.ripple_card_saved_sent));
                                    RPUtility.CCDisplayLog("Response: Card exchanged " +userObject.toString());
                                }
                            }
                        } else {
                            serverError(message);
                        }
                    } catch (Exception ex) {
                        connectivityError();
                    } finally {
                        application.dismissProgressDialog();
                    }
                    break;
            }
			} catch (Exception e) {
				e.printStackTrace();
				try {
					connectivityError();
				} catch (Exception ex) {
					e.printStackTrace();
				}
			}
		}
		else {
			try {
				connectivityError();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Errors are printed, so a toast attempt after the fragment has lost its activity does not
     * crash.
     */
    private void showToast(final String message) {
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Required by the flip callback interface; flipping does nothing here.
     */
    @Override
    public void onFlip(boolean isFlipped, View v) {

    }

    /**
     * Registered as the dialog's listener for the details error message; dismissing that dialog
     * does nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            if (bitmap != null && rippleProfile != null) {
                rippleProfile.setImageBitmap(bitmap);
                if (getActivity() != null && getResources() != null && tvRippleName != null && tvRippleJob != null) {
                    tvRippleName.setTextColor(getResources().getColor(R.color.CCWhite));
                    tvRippleJob.setTextColor(getResources().getColor(R.color.CCWhite));
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog first, then shows the server's own message as a toast.
     */
    private void serverError(final String message) {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),message);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog, then shows the connectivity error text as a toast, reading
     * the text from the application.
     */
    private void connectivityError() {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
