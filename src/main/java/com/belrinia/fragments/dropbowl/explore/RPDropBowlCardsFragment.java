/*
 * Shows the members of one drop bowl as a paged list of cards, sends exchange requests for single
 * members, and runs an on-screen tutorial over the list. onCreateView builds the views and asks
 * for page 1. Each request goes out through VolleyHelper with a wsIndex: -24 for the member list
 * and -13 for an exchange request. onAPIResponse uses that index to pick how to handle the reply.
 * A page-1 reply rebuilds the adapter and attaches an endless scroll listener, which fetches later
 * pages. Swipe refresh and search both restart at page 1. setDropBowl must be called before the
 * view is created, or nothing is ever requested. After the first successful list reply, tutorial
 * steps are queued and a repeating 3-second runnable shows them while the list is idle.
 * checkVisibility and onDestroyView stop that loop.
 */
package com.belrinia.fragments.dropbowl.explore;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRippleCardDetailsActivity;
import com.belrinia.carousel.EndlessRecyclerViewScrollListener;
import com.belrinia.carousel.dropbowl.DropBowlCarousal;
import com.belrinia.carousel.dropbowl.DropBowlCarousalAdapter;
import com.belrinia.carousel.dropbowl.RippleDropBowlCardListener;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.dropbowl.adapter.RPDropBowlCardAdapter;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the observer for its own API calls, as the tutorial's dismiss listener, and as the
 * click listener for the card adapter. All network replies arrive in onAPIResponse.
 */
public class RPDropBowlCardsFragment extends Fragment implements APIObserver, RPTutorialDismissListener, RippleDropBowlCardListener,RPDropBowlCardAdapter.RippleContactOnClickListener {
    private static final int PADDING_TOP = 0;
    private View rootView;
    private DropBowlCarousalAdapter adapter;
    private RelativeLayout rl_carousalContainer;
    private ProgressDialog progressBar;
    private RelativeLayout rl_progressBarContainer;
    private DropBowlCarousal cardCarousal;
    private RecyclerView rv_rippleCards;
    private Intent cardDetailIntent;
    private RPDatabaseHelper databaseHelper;
    /**
     * The adapter is built on this same list instance, so later pages reach the screen by being
     * appended here and then notified. On page 1 the list is cleared in place.
     */
    private ArrayList<RPRippleUser> rippleUsers = new ArrayList<>();
    private RPDropBowlCardAdapter rpDropBowlCardAdapter;
    /**
     * Sent as searchText on every list request. It stays the empty string until search() is called
     * with different text.
     */
    private String searchString = "";
    private LinearLayoutManager rippleCardlayoutManager;
    /**
     * Set when a request goes out, then overwritten by the pageNo the server echoes back in the
     * reply.
     */
    private int currentPage;
    private RPDropBowl dropBowl;
    /**
     * The upper bound for appending pages after the first. If it is left at 0, no later page is
     * ever appended, because its curSize is at least 1 and so cannot be at most 0.
     */
    private int totalCount;
    private boolean isPaginating;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set only by swipe refresh, so that fetchDropUsers keeps the full progress container hidden.
     * fetchDropUsers clears it again when it uses it.
     */
    private boolean isRefresh = false;
    public RPTutorial rpTutorial;
    private Handler tutorialHandler;
    private RPDropBowlExploreActivity rpDropBowlExploreActivity;
    private boolean showExchange;

    /**
     * Becomes true the first time the loop actually shows the tutorial. From then on,
     * checkVisibility(true) returns early and does not post the loop again.
     */
    private boolean isRunning = false;
    /**
     * Makes the tutorial steps get queued only once per created view. onDestroyView resets it.
     */
    private boolean tutorialsQueued = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drop_bowl_cards, null);
        // initUI must run first, because it finds mSwipeRefreshLayout, which initializeListerners
        // attaches to.
        initUI();
        initializeListerners();
        // When hosted by RPDropBowlExploreActivity, that activity's tutorial is hidden so only
        // this fragment's tutorial shows. Only that host gives the share item an action view, so
        // shareDropBowlDetailsTutorial adds its step there alone.
        if(getActivity() instanceof RPDropBowlExploreActivity){
            rpDropBowlExploreActivity = (RPDropBowlExploreActivity)getActivity();
            ((RPDropBowlExploreActivity)getActivity()).rpTutorial.screenVisible(false);
        }
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.scrollToPosition(null);
        rpTutorial.screenVisible(true);
        tutorialHandler=new Handler();
        // If setDropBowl has not been called by this point, this only stops the swipe spinner. No
        // request is sent and no callback follows.
        fetchDropUsers(1);
        rv_rippleCards.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cases 0, 1 and 2 are RecyclerView's SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING
                // and SCROLL_STATE_SETTLING. The tutorial anchor is kept only while the list is at
                // rest.
                switch (newState) {
                    case 0:
                        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no card
                        // is fully visible. In that case no holder is found and the anchor becomes
                        // null.
                        RecyclerView.ViewHolder firstHolder = rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition());
                        rpTutorial.dynamicView = firstHolder != null ? firstHolder.itemView : null;
                        break;
                    case 1:
                        rpTutorial.dynamicView = null;
                        break;
                    case 2:
                        rpTutorial.dynamicView = null;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return rootView;
    }

    private void initUI() {
        rl_carousalContainer = (RelativeLayout) rootView.findViewById(R.id.rl_carousal_container);
        rl_progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.rl_progress_bar_container);
        rv_rippleCards = (RecyclerView) rootView.findViewById(R.id.rv_ripple_cards);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refreshlayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The carousel fills its container through MATCH_PARENT params. Every page-1 list reply
        // removes it again through removeAllViews.
        cardCarousal = new DropBowlCarousal(getContext(), 5, 0.8f);
        cardCarousal.setLayoutParams(rlp);
        rl_carousalContainer.addView(cardCarousal);
        // Used during parsing to mark whether each fetched user is already a local contact.
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // A single dialog is reused for every exchange request. It is dismissed at the start of
        // each API reply.
        progressBar = new ProgressDialog(getContext());
    }

    /**
     * Sends a request only when the application reports being online and a drop bowl is set.
     * Otherwise it just stops the swipe spinner.
     */
    private void fetchDropUsers(int pageNo) {
        RPApplication application = (RPApplication) getActivity().getApplication();
        if (application.isOnline()
                && dropBowl != null) {
            currentPage = pageNo;
            // Example: the first load (page 1, not a refresh) shows the full progress container. A
            // swipe refresh, or any page from 2 on, keeps the container invisible. The refresh
            // flag is consumed here, so a later search shows the container again.
            if(!isRefresh && pageNo==1) {
                rl_progressBarContainer.setVisibility(View.VISIBLE);
            }else{
                rl_progressBarContainer.setVisibility(View.INVISIBLE);
                isRefresh=false;
            }
            String url = "dropBowlUsers";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(basicNameValuePair);
            BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("ownerId", dropBowl.getOwnerUserId());
            nameValuePairs.add(basicNameValuePair1);
            BasicNameValuePair basicNameValuePair2 = new BasicNameValuePair("dropBowlTypeId", dropBowl.getDropBowlTypeId());
            nameValuePairs.add(basicNameValuePair2);
            BasicNameValuePair basicNameValuePair3 = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
            nameValuePairs.add(basicNameValuePair3);
            BasicNameValuePair basicNameValuePair4 = new BasicNameValuePair("searchText", searchString);
            nameValuePairs.add(basicNameValuePair4);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            // The -24 index comes back as wsIndex in onAPIResponse and selects the list branch
            // there.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).getDropBowlUsers(-24, nameValuePairs, header, url, this);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void initializeListerners() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag must be set before refresh(), because fetchDropUsers reads it to choose
                // the progress display.
                isRefresh=true;
                refresh();
            }
        });
    }

    private void refresh() {
        fetchDropUsers(1);
    }

    /**
     * Must be set before onCreateView for the first fetch to run. sendExchangeRequest also reads
     * it, for the dropBowlId.
     */
    public void setDropBowl(RPDropBowl dropBowl) {
        this.dropBowl = dropBowl;
    }

    /**
     * Read only when deciding whether a later page may be appended; see the condition in
     * onAPIResponse.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public void onAPIResponse(boolean onSuccess, String response, int errorCode, int wsIndex) {
        dismissProgressDialog();
        if (onSuccess) {
            switch (wsIndex) {

                case -24: {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optBoolean returns false when the key is absent, so a reply without
                        // hasError is handled as a success.
                        boolean hasError = jsonObject.optBoolean("hasError");
                        String errorMessage = jsonObject.optString("message");
                        rl_progressBarContainer.setVisibility(View.INVISIBLE);
                        if(!hasError){
                            JSONObject jsonModelObject = jsonObject.getJSONObject("model");
                            if(jsonModelObject != null){
                                JSONArray jsonDropBowlUsers = jsonModelObject.optJSONArray("dropBowlUsers");
                                String searchText = jsonModelObject.optString("searchText");
                                // optInt returns 0 if pageNo is missing, which makes the page-size
                                // arithmetic below come out negative for that reply.
                                currentPage = jsonModelObject.optInt("pageNo");
                                // pages hold 6 users each
                                int curSize = (currentPage-1) * 6 + jsonDropBowlUsers.length();
                                // Page 1 empties the list and drops the adapter, also from the
                                // view, so the check below always passes and a fresh adapter is
                                // built for a page with users; an empty page shows none.
                                if(currentPage == 1){
                                    rl_carousalContainer.removeAllViews();
                                    rippleUsers.clear();
                                    rpDropBowlCardAdapter=null;
                                    rv_rippleCards.setAdapter(null);
                                }
                                // Example: page 3 brings 4 users, so curSize = 2*6+4 = 16. If the
                                // adapter holds 12 and totalCount is at least 16, the users are
                                // appended. If the same page arrives again, the adapter already
                                // holds 16, 16>16 fails, and the page is skipped.
                                if(curSize==0 || rpDropBowlCardAdapter==null || (curSize>rpDropBowlCardAdapter.getItemCount() && curSize<=totalCount)) {
                                    if (jsonDropBowlUsers != null) {
                                        for (int i = 0; i < jsonDropBowlUsers.length(); i++) {
                                            RPRippleUser rpRippleUser = new RPRippleUser(jsonDropBowlUsers.getJSONObject(i));
                                            // A rippleUserId that is not numeric throws
                                            // NumberFormatException. The outer catch swallows it,
                                            // and the rest of that page is not added.
                                            Boolean contactPresentLocal = databaseHelper.checkContactRippleUser(Integer.parseInt(rpRippleUser.getRippleUserId()));
                                            rpRippleUser.setIsContactPresentLocally(contactPresentLocal);
                                            rippleUsers.add(rpRippleUser);
                                        }
                                        if (currentPage == 1) {
                                            if(curSize!=0) {
                                                // A fresh layout manager is made for each non-empty
                                                // first page. Both the endless listener and the
                                                // tutorial anchor lookups depend on it.
                                                rippleCardlayoutManager = new LinearLayoutManager(getContext());
                                                rv_rippleCards.setLayoutManager(rippleCardlayoutManager);
                                                if(rpDropBowlCardAdapter==null) {
                                                    rpDropBowlCardAdapter = new RPDropBowlCardAdapter(getContext(), rippleUsers, showExchange);
                                                    rpDropBowlCardAdapter.setOnItemClickListener(this);
                                                    rv_rippleCards.setAdapter(rpDropBowlCardAdapter);
                                                    rv_rippleCards.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) rv_rippleCards.getLayoutManager()) {
                                                        @Override
                                                        public void onLoadMore(final int page, int totalItemsCount) {
                                                            // The fetch is posted to a Handler, so it runs after
                                                            // the current scroll callback has returned. It uses
                                                            // the page number supplied by the listener.
                                                            new Handler().post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    fetchDropUsers(page);
                                                                }
                                                            });
                                                        }
                                                    });


                                                    rpDropBowlCardAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        } else {
                                                // Example: the list held 12 users and 4 arrive.
                                                // rippleUsers.size() is now 16, so the insert is
                                                // reported as starting at 12 with a length of 4.
                                                int curSize_before = rippleUsers.size() - jsonDropBowlUsers.length();
                                                rpDropBowlCardAdapter.notifyItemRangeInserted(curSize_before, jsonDropBowlUsers.length());
                                                rpDropBowlCardAdapter.notifyDataSetChanged();
                                            }

                                    }
                                    if(rippleUsers!=null && rippleUsers.size() > 0) {
                                    }
                                }
                            }
                            // Tutorial entries are queued after the first successful list
                            // response, and the 3-second show loop is (re)started here.
                            if (!tutorialsQueued) {
                                tutorialsQueued = true;
                                addToTutorialArray();
                            }
                            // Clearing any pending post first means repeated list replies do not
                            // stack several loops on this handler.
                            tutorialHandler.removeCallbacks(tutorialRunnable);
                            tutorialHandler.postDelayed(
                                    tutorialRunnable,3000);
                        }
                        isPaginating=false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // The alert text is chosen only by hasError. The server message is not shown.
                case -13: {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean hasError = jsonObject.optBoolean("hasError");
                        String errorMessage = jsonObject.optString("message");
                        if(hasError) {
                            RPUtility.showAlertDialog(getActivity(), getResources().getString(R.string.exchange_request_not_sent));
                        }else{
                            RPUtility.showAlertDialog(getActivity(), getResources().getString(R.string.exchange_request_sent));
                        }
                        dismissProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } else {
            RPUtility.showAlertDialog(getActivity(),getResources().getString(R.string.could_not_fetch_cards));
        }
    }

    /**
     * The share and members-tab steps are added immediately. The thumbnail and exchange steps may
     * retry asynchronously, so they can enter the queue later than this order suggests.
     */
    private void addToTutorialArray(){
        shareDropBowlDetailsTutorial();
        memberTabTutorial();
        showTutorialonDropbowlItemThumbnail();
        showTutorialonExchangeItem();
    }

    @Override
    public void showMore(RPRippleUser rippleUser) {
        try {
            // The intent is created once and reused. The rippleUser extra is overwritten on each
            // call. Any exception while starting the activity is only printed.
            if(cardDetailIntent == null) {
                cardDetailIntent = new Intent(getActivity(), RPRippleCardDetailsActivity.class);
            }
            cardDetailIntent.putExtra("rippleUser", rippleUser);
            startActivity(cardDetailIntent);
            getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void sendExchangeRequest(RPRippleUser rippleUser) {
        RPApplication application = (RPApplication) getActivity().getApplication();
        if (application.isOnline()) {
            showProgressDialog(getString(R.string.sending_request), true);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(basicNameValuePair);
            BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("rippleUserId", rippleUser.getRippleUserId());
            nameValuePairs.add(basicNameValuePair1);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).sendExchangeRequest(-13, nameValuePairs, header, this);
        }
    }

    @Override
    public void showSkills(RPRippleUser rpRippleUser) {
        // Opens the same detail screen as showMore, with an extra that asks for the skills tab.
        if(cardDetailIntent == null) {
            cardDetailIntent = new Intent(getActivity(), RPRippleCardDetailsActivity.class);
        }
        cardDetailIntent.putExtra("rippleUser", rpRippleUser);
        cardDetailIntent.putExtra("showSkillTab", true);
        startActivity(cardDetailIntent);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * Spinner style is used, so the progress and max values set here are not drawn.
     */
    private void showProgressDialog(String message, boolean isCancelable) {
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    public void search(String searchString) {
        // Unchanged text does nothing. Changed text triggers a page-1 fetch, and its reply clears
        // and rebuilds the list.
        if(!this.searchString.equals(searchString)) {
            this.searchString = searchString;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    currentPage = 1;
                    fetchDropUsers(currentPage);
                }
            });
        }
    }

    @Override
    public void onDismiss() {
    }

    private void dismissProgressDialog() {
        // Called at the start of every API reply. It hides both the dialog and the inline progress
        // container, and stops the swipe spinner.
        progressBar.dismiss();
        rl_progressBarContainer.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void setShowExchange(boolean isOwnDropBowl) {
        // Read only when a page-1 reply builds the adapter, so it must be set before that reply
        // arrives.
        this.showExchange = isOwnDropBowl;
    }

    @Override
    public void onShow() {

    }

    public void showProgressBar() {
        // Shows the inline progress container and hides the carousel container, without starting
        // any request.
        rl_progressBarContainer.setVisibility(View.VISIBLE);
        rl_carousalContainer.setVisibility(View.GONE);
    }

    @Override
    public void onContactClick(RPRippleUser rpRippleUser) {
        // A contact tap opens the same detail screen as showMore.
        showMore(rpRippleUser);
    }
    /**
     * The anchor is the first completely visible card. Until rippleCardlayoutManager exists, which
     * happens only for a non-empty first page, it retries.
     */
    public  void showTutorialonDropbowlItemThumbnail(){
        if(rv_rippleCards!=null && rippleCardlayoutManager!=null && rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition())!=null){
            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.DROP_BOWL_CARD_HEADING));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.MEMBERS_THUMBNAIL_SUB_HEAD));
            rpTutorialModel.setPadding(5);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setViewId(R.id.thumbnail_icon);
            rpTutorialModel.setConstant("drop_bowl_detail_2");
            rpTutorialModel.setView(null);
            // The step carries a view id and a null view. rpTutorial.dynamicView is pointed at the
            // first fully visible card, the same anchor the idle scroll listener keeps up to date.
            rpTutorial.dynamicView=rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
            rpTutorial.addTutorials(rpTutorialModel);
        }else{
            // card not laid out yet, retry shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A closed screen's fragment has no resources to build the step from.
                    if (isAdded()) {
                        showTutorialonDropbowlItemThumbnail();
                    }
                }
            },1000);
        }
    }
    public void shareDropBowlDetailsTutorial() {
            // Without the explore host there is no shareMenuItem to point at, so no share step is
            // queued.
            if (rpDropBowlExploreActivity == null) {
                return;
            }
            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.SHARE_DROP_BOWL));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.SHARE_DROP_BOWL_SUB_HEAD));
            rpTutorialModel.setPadding(20);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setConstant("drop_bowl_detail_6");
            rpTutorialModel.setView(rpDropBowlExploreActivity.shareMenuItem.getActionView());
            rpTutorial.addTutorials(rpTutorialModel);

    }
    private void showTutorialonExchangeItem() {
        if(rv_rippleCards!=null && rippleCardlayoutManager!=null && rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition())!=null){
            // The step is added only when the first card's exchange icon is visible. If that icon
            // is hidden, nothing is added and no retry is scheduled.
            if (rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView.findViewById(R.id.iv_exchange).getVisibility() == View.VISIBLE) {
                RPTutorialModel rpTutorialModel = new RPTutorialModel();
                rpTutorialModel.setHeading(getResources().getString(R.string.SEND_REQUEST_TUTORIAL));
                rpTutorialModel.setSubHeading(getResources().getString(R.string.SEND_REQUEST_SUB_HEAD));
                rpTutorialModel.setPadding(8);
                rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
                rpTutorialModel.setShown(false);
                rpTutorialModel.setOrder(1);
                rpTutorialModel.setViewId(R.id.iv_exchange);
                rpTutorialModel.setConstant("drop_bowl_detail_7");
                rpTutorialModel.setView(null);
                rpTutorial.dynamicView=rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
                rpTutorial.addTutorials(rpTutorialModel);
            }
        }else{
            // This retries every second under the same conditions as the thumbnail step, logging
            // each attempt.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showTutorialonExchangeItem();
                    }
                    Log.e("ExchangeItem","running ");
                }
            },1000);
        }
    }


    public  void  memberTabTutorial(){
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.MEMBERS_TUTORIAL_HEADING));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.MEMBERS_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_dowl_detail_1");
        // The members view is looked up in the host activity, not in this fragment's layout.
        // findViewById returns null when the host has no such view.
        rpTutorialModel.setView(getActivity().findViewById(R.id.ll_members));
        rpTutorial.addTutorials(rpTutorialModel);
    }


    // shows pending tutorials whenever the list is idle, every 3 seconds
    private Runnable tutorialRunnable=new Runnable() {
        @Override
        public void run() {
            // The tutorial is shown only while the list is idle. The loop reschedules itself
            // either way and stops only through removeCallbacks.
            if(rv_rippleCards !=null &&rv_rippleCards.getScrollState()==RecyclerView.SCROLL_STATE_IDLE) {
                rpTutorial.showTutorial();
                // Once this is set, checkVisibility(true) no longer posts the loop. Only a list
                // reply reposts it.
                isRunning=true;
            }
            tutorialHandler.postDelayed(
                    tutorialRunnable,3000);

            Log.e("DropBowlMember Status","running ");
        }
    };

    /**
     * false cancels the pending loop on the current handler. true builds a new handler and posts
     * the loop, but only if the tutorial has never been shown. Example: shown once, then stopped
     * with false; a later true leaves the loop stopped until the next list reply.
     */
    public void checkVisibility(boolean upcomeEvents) {
        if(!upcomeEvents){
            if(tutorialHandler!=null &&tutorialRunnable!=null){
                tutorialHandler.removeCallbacks(
                        tutorialRunnable);
                Log.e("DropBowlMember Status","Stopped ");
            }
        }else {
            if (isRunning)
                return;
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(
                    tutorialRunnable,3000);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the loop so it no longer runs against a destroyed view. Resetting tutorialsQueued
        // lets a recreated view queue its steps again.
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
        tutorialsQueued = false;
        super.onDestroyView();
    }
}
