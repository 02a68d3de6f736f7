package com.belrinia.notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCardNotificationActivity;
import com.belrinia.RPNotificationDetailsActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.dropbowl.RPDropBowlMessageNew;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPNotificationRequest;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.APIObserverRequestTag;
import com.belrinia.network.NetworkConstants;
import com.belrinia.network.VolleyHelper;
import com.belrinia.pulltorefresh.PullToRefreshBase;
import com.belrinia.pulltorefresh.PullToRefreshListView;
import com.belrinia.rpinterface.FromNotificationCallBack;
import com.belrinia.uicontrols.RPNotificationTabBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPNotificationCountView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTabFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener, DialogInterface.OnDismissListener, APIObserverRequestTag,
		PullToRefreshBase.OnRefreshListener2, APIObserver, FromNotificationCallBack {

	/**
	 * Tab ids double as indexes into currentPagesArray, totalPagesArray and totalItemsArray, so
	 * they must stay within 0..4 and in step with those five-slot arrays; the same values arrive
	 * through the TAB_ID argument or intent extra.
	 */
	public static final int TAB_EXCHANGE = 0;
	public static final int TAB_RIPPLE = 1;
	public static final int TAB_DROP_BOWL = 2;
	public static final int TAB_MESSAGES = 3;
	public static final int TAB_ACTIVITY = 4;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_DETAIL_ACTIVITY, so card screen results are ignored.
	 */
	private static final int REQUEST_DETAIL_ACTIVITY = 1;
	private static final int REQUEST_CARD_ACTIVITY = 2;

	public static final String MESSAGE_CARD_SHARE = "CARD_SHARE";
	public static final String MESSAGE_EXCHANGE_CARD = "EXCHANGE_CARD";
	public static final String MESSAGE_ACCEPT_CARD = "ACCEPT_CARD";
	public static final String MESSAGE_DROPPED_RIPPLE_CARD = "DROPPED_RIPPLE_CARD";
	public static final String MESSAGE_DROP_BOWL_CREATION = "DROP_BOWL_CREATION";
	public static final String MESSAGE_USER_CREATION = "USER_CREATION";
	public static final String MESSAGE_USER_UPDATION = "USER_UPDATION";
	public static final String MESSAGE_DROP_BOWL_UPDATED = "DROP_BOWL_UPDATED";
	public static final String MESSAGE_SEND_REQUEST = "SEND_REQUEST";
	public static final String MESSAGE_DROP_BOWL_MESSAGE_SENT = "DROP_BOWL_MESSAGE_SENT";
	public static final String MESSAGE_DROP_BOWL_INVITE_SENT = "DROP_BOWL_INVITE_SENT";
	public static final String MESSAGE_CARD_SHARE_ON_RIPPLE = "CARD_SHARE_ON_RIPPLE";

	/**
	 * Ripple type ids as carried by a notification; within this class only
	 * RIPPLE_DROP_BOWL_MESSAGE_SENT (13) is compared, in notificationClicked, to route a row to
	 * the drop bowl message screen.
	 */
	public static final int RIPPLE_CARD_VIEW = 1;
	public static final int RIPPLE_CARD_SHARE = 2;
	public static final int RIPPLE_DROP_BOWL_VIEW = 3;
	public static final int RIPPLE_USER_CREATION = 4;
	public static final int RIPPLE_USER_UPDATION = 5;
	public static final int RIPPLE_DROPPED_RIPPLE_CARD = 6;
	public static final int RIPPLE_REMOVED_RIPPLE_CARD = 7;
	public static final int RIPPLE_DROP_BOWL_CREATION = 8;
	public static final int RIPPLE_EXCHANGE_CARD = 9;
	public static final int RIPPLE_ACCEPT_CARD = 10;
	public static final int RIPPLE_SEND_REQUEST = 11;
	public static final int RIPPLE_DROP_BOWL_UPDATION = 12;
	public static final int RIPPLE_DROP_BOWL_MESSAGE_SENT = 13;
	public static final int RIPPLE_DROP_BOWL_INVITE = 14;
	public static final int RIPPLE_CARD_SHARE_ON_RIPPLE = 15;

	/**
	 * Key read from the fragment arguments and from received intents; when present it selects the
	 * starting tab, and in the arguments case the same bundle is also turned into the notification
	 * to open at launch.
	 */
	public static final String TAB_ID = "TAB_ID";

	/**
	 * Cancel tags passed to VolleyHelper: the count request is sent under the first and the page
	 * request under the second, so cancelling both drops any count or page request still pending.
	 */
	private static final String NOTIFICATION_COUNT_CANCEL_TAG = "NotificationCountCancelTag";
	private static final String NOTIFICATION_DETAILS_CANCEL_TAG = "NotificationDetailsCancelTag";

	/**
	 * Used only to turn the server's item count into a page total in calculatePagination; the page
	 * request itself carries just a page number, so this must match the server's page size for
	 * load-more to stop at the right page.
	 */
	private final int ITEMS_PER_PAGE = 6;

	/**
	 * Footer row added to the list, holding the load-more label and its spinner; its visibility is
	 * recomputed by resetLoadMore after every load.
	 */
	private View tvLoadMoreLayout;

	private RelativeLayout progressBar;
	private RelativeLayout rlNoNotification;

	private PullToRefreshListView notificationListView;
	private RPNotificationTabBaseAdapter notificationBaseAdapter;
	private RPCustomTextView tvLoadMoreView;
	private ProgressBar pbLoadMoreProgress;

	/**
	 * One list per tab, kept across tab switches so returning to a tab reuses its rows; a list is
	 * cleared only when a page-1 response arrives for its tab.
	 */
	private ArrayList<RPNotification> cardNotificationsArrayList = new ArrayList<RPNotification>();
	private ArrayList<RPNotification> dropBowlNotificationsArrayList = new ArrayList<RPNotification>();
	private ArrayList<RPNotification> messageNotificationsArrayList = new ArrayList<RPNotification>();
	private ArrayList<RPNotification> activityNotificationsArrayList = new ArrayList<RPNotification>();
	private ArrayList<RPNotification> exchangeNotificationsArrayList = new ArrayList<RPNotification>();

	/**
	 * Unread badges per tab; their text and visibility are set only through
	 * incrementNotificationCount and decrementNotificationCount.
	 */
	private RPNotificationCountView cardNotificationCountView = null;
	private RPNotificationCountView dropBowlNotificationCountView = null;
	private RPNotificationCountView messageNotificationCountView = null;
	private RPNotificationCountView activityNotificationCountView = null;
	private RPNotificationCountView exchangeNotificationCountView = null;

	private RadioButton rbCard;
	private RadioButton rbDropBOwl;
	private RadioButton rbMessage;
	private RadioButton rbActivity;
	private RadioButton rbExchange;

	private RPApplication application;

	private RPDatabaseHelper databaseHelper;

	/**
	 * The selected tab; onCheckedChanged sets it before anything else so header, footer and later
	 * network responses all use the new tab.
	 */
	private int currentTab;

	/**
	 * Badge values; updateNotificationSummary zeroes and refills them from each summary response,
	 * and opening an unread row lowers them by one.
	 */
	private int cardNotificationCount = 0;
	private int dropBowlNotificationCount = 0;
	private int messageNotificationCount = 0;
	private int activityNotificationCount = 0;
	private int exchangeNotificationCount = 0;

	/**
	 * currentPagesArray holds the next page to request for each tab (1-based), totalPagesArray the
	 * page total from the last count response, and totalItemsArray that raw count; load-more is
	 * offered while the next page is not past the total, e.g. total 2 and next page 3 hides the
	 * footer.
	 */
	private int[] currentPagesArray = new int[] { 1, 1, 1, 1, 1 };
	private int[] totalPagesArray = new int[] { 1, 1, 1, 1, 1 };
	private int[] totalItemsArray = new int[] { 0, 0, 0, 0, 0 };

	/**
	 * True while a refresh chain is running. Load-more is refused until the page response or a tab
	 * switch clears it.
	 */
	private boolean isPullToRefresh = false;

	/**
	 * The notification being acted on; onClick and the launch path set it, and getRippleUser,
	 * addCard, exchangeCard, addRemoveCardFromDropBowl and notificationClicked all read it, so it
	 * must be set before any of them runs.
	 */
	private RPNotification activeNotification;

	/**
	 * Keyed by notification id; exchange and accept responses remove their id, and the map is
	 * emptied when page 1 of the exchange tab is loaded.
	 */
	private HashMap<String, RPRippleUser> rippleUserHashMap = new HashMap<String, RPRippleUser>();
	/**
	 * Set in onCreate when the arguments name a tab and consumed once in onCreateView.
	 */
	private boolean launchedFromNotification = false;
	/**
	 * Makes the first summary response subtract one from the starting tab's badge, because the
	 * launch notification is opened without going through the click path that normally decrements
	 * it.
	 */
	private boolean decrementReadCountForTab = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, so currentTab, the helpers and the adapter exist when the view
		// is built.
		super.onCreate(savedInstanceState);

		currentTab = TAB_EXCHANGE;
		application = (RPApplication) getActivity().getApplication();
		databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());

		// The adapter starts bound to the card list; tab loads and page responses rebind it with
		// setListAndNotify to the list of whichever tab is current.
		notificationBaseAdapter = new RPNotificationTabBaseAdapter(cardNotificationsArrayList, this, databaseHelper);

		Bundle bundle = getArguments();
		// A TAB_ID argument means the fragment was opened for a specific notification: start on
		// that tab and open the notification once the view exists.
		if (bundle != null && bundle.containsKey(TAB_ID)) {
			launchedFromNotification = true;
			currentTab = bundle.getInt(TAB_ID);
			decrementReadCountForTab = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_notifications_tab, null);

		// setCheck runs before registerListeners, so checking the starting button does not fire
		// onCheckedChanged and start a tab load; the first data load comes from the summary chain
		// started right after.
		initUI(view);
		setCheck(currentTab);
		registerListeners();
		getNotificationSummary(true);

		((RPTabActivity) getActivity()).setTabSelection(0);

		// The notification is rebuilt from the same arguments and opened with fromClick false, so
		// its read flag and badge are left alone here; the badge is lowered later through
		// decrementReadCountForTab.
		if (launchedFromNotification) {
			Bundle bundle = getArguments();
			activeNotification = new RPNotification(bundle);
			notificationClicked(false);

			// Cleared so that a later recreation of the view does not open the same notification
			// again.
			launchedFromNotification = false;
		}
		return view;
	}

	/**
	 * Selects the radio button for a tab id and unchecks the others through tabClicked; any other
	 * id checks the card button.
	 */
	private void setCheck(int tabId) {
		switch (tabId) {
		case TAB_EXCHANGE:
			tabClicked(rbExchange);
			rbExchange.setChecked(true);
			break;
		case TAB_RIPPLE:
			tabClicked(rbCard);
			rbCard.setChecked(true);
			break;
		case TAB_DROP_BOWL:
			tabClicked(rbDropBOwl);
			rbDropBOwl.setChecked(true);
			break;
		case TAB_MESSAGES:
			tabClicked(rbMessage);
			rbMessage.setChecked(true);
			break;
		case TAB_ACTIVITY:
			tabClicked(rbActivity);
			rbActivity.setChecked(true);
			break;
		default:
			tabClicked(rbCard);
			rbCard.setChecked(true);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The header follows currentTab, which may differ from the default when the fragment was
		// launched for a notification.
		setHeader(currentTab);

		((RPTabActivity) getActivity()).showNotificationCount(true);
		// The stored notification count is cleared before the host activity refreshes its count
		// text, and the host's exchange icon, notification badge and tab container are hidden
		// while this screen is visible.
		RPUtility.clearNotificationCount(getActivity().getApplicationContext());
		((RPTabActivity) getActivity()).updateNotificationCountTextView();
		((RPTabActivity) getActivity()).ivExchangeCards.setVisibility(View.INVISIBLE);
		((RPTabActivity) getActivity()).rlNotification.setVisibility(View.INVISIBLE);
		((RPTabActivity) getActivity()).showTabContainer(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the stored count again on leave so notifications seen while this screen was open
		// do not show up as new.
		RPUtility.clearNotificationCount(getActivity().getApplicationContext());
		((RPTabActivity) getActivity()).updateNotificationCountTextView();
		// update safeToShowTutorial flag
		((RPTabActivity) getActivity()).setNotSafeToShowTutorial(true);
	}

	@Override
	public void onDestroy() {
		// Undoes what onResume hid: the host shows its tab container and exchange icon again and
		// picks its header from whatever fragment is now on top.
		super.onDestroy();
		((RPTabActivity) getActivity()).setNotificationScreenActive(false);
		((RPTabActivity) getActivity()).showTabContainer(true);
		((RPTabActivity) getActivity()).ivExchangeCards.setVisibility(View.VISIBLE);
		((RPTabActivity) getActivity()).setHeaderBasedOnTopFragment();
	}

	private void initUI(View view) {
		// getActivity() returns null when the fragment is not attached, so the host's badge is
		// only hidden when it exists.
		if(getActivity() != null){
		((RPTabActivity) getActivity()).rlNotification.setVisibility(View.INVISIBLE);
		}

		notificationListView = (PullToRefreshListView) view.findViewById(R.id.list_notification);
		cardNotificationCountView = (RPNotificationCountView) view.findViewById(R.id.card_notification_count);
		dropBowlNotificationCountView = (RPNotificationCountView) view.findViewById(R.id.drop_bowl_notification_count);
		messageNotificationCountView = (RPNotificationCountView) view.findViewById(R.id.message_notification_count);
		activityNotificationCountView = (RPNotificationCountView) view.findViewById(R.id.activity_notification_count);
		exchangeNotificationCountView = (RPNotificationCountView) view.findViewById(R.id.exchange_notification_count);

		rbCard = (RadioButton) view.findViewById(R.id.rb_card_tab);
		rbDropBOwl = (RadioButton) view.findViewById(R.id.rb_drop_bowl_tab);
		rbMessage = (RadioButton) view.findViewById(R.id.rb_message_tab);
		rbActivity = (RadioButton) view.findViewById(R.id.rb_activity_tab);
		rbExchange = (RadioButton) view.findViewById(R.id.rb_exchange_tab);
		rlNoNotification = (RelativeLayout) view.findViewById(R.id.rl_no_notifications_found);
		progressBar = (RelativeLayout) view.findViewById(R.id.notification_progressBar);

		// Only pull-down is enabled; loading further pages goes through the footer button, whose
		// click calls onPullUpToRefresh.
		notificationListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		tvLoadMoreLayout = LayoutInflater.from(view.getContext()).inflate(R.layout.layout_load_more, null);
		tvLoadMoreView = (RPCustomTextView) tvLoadMoreLayout.findViewById(R.id.tv_load_more);
		tvLoadMoreView.setTextColor(Color.WHITE);
		pbLoadMoreProgress = (ProgressBar) tvLoadMoreLayout.findViewById(R.id.pb_load_more_progress);
		// The footer starts hidden; resetLoadMore decides later whether the current tab has more
		// pages.
		showLoadMoreLayout(false);
		// The footer is added here, before registerListeners sets the adapter, so initUI must keep
		// running first.
		notificationListView.addFooterView(tvLoadMoreLayout);
		tvLoadMoreView.setOnClickListener(this);
	}

	private void registerListeners() {
		// The list adapter is shared by all tabs; only its backing list changes when the tab
		// changes.
		notificationListView.setLoadingTextColor(this.getResources().getColor(R.color.CCWhite));
		notificationListView.setOnRefreshListener(this);
		notificationListView.setAdapter(notificationBaseAdapter);

		rbCard.setOnCheckedChangeListener(this);
		rbDropBOwl.setOnCheckedChangeListener(this);
		rbMessage.setOnCheckedChangeListener(this);
		rbActivity.setOnCheckedChangeListener(this);
		rbExchange.setOnCheckedChangeListener(this);
	}

	/**
	 * Shows the newly selected tab: clears the empty-state panel, stops any pull spinner, drops
	 * pending requests for the old tab and lifts the load-more block before choosing between the
	 * cached list and a fresh fetch.
	 */
	private void loadNotification(int tab) {
		showNotificationNotFound(false);
		notificationListView.onRefreshComplete();
		// Drops a count or page request still in flight for the previous tab.
		VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
				NOTIFICATION_COUNT_CANCEL_TAG);
		VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
				NOTIFICATION_DETAILS_CANCEL_TAG);
		// A refresh started on the previous tab would otherwise keep load-more refused on the new
		// tab until its page response, which has just been cancelled.
		isPullToRefresh = false;

		switch (tab) {
		case TAB_EXCHANGE:
			loadExchangeNotification(false);
			break;
		case TAB_RIPPLE:
			loadCardNotification(false);
			break;
		case TAB_DROP_BOWL:
			loadDropBowlNotification(false);
			break;
		case TAB_MESSAGES:
			loadMessageNotification(false);
			break;
		case TAB_ACTIVITY:
			loadActivityNotification(false);
			break;
		default:
			break;
		}
	}

	/**
	 * A non-empty cached list is shown at once; an empty one is bound first so the previous tab's
	 * rows disappear, then the count request starts the fetch chain for currentTab.
	 */
	private void loadCardNotification(boolean paginate) {
		if (cardNotificationsArrayList.size() > 0) {
			showProgress(false);
			notificationBaseAdapter.setListAndNotify(cardNotificationsArrayList);
		} else {
			notificationBaseAdapter.setListAndNotify(cardNotificationsArrayList);
			showProgress(true);
			requestPageCount(getCurrentNotificationGroupId(currentTab));
		}
	}

	/**
	 * Same cached-or-fetch choice as loadCardNotification, for the drop bowl invite list.
	 */
	private void loadDropBowlNotification(boolean paginate) {
		if (dropBowlNotificationsArrayList.size() > 0) {
			showProgress(false);
			notificationBaseAdapter.setListAndNotify(dropBowlNotificationsArrayList);
		} else {
			notificationBaseAdapter.setListAndNotify(dropBowlNotificationsArrayList);
			showProgress(true);
			requestPageCount(getCurrentNotificationGroupId(currentTab));
		}
	}

	/**
	 * Same cached-or-fetch choice, for the message list.
	 */
	private void loadMessageNotification(boolean paginate) {
		if (messageNotificationsArrayList.size() > 0) {
			showProgress(false);
			notificationBaseAdapter.setListAndNotify(messageNotificationsArrayList);
		} else {
			notificationBaseAdapter.setListAndNotify(messageNotificationsArrayList);
			showProgress(true);
			requestPageCount(getCurrentNotificationGroupId(currentTab));
		}
	}

	/**
	 * Same cached-or-fetch choice, for the activity list.
	 */
	private void loadActivityNotification(boolean paginate) {
		if (activityNotificationsArrayList.size() > 0) {
			showProgress(false);
			notificationBaseAdapter.setListAndNotify(activityNotificationsArrayList);
		} else {
			notificationBaseAdapter.setListAndNotify(activityNotificationsArrayList);
			showProgress(true);
			requestPageCount(getCurrentNotificationGroupId(currentTab));
		}
	}

	/**
	 * Same cached-or-fetch choice, for the exchange list; this is the tab shown by default.
	 */
	private void loadExchangeNotification(boolean paginate) {
		if (exchangeNotificationsArrayList.size() > 0) {
			showProgress(false);
			notificationBaseAdapter.setListAndNotify(exchangeNotificationsArrayList);
		} else {
			notificationBaseAdapter.setListAndNotify(exchangeNotificationsArrayList);
			showProgress(true);
			requestPageCount(getCurrentNotificationGroupId(currentTab));
		}
	}

	/**
	 * Entry point for a pushed notification while this screen is open: the tab named in the intent
	 * (or the current tab) is reset to page 1 and the whole summary chain runs again with
	 * load-more blocked.
	 */
	public void onNotificationReceived(boolean showProgress, Intent intent) {
		int tabId = currentTab;
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey(TAB_ID)) {
				tabId = bundle.getInt(TAB_ID);
			}
		}

		try {
			isPullToRefresh = true;
			showNotificationNotFound(false);
			// A tab id of five or more skips the reset; a negative id throws inside the try, and
			// the catch then leaves the summary request unsent.
			if (tabId < currentPagesArray.length)
				currentPagesArray[tabId] = 1;
			getNotificationSummary(showProgress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the load chain; the response arrives in onAPIResponse as index 45, which refreshes
	 * the badges and then asks for the current tab's count.
	 */
	private void getNotificationSummary(boolean isShowProgress) {
		if (application.isOnline()) {
			// Pending count and page requests are dropped so an older chain cannot answer after
			// this one has started.
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_COUNT_CANCEL_TAG);
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_DETAILS_CANCEL_TAG);
			showProgress(isShowProgress);
			Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationSummary(
					45, header, this, null);
		} else {
			// Offline, the chain never starts, so the refresh flag and the pull spinner are
			// cleared here and the footer is recomputed.
			RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
					application.getString(R.string.internet_disabled_error_message));
			isPullToRefresh = false;
			resetPullToRefresh();
		}
	}

	/**
	 * Asks the server how many notifications the group holds; the response arrives as index 46 and
	 * sets the page total before the page request is sent.
	 */
	private void requestPageCount(String groupID) {
		try {
			// Requests filed under the thumbnail tag are dropped too, along with any pending count
			// and page requests.
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					"thumbnail_cancel_tag");
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_COUNT_CANCEL_TAG);
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_DETAILS_CANCEL_TAG);
			if (application.isOnline()) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// A null group id (a tab id outside 0..4) sends the request with no group filter.
				if (groupID != null) {
					BasicNameValuePair notificationGroupID = new BasicNameValuePair("notificationGroupId", groupID);
					nameValuePairs.add(notificationGroupID);
				}
				Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
				VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationDetailCount(
						46, nameValuePairs, header,
						NOTIFICATION_COUNT_CANCEL_TAG, this, null);
			} else {
				RPUtility
						.DisplayRippleToastMessage(getActivity().getApplicationContext(),
								application.getString(R.string.internet_disabled_error_message));
				showProgress(false);
			}
		} catch (Exception e) {
			// Any failure while building or sending the request only hides the progress overlay;
			// the chain stops here.
			showProgress(false);
		}
	}

	/**
	 * Asks for one page of the group's notifications; the response arrives as index 47 and is
	 * merged into the list of the tab current at that moment.
	 */
	private void requestNotifications(int pageNo, boolean isShowProgress, String groupID) {
		if (application.isOnline()) {

			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_COUNT_CANCEL_TAG);
			VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(
					NOTIFICATION_DETAILS_CANCEL_TAG);
			// The load-more and count paths pass false, so only the footer spinner or no indicator
			// shows for these requests.
			if (isShowProgress) {
				showProgress(true);
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair page_no = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
			nameValuePairs.add(page_no);

			if (groupID != null) {
				BasicNameValuePair notificationGroupID = new BasicNameValuePair("notificationGroupId", groupID);
				nameValuePairs.add(notificationGroupID);
			}

			Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationsByGroup(
					47, nameValuePairs, header, NOTIFICATION_DETAILS_CANCEL_TAG, this,
					null);
		} else {
			RPUtility
					.DisplayRippleToastMessage(getActivity().getApplicationContext(),
							application.getString(R.string.internet_disabled_error_message));
			// Offline, the pull spinner is stopped and the footer recomputed; isPullToRefresh
			// keeps its value.
			resetPullToRefresh();
		}
	}

	/**
	 * Rebuilds the five badges from the summary model: each count is zeroed and then raised by the
	 * server value, so a model with the exchange group at 3 leaves the exchange badge showing 3.
	 */
	private void updateNotificationSummary(JSONObject jsonObj) {
		try {
			cardNotificationCount = 0;
			dropBowlNotificationCount = 0;
			messageNotificationCount = 0;
			activityNotificationCount = 0;
			exchangeNotificationCount = 0;

			// Each count is read as a string and parsed; a missing or non-numeric value makes
			// Integer.valueOf throw, the catch then leaves the remaining groups at zero and the
			// launch decrement is skipped.
			int count = Integer.valueOf(jsonObj
					.optString(NetworkConstants.NotificationGroup.RIPPLE_CARD_NOTIFICATION.toString()));
			incrementNotificationCount(TAB_RIPPLE, count);

			count = Integer.valueOf(jsonObj.optString(NetworkConstants.NotificationGroup.MESSAGE_NOTIFICATION.toString()));
			incrementNotificationCount(TAB_MESSAGES, count);

			count = Integer.valueOf(jsonObj
					.optString(NetworkConstants.NotificationGroup.DROP_CARD_INVITES.toString()));
			incrementNotificationCount(TAB_DROP_BOWL, count);

			count = Integer.valueOf(jsonObj.optString(NetworkConstants.NotificationGroup.EXCHANGE_REQUESTS.toString()));
			incrementNotificationCount(TAB_EXCHANGE, count);

			count = Integer.valueOf(jsonObj.optString(NetworkConstants.NotificationGroup.DROP_BOWL_ACTIVITY.toString()));
			incrementNotificationCount(TAB_ACTIVITY, count);

			// Applied once for the tab opened at launch; clearing the flag keeps later summaries,
			// such as from pull-to-refresh, from lowering the badge again.
			if (decrementReadCountForTab) {
				decrementNotificationCount(currentTab, 1);
				decrementReadCountForTab = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps exactly one tab button checked by unchecking the other four by hand; each uncheck
	 * fires onCheckedChanged with false, which is ignored there.
	 */
	private void tabClicked(RadioButton rbTab) {
		// Uses currentTab, so callers must set currentTab before calling this for the header to
		// match the new tab.
		setHeader(currentTab);

		if (rbTab != rbCard) {
			rbCard.setChecked(false);
		}

		if (rbTab != rbDropBOwl) {
			rbDropBOwl.setChecked(false);
		}

		if (rbTab != rbMessage) {
			rbMessage.setChecked(false);
		}

		if (rbTab != rbActivity) {
			rbActivity.setChecked(false);
		}

		if (rbTab != rbExchange) {
			rbExchange.setChecked(false);
		}
		// Stops any pull spinner and recomputes the footer for currentTab, which shows or hides
		// load-more for a cached list straight away.
		resetPullToRefresh();
	}

	/**
	 * Sets the host header to the title of the given tab; an unknown id leaves the header
	 * unchanged.
	 */
	private void setHeader(int tab) {
		switch (tab) {
		case TAB_EXCHANGE:
			((RPTabActivity) getActivity()).setHeader(getString(R.string.card_exchange_requests));
			break;
		case TAB_RIPPLE:
			((RPTabActivity) getActivity()).setHeader(getString(R.string.ripple_card_activity));
			break;
		case TAB_DROP_BOWL:
			((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowl_invites));
			break;
		case TAB_MESSAGES:
			((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowl_message));
			break;
		case TAB_ACTIVITY:
			((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowl_activity));
			break;
		default:
			break;
		}
	}

	/**
	 * Adds to a tab's badge and shows it only while the total is positive, e.g. 0 plus 2 shows
	 * "2", 0 plus 0 stays hidden.
	 */
	private void incrementNotificationCount(int tabID, int incCount) {

		switch (tabID) {
		case TAB_EXCHANGE:
			exchangeNotificationCount = exchangeNotificationCount + incCount;
			exchangeNotificationCountView.setText(String.valueOf(exchangeNotificationCount));
			if (exchangeNotificationCount > 0) {
				exchangeNotificationCountView.setVisibility(View.VISIBLE);
			} else {
				exchangeNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_RIPPLE:
			cardNotificationCount = cardNotificationCount + incCount;
			cardNotificationCountView.setText(String.valueOf(cardNotificationCount));
			if (cardNotificationCount > 0) {
				cardNotificationCountView.setVisibility(View.VISIBLE);
			} else {
				cardNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_DROP_BOWL:
			dropBowlNotificationCount = dropBowlNotificationCount + incCount;
			dropBowlNotificationCountView.setText(String.valueOf(dropBowlNotificationCount));
			if (dropBowlNotificationCount > 0) {
				dropBowlNotificationCountView.setVisibility(View.VISIBLE);
			} else {
				dropBowlNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_MESSAGES:
			messageNotificationCount = messageNotificationCount + incCount;
			messageNotificationCountView.setText(String.valueOf(messageNotificationCount));
			if (messageNotificationCount > 0) {
				messageNotificationCountView.setVisibility(View.VISIBLE);
			} else {
				messageNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_ACTIVITY:
			activityNotificationCount = activityNotificationCount + incCount;
			activityNotificationCountView.setText(String.valueOf(activityNotificationCount));
			if (activityNotificationCount > 0) {
				activityNotificationCountView.setVisibility(View.VISIBLE);
			} else {
				activityNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Lowers a tab's badge, clamping at zero, and hides it once it reaches zero, e.g. 1 minus 1
	 * hides it and 0 minus 1 stays at 0; it never makes a badge visible.
	 */
	private void decrementNotificationCount(int tabID, int decCount) {
		switch (tabID) {
		case TAB_EXCHANGE:
			exchangeNotificationCount = exchangeNotificationCount - decCount;
			if (exchangeNotificationCount < 0) {
				exchangeNotificationCount = 0;
			}
			exchangeNotificationCountView.setText(String.valueOf(exchangeNotificationCount));
			if (exchangeNotificationCount == 0) {
				exchangeNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_RIPPLE:
			cardNotificationCount = cardNotificationCount - decCount;
			if (cardNotificationCount < 0) {
				cardNotificationCount = 0;
			}
			cardNotificationCountView.setText(String.valueOf(cardNotificationCount));
			if (cardNotificationCount == 0) {
				cardNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_DROP_BOWL:
			dropBowlNotificationCount = dropBowlNotificationCount - decCount;
			if (dropBowlNotificationCount < 0) {
				dropBowlNotificationCount = 0;
			}
			dropBowlNotificationCountView.setText(String.valueOf(dropBowlNotificationCount));
			if (dropBowlNotificationCount == 0) {
				dropBowlNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_MESSAGES:
			messageNotificationCount = messageNotificationCount - decCount;
			if (messageNotificationCount < 0) {
				messageNotificationCount = 0;
			}
			messageNotificationCountView.setText(String.valueOf(messageNotificationCount));
			if (messageNotificationCount == 0) {
				messageNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		case TAB_ACTIVITY:
			activityNotificationCount = activityNotificationCount - decCount;
			if (activityNotificationCount < 0) {
				activityNotificationCount = 0;
			}
			activityNotificationCountView.setText(String.valueOf(activityNotificationCount));
			if (activityNotificationCount == 0) {
				activityNotificationCountView.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the panel's space in the layout.
	 */
	private void showNotificationNotFound(boolean show) {
		if (show) {
			rlNoNotification.setVisibility(View.VISIBLE);
		} else {
			rlNoNotification.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Toggles the full-screen loading overlay, separate from the footer spinner.
	 */
	private void showProgress(boolean show) {
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Tab button click
	 * */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button being checked acts; the unchecked events caused by tabClicked on the
		// other buttons fall through.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.rb_exchange_tab:
				currentTab = TAB_EXCHANGE;
				tabClicked(rbExchange);
				break;
			case R.id.rb_card_tab:
				currentTab = TAB_RIPPLE;
				tabClicked(rbCard);
				break;
			case R.id.rb_drop_bowl_tab:
				currentTab = TAB_DROP_BOWL;
				tabClicked(rbDropBOwl);
				break;
			case R.id.rb_message_tab:
				currentTab = TAB_MESSAGES;
				tabClicked(rbMessage);
				break;
			case R.id.rb_activity_tab:
				currentTab = TAB_ACTIVITY;
				tabClicked(rbActivity);
				break;
			default:
				break;
			}
			// Runs after currentTab is updated so the cached-or-fetch choice and the request group
			// belong to the new tab.
			loadNotification(currentTab);
		}
	}

	/**
	 * Listens for this fragment's enter transition and keeps the tab
	 * activity's notification and exchange views and tab container hidden.
	 */
	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {

		// When no animation resource is supplied, loading throws, the catch logs it and null is
		// returned, which leaves the default transition in place.
		Animation anim = null;
		try {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (enter) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						Log.d("CC", "Animation started.");
						if(getActivity() != null){
						((RPTabActivity) getActivity()).rlNotification.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Log.d("CC", "Animation repeating.");
						if(getActivity() != null){
						((RPTabActivity) getActivity()).rlNotification.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d("CC", "Animation ended.");
						// Repeats onResume's hiding at the end of the enter animation; the try and
						// the null check keep a detached fragment from throwing out of the
						// listener.
						try {
							if(getActivity() != null){
							((RPTabActivity) getActivity()).ivExchangeCards.setVisibility(View.INVISIBLE);
							((RPTabActivity) getActivity()).rlNotification.setVisibility(View.INVISIBLE);
							((RPTabActivity) getActivity()).showTabContainer(false);
					
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return anim;
	}

	/**
	 * Dispatches a response by the index the request was sent with; the row-action cases read the
	 * RPNotificationRequest passed as the request tag to find their row by notification id.
	 */
	@Override
	public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex, Object requestTag) {
		String message;
		RPUtility.CCDisplayLog("Response: " + response);

		switch (apiIndex) {
		// Exchange-card response: on success with a ripple user in the model, the user is stored
		// as a contact and the row is marked read, can no longer exchange, and stops loading;
		// errors only stop the row's loading and show a toast.
		case -15:
			RPNotificationRequest notificationRequest = (RPNotificationRequest) requestTag;
			try {
				JSONObject json = new JSONObject(response);
				boolean error = json.optBoolean("hasError");
				message = json.optString("message");

				if (!error) {
					JSONObject obj = json.optJSONObject("model");
					if (obj != null) {
						JSONObject jsonObj = obj.optJSONObject("rippleUser");
						if (jsonObj != null) {
							RPRippleUser rippleUser = new RPRippleUser(jsonObj);
							databaseHelper.addContactRippleUser(rippleUser);

							setAddExchangeAndHideLoading(notificationRequest);
							notificationBaseAdapter.notifyDataSetChanged();

							RPUtility.CCDisplayLog("Response: Card Exchanged " + jsonObj.toString());
						}
					}

				} else {
					hideRowProgressLoading(notificationRequest, TAB_EXCHANGE);
					serverError(message);
				}

			} catch (Exception e) {
				hideRowProgressLoading(notificationRequest, TAB_EXCHANGE);
				connectivityError();
			} finally {
				// Runs on every outcome, including a parse failure, so the progress dialog is
				// dismissed and the id's entry leaves rippleUserHashMap.
				application.dismissProgressDialog();
				if (rippleUserHashMap.containsKey(notificationRequest.getNotificationId())) {
					rippleUserHashMap.remove(notificationRequest.getNotificationId());
				}
			}

			break;
		// Accept-card response from addCard: same handling as the exchange case, but the request
		// action is 1, so setAddExchangeAndHideLoading leaves the row's exchange flag as it was.
		case -14:
			RPNotificationRequest notificationRequest2 = (RPNotificationRequest) requestTag;
			try {
				JSONObject json = new JSONObject(response);
				boolean error = json.optBoolean("hasError");
				message = json.optString("message");

				if (!error) {
					JSONObject obj = json.optJSONObject("model");
					if (obj != null) {
						JSONObject jsonObj = obj.optJSONObject("rippleUser");
						if (jsonObj != null) {
							RPRippleUser rippleUser = new RPRippleUser(jsonObj);
							databaseHelper.addContactRippleUser(rippleUser);

							setAddExchangeAndHideLoading(notificationRequest2);
							notificationBaseAdapter.notifyDataSetChanged();

							RPUtility.CCDisplayLog("Response: Card Accepted " + jsonObj.toString());
						}
					}
				} else {
					hideRowProgressLoading(notificationRequest2, TAB_EXCHANGE);
					serverError(message);
				}
			} catch (Exception e) {
				hideRowProgressLoading(notificationRequest2, TAB_EXCHANGE);
				connectivityError();
			} finally {
				application.dismissProgressDialog();
				if (rippleUserHashMap.containsKey(notificationRequest2.getNotificationId())) {
					rippleUserHashMap.remove(notificationRequest2.getNotificationId());
				}
			}

			break;
		// Add-to or remove-from drop bowl response: success flips the row's membership flag; a
		// server error shows the message in a dialog whose dismiss listener is this fragment.
		case 26:
			RPNotificationRequest notificationRequest3 = (RPNotificationRequest) requestTag;
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean hasError = jsonObject.optBoolean("hasError");
				String serverMessage = jsonObject.optString("message");
				if (!hasError) {
					setDropBowlStateHideLoading(notificationRequest3);
					notificationBaseAdapter.notifyDataSetChanged();
				} else {
					hideRowProgressLoading(notificationRequest3, TAB_DROP_BOWL);
					application.setupToastMessage(getActivity(), getString(R.string.message_title), serverMessage,
							getResources().getString(R.string.close), -1, this);
				}

			} catch (Exception e) {
				connectivityError();
				hideRowProgressLoading(notificationRequest3, TAB_DROP_BOWL);
				e.printStackTrace();
			} finally {
				application.dismissProgressDialog();
			}

			break;
		// Summary response: badges are rebuilt and the chain goes on to the count request for the
		// tab current now; errors end the refresh so load-more is allowed again.
		case 45:
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean hasError = jsonObject.optBoolean("hasError");
				String serverMessage = jsonObject.optString("message");
				if (!hasError) {
					// getJSONObject throws when model is missing, which lands in the catch as a
					// connectivity error.
					JSONObject objModel = jsonObject.getJSONObject("model");
					updateNotificationSummary(objModel);
					requestPageCount(getCurrentNotificationGroupId(currentTab));
				} else {
					serverError(serverMessage);
					isPullToRefresh = false;
					resetPullToRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
				connectivityError();
				isPullToRefresh = false;
				resetPullToRefresh();
			}

			break;
		// Count response: e.g. a count of 13 gives ceil(13 / 6) = 3 pages, then the page stored as
		// next for the tab is requested, which is 1 after a refresh.
		case 46:
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean hasError = jsonObject.optBoolean("hasError");
				if (!hasError) {
					JSONObject obj = jsonObject.getJSONObject("model");
					totalItemsArray[currentTab] = obj.optInt("count");
					totalPagesArray[currentTab] = calculatePagination(totalItemsArray[currentTab]);
					requestNotifications(currentPagesArray[currentTab], false, getCurrentNotificationGroupId(currentTab));
				} else {
					isPullToRefresh = false;
					resetPullToRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
				connectivityError();
				isPullToRefresh = false;
				resetPullToRefresh();
			}
			break;
		// Page result. The result is applied to currentTab at arrival time; a tab switch cancels
		// a pending page request so it cannot land in the new tab's list.
		case 47:
			// The list is chosen before parsing, from currentTab at arrival.
			ArrayList<RPNotification> notificationsArrayList = getCurrentArrayList(currentTab);

			// Cleared before parsing so load-more is allowed again whether this page parses, fails
			// or carries an error.
			isPullToRefresh = false;
			showProgress(false);
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean hasError = jsonObject.optBoolean("hasError");
				String serverMessage = jsonObject.optString("message");
				if (!hasError) {
					JSONObject obj = jsonObject.getJSONObject("model");
					JSONArray jsonArray = obj.optJSONArray("notifications");
					// Page 1 replaces the tab's rows instead of appending, which is how a refresh
					// drops stale entries; on the exchange tab the user map is emptied along with
					// them.
					if (currentPagesArray[currentTab] == 1) {
						notificationsArrayList.clear();
						if (currentTab == TAB_EXCHANGE)
							rippleUserHashMap.clear();
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						RPNotification notification = new RPNotification(jsonArray.optJSONObject(i));
						notificationsArrayList.add(notification);
						try {

							// Rows the server reports as read have their message count reset so
							// they show no unread number; a failure here skips only that step for
							// the row.
							if (notification.getIsRead() != null && notification.getIsRead().equals("true")) {
								notification.resetMessageCount();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The next-page counter advances whenever the tab's list ends non-empty, even
					// if this page added nothing; an empty list shows the no-notifications panel
					// and leaves the counter alone.
					if (notificationsArrayList.size() > 0) {
						showNotificationNotFound(false);
						notificationBaseAdapter.setListAndNotify(notificationsArrayList);
						currentPagesArray[currentTab]++;
					} else {
						showNotificationNotFound(true);
					}
				} else {
					serverError(serverMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				connectivityError();
			}

			// Recomputes the footer from the advanced counter, e.g. after page 2 of 2 the next
			// page is 3 and load-more is hidden.
			resetPullToRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a tab id to its cached list; any other id gives null, which resetLoadMore checks for.
	 */
	private ArrayList<RPNotification> getCurrentArrayList(int tab) {
		ArrayList<RPNotification> notificationList = null;
		switch (tab) {
		case TAB_EXCHANGE:
			notificationList = exchangeNotificationsArrayList;
			break;
		case TAB_RIPPLE:
			notificationList = cardNotificationsArrayList;
			break;
		case TAB_DROP_BOWL:
			notificationList = dropBowlNotificationsArrayList;
			break;
		case TAB_MESSAGES:
			notificationList = messageNotificationsArrayList;
			break;
		case TAB_ACTIVITY:
			notificationList = activityNotificationsArrayList;
			break;
		default:
			break;
		}

		return notificationList;
	}

	/**
	 * Hides the overlay, ends the pull state and shows a generic retry message; the try catches
	 * the throw from a null getActivity() after the fragment is detached.
	 */
	private void connectivityError() {
		showProgress(false);
		try {
			resetPullToRefresh();
			RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
					application.getString(R.string.connectivity_error_try_again_later));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same clean-up as connectivityError but shows the server's own message.
	 */
	private void serverError(String message) {
		showProgress(false);
		try {
			resetPullToRefresh();
			RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Float division then ceiling, so 12 items give 2 pages, 13 give 3 and 0 give 0; with 0 pages
	 * the next page 1 is already past the total and load-more stays hidden.
	 */
	private int calculatePagination(int count) {
		float val = (float) count / ITEMS_PER_PAGE;
		int page = (int) Math.ceil(val);
		return page;
	}

	/**
	 * Maps a tab id to the server group id sent with count and page requests; any other id gives
	 * null, and the request is then sent without a group.
	 */
	private String getCurrentNotificationGroupId(int tab) {
		String groupId = null;
		switch (tab) {
		case TAB_EXCHANGE:
			groupId = NetworkConstants.NotificationGroupIDs.EXCHANGE_REQUESTS.toString();
			break;
		case TAB_RIPPLE:
			groupId = NetworkConstants.NotificationGroupIDs.RIPPLE_CARD_NOTIFICATION.toString();
			break;
		case TAB_DROP_BOWL:
			groupId = NetworkConstants.NotificationGroupIDs.DROP_CARD_INVITES.toString();
			break;
		case TAB_MESSAGES:
			groupId = NetworkConstants.NotificationGroupIDs.MESSAGE_NOTIFICATION.toString();
			break;
		case TAB_ACTIVITY:
			groupId = NetworkConstants.NotificationGroupIDs.DROP_BOWL_ACTIVITY.toString();
			break;
		default:
			break;
		}
		return groupId;
	}

	/**
	 * Opens activeNotification; on a user click an unread row ("false") lowers the current tab's
	 * badge by one and is marked read before the screen opens.
	 */
	private void notificationClicked(boolean fromClick) {
		if (fromClick) {
			if (activeNotification.getIsRead().equals("false")) {
				decrementNotificationCount(currentTab, 1);
			}
			activeNotification.setIsRead("true");
			notificationBaseAdapter.notifyDataSetChanged();
		}
		try {
			// A failure while resetting the message count is logged and does not stop the screen
			// from opening.
			activeNotification.resetMessageCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The group check comes first: any type whose group is the ripple card group opens the
		// card screen; otherwise type 13 opens the drop bowl message screen, and everything else
		// opens the detail screen.
		if (RPUtility.getNotificationGroupId(activeNotification.getRippleTypeId()).equals(
				NetworkConstants.NotificationGroupIDs.RIPPLE_CARD_NOTIFICATION.toString())) {
			Intent intent = new Intent(getActivity(), RPCardNotificationActivity.class);
			intent.putExtra("NOTIFICATIONS", activeNotification);
			startActivityForResult(intent, REQUEST_CARD_ACTIVITY);
		} else if (activeNotification.getRippleTypeId() == RIPPLE_DROP_BOWL_MESSAGE_SENT) {
			Intent intent = new Intent(getActivity(), RPDropBowlMessageNew.class);
			Bundle bundle = new Bundle();
			bundle.putString("notificationId", String.valueOf(activeNotification
					.getRippleNotificationId()));
			intent.putExtras(bundle);
			// Started without a result, so nothing from the message screen comes back to update
			// the row.
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), RPNotificationDetailsActivity.class);
			intent.putExtra("NOTIFICATIONS", activeNotification);
			startActivityForResult(intent, REQUEST_DETAIL_ACTIVITY);
		}
	}

	/**
	 * Row views carry their RPNotification in the view tag; each branch reads it into
	 * activeNotification before calling helpers that depend on it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_notification:
			activeNotification = (RPNotification) v.getTag();
			notificationClicked(true);
			break;
		case R.id.tv_load_more:
			// The footer button reuses the pull-up handler with a null view, so both paths share
			// the page and refresh checks.
			onPullUpToRefresh(null);
			break;
		case R.id.ib_add_remove_drop_bowl:
			activeNotification = (RPNotification) v.getTag();
			// The row's membership flag chooses the toggle: already present sends addCard "0" with
			// action 4, absent sends "1" with action 3.
			boolean isUserPresent = Boolean.valueOf(activeNotification.getTargetUserPresentInDropBowl());
			RPNotificationRequest notificationRequest = new RPNotificationRequest();
			notificationRequest.setNotificationId(String.valueOf(activeNotification.getRippleNotificationId()));
			String dropBowlId = activeNotification.getDropBowlId();
			if (isUserPresent) {
				notificationRequest.setAction(4);
				addRemoveCardFromDropBowl("0", dropBowlId, notificationRequest);
			} else {
				notificationRequest.setAction(3);
				addRemoveCardFromDropBowl("1", dropBowlId, notificationRequest);
			}
			break;
		case R.id.rl_add_card:
			activeNotification = (RPNotification) v.getTag();
			notificationRequest = new RPNotificationRequest();
			notificationRequest.setNotificationId(String.valueOf(activeNotification.getRippleNotificationId()));
			notificationRequest.setAction(1);

			// The details request and the accept request are sent back to back with the same
			// RPNotificationRequest tag; the row's loading flag is set by getRippleUser and
			// cleared by the -14 response.
			getRippleUser(notificationRequest);
			addCard(notificationRequest);
			break;
		case R.id.rl_exchange_card:
			activeNotification = (RPNotification) v.getTag();
			notificationRequest = new RPNotificationRequest();
			notificationRequest.setNotificationId(String.valueOf(activeNotification.getRippleNotificationId()));
			notificationRequest.setAction(2);

			// Same pairing as the add-card branch, with action 2 so a successful response also
			// clears the row's exchange flag.
			getRippleUser(notificationRequest);
			exchangeCard(notificationRequest);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the row's spinner and requests the notification's details under index 36 with the
	 * given tag; offline, only the progress dialog is dismissed and no spinner is shown.
	 */
	private void getRippleUser(RPNotificationRequest notificationRequest) {
		if (application.isOnline()) {
			activeNotification.setLoadingShown(true);
			notificationBaseAdapter.notifyDataSetChanged();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair notification_id = new BasicNameValuePair("notificationId",
					String.valueOf(activeNotification.getRippleNotificationId()));
			nameValuePairs.add(notification_id);

			Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext())
					.getNotificationDetailsWithRequestTag(36, nameValuePairs, header,
							this, notificationRequest);
		} else {
			application.dismissProgressDialog();
		}
	}

	/**
	 * Sends the notification's initiator as the sender to accept their card; the response arrives
	 * as index -14 with the same request tag.
	 */
	private void addCard(RPNotificationRequest notificationRequest) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair sender_user_id = new BasicNameValuePair("senderUserId",
				activeNotification.getInitiatorUserId());
		nameValuePairs.add(sender_user_id);

		Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
		VolleyHelper.getInstance(getActivity().getApplicationContext()).acceptCardWithRequestTag(-14,
				nameValuePairs, header, this, notificationRequest);
	}

	/**
	 * Sends the initiator as the sender to exchange cards; the response arrives as index -15 with
	 * the same request tag.
	 */
	private void exchangeCard(RPNotificationRequest notificationRequest) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair sender_user_id = new BasicNameValuePair("senderUserId",
				activeNotification.getInitiatorUserId());
		nameValuePairs.add(sender_user_id);

		Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
		VolleyHelper.getInstance(getActivity().getApplicationContext()).exchangeCardWithRequestTag(
				-15, nameValuePairs, header, this, notificationRequest);
	}

	/**
	 * Shows the row's spinner and asks to add ("1") or remove ("0") the card in the given drop
	 * bowl; the response arrives as index 26, and offline only the connectivity toast is shown.
	 */
	private void addRemoveCardFromDropBowl(String addCard, String dropBowlId,
			RPNotificationRequest notificationRequest) {
		if (application.isOnline()) {
			activeNotification.setLoadingShown(true);
			notificationBaseAdapter.notifyDataSetChanged();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair drop_bowl_id = new BasicNameValuePair("dropBowlId", dropBowlId);
			nameValuePairs.add(drop_bowl_id);
			BasicNameValuePair add_card = new BasicNameValuePair("addCard", addCard);
			nameValuePairs.add(add_card);

			Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext()).addRemoveCardFromDropBowlWithRequestTag(
					26, nameValuePairs, header, this, notificationRequest);
		} else {
			connectivityError();
		}
	}

	/**
	 * Required by the dialog shown for a drop bowl server error, which passes this fragment as its
	 * listener; nothing happens on dismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the detail screen with data is applied; the returned notification
		// replaces the row with the same id in the current tab's list, keeping its position, and
		// nothing changes when no row matches.
		if (requestCode == REQUEST_DETAIL_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
			RPNotification notification = null;

			if (data.hasExtra("NOTIFICATION"))
				notification = (RPNotification) data.getParcelableExtra("NOTIFICATION");

			ArrayList<RPNotification> notifications = getCurrentArrayList(currentTab);

			if (notification != null) {
				for (int i = 0; i < notifications.size(); i++) {
					if (notification.getRippleNotificationId() == notifications.get(i).getRippleNotificationId()) {
						notifications.remove(i);
						notifications.add(i, notification);

						notificationBaseAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the row whose id matches the request's id, parsed with Integer.valueOf, in the
	 * exchange or drop bowl list and stops its spinner; other tab ids change no row, but the
	 * adapter is refreshed in every case.
	 */
	private void hideRowProgressLoading(RPNotificationRequest notificationRequest, int tabId) {
		switch (tabId) {
		case TAB_EXCHANGE:
			if (exchangeNotificationsArrayList != null) {
				RPNotification notification;
				for (int i = 0; i < exchangeNotificationsArrayList.size(); i++) {
					notification = exchangeNotificationsArrayList.get(i);
					if (notification.getRippleNotificationId() == Integer.valueOf(notificationRequest
							.getNotificationId())) {
						notification.setLoadingShown(false);
						break;
					}
				}
			}
			break;
		case TAB_DROP_BOWL:
			if (dropBowlNotificationsArrayList != null) {
				RPNotification notification;
				for (int i = 0; i < dropBowlNotificationsArrayList.size(); i++) {
					notification = dropBowlNotificationsArrayList.get(i);
					if (notification.getRippleNotificationId() == Integer.valueOf(notificationRequest
							.getNotificationId())) {
						notification.setLoadingShown(false);
						break;
					}
				}
			}
			break;
		default:
			break;
		}

		notificationBaseAdapter.notifyDataSetChanged();
	}

	/**
	 * Flips the matching row's membership string and stops its spinner; Boolean.valueOf counts
	 * anything but "true" (any case) as false, so "true" becomes "false" and any other value
	 * becomes "true"; the caller refreshes the adapter.
	 */
	private void setDropBowlStateHideLoading(RPNotificationRequest notificationRequest) {
		if (dropBowlNotificationsArrayList != null) {
			RPNotification notification;
			for (int i = 0; i < dropBowlNotificationsArrayList.size(); i++) {
				notification = dropBowlNotificationsArrayList.get(i);
				if (notification.getRippleNotificationId() == Integer.valueOf(notificationRequest.getNotificationId())) {
					boolean targetUserInDropBowl = Boolean.valueOf(notification.getTargetUserPresentInDropBowl());
					if (targetUserInDropBowl) {
						notification.setTargetUserPresentInDropBowl("false");
					} else {
						notification.setTargetUserPresentInDropBowl("true");
					}
					notification.setLoadingShown(false);
					break;
				}
			}
		}
	}

	/**
	 * Marks the matching exchange row read and stops its spinner; only action 2 (exchange) also
	 * sets canExchangeCard to "false", and the tab badge is not changed here.
	 */
	private void setAddExchangeAndHideLoading(RPNotificationRequest notificationRequest) {
		if (exchangeNotificationsArrayList != null) {
			RPNotification notification;
			for (int i = 0; i < exchangeNotificationsArrayList.size(); i++) {
				notification = exchangeNotificationsArrayList.get(i);
				if (notification.getRippleNotificationId() == Integer.valueOf(notificationRequest.getNotificationId())) {
					if (notificationRequest.getAction() == 2) {
						notification.setCanExchangeCard("false");
					}
					notification.setIsRead("true");
					notification.setLoadingShown(false);
					break;
				}
			}
		}
	}

	/**
	 * Pull down callback.
	 * */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Restarts the current tab from page 1 through the full summary chain without the overlay;
		// isPullToRefresh refuses load-more until the page response clears it.
		showNotificationNotFound(false);
		isPullToRefresh = true;
		currentPagesArray[currentTab] = 1;
		getNotificationSummary(false);
	}

	/**
	 * Pull up callback.
	 * */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Requests the next page only while pages remain and no refresh is running, e.g. next page
		// 2 of total 3 is requested; otherwise the pull state is ended shortly after.
		if ((currentPagesArray[currentTab] <= totalPagesArray[currentTab]) && !isPullToRefresh) {
			showLoadMoreLoading(true);
			requestNotifications(currentPagesArray[currentTab], false, getCurrentNotificationGroupId(currentTab));
		} else {
			resetPullToRefreshDelayed();
		}
	}

	/**
	 * Requests details for activeNotification under index 36 without a request tag; any failure is
	 * only logged.
	 */
	private void getNotificationDetails() {
		try {
			Log.i("CC", "Resonse11 RippleNotificationId " + activeNotification.getRippleNotificationId());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair notification_id = new BasicNameValuePair("notificationId",
					String.valueOf(activeNotification.getRippleNotificationId()));
			nameValuePairs.add(notification_id);

			Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
			VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationDetails(
					36, nameValuePairs, header, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback for requests sent without a request tag; the response is only logged.
	 */
	@Override
	public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
		RPUtility.CCDisplayLog("Response 11 " + response);
	}

	/**
	 * The footer is switched back to its label first, because showLoadMoreLoading always makes the
	 * footer visible and would undo a GONE set before it.
	 */
	private void showLoadMoreLayout(boolean show) {
		showLoadMoreLoading(false);
		if (show) {
			tvLoadMoreLayout.setVisibility(View.VISIBLE);
		} else {
			tvLoadMoreLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps between the spinner and the label while keeping the footer visible in both states.
	 */
	private void showLoadMoreLoading(boolean loading) {
		tvLoadMoreLayout.setVisibility(View.VISIBLE);
		if (loading) {
			pbLoadMoreProgress.setVisibility(View.VISIBLE);
			tvLoadMoreView.setVisibility(View.INVISIBLE);
		} else {
			pbLoadMoreProgress.setVisibility(View.INVISIBLE);
			tvLoadMoreView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends the list's pull spinner, then shows or hides the footer for the current tab's state.
	 */
	private void resetPullToRefresh() {
		try {
			notificationListView.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetLoadMore();
	}

	/**
	 * Ends the pull spinner 100 ms later through a Handler on the calling thread, while the footer
	 * is recomputed at once; the null check covers a view that is gone by the time the post runs.
	 */
	private void resetPullToRefreshDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (notificationListView != null)
						notificationListView.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100);
		resetLoadMore();
	}

	/**
	 * The footer is shown only when the current tab has rows and its next page is not past the
	 * total, e.g. rows with next page 2 of 3 show it, an empty list hides it.
	 */
	private void resetLoadMore() {
		try {
			if (getCurrentArrayList(currentTab) != null && getCurrentArrayList(currentTab).size() > 0) {

				if ((currentPagesArray[currentTab] <= totalPagesArray[currentTab])) {
					showLoadMoreLayout(true);
				} else {
					showLoadMoreLayout(false);
				}
			} else {
				showLoadMoreLayout(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the host when a fragment stacked over this one is removed, so the header returns
	 * to the current tab's title.
	 */
	@Override
	public void onTopFragmentRemoved() {
		setHeader(currentTab);
	}
}
