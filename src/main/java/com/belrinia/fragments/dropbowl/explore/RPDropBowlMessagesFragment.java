/*
 * Shows a drop bowl's messages in a reverse endless list and lets the user post new ones. Creating
 * the view first asks the server for the message count (request code 57). A positive count starts
 * paging at page 1 with loadMessages (code 32), and each later page is fetched when loadData is
 * called. Each page reply is appended through the list's addNewData and moves currentPage on. A
 * successful post (code 31) puts the locally built sentMessage at the front of messageList, which
 * the adapter was built with. A separate handler shows the tutorial every 3 seconds until
 * checkVisibility(false) or onDestroyView removes the pending post.
 */
package com.belrinia.fragments.dropbowl.explore;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPDropBowlMessage;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.RPDropBowlMessageAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;
import com.belrinia.views.RPReverseEndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages tab of the drop bowl explore screen, hosted by RPDropBowlExploreActivity or by the drop
 * bowl notification detail screen. setDropBowl must be called before the view is created, since
 * every request reads the drop bowl id.
 */
public class RPDropBowlMessagesFragment extends Fragment implements
        APIObserver, RPTutorialDismissListener,
        RPEndlessListView.EndlessListener, RPReverseEndlessListView.EndlessListener {

    /**
     * Endless list whose listener is this fragment; each fetched page reaches it through
     * addNewData.
     */
    private RPReverseEndlessListView lv_dropBowlMessages;
    private EditText et_message;
    private ImageView iv_send;
    private View rootView;
    private ProgressDialog progressBar;
    private RPDropBowlExploreActivity rpDropBowlExploreActivity;
    public RPTutorial rpTutorial;
    private LinearLayout ll_sendContainer;
    private RPDropBowlMessageAdapter dropBowlMessagesAdapter;
    /**
     * Passed to the adapter in initUI, cleared when page 1 arrives, and given sentMessage at index
     * 0 after a successful post, followed by notifyDataSetChanged.
     */
    private ArrayList<RPDropBowlMessage> messageList = new ArrayList<RPDropBowlMessage>();
    /**
     * Built just before the post request with the current time, and added to the list only when
     * the code 31 reply reports no error.
     */
    private RPDropBowlMessage sentMessage;
    /**
     * Message total taken from the code 57 or 58 reply and incremented after each successful post.
     */
    private int totalCount;
    /**
     * Page number the next loadMessages call asks for: set to 1 when a positive count arrives and
     * incremented after each page reply that has a model, so after pages 1 and 2 load it holds 3.
     */
    private int currentPage;
    private RPDropBowl dropBowl;
    private RelativeLayout rl_progressBarContainer;
    private RPDropbowlExploreListener dropbowlExploreListener;
    private Handler tutorialHandler;
    /**
     * Set true on the first tutorial run and never set back to false here, so
     * checkVisibility(true) only restarts the loop if the runnable has not run yet.
     */
    private boolean isRunning = false;

    /**
     * Reposts itself every 3 seconds, so the tutorial keeps being shown until checkVisibility or
     * onDestroyView removes the callback.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            rpTutorial.showTutorial();
            isRunning = true;
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            Log.e("DropBowlMessage Status", "running ");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drop_bowl_messages, null);
        rl_progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.rl_progress_bar_container);
        // When hosted by RPDropBowlExploreActivity, that activity's own tutorial is hidden while
        // this tab runs its own.
        if (getActivity() instanceof RPDropBowlExploreActivity) {
            rpDropBowlExploreActivity = (RPDropBowlExploreActivity) getActivity();
            rpDropBowlExploreActivity.rpTutorial.screenVisible(false);
        }
        initUI();
        // Built before messageTabTutorial adds its step and before the first delayed post, since
        // both go through rpTutorial.
        rpTutorial = new RPTutorial(getActivity(),this);
        rpTutorial.scrollToPosition(null);
        tutorialHandler = new Handler();
        messageTabTutorial();
        // The first tutorial display comes 3 seconds after the view is created.
        tutorialHandler.postDelayed(tutorialRunnable, 3000);
        initializeListerners();
        // Starts the load chain: the count reply decides whether page 1 is requested at all.
        getMessagePageCount();
        return rootView;
    }

    private void initUI() {
        ll_sendContainer = (LinearLayout) rootView.findViewById(R.id.ll_send_container);
        lv_dropBowlMessages = (RPReverseEndlessListView) rootView.findViewById(R.id.lv_drop_bowl_messages);
        lv_dropBowlMessages.setDivider(null);
        lv_dropBowlMessages.setDividerHeight(0);
        et_message = (EditText) rootView.findViewById(R.id.et_message);
        iv_send = (ImageView) rootView.findViewById(R.id.iv_send);
        dropBowlMessagesAdapter = new RPDropBowlMessageAdapter(messageList);
        lv_dropBowlMessages.setLoadingView(R.layout.layout_loading);
        lv_dropBowlMessages.setAdapter(dropBowlMessagesAdapter);
        // With no drop bowl set, the send bar keeps its layout visibility; otherwise it shows only
        // when getEditable() is exactly "true", so "false" or "TRUE" both hide it.
        if (dropBowl != null) {
            if (!dropBowl.getEditable().equals("true")) {
                ll_sendContainer.setVisibility(View.GONE);
            } else {
                ll_sendContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    private void initializeListerners() {
        lv_dropBowlMessages.setListener(this);
        // Touching the list hides the keyboard; returning false lets the list still handle the
        // touch and scroll.
        lv_dropBowlMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
                return false;
            }
        });
        iv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text sends nothing; text made only of spaces is still sent, since only the
                // length is checked.
                if (et_message.getText().length()>0) {
                    sendMessage(et_message.getText().toString());
                }
            }
        });
        // Returning false leaves the touch to the EditText so it still takes focus; the listener
        // must be set before the first touch because it is called with no null check.
        et_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dropbowlExploreListener.hideImageLayout();
                return false;
            }
        });
        et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send icon follows the field's state: active with any text, inactive once the
                // field is empty.
                if (et_message.getText().length() > 0) {
                    iv_send.setImageResource(R.drawable.icon_msg_send_active);
                } else {
                    iv_send.setImageResource(R.drawable.icon_msg_send_inactive);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Asks for the message total using only dropBowlId. The spinner container shown here is hidden
     * by the code 57 reply, unless a positive count leads on to page 1, whose reply hides it.
     */
    private void getMessagePageCount() {
        RPApplication application = (RPApplication) getActivity().getApplication();
        try {
            if (application.isOnline()) {
                rl_progressBarContainer.setVisibility(View.VISIBLE);
                //Get page count
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair valuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(valuePair);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // 57 is the code the reply carries back into onAPIResponse, where it picks the
                // matching case.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getDropBowlMessageCount(57, nameValuePairs, header, this);

            }else {
                RPUtility.DisplayRippleToastMessageWhiteBg(getActivity().getApplicationContext() , application.getString(R.string.internet_disabled_error_message));
                // Offline, a toast is shown and the application's own progress dialog is
                // dismissed, not this fragment's.
                application.dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            application.dismissProgressDialog();
        }
    }

    /**
     * Requests one page using pageNo and dropBowlId; the reply arrives under code 32. Any
     * exception while building the request is caught and nothing more is done.
     */
    private void loadMessages(int page) {
        try{
            RPApplication application = (RPApplication) getActivity().getApplication();
            if(application.isOnline()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair valuePair = new BasicNameValuePair("pageNo", String.valueOf(page));
                nameValuePairs.add(valuePair);
                NameValuePair valuePair1 = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(valuePair1);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getDropBowlMessagesPaginated(32, nameValuePairs, header, this);
            }else {
                RPUtility.DisplayRippleToastMessageWhiteBg(getActivity().getApplicationContext() , application.getString(R.string.internet_disabled_error_message));
                application.dismissProgressDialog();
            }
        }catch (Exception ex){

        }
    }


    /**
     * Shows a cancellable spinner, then posts a JSON body with message and dropBowlId under code
     * 31. The spinner is closed by the reply, by the offline branch, or in the catch when building
     * the request throws, for example when getDropBowlId() is not numeric and Integer.valueOf
     * fails.
     */
    private void sendMessage(String message) {
        RPApplication application = (RPApplication) getActivity().getApplication();
        showProgressDialog(getString(R.string.posting_message), true);
        try {
            if (application.isOnline()) {
                // A local copy is kept so a successful post can be shown in the list without
                // reloading it.
                sentMessage = new RPDropBowlMessage(message, System.currentTimeMillis(), Integer.valueOf(dropBowl.getDropBowlId()));
                JSONObject obj = new JSONObject();
                obj.put("message", message);
                obj.put("dropBowlId", dropBowl.getDropBowlId());
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                VolleyHelper.getInstance(getActivity().getApplicationContext()).postDropBowlMessages(31, obj, header, this);
            }else {
                RPUtility.showAlertDialog(getActivity().getApplicationContext() , application.getString(R.string.internet_disabled_error_message));
                dismissProgressDialog();
            }
        } catch (Exception e) {
            dismissProgressDialog();
        }
    }


    @Override
    public void onAPIResponse(boolean isSuccess, String response, int responseCode, int apiCode) {
        // apiCode is the number each request was sent with, which routes the reply to its case.
        switch (apiCode) {
            case 57:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    // A missing hasError reads as false, so a reply without that field counts as
                    // success.
                    if (!error) {
                        JSONObject model = jsonObject.optJSONObject("model");
                        if (model != null) {
                            totalCount = model.optInt("count");
                            // Only a positive count fetches page 1; zero, or a missing count that
                            // optInt turns into 0, just hides the spinner.
                            if (totalCount > 0) {
                                currentPage = 1;
                                // The adapter gets the total before page 1 is requested.
                                dropBowlMessagesAdapter.setTotalMessageCount(totalCount);
                                loadMessages(currentPage);
                            } else {
                                rl_progressBarContainer.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            rl_progressBarContainer.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        rl_progressBarContainer.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rl_progressBarContainer.setVisibility(View.INVISIBLE);
                }
                break;

            case 31:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        et_message.setText(null);
                        // The dialog from sendMessage is closed before the confirmation alert is
                        // shown.
                        dismissProgressDialog();
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.message_posted));
                        RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
                        // The new message goes in at index 0, then the selection moves to the last
                        // adapter position, the same position used after page 1 loads.
                        messageList.add(0, sentMessage);
                        totalCount++;
                        dropBowlMessagesAdapter.notifyDataSetChanged();
                        lv_dropBowlMessages.setSelection(dropBowlMessagesAdapter.getCount()-1);

                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.message_could_not_be_posted));
                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.message_could_not_be_posted));
                    dismissProgressDialog();
                }
                break;

            case 32:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    // The spinner is hidden before the error check, so any reply that parses as
                    // JSON hides it, error or not.
                    rl_progressBarContainer.setVisibility(View.INVISIBLE);
                    if (!error) {
                        JSONObject obj = jsonObject.optJSONObject("model");
                        if (obj != null) {
                            JSONArray messageArray = obj.optJSONArray("messages");
                            Boolean shouldScrollToBottom = false;
                            // Page 1 replaces the whole list and scrolls to the end; later pages
                            // are added without moving the selection.
                            if (currentPage == 1) {
                                messageList.clear();
                                shouldScrollToBottom = true;
                            }
                            List<Object> messagesList = new ArrayList<>();
                            for (int i = 0; i < messageArray.length(); i++) {
                                messagesList.add(new RPDropBowlMessage(messageArray.getJSONObject(i)));
                            }
                            lv_dropBowlMessages.addNewData(messagesList);
                            // Advances even when the messages array is empty, so the next loadData
                            // asks for the following page number.
                            currentPage++;
                            if (shouldScrollToBottom) {
                                lv_dropBowlMessages.setSelection(dropBowlMessagesAdapter.getCount() - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Handled like code 57, but it can also replace dropBowl, skips setTotalMessageCount,
            // and shows a no-messages alert when the count is zero.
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
                                // Replacing dropBowl here means the loadMessages call just below
                                // uses the id from this reply.
                                dropBowl = new RPDropBowl(dropBowlObject);
                            }
                            if (totalCount > 0) {
                                currentPage = 1;
                                loadMessages(currentPage);
                            } else {
                                rl_progressBarContainer.setVisibility(View.INVISIBLE);
                                RPUtility.showAlertDialog(getActivity(), getResources().getString(R.string.no_messages_to_view));
                            }
                        } else {
                            rl_progressBarContainer.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        rl_progressBarContainer.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rl_progressBarContainer.setVisibility(View.INVISIBLE);
                }
                break;
        }

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onShow() {

    }

    /**
     * initUI also reads getEditable() from this object to decide whether the send bar shows.
     */
    public void setDropBowl(RPDropBowl dropBowl) {
        this.dropBowl = dropBowl;
    }

    /**
     * Used only by the message field's touch listener, which calls hideImageLayout.
     */
    public void setDropbowlExploreListener(RPDropbowlExploreListener listener){
        this.dropbowlExploreListener = listener;
    }

    @Override
    public void loadData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMessages(currentPage);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pending tutorial posts are removed first, since the runnable reposts itself and keeps
     * running otherwise.
     */
    @Override
    public void onDestroyView() {
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
        super.onDestroyView();
    }

    /**
     * Makes a new dialog on each call and keeps only the latest in progressBar, so
     * dismissProgressDialog closes that latest one.
     */
    private void showProgressDialog(String message, boolean cancellableMode) {
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(cancellableMode);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    /**
     * progressBar starts out null, so showProgressDialog must have run before this.
     */
    private void dismissProgressDialog() {
        progressBar.dismiss();
    }

    /**
     * When hidden, pending tutorial posts are removed. When visible, a new handler with a 3-second
     * delay is started, but only if the runnable has never run, because isRunning stays true once
     * set.
     */
    public void checkVisibility (boolean isVisible) {
        if (!isVisible) {
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("DropBowlMessage Status", "Stopped ");
            }
        } else {
            if (!isRunning) {
                tutorialHandler = new Handler();
                tutorialHandler.postDelayed(tutorialRunnable, 3000);
            }
        }
    }

    /**
     * Adds the messages tab tutorial step (order 1, padding 20, not yet shown) aimed at the
     * activity's ll_messages view, so the activity layout must already hold that view when this
     * runs.
     */
    public void messageTabTutorial() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources()
                .getString(R.string.MESSAGES_TUTORIAL_HEAD));
        rpTutorialModel.setSubHeading(getResources()
                .getString(R.string.MESSAGES_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_detail_3");
        rpTutorialModel.setView(getActivity()
                .findViewById(R.id.ll_messages));
        rpTutorial.addTutorials(rpTutorialModel);
    }
}
