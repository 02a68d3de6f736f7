/*
 * Shows the signed-in user's drop bowls in an endless, swipe-to-refresh list that can be filtered
 * by search text. Each load first requests a count (API index 21), and a non-zero count then
 * starts page requests (index 22) from page 1. The endless list asks for further pages through
 * loadData, using the shared currentPage. When offline, the last saved page-1 response is shown
 * instead and page loading is retried every RETRY_INTERVAL. A tutorial step for the parent's admin
 * tab is registered and shown again on a repeating timer that checkVisibility starts and stops.
 */
package com.belrinia.fragments.dropbowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.RPDropBowlBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the network observer, the adapter's click and explore callback, the endless list's
 * listener and the tab's search target all at once, so every response and UI event funnels into
 * the shared paging state below.
 */
public class MineDropBowlsFragment extends Fragment implements
        APIObserver, RPTutorialObserver, RPDropBowlBaseAdapter.OnExploreListener, View.OnClickListener,
        View.OnLongClickListener, RPTutorialDismissListener, RPEndlessListView.EndlessListener, RPTabListener {

    private View rootView;
    private ViewPager viewPager;
    private RPApplication application;
    private RPDatabaseHelper databaseHelper;
    /**
     * Page number sent with the next page request: it is set from the server's pageNo, then
     * incremented after a non-empty page, so a page-1 reply with items leaves it at 2.
     */
    private int currentPage = 1;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar progressBar;

    private ArrayList<RPDropBowl> dropBowlsArrayList = new ArrayList<RPDropBowl>();
    private RPDropBowlBaseAdapter dropBowlAdapter;

    private static final String MY_DROP_BOWLS_TAG = "myDropBowls";
    private static final String MY_DROP_BOWLS_COUNT_TAG = "myDropBowlsCount";
    private static final int RESPONSE_DONT_ADD_TO_DB_CODE = 999;

    /**
     * True during a swipe refresh, so the centre progress bar stays hidden while the swipe spinner
     * shows; dismissLoadingIndicators and each page response clear it.
     */
    private boolean isRefresh;

    private RPEndlessListView dropBowlsListView;
    private int totalItems;
    private static final int ITEMS_PER_PAGE = 6;

    public RPTutorial rpTutorial;

    /**
     * Starts empty rather than null because search() calls equals on it.
     */
    private String searchString = "";

    /**
     * Parent fragment, used only to find the admin tab view that the tutorial step points at.
     */
    private RPDropBowlsFragment rpDropBowlsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_drop_bowl_list, null);
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getActivity()
                .getApplicationContext());
        // The cast requires this fragment to be nested inside an RPDropBowlsFragment; any other
        // parent throws ClassCastException here.
        rpDropBowlsFragment = (RPDropBowlsFragment) getParentFragment();
        initUI();
        initializeListerners();
        // Posting defers the first count request to a later main-thread message, after view
        // creation has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getMyDropBowlsCount();
            }
        });
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.scrollToPosition(null);
        rpTutorial.screenVisible(false);
        tutorialHandler = new Handler();
        // The first tutorial run happens RETRY_INTERVAL (3000 ms) after the view is created.
        tutorialHandler.postDelayed(tutorialRunnable,RETRY_INTERVAL);
        // Runs after rpTutorial is created, because adminTabTutorial adds its step to that
        // instance.
        adminTabTutorial();

        return rootView;
    }

    private void initUI() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.drop_bowl_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);
        dropBowlsListView = (RPEndlessListView) rootView
                .findViewById(R.id.drop_bowl_listview);
        dropBowlsListView.setDivider(null);
        dropBowlsListView.setDividerHeight(0);
        // The adapter is built over dropBowlsArrayList, so clearing that list and notifying
        // empties the shown rows.
        dropBowlAdapter = new RPDropBowlBaseAdapter(getContext(), dropBowlsArrayList, this, this,dropBowlsListView);
        dropBowlAdapter.setOnExploreCallBack(this);
        dropBowlsListView.setLoadingView(R.layout.layout_loading);
        dropBowlsListView.setAdapter(dropBowlAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.marker_progress);
    }

    private void initializeListerners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // The endless list calls loadData when it needs another page and retry to start over.
        dropBowlsListView.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Stops the offline retry loop so it cannot touch this fragment's views after they are
        // gone.
        retryHandler.removeCallbacks(retryRunnable);
        super.onDestroyView();
    }

    /**
     * Used by both swipe-to-refresh and retry(): it shows the swipe spinner, marks a refresh, and
     * restarts from the count request.
     */
    public void refreshContent() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                isRefresh = true;
                getMyDropBowlsCount();
            }
        });
    }

    /**
     * Requests the number of the user's drop bowls matching the current search text,
     * or shows the cached list when offline.
     */
    private void getMyDropBowlsCount() {

        try {
            // Drops outstanding requests under the thumbnail tag before the list is reloaded.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).
                    cancelVolleyTask("thumbnail_cancel_tag");
            if (application.isAppOnline()) {
                // The list stays hidden until the page response (case 22) or an error path makes
                // it visible again.
                dropBowlsListView.setVisibility(View.INVISIBLE);
                if (!isRefresh)
                    progressBar.setVisibility(View.VISIBLE);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair searchTextPair = new BasicNameValuePair("searchText",
                        searchString);
                nameValuePairs.add(searchTextPair);

                Map<String, String> header = RPUtility.getHeader(getActivity()
                        .getApplicationContext());
                // Index 21 routes the reply to the count branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext())
                        .countOfMyDropBowls(21,
                                nameValuePairs, header, MY_DROP_BOWLS_COUNT_TAG, this);
            } else {
                showCachedDropBowls();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Keeps the list from staying hidden when building the request throws.
            dropBowlsListView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void loadData() {
        // Waits 1000 ms before requesting currentPage, which the last page response has already
        // advanced.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getMyDropBowls(currentPage, false);
            }
        }, 1000);

    }

    /**
     * Requests one page of the user's drop bowls; when offline, shows the cached
     * list and tries again after a delay.
     *
     * @param pageNo
     * @param isRetry
     */
    private void getMyDropBowls(int pageNo, boolean isRetry) {

        try {
            if (application.isAppOnline()) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair pageNoPair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
                nameValuePairs.add(pageNoPair);
                NameValuePair searchTextPair = new BasicNameValuePair("searchText",
                        searchString);
                nameValuePairs.add(searchTextPair);

                Map<String, String> header = RPUtility.getHeader(getActivity()
                        .getApplicationContext());
                VolleyHelper.getInstance(getActivity().getApplicationContext())
                        .getMyDropBowls(22,
                                nameValuePairs, header, MY_DROP_BOWLS_TAG, this);
            } else {
                // Removing before posting keeps at most one retry pending; the retry calls this
                // method again, so while still offline it reschedules itself every 3000 ms.
                showCachedDropBowls();
                retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, RETRY_INTERVAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAPIResponse(boolean success, String response,
                              int responseCode, int apiIndex) {
        // Branches only on apiIndex: success and responseCode are ignored, and the body is parsed
        // in every case.
        switch (apiIndex) {
            case 21:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        // A new count always starts the listing again from page 1.
                        currentPage = 1;
                        totalItems = obj.optInt("count");
                        dropBowlAdapter.setTotalDropBowlCount(totalItems);
                        // A count of zero sends no page request and only stops the spinners.
                        if (totalItems > 0) {
                            getMyDropBowls(currentPage, false);
                        } else {
                            dismissLoadingIndicators();
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().
                                getString(R.string.could_not_fetch_drop_bowls));
                        dismissLoadingIndicators();
                        dropBowlsListView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingIndicators();
                    dropBowlsListView.setVisibility(View.VISIBLE);
                }
                break;
            case 22:
                // Made visible before parsing so that error and exception paths also show the
                // list.
                dropBowlsListView.setVisibility(View.VISIBLE);
                try {
                    isRefresh = false;
                    dismissLoadingIndicators();

                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        JSONArray jsonArray = obj.optJSONArray("dropBowls");
                        currentPage = obj.optInt("pageNo");
                        // Page 1 replaces the whole list, and its raw response is saved under the
                        // key that showCachedDropBowls reads; later pages are never saved.
                        if (currentPage == 1) {
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                            RPUtility.saveValue(getContext(), "cached_my_dropbowls", response);
                        }
                        // Items are gathered as Objects because addNewData takes a list of Object.
                        ArrayList<Object> dropBowlList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                            dropBowlList.add(dropBowl);
                        }
                        // currentPage moves on only when items came back; for example, a page 3
                        // reply with 4 items sets it to 3 and then 4, while an empty page 3 leaves
                        // it at 3.
                        if (dropBowlList.size() > 0) {
                            dropBowlsListView.addNewData(dropBowlList);
                            currentPage++;
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().
                                getString(R.string.could_not_fetch_drop_bowls));
                        dismissLoadingIndicators();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingIndicators();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void OnExplore(int leftMargin) {
    }

    @Override
    public void onClick(View v) {
        // With no active search text, the search bar is hidden before leaving this screen.
        if (searchString == null || searchString.isEmpty()) {
            ((RPTabActivity) getActivity()).hideSearch();
        }
        RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        Intent intent = new Intent(getActivity(), RPDropBowlExploreActivity.class);
        // The drop bowl is read from the tag on the row's picture view, so the adapter must set
        // that tag on every row.
        intent.putExtra("dropBowl", (RPDropBowl) v.findViewById(R.id.iv_drop_bowl_pic).getTag());
        // Request code 9999 is the one onActivityResult checks.
        startActivityForResult(intent, 9999);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Shared by every finishing path: it clears the refresh flag and hides both the centre
     * progress bar and the swipe spinner.
     */
    private void dismissLoadingIndicators() {
        isRefresh = false;
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result carrying refresh=true makes the tab activity reload the drop bowl
        // screens; any other result changes nothing here.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            boolean refreshNeed = data.getBooleanExtra("refresh", false);
            if (refreshNeed)
                ((RPTabActivity) getActivity()).refreshDropbowlScreens();
        }
    }

    /**
     * search string
     * @param searchString
     */
    @Override
    public void search(String searchString) {
        // Text equal to the current search is ignored, so repeating the same query sends no new
        // requests.
        if (!this.searchString.equals(searchString)) {
            this.searchString = searchString;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Reset here as well as in the count reply, so no page request made before
                    // that reply can carry an old page number.
                    currentPage = 1;
                    getMyDropBowlsCount();
                }
            });
        }
    }

    private void showCachedDropBowls() {
        // Reads the page-1 response saved by case 22; with nothing saved, the list keeps its
        // current state and visibility.
        String response = RPUtility.getValue(getContext(), "cached_my_dropbowls");
        dismissLoadingIndicators();
        if(response!=null && !response.isEmpty()) {
            dropBowlsListView.setVisibility(View.VISIBLE);
            try {
                isRefresh = false;
                dismissLoadingIndicators();

                JSONObject jsonObject = new JSONObject(response);
                boolean error = jsonObject.optBoolean("hasError");
                String message = jsonObject.optString("message");
                if (!error) {
                    JSONObject obj = jsonObject.getJSONObject("model");
                    JSONArray jsonArray = obj.optJSONArray("dropBowls");
                    // Taken from the cached page-1 reply and not incremented, so after an offline
                    // fallback it is 1 and the next retry asks for page 1 again.
                    currentPage = obj.optInt("pageNo");
                    // Same parsing as case 22, except that the cache is not written again.
                    if (currentPage == 1) {
                        dropBowlsArrayList.clear();
                        dropBowlAdapter.notifyDataSetChanged();
                    }
                    ArrayList<Object> dropBowlList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                        dropBowlList.add(dropBowl);
                    }
                    if (dropBowlList.size() > 0) {
                        dropBowlsListView.addNewData(dropBowlList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void retry() {
        refreshContent();
    }

    @Override
    public void onComplete(int position, boolean iscomplete, String usageID) {
    }

    @Override
    public String getSearchString() {
        return searchString;
    }
    /**
     * One interval serves both the offline retry and the tutorial repeat.
     */
    private static final int RETRY_INTERVAL = 3000;
    private Handler tutorialHandler;
    /**
     * Final and built at construction, so onDestroyView can always remove the retry from it.
     */
    private final Handler retryHandler = new Handler();
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            getMyDropBowls(currentPage, true);
        }
    };
    // Shows the tutorial and reschedules itself while the tutorial exists
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if(rpTutorial !=null) {
                rpTutorial.showTutorial();
                // Each run schedules the next one, so the tutorial is shown every 3000 ms until
                // checkVisibility removes the callback.
                tutorialHandler.postDelayed(tutorialRunnable,RETRY_INTERVAL);
                Log.e("AdminDropBowl Status","running ");
            }
        }
    };

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    /**
     * Returns the live row for a visible position, otherwise a new row from the adapter that is
     * not attached to the list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // For example, with first visible position 4 and 3 children the visible range is 4 to 6:
        // position 5 maps to child 1 and position 8 goes to the adapter.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Called with the fragment's visibility, and starts or stops the tutorial timer to match it.
     */
    public void checkVisibility(boolean isVisibl)
    {
        if(isVisibl)
        {
        // Made lazily because this can be called before onCreateView has created the handler.
        if (tutorialHandler == null)
            tutorialHandler = new Handler();
        // Removing first keeps only one repeating chain when this is called several times while
        // visible.
        tutorialHandler.removeCallbacks(tutorialRunnable);
        tutorialHandler.postDelayed(tutorialRunnable,RETRY_INTERVAL);
        }
        else if(tutorialHandler!=null && tutorialRunnable!=null)
        {
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("AdminDropBowl Status","Stopped ");
        }
    }
    /**
     * Registers a single, not-yet-shown tutorial step, order 1, pointing at the parent's admin tab
     * view.
     */
    public void adminTabTutorial()
    {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.ADMIN_TUTORIAL_HEAD));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.ADMIN_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_step_5");
        // The parent fragment's view must already exist here; if it does not, getView returns null
        // and this line throws.
        rpTutorialModel.setView(rpDropBowlsFragment.getView().findViewById(R.id.ll_admin_tab));
        rpTutorial.addTutorials(rpTutorialModel);
    }
}
