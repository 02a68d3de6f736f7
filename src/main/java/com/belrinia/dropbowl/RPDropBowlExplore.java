/*
 * Shows one drop bowl's name, description and a carousel of member cards, and lets the user drop
 * or remove their own card, report the bowl, send exchange requests and expand a card's details.
 * Views are bound only after the first layout pass, when onGlobalLayout runs initUI and then
 * requestDropBowlUserCount. Every network call reports back through onAPIResponse, which branches
 * on the task code: the count response (30) sets the paging fields and the add/remove button, and
 * the add/remove response (26) restarts the count. The fields dropBowl, searchString, rippleUsers
 * and the paging counters are shared by all request paths and are reset each time the count is
 * requested again.
 */
package com.belrinia.dropbowl;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.carousel.dropbowl.DropBowlCarousal;
import com.belrinia.carousel.dropbowl.DropBowlCarousalAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.coverflow.CoverFlowOpenGL;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPStatistics;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPImageHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.HeightAnimation;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundedCornerCustomCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RPDropBowlExplore extends Fragment implements DialogInterface.OnDismissListener, View.OnClickListener, APIObserver, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Page size used by calculatePagination to turn the server's total count into a page count.
     */
    private final int ITEMS_PER_PAGE = 6;
    private final int PADDING_TOP = 30;
    private ImageButton exchangeButton, exchangeButtonTemplate;
    private int tileOnTopPosition = -1;
    /**
     * Emptied before each count request, each add/remove request and each new search, so cards
     * from the previous bowl or query are not kept.
     */
    private ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();
    private DropBowlCarousal cardCarousal;
    private RPDatabaseHelper databaseHelper;
    private RPApplication application;
    /**
     * Set from the "DROP_BOWL" argument or by refreshExploreView. Every request reads its id,
     * owner id and type id, so it must be non-null before initUI or any request runs.
     */
    private RPDropBowl dropBowl = null;
    private RelativeLayout progressBar;
    private TextView progressTextView;
    private DropBowlCarousalAdapter adapter;
    private View addRemoveCardView = null;
    private ImageView addRemoveImageView = null;
    private RPCustomTextView tvAddRemoveCard = null;
    /**
     * Taken from the count response. It picks the add ("1") or remove ("0") request on click, and
     * the icon and label of the drop/remove button.
     */
    private boolean isUserPresent = false;
    private Handler openGlHandler = null;
    /**
     * totalItems comes from the count response and totalPages is derived from it. currentPage is
     * reset to 1 on each count request and set by fetchDropUsers.
     */
    private int totalItems = 0;
    private int totalPages = 1;
    private int currentPage = 1;
    private Bitmap mBmpCarousalMask;
    private CoverFlowOpenGL mCoverFlow;
    private TextView dropBowlName, dropBowlDescription;
    private ImageButton ibExploreAction;
    private RelativeLayout cardDetails;
    private RelativeLayout cardContainer;
    private RelativeLayout carousalContainer;
    private TextView companyTextView, statusTextView, skillTextView, portfolioTextView, labelTextView, valueTextValue;
    private View companyContainer;
    private View statusContainer;
    private View skillContainer;
    private View portfolioContainer;
    private View valueContainer;
    private CardView cardView;
    private TextView btMore, btLess;
    /**
     * Measured height of the expanded detail layout, captured in showMore. showLess animates from
     * this height back to the card height, and it stays 0 until showMore has measured it.
     */
    private int cardDetailsHeight;
    private RelativeLayout cardDetailsBackContainer;
    private RelativeLayout rlNoCardsAvailable;
    /**
     * Read from the "SEARCH_STRING" argument or set by searchString(). It is sent as
     * "searchString" in the count request and as "searchText" in the page request, and may be
     * null.
     */
    private String searchString = null;
    private boolean isPaginating = false;
    /**
     * Root view kept so onGlobalLayout can bind the views after layout instead of in onCreateView.
     */
    private View view;
    private boolean fragmentOnTop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application and database helper are cached here because the request, statistics and
        // progress paths all use them later.
        super.onCreate(savedInstanceState);
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        RPImageHelper.dpToPx(10, getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        view = inflater.inflate(R.layout.fragment_drop_bowl_explore, null);
        // initUI reads getMeasuredWidth, which is 0 before layout, so binding and the first
        // request wait for the first global layout callback.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Both arguments are optional here, but without "DROP_BOWL" the later dereferences of
        // dropBowl in initUI fail.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("DROP_BOWL")) {
                dropBowl = bundle.getParcelable("DROP_BOWL");
            }
        }
        if (bundle != null) {
            if (bundle.containsKey("SEARCH_STRING")) {
                searchString = bundle.getString("SEARCH_STRING");
            }
        }

        // Consume all touches so they don't reach views underneath
        view.findViewById(R.id.rl_main_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    /**
     * Records a statistics row for the current bowl. Any exception is printed and swallowed, so a
     * database failure does not stop the count request that calls this.
     */
    private void addStatistics() {
        try {
            if(dropBowl != null){
                databaseHelper.addStatistics(new RPStatistics(dropBowl));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen to another bowl without recreating the fragment. It drops the adapter,
     * hides the card back and carousel, and resets the card back to the carousel card height.
     * Then, after a 50 ms delay, it updates the texts and requests the count again. It relies on
     * the views that initUI bound, so it must only be called after the first layout.
     */
    public void refreshExploreView(RPDropBowl dropBowlIN) {
        adapter = null;
        cardView.setVisibility(View.INVISIBLE);
        cardView.getLayoutParams().height = cardCarousal.getCardHeight();
        cardCarousal.setVisibility(View.INVISIBLE);
        dropBowl = dropBowlIN;
        Handler removeOpenGlHandler = new Handler();
        Runnable glRunnable = new Runnable() {

            @Override
            public void run() {
                dropBowlName.setText(dropBowl.getDropBowlName());
                dropBowlDescription.setText(dropBowl.getDropBowlDescription());
                // ScrollingMovementMethod keeps the scroll offset of the previous description, so
                // the new text is scrolled back to the top.
                dropBowlDescription.scrollTo(0, 0);
                if (dropBowl.getEditable().equals("false")) {
                    ibExploreAction.setBackgroundResource(R.drawable.selector_button_report_abuse);
                } else {
                    ibExploreAction.setBackgroundResource(R.drawable.selector_button_report_abuse);
                }
                requestDropBowlUserCount();
            }
        };
        // A Handler built with no arguments posts to the looper of the calling thread, so the
        // runnable touches the views on that thread.
        removeOpenGlHandler.postDelayed(glRunnable, 50);
    }

    /**
     * Binds every view the fragment uses and builds the card carousel in code. The card back is
     * then sized to the carousel's card size, so the expand and collapse animations start from
     * exactly the card's dimensions.
     */
    private void initUI(View view) {
        // This is a static field on the card view class, so its value is shared by every instance
        // and holds the width of the fragment initialised last.
        RPRoundedCornerCustomCardView.fragmentWidth = view.getMeasuredWidth();
        addRemoveCardView = view.findViewById(R.id.rl_add_remove_ripple_card);
        addRemoveImageView = (ImageView) view.findViewById(R.id.imageView_add_remove_drop_card);
        tvAddRemoveCard = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_explore_drop_card);
        // Kept hidden until the count response lets setUpAddRemoveUI decide whether it should
        // appear.
        addRemoveCardView.setVisibility(View.INVISIBLE);
        addRemoveCardView.setOnClickListener(this);

        dropBowlName = (TextView) view.findViewById(R.id.tv_drop_bowl_name);
        dropBowlName.setText(dropBowl.getDropBowlName());

        dropBowlDescription = (TextView) view.findViewById(R.id.tv_drop_bowl_description);
        dropBowlDescription.setText(dropBowl.getDropBowlDescription());
        // Lets a description longer than the view's height scroll inside the TextView.
        dropBowlDescription.setMovementMethod(ScrollingMovementMethod.getInstance());

        ibExploreAction = (ImageButton) view.findViewById(R.id.ib_explore_action);
        ibExploreAction.setOnClickListener(this);
        btMore = (TextView) view.findViewById(R.id.bt_more);
        btMore.setOnClickListener(this);
        if (dropBowl.getEditable().equals("false")) {
            ibExploreAction.setBackgroundResource(R.drawable.selector_button_report_abuse);
        } else {
            ibExploreAction.setBackgroundResource(R.drawable.selector_button_report_abuse);
        }
        carousalContainer = (RelativeLayout) view.findViewById(R.id.rl_carousal_container);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The carousel fills its container through MATCH_PARENT params in both directions.
        cardCarousal = new DropBowlCarousal(getContext(), 5, 0.75F);

        cardCarousal.setLayoutParams(rlp);
        carousalContainer.addView(cardCarousal);

        companyContainer = view.findViewById(R.id.company_container);
        companyTextView = (TextView) view.findViewById(R.id.tv_company);
        statusContainer = view.findViewById(R.id.status_container);
        statusTextView = (TextView) view.findViewById(R.id.tv_status);
        skillContainer = view.findViewById(R.id.skills_container);
        skillTextView = (TextView) view.findViewById(R.id.tv_skills);
        portfolioContainer = view.findViewById(R.id.portfolio_container);
        portfolioTextView = (TextView) view.findViewById(R.id.tv_portfolio);
        labelTextView = (TextView) view.findViewById(R.id.label_text);
        valueTextValue = (TextView) view.findViewById(R.id.value_text);
        valueContainer = view.findViewById(R.id.value_container);

        cardView = (CardView) view.findViewById(R.id.card_back);
        cardContainer = (RelativeLayout) view.findViewById(R.id.card_container);

        // A top padding of 60 dp is converted to pixels for the current screen density.
        cardContainer.setPadding(0, RPUtility.convertDpTpPixels(getContext(), 60), 0, 0);
        // The card back's existing params are changed in place to the carousel's card height and
        // width.
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.height = cardCarousal.getCardHeight();
        params.width = cardCarousal.getCardWidth();

        cardDetailsBackContainer = (RelativeLayout) view.findViewById(R.id.detail_back_container);
        progressBar = (RelativeLayout) view.findViewById(R.id.progressIndicator);
        progressTextView = (TextView) view.findViewById(R.id.tv_dialog_progress_text);
    }

    /**
     * Starts every load. It records statistics and cancels pending requests tagged
     * "thumbnail_cancel_tag". If online, it shows the progress view, clears the cards, resets
     * currentPage to 1 and asks for the member count as task 30. The task 30 response then fetches
     * page 1. When offline, or when any step throws, both the local and the parent progress
     * indicators are hidden.
     */
    private void requestDropBowlUserCount() {
        try {
            addStatistics();
            VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");
            if (application.isOnline()) {
                progressBar.setVisibility(View.VISIBLE);
                progressTextView.setText(getString(R.string.fetching_cards));
                rippleUsers.clear();

                // After refreshExploreView the adapter is null. Otherwise the adapter is told that
                // the list was emptied, so the carousel stops showing stale cards.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                currentPage = 1;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(nameValuePair);
                nameValuePair = new BasicNameValuePair("ownerId", dropBowl.getOwnerUserId());
                nameValuePairs.add(nameValuePair);
                nameValuePair = new BasicNameValuePair("dropBowlTypeId", dropBowl.getDropBowlTypeId());
                nameValuePairs.add(nameValuePair);
                nameValuePair = new BasicNameValuePair("searchString", searchString);
                nameValuePairs.add(nameValuePair);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // The task code 30 is what routes the reply to the count branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).countOfDropBowlUsers(30, nameValuePairs, header, "dropBowlUsersCount", this);
                RPUtility.CCDisplayLog("searchString " + searchString);
            } else {
                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
                progressBar.setVisibility(View.INVISIBLE);
                hideProgressBarInParent();
            }

        } catch (Exception e) {
            application.dismissProgressDialog();
            hideProgressBarInParent();
        }
    }

    /**
     * Requests one page of members for the current bowl and search text. currentPage is updated
     * before the request is sent, and the page number is sent as a decimal string.
     */
    private void fetchDropUsers(int pageNo) {
        RPUtility.CCDisplayLog("pageNo --> " + pageNo);

        if (mCoverFlow == null)
            ;
        if (application.isOnline()) {
            currentPage = pageNo;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair nameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("ownerId", dropBowl.getOwnerUserId());
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("dropBowlTypeId", dropBowl.getDropBowlTypeId());
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("searchText", searchString);
            nameValuePairs.add(nameValuePair);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).getDropBowlUsers(-24, nameValuePairs, header, "dropBowlUsers", this);
        } else {
            // When offline, the application shows its connection error with this fragment as the
            // dismiss listener.
            application.displayInternetConnectionError(getActivity(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Thumbnail requests still pending are cancelled when the fragment pauses.
        VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");
    }

    /**
     * Passed as the dismiss listener for toasts and connection-error dialogs; nothing happens on
     * dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * Routes clicks by view id. Both the more and less buttons collapse the details through
     * showLess; expansion only happens when showMore is called from outside. On the drop/remove
     * view, isUserPresent picks between removing ("0") and adding ("1").
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_more:
                showLess();
                break;
            case R.id.bt_less:
                showLess();
                break;
            case R.id.ib_explore_action:
                if (dropBowl.getEditable().equals("false")) {
                    sendReportAbuse();
                } else {
                    sendReportAbuse();
                }
                break;

            case R.id.rl_add_remove_ripple_card:
                if (isUserPresent) {
                    addRemoveCardFromDropBowl("0"); //remove
                } else {
                    addRemoveCardFromDropBowl("1"); //add
                }
                break;
            default:
                break;
        }
    }

    /**
     * Casts the parent fragment without checking its type, so this fragment must be hosted as a
     * child of RPDropBowlsAroundMeFragment. Otherwise the cast throws.
     */
    private void sendReportAbuse() {
        ((RPDropBowlsAroundMeFragment) getParentFragment()).sendReportAbuse(dropBowl.getDropBowlId(), dropBowl.getDropBowlName());
    }

    /**
     * Passes the bowl as an extra, and hands the user list over through the static
     * RPAddInvitees.rippleUsers. That list is created if null and refilled from the hosting
     * activity, which must therefore be an RPTabActivity.
     */
    private void addInvitees() {
        Intent intent = new Intent(getActivity(), RPAddInvitees.class);
        intent.putExtra("DROP_BOWL", dropBowl);
        if (RPAddInvitees.rippleUsers == null) {
            RPAddInvitees.rippleUsers = new ArrayList<RPRippleUser>();
        }
        RPAddInvitees.rippleUsers.clear();
        RPAddInvitees.rippleUsers.addAll(((RPTabActivity) getActivity()).getRippleUserArrayList());
        startActivity(intent);
    }

    /**
     * Sends task 26 with "addCard" set to "1" to drop the user's card, or to any other value to
     * remove it. The carousel is hidden and the cards are cleared until the response arrives. A
     * successful response reloads everything through requestDropBowlUserCount, and the analytics
     * event is sent only for adds.
     */
    private void addRemoveCardFromDropBowl(String addCard) {
        if (application.isOnline()) {
            progressBar.setVisibility(View.VISIBLE);
            if (addCard.equals("1")) progressTextView.setText("Dropping Card");
            else
                progressTextView.setText("Removing Card");

            rippleUsers.clear();
            cardCarousal.setVisibility(View.INVISIBLE);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair nameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("addCard", addCard);
            nameValuePairs.add(nameValuePair);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).addRemoveCardFromDropBowl(26, nameValuePairs, header, this);
            if (addCard.equals("1"))
                GoogleAnalyticsHelper.trackEvents(getActivity(), "drop_bowl", "dropped_card", "Card Dropped from dropbowl explore");
        } else {
            application.displayInternetConnectionError(getActivity(), this);
        }
    }

    /**
     * Asks the server, as task -13, to send an exchange request to the given member for this bowl.
     * A blocking progress dialog stays up until the -13 branch of onAPIResponse dismisses it.
     */
    public void sendExchangeRequest(RPRippleUser rippleUser) {
        if (application.isOnline()) {
            application.showProgressDialog(getActivity(), getString(R.string.sending_request), false);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair nameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("rippleUserId", rippleUser.getRippleUserId());
            nameValuePairs.add(nameValuePair);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).sendExchangeRequest(-13, nameValuePairs, header, this);
        } else {
            application.displayInternetConnectionError(getActivity(), this);
        }
    }

    /**
     * The drop/remove button is shown only when the bowl's editable flag is exactly the string
     * "false"; any other value, including "FALSE", hides it. When shown, isUserPresent decides
     * whether it offers removal or dropping.
     */
    private void setUpAddRemoveUI() {

        if (dropBowl.getEditable().equals("false")) {

            addRemoveCardView.setVisibility(View.VISIBLE);


            if (isUserPresent) {
                addRemoveImageView.setBackgroundResource(R.drawable.selector_button_remove_card_arrow_white);
                tvAddRemoveCard.setText(getString(R.string.remove_your_ripple_card));
            } else {
                addRemoveImageView.setBackgroundResource(R.drawable.selector_button_drop_card_arrow_white);
                tvAddRemoveCard.setText(getString(R.string.drop_your_ripple_card));
            }
        } else {
            addRemoveCardView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The single callback for every request made here. When status is true, taskCode selects the
     * branch. When it is false, all progress indicators are cleared, the carousel is shown again
     * and a connectivity toast appears. Exceptions thrown in the branches are caught and printed,
     * so they never reach the network layer.
     */
    @Override
    public void onAPIResponse(boolean status, String response, int errorCode, int taskCode) {
        if (status) {

            RPUtility.CCDisplayLog("Explore Response " + response);
            try {
                switch (taskCode) {

                    case 30:
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            // optBoolean returns false when the key is absent, so a reply without
                            // "hasError" is treated as success.
                            boolean hasError = jResponse.optBoolean("hasError");

                            if (!hasError) {
                                JSONObject jModel = jResponse.getJSONObject("model");
                                // optInt returns 0 when "count" is absent, which yields 0 pages
                                // from calculatePagination.
                                totalItems = jModel.optInt("count");
                                isUserPresent = jModel.optBoolean("isUserPresent");
                                // The page count is computed before page 1 is fetched. The button
                                // is set up afterwards, using the isUserPresent value read just
                                // above.
                                totalPages = calculatePagination(totalItems);
                                fetchDropUsers(1);
                                setUpAddRemoveUI();
                            } else {
                                // On a server-reported error only the progress indicators are
                                // cleared, and the card list stays empty.
                                progressBar.setVisibility(View.INVISIBLE);
                                hideProgressBarInParent();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            application.dismissProgressDialog();
                            hideProgressBarInParent();
                        }
                        break;

                    case 26:
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            boolean hasError = jResponse.optBoolean("hasError");
                            // The carousel hidden by addRemoveCardFromDropBowl is shown again
                            // whether or not the server reported an error.
                            progressBar.setVisibility(View.INVISIBLE);
                            cardCarousal.setVisibility(View.VISIBLE);
                            if (!hasError) {
                                // A full reload resets to page 1 and refreshes isUserPresent, so
                                // the button flips between drop and remove.
                                requestDropBowlUserCount();
                            } else {
                                String message = getString(R.string.your_card_could_not_be_dropped);
                                application.setupToastMessage(getActivity(), getString(R.string.message_title), message, getResources().getString(R.string.close), -1, RPDropBowlExplore.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                application.dismissProgressDialog();
                                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case -13:
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            boolean hasError = jResponse.optBoolean("hasError");
                            // optString returns an empty string when "message" is absent. The
                            // message is shown only on error; success uses a fixed resource
                            // string.
                            String message = jResponse.optString("message");

                            if (hasError) {
                                application.setupToastMessage(getActivity(), getString(R.string.message_title), message, getResources().getString(R.string.close), -1, RPDropBowlExplore.this);
                            } else {
                                GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "exchange_request", "Exchange request sent");
                                application.setupToastMessage(getActivity(), getString(R.string.message_title), getResources().getString(R.string.exchange_request_sent), getResources().getString(R.string.close), -1, RPDropBowlExplore.this);
                            }
                            // Dismisses the dialog opened by sendExchangeRequest after either
                            // toast is set up.
                            application.dismissProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                application.dismissProgressDialog();
                                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    application.dismissProgressDialog();
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // Network failure path: it clears both the application dialog and the local and
                // parent progress views, since any of the requests may have shown them.
                application.dismissProgressDialog();
                progressBar.setVisibility(View.INVISIBLE);
                cardCarousal.setVisibility(View.VISIBLE);
                hideProgressBarInParent();
                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds up so that a partial last page still counts. For example, a count of 13 gives 13 / 6
     * = 2.1667, which rounds up to 3 pages. A count of 12 gives exactly 2, and 0 gives 0. The cast
     * to double avoids integer division, which would truncate 13 / 6 to 2.
     */
    private int calculatePagination(int count) {

        double val = (double) count / ITEMS_PER_PAGE;
        int page = (int) Math.ceil(val);
        return page;
    }

    /**
     * Stores the new filter and restarts loading from the count request, so both the count and the
     * first page reflect the search.
     */
    public void searchString(String searchString) {
        this.searchString = searchString;
        rippleUsers.clear();
        requestDropBowlUserCount();
    }

    /**
     * Runs once: the listener removes itself after the first callback. initUI must come before
     * requestDropBowlUserCount, which uses the progress views that initUI binds.
     */
    @Override
    public void onGlobalLayout() {
        initUI(view);
        requestDropBowlUserCount();
        if (Build.VERSION.SDK_INT < 16) {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists;
            // removeOnGlobalLayoutListener was added in API 16.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Recycles the carousel mask bitmap if one was set, then drops the reference. Failures
            // are printed and ignored.
            if (mBmpCarousalMask != null)
                mBmpCarousalMask.recycle();
            mBmpCarousalMask = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideProgressBarInParent() {
        // instanceof is false for a null or different parent, so this is a no-op outside
        // RPDropBowlsAroundMeFragment.
        if (getParentFragment() instanceof RPDropBowlsAroundMeFragment) {
            ((RPDropBowlsAroundMeFragment) getParentFragment()).hideProgressBar();
        }
    }

    /**
     * Fills the detail texts for one member, using a single space when a value is null. It then
     * chooses a one-line summary: the first non-blank value among status, skills, company and
     * portfolio. When all four are blank, the label and value keep their previous text. Finally it
     * measures the detail layout and animates the card back open to that height.
     */
    public void showMore(RPRippleUser rpRippleUser) {
        // Removes the previously added detail layout. Re-adding a view that still has a parent
        // throws IllegalStateException.
        cardDetailsBackContainer.removeAllViewsInLayout();
        // The detail layout is inflated once and reused on later calls.
        if (cardDetails == null) {
            cardDetails = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.card_detail_container_drop_bowl_explore, null);
        }
        // These text views belong to the fragment layout bound in initUI.
        if (rpRippleUser.getCompany() != null) {
            companyTextView.setText(rpRippleUser.getCompany());
        } else {
            companyTextView.setText(" ");
        }
        if (rpRippleUser.getStatus() != null) {
            statusTextView.setText(rpRippleUser.getStatus());
        } else {
            statusTextView.setText(" ");
        }
        if (rpRippleUser.getSkills() != null) {
            skillTextView.setText(rpRippleUser.getSkills());
        } else {
            skillTextView.setText(" ");
        }
        if (rpRippleUser.getPortfolioLink() != null) {
            // Each run of spaces becomes a line break after trimming, so "a.com  b.com" shows as
            // two lines.
            portfolioTextView.setText(rpRippleUser.getPortfolioLink().trim().replaceAll(" +", "\n"));
        } else {
            portfolioTextView.setText(" ");
        }

        if (rpRippleUser.getStatus() != null && !rpRippleUser.getStatus().trim().equals("")) {
            labelTextView.setText(getResources().getString(R.string.status_s));
            valueTextValue.setText(rpRippleUser.getStatus());
        } else if (rpRippleUser.getSkills() != null && !rpRippleUser.getSkills().trim().equals("")) {
            labelTextView.setText(getResources().getString(R.string.skills_s));
            valueTextValue.setText(rpRippleUser.getSkills());
        } else if (rpRippleUser.getCompany() != null && !rpRippleUser.getCompany().trim().equals("")) {
            labelTextView.setText(getResources().getString(R.string.company_s));
            valueTextValue.setText(rpRippleUser.getCompany());
        } else if (rpRippleUser.getPortfolioLink() != null && !rpRippleUser.getPortfolioLink().trim().equals("")) {
            labelTextView.setText(getResources().getString(R.string.portfolio_s));
            valueTextValue.setText(rpRippleUser.getPortfolioLink());
        }

        // The detail layout is added invisibly so it can be measured without flashing on screen.
        cardDetails.setVisibility(View.INVISIBLE);
        cardDetailsBackContainer.addView(cardDetails);
        cardDetailsBackContainer.setVisibility(View.INVISIBLE);
        valueContainer.setAlpha(1);
        cardView.setVisibility(View.VISIBLE);
        // Posting defers the measurement until after the layout pass that includes the newly added
        // view.
        cardDetails.post(new Runnable() {

            @Override
            public void run() {
                cardDetailsHeight = cardDetails.getMeasuredHeight();
                RPUtility.CCDisplayLog("cardView from Height --> " + cardView.getMeasuredHeight() + " , " + cardDetailsHeight);
                // The card back grows over 400 ms from its current measured height to the detail
                // layout's height.
                HeightAnimation animation = new HeightAnimation(cardView, cardView.getMeasuredHeight(), cardDetailsHeight);
                animation.setDuration(400);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setDuration(300);
                        // setFillAfter keeps the carousel transparent after the fade instead of
                        // snapping back to full opacity.
                        fadeOut.setFillAfter(true);
                        cardCarousal.startAnimation(fadeOut);
                        // Passing false hides the drop/remove button while the details are open.
                        hideDropRemoveButton(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(250);
                        fadeIn.setFillAfter(true);
                        // The one-line summary is hidden because all four detail rows are now
                        // visible.
                        valueContainer.setAlpha(0);
                        companyContainer.setVisibility(View.VISIBLE);
                        statusContainer.setVisibility(View.VISIBLE);
                        skillContainer.setVisibility(View.VISIBLE);
                        portfolioContainer.setVisibility(View.VISIBLE);
                        companyContainer.setAlpha(1);
                        statusContainer.setAlpha(1);
                        skillContainer.setAlpha(1);
                        portfolioContainer.setAlpha(1);
                    }
                });
                cardView.startAnimation(animation);

            }
        });

    }

    /**
     * Reverses showMore. The carousel fades back in and the card back shrinks over 400 ms from
     * cardDetailsHeight to the carousel card height. The detail rows are hidden and the summary
     * restored at the start, and the card back is hidden at the end.
     */
    private void showLess() {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        cardCarousal.startAnimation(fadeIn);
        HeightAnimation animation = new HeightAnimation(cardView, cardDetailsHeight, cardCarousal.getCardHeight());
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                companyContainer.setAlpha(0);
                statusContainer.setAlpha(0);
                skillContainer.setAlpha(0);
                portfolioContainer.setAlpha(0);
                valueContainer.setAlpha(1);
                try {
                    // Uses the same rule as setUpAddRemoveUI: the drop/remove button comes back
                    // only when the editable flag is "false".
                    if (dropBowl.getEditable().equals("false")) {
                        hideDropRemoveButton(true);
                    } else {
                        hideDropRemoveButton(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cardView.setVisibility(View.INVISIBLE);
            }
        });
        cardView.startAnimation(animation);
    }

    /**
     * true makes the drop/remove view visible and false hides it.
     */
    private void hideDropRemoveButton(boolean show) {
        if (show) {
            addRemoveCardView.setVisibility(View.VISIBLE);
        } else {
            addRemoveCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels pending requests carrying the given tag.
     */
    private void cancelTask(String cancelTag) {
        VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(cancelTag);
    }

    /**
     * Sets the flag that another fragment now covers this one.
     */
    public void onFragmentAddedOnTop() {
        fragmentOnTop = true;
    }

    /**
     * Clears the flag when that covering fragment is removed.
     */
    public void onFragmentRemovedFromTop() {
        fragmentOnTop = false;
    }

}
