/*
 * Shows three notification tabs (exchange requests, card notifications, drop bowl notifications)
 * in a ViewPager with a TabLayout, under a toolbar with an Up arrow. onCreate inflates the layout,
 * builds the toolbar, pager and adapter through initUI, calls RPUtility.clearNotificationCount,
 * then adds a page listener that turns the requests fragment's tutorial on or off. onResume,
 * onPause and onDestroy report to the requests fragment whether it is visible. All of these use
 * exchangeRequestFragment, so it must be assigned in setUpNotificationTabs before any listener or
 * lifecycle call reaches it.
 */
package com.belrinia.notifications;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.notifications.tabs.RPCardNotificationFragment;
import com.belrinia.notifications.tabs.RPDropBowlNotificationFragment;
import com.belrinia.notifications.tabs.RPExchangeRequestsFragment;
import com.belrinia.utility.RPUtility;

public class RPNotificationActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tv_toolbar_heading;
    private TabLayout notificationTabLayout;
    private ViewPager notificationPager;
    private RPPagerAdapter adapter;
    private RPExchangeRequestsFragment exchangeRequestFragment;
    private RPCardNotificationFragment cardNotificationFragment;
    private RPDropBowlNotificationFragment dropBowlNotificationFragement;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.layout_notification );
        // initUI has to run before the listener below is added, because it assigns
        // notificationPager and the fragment fields that the listener uses.
        initUI();
        setUpListeners();
        // This runs on every onCreate, so it runs again when the activity is recreated, for
        // example after a rotation.
        RPUtility.clearNotificationCount( this );
        notificationPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected( int position ) {
                // The tutorial is only shown while the requests tab is selected
                switch( position ) {
                    // Positions follow the order of addFragment in setUpNotificationTabs: 0 is
                    // requests, 1 is card, 2 is drop bowl. Any other position leaves the tutorial
                    // state unchanged.
                    case 0:
                        exchangeRequestFragment.rpTutorial.screenVisible( true );
                        break;
                    case 1:
                        exchangeRequestFragment.rpTutorial.screenVisible( false );
                        break;
                    case 2:
                        exchangeRequestFragment.rpTutorial.screenVisible( false );
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged( int state ) {
            }
        } );
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById( R.id.toolbar );
        tv_toolbar_heading = (TextView) toolbar.findViewById( R.id.tv_title );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        tv_toolbar_heading.setText( "" );
        notificationPager = (ViewPager) findViewById( R.id.notification_pager );
        setUpNotificationTabs( notificationPager );
        // A limit of 2 keeps both neighbours of the current page alive, so with three pages all
        // three fragments stay created, whichever tab is shown.
        notificationPager.setOffscreenPageLimit( 2 );
        notificationTabLayout = (TabLayout) findViewById( R.id.notification_tabs );
        // post queues the binding to run on the main thread after onCreate returns, when the pager
        // already has its adapter.
        notificationTabLayout.post( new Runnable() {
            @Override
            public void run() {
                notificationTabLayout.setupWithViewPager( notificationPager );
            }
        } );
    }

    private void setUpNotificationTabs( ViewPager notificationPager ) {
        // The adapter is sized for three pages, and the addFragment order below sets the tab
        // positions that onPageSelected checks.
        adapter = new RPPagerAdapter( getSupportFragmentManager(), 3 );
        exchangeRequestFragment = new RPExchangeRequestsFragment();
        cardNotificationFragment = new RPCardNotificationFragment();
        dropBowlNotificationFragement = new RPDropBowlNotificationFragment();
        adapter.addFragment( exchangeRequestFragment, getResources().getString( R.string.requests_notification_label ) );
        adapter.addFragment( cardNotificationFragment, getResources().getString( R.string.ripple_card_notification_label ) );
        adapter.addFragment( dropBowlNotificationFragement, getResources().getString( R.string.drop_bowl_notification_label ) );
        notificationPager.setAdapter( adapter );
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish, this sets the exit animation. onOptionsItemSelected uses the same
        // pair for the Up arrow.
        overridePendingTransition( R.anim.activity_no_animation, R.anim.right_slide_in );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The Up arrow enabled in initUI finishes the activity the same way as the back key.
        if( item.getItemId() == android.R.id.home ) {
            finish();
            overridePendingTransition( R.anim.activity_no_animation, R.anim.right_slide_in );
        }
        return super.onOptionsItemSelected( item );
    }

    private void setUpListeners() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume bracket the time the screen is in the foreground, so the requests
        // fragment hears false or true on each change.
        exchangeRequestFragment.checkVisibility( false );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exchangeRequestFragment.checkVisibility( false );
    }

    @Override
    protected void onResume() {
        super.onResume();
        exchangeRequestFragment.checkVisibility( true );
    }
}
