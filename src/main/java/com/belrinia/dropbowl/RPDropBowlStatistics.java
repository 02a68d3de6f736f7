/*
 * Shows four counters for one drop bowl that is passed in through the launching Intent. On
 * creation it binds the text views, shows a progress dialog and sends the bowl's id to the
 * statistics request through VolleyHelper, with this activity as the observer. The reply arrives
 * in onAPIResponse, which closes the dialog. It then fills the four views from the response model,
 * or shows a toast with either the server's message or a generic connectivity error.
 */
package com.belrinia.dropbowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.model.RPDropBowl;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RPDropBowlStatistics extends Activity implements APIObserver {

    private RPCustomTextView tvDropBowlView, tvRippleCardInDropBowl, tvRippleCardViewsInDropBowl, tvRippleCardSharesInDropBowl;
    private RPDropBowl dropBowl;
    private RPApplication application = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_bowl_statistics);

        Intent i = getIntent();
        // The caller must put a Parcelable RPDropBowl under the key DROP_BOWL; its id is the only
        // part of it used later, in requestUserStatistics.
        dropBowl = (RPDropBowl) i.getExtras().getParcelable("DROP_BOWL");

        // Views are bound before the request goes out because onAPIResponse writes straight into
        // them.
        initUI();

        application = (RPApplication) getApplication();
        application.showProgressDialog(this, getString(R.string.updating_stats), true);
        requestUserStatistics();
    }

    private void initUI() {
        tvDropBowlView = (RPCustomTextView) findViewById(R.id.tv_drop_bowl_viewed);
        tvRippleCardInDropBowl = (RPCustomTextView) findViewById(R.id.tv_ripple_cards_in_drop_bowls);
        tvRippleCardViewsInDropBowl = (RPCustomTextView) findViewById(R.id.tv_ripple_card_views_in_drop_bowl);
        tvRippleCardSharesInDropBowl = (RPCustomTextView) findViewById(R.id.tv_ripple_card_shares_in_drop_bowl);
    }

    private void requestUserStatistics() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        NameValuePair basicNameValuePair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
        nameValuePairs.add(basicNameValuePair);
        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
        // 29 identifies the drop bowl statistics request in onAPIResponse
        VolleyHelper.getInstance(getApplicationContext()).getDropBowlStatistics(29, nameValuePairs, header, "tagDropBowlStats", this);
    }

    @Override
    public void onAPIResponse(boolean isSuccess, String data, int responseCode, int apiIdentifier) {
        RPUtility.CCDisplayLog("Response: " + data);
        application.dismissProgressDialog();
        // Only identifier 29, the one sent in requestUserStatistics, is handled; any other
        // identifier does nothing beyond closing the dialog.
        switch (apiIdentifier) {
            case 29:
                try {
                    JSONObject json = new JSONObject(data);
                    // optBoolean yields false when hasError is absent, so a reply without that key
                    // is treated as success.
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {
                        // If model is missing, obj is null and the next call throws; the catch
                        // below turns that into the connectivity toast.
                        JSONObject obj = json.optJSONObject("model");
                        // Each count is shown as its raw string, and optString gives an empty
                        // string for a missing key, which leaves that view blank.
                        String dropBowlView = obj.optString("dropbowlViewCount");
                        String rippleCardsInDropBowl = obj.optString("userCount");
                        String rippleCardViewsInDropBowl = obj.optString("viewCount");
                        String rippleCardSharesInDropBowl = obj.optString("shareCount");

                        tvDropBowlView.setText(dropBowlView);
                        tvRippleCardInDropBowl.setText(rippleCardsInDropBowl);
                        tvRippleCardViewsInDropBowl.setText(rippleCardViewsInDropBowl);
                        tvRippleCardSharesInDropBowl.setText(rippleCardSharesInDropBowl);

                    } else {
                        serverError(message);
                    }
                } catch (Exception e) {
                    connectivityError();
                }
                break;
        }
    }

    /**
     * Closes the dialog and toasts a fixed localized message; if showing the toast fails, the
     * exception is only printed.
     */
    private void connectivityError() {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getApplicationContext(),
                    application.getString(R.string.connectivity_error_try_again_later));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like connectivityError but toasts the message text the server sent alongside hasError.
     */
    private void serverError(String message) {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getApplicationContext(),
                    message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
