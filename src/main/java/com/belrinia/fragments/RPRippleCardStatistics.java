/*
 * Shows statistics in a tab: a header of user totals sits above a paged list of per-bowl
 * statistics, with a step-by-step tutorial overlay on top. Loading runs in two stages.
 * getUserStatistics requests the totals (index 28), and that response works out the page count
 * and, when any bowls exist, requests page one of the list (index 29). Load-more taps then append
 * further pages to the same shared list. Each successful online response is stored in the
 * database, and when offline loadAndShowFromDB replays both stored responses through onAPIResponse
 * with a flag that skips storing them again. The tutorial waits for the first layout pass with
 * height, then three seconds, and then shows steps whose position is saved between visits.
 */
package com.belrinia.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPDropBowlStatistics;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.tutorial.RPTutorialDialogFragment;
import com.belrinia.uicontrols.RPDropBowlStatisticsAdapter;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.PullDownToRefreshListView;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPSquareProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this class implements dropbowl's statistics
 * 
 */
public class RPRippleCardStatistics extends Fragment implements
		APIObserver,
		PullDownToRefreshListView.PullToRefreshListener, View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener,
		RPTutorialDialogFragment.OnDialogActionPerformed, DialogInterface.OnCancelListener {

	/**
	 * Volley tag of the dropbowl statistics request
	 */
	public static final String TAG_DROP_BOWL_STATS = "tagDropBowlStats";

	/**
	 * Volley tag for the totals request, so that a new refresh can cancel one still in flight.
	 */
	private static final String TAG_USER_STATS = "tagUserStats";

	/**
	 * to track whether user stats or dropbowl stats
	 */
	private static final int TYPE_USER_STATISTICS = 1;
	private static final int TYPE_DROP_BOWL_STATISTICS = 2;
	/**
	 * Passed as cacheFlag when stored JSON is replayed; responses carrying it are not written back
	 * to the database and do not step currentPage back on failure.
	 */
	private static int RESPONSE_DONT_ADD_TO_DB_CODE = 999;
	/**
	 * this handler object is used to delay the start of the tutorials
	 */
	private final Handler handler = new Handler();
	/**
	 * define the fixed count of data for each page
	 */
	private final int ITEMS_PER_PAGE = 6;
	/**
	 * this adapter shows the dropBowlStatistics from server
	 */
	private RPDropBowlStatisticsAdapter dropBowlStatisticsAdapter;
	/**
	 * this variable hold the count of dropBowl
	 */
	private double dropBowlCount = 0;
	/**
	 * this variable hold the totalPages of dropBowl
	 */
	private int totalPages = 1;
	/**
	 * this variable hold the currentPage count
	 */
	private int currentPage = 1;
	/**
	 * hold the items of dropbowl statistics from server
	 */
	private ArrayList<RPDropBowlStatistics> dropBowlStatisticsList = new ArrayList<RPDropBowlStatistics>();
	/**
	 * Define the root view of this fragment
	 */
	private View rootView;
	/**
	 * Define the listview to show stats list
	 */
	private PullDownToRefreshListView statisticsListView;
	/**
	 * to maintain current application instance
	 */
	private RPApplication application = null;
	/**
	 * Define the reference of RPDatabaseHelper()
	 */
	private RPDatabaseHelper databaseHelper = null;

	/**
	 * Overlay shown while the totals or removal requests run; their responses hide it.
	 */
	private RelativeLayout progressBar;

	/**
	 * Stats header inflated by the first successful totals response; getUserStatistics detaches it
	 * at each online reload so that the next response adds it again.
	 */
	private View headerView;
	/**
	 * Checks whether the tutorials have been completed or not.
	 */
	private boolean isTutorialsCompleted = false;

	/**
	 * Indicates currentTutorialID.
	 */
	private int currentTutorialID = 0;
	/**
	 * to determine the status of dialog, safe to show or not. do not show
	 * dialog when user changes tab immediately.
	 */
	private boolean isSafeToShowTutorial = false;

	/**
	 * this tells that tutorial currently running which preventing get called
	 * multiple times.
	 */
	private boolean isTutorialLaunched = false;

	/**
	 * to store the activity dialog object
	 */
	private RPTutorialDialogFragment rpTutorialDIalogFragment;

	/**
	 * Spinner in the load-more footer, shown in place of the text while a page is being fetched.
	 */
	private ProgressBar pbLoadMoreProgress;

	/**
	 * Tappable load-more text; onClick routes its id to onPagination.
	 */
	private RPCustomTextView tvLoadMoreView;

	/**
	 * Footer row holding the spinner and the text; resetLoadMore decides whether it is visible.
	 */
	private View tvLoadMoreLayout;

	/**
	 * Life cycle methods, when it creates the this class
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RPUtility.CCDisplayLog("life RPRippleCardStatistics onCreate");
		// The adapter wraps the same list instance that the responses fill, so
		// notifyDataSetChanged is enough to show new rows; the list is only ever cleared, never
		// replaced.
		dropBowlStatisticsAdapter = new RPDropBowlStatisticsAdapter(
				dropBowlStatisticsList, RPRippleCardStatistics.this);
		databaseHelper = RPDatabaseHelper
				.getInstance(getActivity().getApplicationContext());
		((RPTabActivity)getActivity()).setHeader(getString(R.string.statistics));
		dropBowlStatisticsList.clear();
		 
		GoogleAnalyticsHelper.trackScreens(getActivity(),
				"Ripple Statistics Screen");
		 
	}

	/**
	 * Life cycle methods, when it create the view of the fragment
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		RPUtility.CCDisplayLog("life RPRippleCardStatistics onCreateView");
		// The view must be inflated before initUI looks up its children, and initUI must run
		// before any load touches the list or the progress overlay.
		rootView = inflater.inflate(R.layout.fragment_ripple_card_statistics,
				null);
		initUI();
		// Must be set before getUserStatistics, which checks the online state through it.
		application = (RPApplication) getActivity().getApplication();
		/*
		 * Handling refresh in every tab.
		 */
		if (getActivity() != null
				&& ((RPTabActivity) getActivity()).getCurrentTab() == 5) {
			getUserStatistics(true);
		} else {
			getUserStatistics(false);
		}
		// Set after the load starts so that a later global layout pass may launch the tutorial.
		isSafeToShowTutorial = true;
		return rootView;
	}

	/**
	 * Handling refresh in every tab.
	 * 
	 * @param hidden
	 *            condition
	 */
	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
		RPUtility.CCDisplayLog("life RPRippleCardStatistics onHiddenChanged");
		/*
		 * Handling refresh in every tab.
		 */
		if (!hidden && getActivity() != null
				&& ((RPTabActivity) getActivity()).getCurrentTab() == 5) {
			GoogleAnalyticsHelper.trackScreens(getActivity(),
					"Ripple Statistics Screen");
			// The totals response adds headerView only when the header count is exactly 1, so a
			// count of 1 here means the header was never filled or was detached by a reload; only
			// then does returning to the tab load again.
			if (statisticsListView != null
					&& statisticsListView.getHeaderViewsCount() == 1) {
				getUserStatistics(true);
			}
		}
		// Tutorials may show only while this fragment is tab 5 and visible; hiding it clears the
		// flag so that a pending delayed start will not open over another tab.
		if (((RPTabActivity)getActivity()).iamTheCurrentTab(5)) {
			if(!hidden) {
				isSafeToShowTutorial = true;
				initializeTutorials();
			} else {
				isSafeToShowTutorial = false;
			}
		} else {
			isSafeToShowTutorial = false;
		}
	}

	/**
	 * this method create UI of this class
	 */
	private void initUI() {
		statisticsListView = (PullDownToRefreshListView) rootView
				.findViewById(R.id.lv_stats);

		statisticsListView.setOnPullDownListener(this);
		// Scroll-driven paging is turned off and the built-in loading footer removed; further
		// pages come only from taps on the load-more footer.
		statisticsListView.removeLoadingFooter();
		statisticsListView.setAdapter(dropBowlStatisticsAdapter);
		statisticsListView.setPaginate(false);

		tvLoadMoreLayout = LayoutInflater.from(rootView.getContext()).inflate(
				R.layout.layout_load_more, null);
		tvLoadMoreView = (RPCustomTextView) tvLoadMoreLayout
				.findViewById(R.id.tv_load_more);
		pbLoadMoreProgress = (ProgressBar) tvLoadMoreLayout
				.findViewById(R.id.pb_load_more_progress);
		// Hidden until resetLoadMore finds that more pages can be fetched.
		showLoadMoreLayout(false);
		statisticsListView.addFooterView(tvLoadMoreLayout);
		tvLoadMoreView.setOnClickListener(this);

		progressBar = (RelativeLayout) rootView
				.findViewById(R.id.statistics_progressBar);

		// An invisible footer made from the header layout pads the bottom of the list.
		final View footerView = getActivity().getLayoutInflater().inflate(
				R.layout.search_header_view, null);
		footerView.setVisibility(View.INVISIBLE);
		statisticsListView.addFooterView(footerView);
	}

	@Override
	public void onPullDownRefreshData(final int id) {
		// Restarts from page one; the id argument is not used.
		currentPage = 1;
		getUserStatistics(true);
	}

	@Override
	public void onPagination(int page) {
		// Fetches the next page only when there is more than one page, the last page is not yet
		// loaded and the list already has rows. For example, 13 bowls give 3 pages, so at
		// currentPage 1 this moves to 2 and requests page 2. currentPage is advanced before the
		// request, so the failure paths step it back.
		if (totalPages > 1 && totalPages != currentPage
				&& dropBowlStatisticsList.size() > 0) {
			showLoadMoreLoading(true);
			currentPage++;
			getDropBowlsStats(currentPage);
		} else {
			resetPullToRefresh();
		}
	}

	@Override
	public void onClick(final View view) {
		// The remove button carries its RPDropBowl in its view tag; load more reuses onPagination,
		// whose page argument is ignored.
		switch (view.getId()) {
		case R.id.ib_remove_card:
			removeCardFromDropBowl((RPDropBowl) view.getTag());
			break;
		case R.id.tv_load_more:
			onPagination(0);
			break;
		}
	}

	/**
	 * Call add_remove_card_fromDropBowl API to remove card from dropBowl
	 */
	private void removeCardFromDropBowl(final RPDropBowl rpDropBowl) {
		// Sends index 26 with addCard set to 0; a successful response reloads the totals and the
		// list from page one.
		if (application.isOnline()) {
			progressBar.setVisibility(View.VISIBLE);
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			final BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
					"dropBowlId", rpDropBowl.getDropBowlId());
			nameValuePairs.add(basicNameValuePair);
			final BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"addCard", "0");
			nameValuePairs.add(basicNameValuePair1);
			final Map<String, String> header = RPUtility
					.getHeader(getActivity().getApplicationContext());
			VolleyHelper
					.getInstance(getActivity().getApplicationContext())
					.addRemoveCardFromDropBowl(
							26,
							nameValuePairs, header,
							RPRippleCardStatistics.this);
		} else {
			RPUtility.CCDisplayLog("removeCardFromDropBowl connectivityError");
			connectivityError();
		}
	}

	/**
	 * Call the user statistics API, or load the stored statistics when offline
	 */
	public void getUserStatistics(final boolean showProgressDialog) {

		// Online, the shared list is cleared and the header detached before any request, and both
		// tags are cancelled so that a late page response from an older load cannot append to the
		// fresh list.
		if (application.isAppOnline()) {
			progressBar.setVisibility(View.VISIBLE);
			dropBowlStatisticsList.clear();
			if (headerView != null) {
				statisticsListView.removeHeaderView(headerView);
			}
			dropBowlStatisticsAdapter.notifyDataSetChanged();

			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.cancelVolleyTask(TAG_USER_STATS);
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.cancelVolleyTask(TAG_DROP_BOWL_STATS);
			final Map<String, String> header = RPUtility
					.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.getUserStatistics(
							28,
							header, TAG_USER_STATS,
							RPRippleCardStatistics.this);
		} else {
			// Offline, the stored totals and stored page are shown instead.
			loadAndShowFromDB();
		}
	}

	/**
	 * Only an earlier page request is cancelled here; pageNo counts from 1 and searchText is sent
	 * empty.
	 */
	private void getDropBowlsStats(final int pageNo) {
		if (application.isAppOnline()) {
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.cancelVolleyTask(TAG_DROP_BOWL_STATS);

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			final BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
					"pageNo", String.valueOf(pageNo));
			nameValuePairs.add(basicNameValuePair);
			final BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"searchText", "");
			nameValuePairs.add(basicNameValuePair1);
			final Map<String, String> header = RPUtility
					.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.getDropBowlStatistics(
							29,
							nameValuePairs, header, TAG_DROP_BOWL_STATS,
							RPRippleCardStatistics.this);
		} else {
			// Undoes the advance made by onPagination, never going below page 1, so that the same
			// page is requested again next time.
			if (currentPage > 1) {
				currentPage--;
			}
			resetPullToRefresh();
		}
	}

	@Override
	public void onAPIResponse(final boolean status, final String httpResult,
			final int cacheFlag, final int apiIndex) {

		RPUtility.CCDisplayLog("Response: " + httpResult);
		// All three request indexes share this callback. Each parses hasError and message and
		// shows the message through serverError when hasError is true. Any exception, including
		// one from a null or malformed body, goes to connectivityError.
		switch (apiIndex) {
		case 26:
			try {
				final JSONObject responseObject = new JSONObject(httpResult);
				final boolean hasError = responseObject.optBoolean("hasError");
				final String message = responseObject.optString("message");
				progressBar.setVisibility(View.INVISIBLE);
				if (!hasError) {
					// On success the totals and page one are reloaded, so the removed bowl drops
					// out of the list.
					currentPage = 1;
					getUserStatistics(false);
				} else {
					serverError(message);
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
				progressBar.setVisibility(View.INVISIBLE);
				RPUtility.CCDisplayLog("API_INDEX_ADD_REMOVE_CARD_fROM_DROP_BOWL connectivityError");
				connectivityError();
			}
			break;

		case 28:
			try {
				final JSONObject responseObject = new JSONObject(httpResult);
				final boolean hasError = responseObject.optBoolean("hasError");
				final String message = responseObject.optString("message");
				progressBar.setVisibility(View.INVISIBLE);
				if (!hasError) {

					// The denominator comes from the local contact count, not the server; for
					// example, 4 network users and 10 contacts show as 4/10.
					int totalUsers = databaseHelper.getContactCount();

					final JSONObject modelObject = responseObject
							.optJSONObject("model");
					final String networkUserCount = modelObject
							.optString("networkUsersCount");
					final String shareCount = modelObject
							.optString("shareCount");
					final String viewCount = modelObject.optString("viewCount");
					// Stored as a double so that calculatePagination divides without integer
					// truncation.
					dropBowlCount = modelObject.optInt("dropbowlCount");

					final int header = statisticsListView.getHeaderViewsCount();
					// A count of 1 means the stats header is absent, so it is built and attached;
					// otherwise the attached header's texts are only updated.
					if (header == 1) {
						headerView = getActivity().getLayoutInflater().inflate(
								R.layout.header_stats, null);
						final TextView tvUsersInNetwork = (TextView) headerView
								.findViewById(R.id.tv_users_in_your_network);
						final TextView tvNoOfTimesViewed = (TextView) headerView
								.findViewById(R.id.tv_viewed);
						final TextView tvNoOfTimesShared = (TextView) headerView
								.findViewById(R.id.tv_shared);
						tvUsersInNetwork.setText(networkUserCount + "/"
								+ totalUsers);
						tvNoOfTimesViewed.setText(viewCount);
						tvNoOfTimesShared.setText(shareCount);

						statisticsListView.addHeaderView(headerView);
					} else {
						if (headerView != null) {
							final TextView tvUsersInNetwork = (TextView) headerView
									.findViewById(R.id.tv_users_in_your_network);
							final TextView tvNoOfTimesViewed = (TextView) headerView
									.findViewById(R.id.tv_viewed);
							final TextView tvNoOfTimesShared = (TextView) headerView
									.findViewById(R.id.tv_shared);
							tvUsersInNetwork.setText(networkUserCount + "/"
									+ totalUsers);
							tvNoOfTimesViewed.setText(viewCount);
							tvNoOfTimesShared.setText(shareCount);
						}
					}
					// Adding json
					if (cacheFlag != RESPONSE_DONT_ADD_TO_DB_CODE) {
						// Saved as the latest totals for offline replay; replayed responses, which
						// carry the 999 flag, skip this.
						databaseHelper.addStatisticsJson(httpResult,
								TYPE_USER_STATISTICS, true);
					}

					// With bowls, the page count is recomputed and page one is requested. Without
					// bowls, the list is emptied and the adapter reattached, and the refresh state
					// is ended here because no page request will end it.
					if (dropBowlCount > 0) {
						totalPages = calculatePagination(dropBowlCount);
						currentPage = 1;
						dropBowlStatisticsList.clear();
						getDropBowlsStats(currentPage);
					} else {
						progressBar.setVisibility(View.INVISIBLE);
						if (dropBowlStatisticsList != null) {
							dropBowlStatisticsList.clear();
						}
						try {
							if (dropBowlStatisticsAdapter != null) {
								statisticsListView.setAdapter(dropBowlStatisticsAdapter);
								dropBowlStatisticsAdapter.notifyDataSetChanged();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						resetPullToRefresh();
					}
				} else {
					serverError(message);
				}
			} catch (final Exception ex) {
				RPUtility.CCDisplayLog("API_INDEX_GET_USER_STATS connectivityError");
				connectivityError();
			}
			break;

		case 29:
			try {
				final JSONObject responseObject = new JSONObject(httpResult);
				final boolean hasError = responseObject.optBoolean("hasError");
				final String message = responseObject.optString("message");
				if (!hasError) {
					final JSONObject modelObject = responseObject
							.optJSONObject("model");
					final JSONArray jsonArray = modelObject
							.optJSONArray("dropBowlUserStatistics");
					// Adding json
					if (cacheFlag != RESPONSE_DONT_ADD_TO_DB_CODE) {
						// The third argument is true only for page one, as it is for the totals
						// response above.
						if (currentPage == 1) {
							databaseHelper.addStatisticsJson(httpResult,
									TYPE_DROP_BOWL_STATISTICS, true);

						} else {
							databaseHelper.addStatisticsJson(httpResult,
									TYPE_DROP_BOWL_STATISTICS, false);
						}
					}
					// Rows are appended and never replaced here; clearing happens only when a load
					// restarts from page one.
					for (int i = 0; i < jsonArray.length(); i++) {
						final RPDropBowlStatistics rpDropBowlStatistics = new RPDropBowlStatistics(
								jsonArray.getJSONObject(i));
						dropBowlStatisticsList.add(rpDropBowlStatistics);

					}
					// Page one reattaches the adapter; later pages only notify it, so the rows
					// already shown stay in place.
					if (currentPage == 1) {
						statisticsListView.setAdapter(dropBowlStatisticsAdapter);
					}
					dropBowlStatisticsAdapter.notifyDataSetChanged();
				} else {
					// A failed live page steps currentPage back so that it is requested again;
					// replayed data never advanced it.
					if (currentPage > 1 && cacheFlag != RESPONSE_DONT_ADD_TO_DB_CODE) {
						currentPage--;
					}
					serverError(message);
				}
			} catch (final Exception ex) {
				if (currentPage > 1 && cacheFlag != RESPONSE_DONT_ADD_TO_DB_CODE) {
					currentPage--;
				}
				RPUtility.CCDisplayLog("API_INDEX_GET_DROP_BOWL_STATS connectivityError");
				connectivityError();
			}
			// Runs after success and after failure so that the refresh indicator stops and the
			// load-more footer matches the new page state.
			resetPullToRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * this method calculate the pagination based on count
	 */
	private int calculatePagination(final double count) {
		// For example, 13 / 6 = 2.17, which ceil raises to 3 pages, while 12 gives exactly 2. The
		// only caller passes a count above zero.
		final double val = count / ITEMS_PER_PAGE;
		final int page = (int) Math.ceil(val);
		return page;
	}

	/**
	 * this method display connectivity error
	 */
	private void connectivityError() {
		// The toast needs the activity, which is null once the fragment is detached, hence the
		// try; resetting also updates the load-more footer.
		application.dismissProgressDialog();
		try {
			resetPullToRefresh();
			RPUtility
					.DisplayRippleToastMessage(getActivity()
							.getApplicationContext(),
							application
									.getString(R.string.connectivity_error_try_again_later));
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * this method display server error message
	 */
	private void serverError(final String message) {
		// Same flow as connectivityError, but it shows the server's own message.
		application.dismissProgressDialog();
		try {
			resetPullToRefresh();
			RPUtility.DisplayRippleToastMessage(getActivity()
					.getApplicationContext(), message);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Life cycle methods, when the fragment is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		RPUtility.CCDisplayLog("life RPRippleCardStatistics onResume");
		// Allows the tutorial again after onPause cleared the flag.
		setSafeToShowTutorial(true);
		// The title is set only when the fragment registered under this class's simple name is
		// visible.
		final Fragment tempFragment = getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						RPRippleCardStatistics.class.getSimpleName());
		if (tempFragment.isVisible()) {
			((RPTabActivity) getActivity())
					.setHeader(getString(R.string.statistics));
		}
		if (((RPTabActivity) getActivity()).iamTheCurrentTab(5)) {
			initializeTutorials();
		} else {
			isSafeToShowTutorial = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes any tutorial dialog registered under TUT_STAT and drops the reference, so
		// showTutorials builds a new dialog on the next start.
		setSafeToShowTutorial(false);
		final Fragment tempFragment = getActivity()
				.getSupportFragmentManager().findFragmentByTag("TUT_STAT");
		if (tempFragment != null) {
			((RPTutorialDialogFragment) tempFragment).dismiss();
		}
		if (rpTutorialDIalogFragment != null) {
			rpTutorialDIalogFragment = null;
		}
	}

	/**
	 * Life cycle methods, when destroying the fragment
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed tutorial start so that it cannot run after the fragment is
		// destroyed.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Initialization of the Tutorials. add Global layout to layout to notify
	 * when adapter is updated
	 */
	private void initializeTutorials() {
		// Completion is saved under RPTUTO_DROPBOWLS; when it is not done, the start waits for a
		// layout pass.
		isTutorialsCompleted = RPUtility.isTutorialCompleted(getActivity()
				.getApplicationContext(), "RPTUTO_DROPBOWLS");
		if (!isTutorialsCompleted) {
			RPUtility
					.CCDisplayLog("Tutorials are not completed in RPRippleCardStatistics!");
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onGlobalLayout() {
		// Waits for a pass where the root has height and showing is allowed. The listener is
		// removed before posting, so each registration schedules only one delayed start. The
		// removal method is chosen by SDK level because the older name was replaced at level 16.
		if (!isTutorialsCompleted && rootView.getHeight() > 0
				&& isSafeToShowTutorial) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			} else {
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
			// After 3000 ms the saved step is read again; showTutorials checks the safe flag once
			// more, so a tab change during the delay stops the start.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					RPUtility
							.CCDisplayLog("Tutorials will start in a second.");
					rpTutorialDIalogFragment = null;
					currentTutorialID = RPUtility.getCurrentTutorialID(
							getActivity().getApplicationContext(),
							"RPTUTO_DROPBOWLS_TUT_ID");
					showTutorials(currentTutorialID);
				}
			}, 3000);

		}

	}

	/**
	 * Indication of whether it's safe to show the tutorials. this prevents
	 * tutorial to show when user moves quickly in between the screens without
	 * any notice
	 */
	public void setSafeToShowTutorial(final boolean isSafeToShowTutorial) {
		this.isSafeToShowTutorial = isSafeToShowTutorial;
	}

	/**
	 * Show the tutorial for DropBowls screen. Defines the height of the action
	 * bar and the position of the tutorial step.
	 */
	private void showTutorials(final int currentTutorialID) {
		// Shows nothing if it is unsafe, the step is past the last one, the user skipped the tour,
		// or a dialog is already open.
		if (isSafeToShowTutorial
				&& (currentTutorialID < RPConstants.rpStatisticsTutorialIDArray.length)
				&& !RPUtility.isTutorialSkipped(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS_SKIPPED")
				&& !isTutorialLaunched) {
			final int viewID = RPConstants.rpStatisticsTutorialIDArray[currentTutorialID];
			int tutorialStatus = 0;
			// Status 0 marks the first step, 1 the last and 2 any other step; with a one-step
			// array, step 0 still gets 0 because the first test wins.
			if (currentTutorialID == 0) {
				tutorialStatus = 0;
			} else if (currentTutorialID == RPConstants.rpStatisticsTutorialIDArray.length - 1) {
				tutorialStatus = 1;
			} else {
				tutorialStatus = 2;
			}
			int actionBarHeight = 0;
			final TypedValue tv = new TypedValue();
			// Resolves the theme's action bar height in pixels; it stays 0 if the attribute is
			// missing.
			if (getActivity().getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}
			final int[] location = new int[2];
			final int[] viewDims = new int[2];
			int specialCondition = -1;
			View anchorView = null;
			if (getView() != null) {
				anchorView = getView().findViewById(viewID);
			}
			// Without an anchor view no dialog opens and isTutorialLaunched stays false.
			if (anchorView != null) {
				anchorView.getLocationOnScreen(location);
				viewDims[0] = anchorView.getWidth();
				viewDims[1] = anchorView.getHeight();
				/*
				 * Special condition for getting exact view location of the
				 * fourth tutorial step
				 */
				if (currentTutorialID == 3) {
					// Step 3 is raised by the density factor minus 20 and flagged with
					// specialCondition 0, while steps 1 and 2 are raised by the full factor. With
					// a factor of 60, step 3 moves up 40 pixels and steps 1 and 2 move up 60.
					location[1] = location[1]
							- (RPUtility.getYFactorBasedOnDensity(
									getActivity().getApplicationContext(),
									false) - 20);
					specialCondition = 0;
				}
				/*
				 * Special condition for getting exact view location of the
				 * second and third tutorial steps
				 */
				if (currentTutorialID == 1 || currentTutorialID == 2) {
					location[1] = location[1]
							- RPUtility.getYFactorBasedOnDensity(getActivity()
									.getApplicationContext(), false);
				}
				try {
					final RPTutorialDialogFragment temTutFrag = (RPTutorialDialogFragment) getActivity()
							.getSupportFragmentManager().findFragmentByTag(
									"TUT_STAT");
					// Any earlier dialog under the tag is removed first, allowing state loss so
					// that the commit does not throw after state is saved.
					if (temTutFrag != null) {
						getActivity().getSupportFragmentManager()
								.beginTransaction().remove(temTutFrag)
								.commitAllowingStateLoss();
					}
					if (rpTutorialDIalogFragment == null) {
						rpTutorialDIalogFragment = new RPTutorialDialogFragment();
					}
					rpTutorialDIalogFragment
							.initialize(
									getActivity().getApplicationContext(),
									RPConstants.rpStaticsTutorialInfoArray[currentTutorialID],
									this, location, viewDims,
									specialCondition, actionBarHeight,
									tutorialStatus,
									5);
					rpTutorialDIalogFragment.show(getActivity()
							.getSupportFragmentManager(), "TUT_STAT");
					// Blocks re-entry until the dialog reports back through one of the two
					// callbacks, both of which clear this flag.
					isTutorialLaunched = true;
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDialogCancelled(int whichButton) {
		// Cancelling with button 0 saves the current step and marks the tour complete when it is
		// the last step, so the next visit resumes from here.
		isTutorialLaunched = false;
		switch (whichButton) {

		case 0:
			if ((currentTutorialID + 1) == RPConstants.rpStatisticsTutorialIDArray.length) {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						true);
			} else {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						false);
			}
			break;

		default:
			break;
		}

	}

	/*
	 * Handles click actions (non-Javadoc)
	 * 
	 * @see com.belrinia.tutorial.RPTutorialDialogFragment.
	 * OnDialogActionPerformed#onDialogActionsPerformed(int)
	 */
	@Override
	public void onDialogActionsPerformed(int whichButton) {
		isTutorialLaunched = false;
		switch (whichButton) {

		// Buttons 0 and 3 both advance one step; on the last step they mark the tour complete
		// instead. With four steps, step 3 + 1 equals 4, so the tour completes.
		case 0:
			if ((currentTutorialID + 1) == RPConstants.rpStatisticsTutorialIDArray.length) {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						true);
			} else {
				currentTutorialID++;
				showTutorials(currentTutorialID);
			}
			break;

		// Saves the step like a cancel, then records the skip, which showTutorials checks before
		// any future start.
		case 1:
			if ((currentTutorialID + 1) == RPConstants.rpStatisticsTutorialIDArray.length) {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						true);
			} else {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						false);
			}
			RPUtility.setTutorialsSkipped(getActivity()
					.getApplicationContext(),
					"RPTUTO_DROPBOWLS_SKIPPED");
			break;

		case 2:
			// Button 2 steps back one; at step 0 it only saves the position. The post-increment
			// saves -1 and then leaves currentTutorialID at 0.
			if (currentTutorialID == -1) {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID",
						currentTutorialID++, false);
			} else if (currentTutorialID > 0) {
				currentTutorialID--;
				showTutorials(currentTutorialID);
			} else {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						false);
			}
			break;

		case 3:
			if ((currentTutorialID + 1) == RPConstants.rpStatisticsTutorialIDArray.length) {
				RPUtility.setCurrentTutorialID(getActivity()
						.getApplicationContext(),
						"RPTUTO_DROPBOWLS",
						"RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID,
						true);
			} else {
				currentTutorialID++;
				showTutorials(currentTutorialID);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Load from DB directly and show
	 */
	private void loadAndShowFromDB() {
		// The totals replay clears the list and, when its count is above zero, calls
		// getDropBowlsStats, which offline only resets state at page 1. The page replay then
		// appends the stored rows and reattaches the adapter.
		String userStats_JsonString = databaseHelper
				.getStatsJsonString(TYPE_USER_STATISTICS);
		onAPIResponse(true, userStats_JsonString,
				RESPONSE_DONT_ADD_TO_DB_CODE,
				28);
		String dropBowlStats_JsonString = databaseHelper
				.getStatsJsonString(TYPE_DROP_BOWL_STATISTICS);
		onAPIResponse(true, dropBowlStats_JsonString,
				RESPONSE_DONT_ADD_TO_DB_CODE,
				29);

		application.dismissProgressDialog();
		// Hidden at the end because further pages cannot be fetched offline, overriding what the
		// page replay set.
		showLoadMoreLayout(false);
	}

	private void showLoadMoreLayout(boolean show) {
		// Always swaps the spinner back to the text before the footer's visibility is set.
		showLoadMoreLoading(false);
		if (show) {
			tvLoadMoreLayout.setVisibility(View.VISIBLE);
		} else {
			tvLoadMoreLayout.setVisibility(View.GONE);
		}
	}

	private void showLoadMoreLoading(boolean isLoading) {
		// Makes the footer visible even when isLoading is false, so callers that want it hidden
		// must go through showLoadMoreLayout.
		tvLoadMoreLayout.setVisibility(View.VISIBLE);
		if (isLoading) {
			pbLoadMoreProgress.setVisibility(View.VISIBLE);
			tvLoadMoreView.setVisibility(View.INVISIBLE);
		} else {
			pbLoadMoreProgress.setVisibility(View.INVISIBLE);
			tvLoadMoreView.setVisibility(View.VISIBLE);
		}
	}

	private void resetPullToRefresh() {
		try {
			// Guarded because these list calls can run from error paths after the view state has
			// changed.
			statisticsListView.refreshcomplete();
			statisticsListView.onFinishLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetLoadMore();
	}

	private void resetLoadMore() {
		try {
			// Same test as onPagination, so the footer shows only when a tap would fetch; with 3
			// pages and currentPage 3 it is hidden.
			if (totalPages > 1 && totalPages != currentPage
					&& dropBowlStatisticsList.size() > 0) {
				showLoadMoreLayout(true);
			} else {
				showLoadMoreLayout(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancelling the square progress dialog ends the refresh state.
		if (dialog instanceof RPSquareProgressDialog) {
			resetPullToRefresh();
		}
	}

}
