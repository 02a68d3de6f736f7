/*
 * Shows one drop bowl's message thread and lets the user post to it when the bowl is editable.
 * Opened with a drop bowl extra, it asks the server for the message count (request 57) and then
 * loads page 1 (request 32). Opened with a notification id, a single request (58) returns both the
 * bowl and the count before paging starts. Every server reply arrives in onAPIResponse, keyed by
 * the integer passed with the request. That handler shares currentPage, totalCount and messageList
 * with the click and refresh handlers. After each load or post the list height is recomputed, so a
 * short thread does not fill the whole container.
 */
package com.belrinia.dropbowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPURLDownloader;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPDropBowlMessage;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.pulltorefresh.PullToRefreshBase;
import com.belrinia.pulltorefresh.PullToRefreshListView;
import com.belrinia.uicontrols.RPDropBowlMessageAdapter;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPProgressBar;
import com.belrinia.views.RPRoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RPDropBowlMessageNew extends Activity implements View.OnClickListener,
		APIObserver, PullToRefreshBase.OnRefreshListener2, RPURLDownloader.UrlDownloadCompleteListener {
	private TextView								tvDropBowlName;
	private TextView								tvDropBowlDescription;
	private TextView								tvSend;
	private EditText								etMessage;
	private RPDropBowlMessageAdapter				messageAdapter;
	private RPRoundImageView						dropBowlImage;
	/**
	 * Fallback height in pixels for the pull-to-refresh loading header, used when the list view
	 * reports zero for it.
	 */
	private static final int						LOAD_H	   = 70;
	private PullToRefreshListView					messageListView;
	private TextView								headerText;
	private View									headerView;
	private RPProgressBar							headerProgressBar;
	private RPApplication						    application;
	/**
	 * Backing list that the adapter shows; it is cleared on page 1 and appended to for later
	 * pages.
	 */
	private ArrayList<RPDropBowlMessage>			messageList			= new ArrayList<RPDropBowlMessage>();
	private RPDropBowl								dropBowl			= null;
	private String									notificationId		= null;
	private boolean									fromNotification	= false;
	private RelativeLayout							rlSendContainer;
	private RelativeLayout							rlNameContainer;
	/**
	 * One-based page last requested; it is raised before a page request and lowered again when
	 * that request fails.
	 */
	private int										currentPage			= 1;
	/**
	 * Total message count from the server, used with MESSAGE_PER_PAGE to decide whether a further
	 * page exists.
	 */
	private int										totalCount;
	/**
	 * Local copy of the message being posted, so a successful post can be shown without reloading
	 * the thread.
	 */
	private RPDropBowlMessage						sentMessage;
	/**
	 * Page size for the paging arithmetic in getNextPage and for trimming the list after a post.
	 */
	private static final int						MESSAGE_PER_PAGE	= 6;
	/**
	 * Cached height of the list container in pixels; it stays 0 until the container has been
	 * measured.
	 */
	private int                                     messageListViewHeight = 0;
	private FrameLayout messageListContainer = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rpdrop_bowl_message_new);
		application = (RPApplication) getApplication();
		Intent i = getIntent();
		if (i != null && i.getExtras() != null) {
			Bundle b = i.getExtras();
			this.dropBowl = (RPDropBowl) b.getParcelable("DROP_BOWL");

			if (dropBowl == null) {
				if (b.containsKey("notificationId")) {
					notificationId = b.getString("notificationId");
					fromNotification = true;
				}
			}
		} else {
			finish();
		}
		// Without a bowl or a notification id there is nothing to load.
		if (dropBowl == null && notificationId == null) {
			finish();
		}
		initUI();
		dropBowlImage.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
		// Does nothing on the notification path, where the bowl is not known yet; case 58 fills
		// the details in later.
		setDropBowlDetails(dropBowl);
		messageAdapter = new RPDropBowlMessageAdapter(messageList);
		messageListView.setAdapter(messageAdapter);
		// The bowl extra path starts with the count request; the notification path needs the bowl
		// first.
		if (dropBowl != null) {
			requestMessagePageCount(getString(R.string.loading_message));
		} else {
			/**Get Drop bowl details from NotificationId**/
			getMessageNotificationDetails(notificationId);
		}

	}

	private void initUI() {
		this.tvDropBowlName = (TextView) findViewById(R.id.tv_drop_bowl_name);
		this.tvDropBowlDescription = (TextView) findViewById(R.id.tv_drop_bowl_description);
		this.tvSend = (TextView) findViewById(R.id.tv_send);
		this.etMessage = (EditText) findViewById(R.id.et_message);
		this.messageListView = (PullToRefreshListView) findViewById(R.id.lv_message_list);
		this.dropBowlImage = (RPRoundImageView) findViewById(R.id.iv_drop_bowl_image);
		this.rlSendContainer = (RelativeLayout) findViewById(R.id.rl_send_container);
		this.rlNameContainer = (RelativeLayout) findViewById(R.id.rl_name_container);
		this.messageListContainer = (FrameLayout) findViewById(R.id.fl_message_list_container);
		// The send bar is hidden unless the bowl's editable value is something other than the
		// string "false"; with no bowl yet it stays hidden.
		if (dropBowl != null) {
			if (dropBowl.getEditable().equals("false")) {
				rlSendContainer.setVisibility(View.GONE);
			} else {
				rlSendContainer.setVisibility(View.VISIBLE);
			}
		} else {
			rlSendContainer.setVisibility(View.GONE);
		}
		messageListView.setVisibility(View.VISIBLE);
		tvSend.setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		// Only pull-down refresh is enabled, which reloads the thread from page 1.
		messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		messageListView.setOnRefreshListener(this);
		messageListView.setLoadingTextColor(getResources().getColor(R.color.TopBarBlue));
		ListView listView = messageListView.getRefreshableView();
		// A zero cache colour hint and a transparent selector keep the list background from
		// flashing during scroll or touch.
		listView.setCacheColorHint(0);
		listView.setSelector(android.R.color.transparent);
		// The load-more header is inflated once and reused; addHeader and removeHeader attach and
		// detach this same instance.
		this.headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_header_drop_bowl_message, null);
		headerView.setOnClickListener(this);
		// Starts stacked from the bottom with always-scroll transcript mode, so the view follows
		// items as page 1 fills in.
		setListScrollToBottom(true);
		headerText = (TextView) headerView.findViewById(R.id.tv_header_text);
		headerProgressBar = (RPProgressBar) headerView.findViewById(R.id.pb_header_progress);
		tvDropBowlDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	private void setDropBowlDetails(RPDropBowl dropBowl) {
		if (dropBowl != null) {
			this.tvDropBowlName.setText(dropBowl.getDropBowlName());
			this.tvDropBowlDescription.setText(dropBowl.getDropBowlDescription());
			// An empty header map is passed with the image request.
			dropBowlImage.setImageUrl(dropBowl.getDropBowlImageURL(), VolleyHelper.getInstance(getApplicationContext()).getImageLoader(), new HashMap<String, String>());
			rlNameContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The enter animation depends on the entry path, matching the exit animation chosen in
		// onPause.
		if (fromNotification) {
			overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.slide_no_change);
		} else {
			overridePendingTransition(R.anim.activity_slide_in, R.anim.slide_no_change);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (fromNotification) {
			overridePendingTransition(R.anim.slide_no_change, R.anim.slide_out_to_right);
		} else {
			overridePendingTransition(R.anim.slide_no_change, R.anim.slide_out_to_bottom);
		}

	}

	private void requestMessagePageCount(String message) {

		// The dialog opened here stays up across the follow-up page request; the case 32 handler
		// dismisses it.
		application.showProgressDialog(this, message, true, Boolean.valueOf(false));
		try {
			if (application.isOnline()) {
				// A full reload returns to bottom-stacked transcript mode, which case 32 turns off
				// when an older page is added.
				setListScrollToBottom(true);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair basicNameValuePair = new BasicNameValuePair("dropBowlId", this.dropBowl.getDropBowlId());
				nameValuePairs.add(basicNameValuePair);
				Map<String, String> header = RPUtility.getHeader(getApplicationContext());
				// Request 57 returns only the count; its handler then starts page 1 through
				// loadMessages.
				VolleyHelper.getInstance(getApplicationContext()).getDropBowlMessageCount(57, nameValuePairs, header, this);
			} else {
				RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
				application.dismissProgressDialog();
				refreshComplete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			application.dismissProgressDialog();
			refreshComplete();
		}
	}

	/**Get Dropbowl Details**/
	private void getMessageNotificationDetails(String notificationID) {
		
		application.showProgressDialog(this, getString(R.string.loading_message), true, Boolean.valueOf(false));
		try {
			if (application.isOnline()) {
				Map<String, String> header = RPUtility.getHeader(getApplicationContext());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair basicNameValuePair = new BasicNameValuePair("notificationId", notificationID);
				nameValuePairs.add(basicNameValuePair);
				// Request 58 is answered in onAPIResponse, where both the bowl and the count are
				// read from one model object.
				VolleyHelper.getInstance(getApplicationContext()).getDropBowlMessageNotificationDetails(58, nameValuePairs, header, this);
			} else {
				RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
				application.dismissProgressDialog();
				refreshComplete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			application.dismissProgressDialog();
			refreshComplete();
		}
	}

	/**
	 * Callers set currentPage before calling. On the offline and exception paths the increment is
	 * undone, never below 1, so a later tap asks for the same page again.
	 */
	private void loadMessages(int pageNo) {
		try {
			/**
			 * Download more messages
			 **/
			if (application.isOnline()) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair nameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
				nameValuePairs.add(nameValuePair);
				BasicNameValuePair basicNameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
				nameValuePairs.add(basicNameValuePair);
				Map<String, String> header = RPUtility.getHeader(getApplicationContext());
				VolleyHelper.getInstance(getApplicationContext()).getDropBowlMessagesPaginated(32, nameValuePairs, header, this);
			} else {
				RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
				application.dismissProgressDialog();
				refreshComplete();
				// Restores the header text in place of its spinner, since no response will arrive
				// to do it.
				showHeaderProgress(false);
				if (currentPage > 1) {
					currentPage--;
				}
			}

		} catch (Exception e) {
			application.dismissProgressDialog();
			refreshComplete();
			showHeaderProgress(false);
			if (currentPage > 1) {
				currentPage--;
			}
		}
	}

	

	private void sendMessage(String message) {
		application.showProgressDialog(this, getString(R.string.posting_message), true, Boolean.valueOf(false));
		try {
			if (application.isOnline()) {
				// The bowl id is parsed as an integer; a non-numeric id throws, and the catch
				// below only closes the dialog.
				sentMessage = new RPDropBowlMessage(message, System.currentTimeMillis(), Integer.valueOf(dropBowl.getDropBowlId()));
				JSONObject obj = new JSONObject();
				obj.put("message", message);
				obj.put("dropBowlId", dropBowl.getDropBowlId());
				Map<String, String> header = RPUtility.getHeader(getApplicationContext());
				VolleyHelper.getInstance(getApplicationContext()).postDropBowlMessages(31, obj, header, this);
			} else {
				RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
				application.dismissProgressDialog();
			}
		} catch (Exception ex) {
			application.dismissProgressDialog();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;

		case R.id.tv_send:
			// Whitespace-only input is rejected, but the text is sent untrimmed.
			if (etMessage.getText() != null && etMessage.getText().toString().trim().length() > 0) {
				sendMessage(etMessage.getText().toString());
			} else {
				application.setupToastMessage(this, "", getString(R.string.please_enter_a_message_to_send), 0, Boolean.valueOf(true), null);
			}
			break;
		case R.id.rl_message_load_header:
			// A further page exists when getNextPage returns more than the current page. The page
			// number is raised before the request goes out.
			if (getNextPage(currentPage) > currentPage) {
				showHeaderProgress(true);
				loadMessages(++currentPage);
			} else {
				// No page is left, so the load-more header is removed instead.
				removeHeader();
			}

			break;
		}
	}

	@Override
	public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
		RPUtility.CCDisplayLog("Response: " + response);
		// Each case matches the integer passed with the request: 31 post, 32 page of messages, 57
		// count, 58 notification details.
		switch (apiIndex) {
		case 31:
			application.dismissProgressDialog();
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean error = jsonObject.optBoolean("hasError");
				if (!error) {
					GoogleAnalyticsHelper.trackEvents(this, "drop_bowl", "sent_message",
							"Message sent");
					etMessage.setText(null);

					application.dismissProgressDialog();

					RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.message_posted));
					// On success the new message is put into the list locally and the view drops
					// back to one page. For example, with 12 messages loaded the loop removes
					// indices 11 down to 5, leaving 5, and the insert at index 0 makes a full page
					// of 6.
					if (sentMessage != null) {
						currentPage = 1;
						// Counting the new message keeps getNextPage correct for the header
						// decision just below.
						totalCount++;
						
						for (int i = messageList.size() - 1; i > MESSAGE_PER_PAGE  - 2; i--) {
							messageList.remove(i);
						}
						messageList.add(0, sentMessage);
						if (getNextPage(currentPage) > currentPage) {
							addHeader();
						} else {
							removeHeader();
						}
						messageAdapter.notifyDataSetChanged();
					} else {
						// With no local copy, the thread is reloaded from the server instead.
						requestMessagePageCount(getString(R.string.refreshing));
					}
					setListViewHeightBasedOnItems(messageListView.getRefreshableView(), false);
					
				} else {
					sentMessage = null;
					application.dismissProgressDialog();
					RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.message_post_failed));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// connectivity error
				showConnectivityError();

			} finally {
				// Runs on every outcome so the pull-to-refresh indicator never stays spinning
				// after a post.
				refreshComplete();
			}

			break;

		case 32:
			application.dismissProgressDialog();
			showHeaderProgress(false);
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean error = jsonObject.optBoolean("hasError");
				if (!error) {
					JSONObject obj = jsonObject.optJSONObject("model");
					if (obj != null) {
						JSONArray messageArray = obj.optJSONArray("messages");
						// Page 1 replaces the list. Later pages turn off bottom stacking and
						// transcript scrolling first, so adding older items does not jump the
						// view.
						if (currentPage == 1) {
							messageList.clear();
						} else {
							setListScrollToBottom(false);
						}
						for (int i = 0; i < messageArray.length(); i++) {
							messageList.add(new RPDropBowlMessage(messageArray.getJSONObject(i)));
						}
						messageAdapter.notifyDataSetChanged();
						if (getNextPage(currentPage) > currentPage) {
							addHeader();
						} else {
							removeHeader();
						}
					}
					setListViewHeightBasedOnItems(messageListView.getRefreshableView(), false);
				} else if (currentPage > 1) {
					currentPage--;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (currentPage > 1) {
					currentPage--;
				}
				// connectivity error
				showConnectivityError();

			} finally {
				refreshComplete();
			}
			break;
		case 57:
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean error = jsonObject.optBoolean("hasError");
				if (!error) {
					JSONObject model = jsonObject.optJSONObject("model");
					if (model != null) {
						// A missing count reads as 0, which takes the "no messages" branch.
						totalCount = model.optInt("count");
						if (totalCount > 0) {
							// Paging restarts at 1; the progress dialog from the count request
							// stays up until case 32 closes it.
							currentPage = 1;
							loadMessages(currentPage);
						} else {
							refreshComplete();
							application.dismissProgressDialog();
							application.setupToastMessage(this, "", getString(R.string.no_messages_to_view), 0, Boolean.valueOf(true), null);
						}
					} else {
						refreshComplete();
						application.dismissProgressDialog();
					}
				} else {
					refreshComplete();
					application.dismissProgressDialog();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// connectivity error
				showConnectivityError();
				refreshComplete();
				application.dismissProgressDialog();
			}

			break;
		// This is the notification entry path: one response supplies both the drop bowl and the
		// count. The send bar was hidden in initUI while dropBowl was null, and is shown here
		// again when the drop bowl is editable.
		case 58:
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean error = jsonObject.optBoolean("hasError");
				if (!error) {
					JSONObject model = jsonObject.optJSONObject("model");
					if (model != null) {
						totalCount = model.optInt("count");
						JSONObject dropBowlObject = model.optJSONObject("dropBowl");
						if (dropBowlObject != null) {
							dropBowl = new RPDropBowl(dropBowlObject);
						}
						// The bowl fields are updated through runOnUiThread; loadMessages below
						// reads the dropBowl field set just above.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setDropBowlDetails(dropBowl);
								if (dropBowl != null && !"false".equals(dropBowl.getEditable())) {
									rlSendContainer.setVisibility(View.VISIBLE);
								}
							}
						});
						if (totalCount > 0) {
							currentPage = 1;
							loadMessages(currentPage);
						} else {
							refreshComplete();
							application.dismissProgressDialog();
							application.setupToastMessage(this, "", getString(R.string.no_messages_to_view), 0, Boolean.valueOf(true), null);
						}
					} else {
						refreshComplete();
						application.dismissProgressDialog();
					}
				} else {
					refreshComplete();
					application.dismissProgressDialog();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// connectivity error
				showConnectivityError();
				refreshComplete();
				application.dismissProgressDialog();
			}
			break;
		}

	}

	/**
	 * The parameter hides the field, so only the local copy is raised and the field is left as it
	 * was. For example, with totalCount 13 and page 2, 13 > 12 returns 3; with page 3, 13 > 18 is
	 * false and 3 is returned, so no further page exists.
	 */
	private int getNextPage(int currentPage) {
		if (totalCount > currentPage * MESSAGE_PER_PAGE) {
			currentPage++;
		} 
		return currentPage;
	}

	/**
	 * Also closes the progress dialog, so the error paths that call only this still clear it.
	 */
	private void showConnectivityError() {
		application.dismissProgressDialog();
		try {
			RPUtility.DisplayRippleToastMessageWhiteBg(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Offline, only the refresh indicator is stopped; the loaded messages stay as they are.
		if (application.isOnline()) {
			currentPage = 1;
			requestMessagePageCount(getString(R.string.refreshing));
			// Passing true reserves room for the loading header while the refresh runs.
			setListViewHeightBasedOnItems(messageListView.getRefreshableView(), true);
		} else {
			refreshComplete();
		}

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
	}

	/**
	 * Called on each path that ends a load. It stops the refresh indicator and recomputes the list
	 * height for the current content.
	 */
	private void refreshComplete() {
		try {
			if (messageListView != null) {
				this.messageListView.onRefreshComplete();
				setListViewHeightBasedOnItems(messageListView.getRefreshableView(), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The spinner and the text swap places in the same header slot; INVISIBLE keeps the header's
	 * height steady.
	 */
	private void showHeaderProgress(boolean show) {
		if (show) {
			headerProgressBar.setVisibility(View.VISIBLE);
			headerText.setVisibility(View.INVISIBLE);
		} else {
			headerProgressBar.setVisibility(View.INVISIBLE);
			headerText.setVisibility(View.VISIBLE);
		}
	}

	private void addHeader() {
		if (messageListView != null) {
			// Removing first means repeated calls never attach the header twice.
			removeHeader();
			messageListView.getRefreshableView().addHeaderView(headerView);
		}
	}

	private void removeHeader() {
		if (messageListView != null) {
			try {
				// A failure here is logged and ignored, so removing a header that is not attached
				// does not stop the caller.
				messageListView.getRefreshableView().removeHeaderView(headerView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * With true, the list stacks from the bottom and follows new items; with false, it stacks from
	 * the top and stays put when items are added.
	 */
	private void setListScrollToBottom(boolean scroll) {
		if (messageListView != null) {
			if (scroll) {
				messageListView.getRefreshableView().setStackFromBottom(true);
				messageListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			} else {
				messageListView.getRefreshableView().setStackFromBottom(false);
				messageListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			}
		}
	}

	@Override
	public void onUrlDownloadCompleteCallback(String url, int position, int imageType) {}
	
	/**
	 * Sizes the list to its content, capped at the container's height. For example, 3 items of 100
	 * px with a 2 px divider give 304; in an 800 px container the height becomes 304, or 374
	 * during a pull when the loading header reports 0. Returns true once the layout params are
	 * set.
	 */
	private boolean setListViewHeightBasedOnItems(ListView listView, boolean isPulToRefresh) {
		boolean result = false;
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter != null) {

				// When headers are attached, ListView.getAdapter returns the wrapping adapter, so
				// this count includes those header views.
				int numberOfItems = listAdapter.getCount();

				// Get total height of all items.
				int totalItemsHeight = 0;
				for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
					// Each row is built fresh with no recycled view, then measured with
					// unspecified size to get its natural height.
					View item = listAdapter.getView(itemPos, null, listView);
					if (item != null) {
						item.measure(0, 0);
						totalItemsHeight += item.getMeasuredHeight();
					} else {
						// Gives up if any row view is missing and leaves the height unchanged.
						return result;
					}
				}

				// Get total height of all item dividers.
				int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

				// Set list height.
				ViewGroup.LayoutParams params = listView.getLayoutParams();
			    if (messageListViewHeight == 0) {
			    	// The container height is cached once it is nonzero; before layout it reads 0,
			    	// and the next call tries again.
			    	messageListViewHeight = messageListContainer.getMeasuredHeight();
			    }
			    RPUtility.CCDisplayLog("messageListView.getMeasuredHeight() " + messageListViewHeight);
			    if (isPulToRefresh) {
			    	int loadingH = messageListView.getLoadingHeaderHeight();
			    	if (loadingH > 0) {
			    		totalDividersHeight += loadingH;
			    	} else {
			    		totalDividersHeight += LOAD_H;
			    	}
			    }
			    RPUtility.CCDisplayLog("totalItemsHeight + totalDividersHeight " + (totalItemsHeight + totalDividersHeight));
			    if (totalItemsHeight + totalDividersHeight < messageListViewHeight) {
			    	// A zero content height leaves the current height as it is.
			    	if (totalItemsHeight + totalDividersHeight > 0) {
			    		params.height = totalItemsHeight + totalDividersHeight;
			    	}
			    } else {
			    	// Taller content fills the container, but only once the container height is
			    	// known.
			    	if (messageListViewHeight > 0) {
			    		params.height =  messageListViewHeight;
			    	}
			    }
				listView.setLayoutParams(params);
				listView.requestLayout();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
