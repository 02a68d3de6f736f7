/*
 * Shows the details of one drop bowl notification inside RPNotificationDetailsActivity, which it
 * casts to and whose fields it reads and writes. onCreateView inflates the layout and requests the
 * details through VolleyHelper with apiIndex 36, passing the host notification's id. onAPIResponse
 * parses the reply, fills the picture, name, description and a single-message list, and writes the
 * coordinates into the host activity. The detail container is only revealed after a successful
 * parse. The location button copies the shown picture into a bitmap and opens LocationActivity
 * with those coordinates.
 */
package com.belrinia.notifications;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.LocationActivity;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPNotificationDetailsActivity;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPDropBowlMessage;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.RPDropBowlMessageBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPRoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RPNotificationBroadcastMessage extends Fragment implements APIObserver, View.OnClickListener {
    private View rootView;
    private ListView messageListView;
    private RPDropBowlMessageBaseAdapter dropBowlMessageAdapter;
    private RPRoundImageView dropBowlPic;
    private ImageButton dropBowlLocation;
    private ProgressBar progressBar;
    private RelativeLayout detailContainer;
    private RPApplication application = null;
    private RPDropBowl dropBowl;
    private TextView tvDropBowlName;
    private TextView tvDropBowlDescription;
    /**
     * This list is passed to the adapter in onCreate. onAPIResponse clears and refills this same
     * list before calling notifyDataSetChanged.
     */
    private ArrayList<RPDropBowlMessage> messageList = new ArrayList<>();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        application = (RPApplication) getActivity().getApplication();
        // The adapter is built in onCreate, before onCreateView, so it already exists when initUI
        // attaches it to the ListView.
        dropBowlMessageAdapter = new RPDropBowlMessageBaseAdapter( messageList );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.notification_details_message_fragment, null );
        initUI();
        // The request is sent each time the view is created, so a recreated view fetches the
        // details again.
        getNotificationDetails();
        return rootView;
    }

    private void initUI() {
        messageListView = (ListView) rootView.findViewById( R.id.list_drop_bowl_message );
        messageListView.setAdapter( dropBowlMessageAdapter );
        dropBowlPic = (RPRoundImageView) rootView.findViewById( R.id.iv_drop_bowl_pic );
        dropBowlLocation = (ImageButton) rootView.findViewById( R.id.ib_dropBowl_location );
        dropBowlLocation.setOnClickListener( this );
        detailContainer = (RelativeLayout) rootView.findViewById( R.id.rl_detail_container );
        progressBar = (ProgressBar) rootView.findViewById( R.id.explore_progressBar );
        tvDropBowlName = (TextView) rootView.findViewById( R.id.tv_drop_bowl_name );
        tvDropBowlDescription = (TextView) rootView.findViewById( R.id.tv_drop_bowl_description );
    }

    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {
            case R.id.ib_dropBowl_location:
                // Use the drop bowl picture as the map marker
                dropBowlPic.setDrawingCacheEnabled( true );
                RPNotificationDetailsActivity activity = (RPNotificationDetailsActivity) getActivity();
                // The drawing cache is copied into a new bitmap before the cache is disabled,
                // because disabling it releases the cache bitmap.
                Bitmap bitmapMarker = Bitmap.createBitmap( dropBowlPic.getDrawingCache() );
                activity.bitmapMarker = bitmapMarker;
                dropBowlPic.setDrawingCacheEnabled( false );
                Intent intent = new Intent( getActivity(), LocationActivity.class );
                // These coordinates are the ones onAPIResponse wrote into the host activity.
                // Before a reply arrives, they hold whatever the activity fields already had.
                intent.putExtra( "Latitude", ((RPNotificationDetailsActivity) getActivity()).mLatitude );
                intent.putExtra( "Longitude", ((RPNotificationDetailsActivity) getActivity()).mLongitude );
                intent.putExtra( "Marker", bitmapMarker );
                intent.putExtra( "CanEdit", false );
                startActivity( intent );
                break;
        }
    }

    private void getNotificationDetails() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The only parameter sent is the host notification's id, as a string.
        BasicNameValuePair basicNameValuePair = new BasicNameValuePair( "notificationId", String.valueOf( ((RPNotificationDetailsActivity) getActivity()).notification.getRippleNotificationId() ) );
        nameValuePairs.add( basicNameValuePair );
        Map<String, String> header = RPUtility.getHeader( getActivity().getApplicationContext() );
        // 36 is the apiIndex that this observer receives back in onAPIResponse, where case 36
        // matches it.
        VolleyHelper.getInstance( getActivity().getApplicationContext() ).getNotificationDetails( 36, nameValuePairs, header, this );
    }

    @Override
    public void onAPIResponse( boolean success, String response, int responseCode, int apiIndex ) {
        // The raw response is logged before any parsing, whatever the success flag says.
        RPUtility.CCDisplayLog( "Response: " + response );
        switch( apiIndex ) {
            case 36:
                try {
                    // Handling depends only on the JSON body. A body that is not JSON throws here
                    // and goes to connectivityError.
                    JSONObject jsonObject = new JSONObject( response );
                    // optBoolean returns false when "hasError" is missing, so a reply without that
                    // key is handled as a success.
                    boolean error = jsonObject.optBoolean( "hasError" );
                    if( !error ) {
                        JSONObject model = jsonObject.optJSONObject( "model" );
                        // If hasError is true or "model" is absent, nothing changes: the progress
                        // bar stays visible and no toast is shown.
                        if( model != null ) {
                            JSONObject dropBowlObject = model.optJSONObject( "dropBowl" );
                            // The latitude and longitude strings are parsed next. A null or
                            // non-numeric value throws and goes to the catch below, before any
                            // view is updated.
                            dropBowl = new RPDropBowl( dropBowlObject );
                            ((RPNotificationDetailsActivity) getActivity()).mLatitude = Double.parseDouble( dropBowl.getLatitude() );
                            ((RPNotificationDetailsActivity) getActivity()).mLongitude = Double.parseDouble( dropBowl.getLongitude() );
                            dropBowlPic.setImageBitmap( RPUtility.Base64StringToImage( dropBowl.getDropBowlImage() ) );
                            tvDropBowlName.setText( dropBowl.getDropBowlName() );
                            tvDropBowlDescription.setText( dropBowl.getDropBowlDescription() );
                            // Clearing before adding means the list holds exactly one message
                            // after each successful reply, even if replies repeat.
                            messageList.clear();
                            JSONObject msgObject = model.optJSONObject( "dropBowlMessage" );
                            messageList.add( new RPDropBowlMessage( msgObject ) );
                            dropBowlMessageAdapter.notifyDataSetChanged();
                            progressBar.setVisibility( View.INVISIBLE );
                            detailContainer.setVisibility( View.VISIBLE );
                        }
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                    // Any exception from parsing or from the view updates above ends up here.
                    connectivityError();
                }
                break;
        }
    }

    private void connectivityError() {
        // A failure in here, such as getActivity() returning null after the fragment has detached,
        // is caught and only logged.
        try {
            progressBar.setVisibility( View.INVISIBLE );
            RPUtility.DisplayRippleToastMessage( getActivity().getApplicationContext(), application.getString( R.string.connectivity_error_try_again_later ) );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
