/*
 * Shows a map screen for picking or viewing one point. onCreate reads a start coordinate, a marker
 * bitmap and two flags from intent extras, then initUI wires the buttons and asks for the map
 * asynchronously. When onMapReady fires, it installs tap-to-move (only when editing is allowed)
 * and calls setLocationToMap. That method either marks the passed point or falls back to the
 * device's last known location plus periodic updates. All paths write into the shared mLocation
 * and redraw through addMarkers, and approving returns mLocation's coordinates to the caller as
 * RESULT_OK.
 */
package com.belrinia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationActivity extends FragmentActivity implements View.OnClickListener,LocationListener, OnMapReadyCallback {

	private LocationManager locationManager;
	private ImageButton btMapCancel;
	private ImageButton btMapOk;

	/**
	 * The one selected point, read by addMarkers and returned on approve; a latitude or longitude
	 * of exactly -1 is treated as nothing chosen.
	 */
	private Location mLocation = new Location("dummyprovider");
	private GoogleMap mMap;

	private Marker marker;
	/**
	 * When false, canEdit hides the cancel button and disables tap-to-move; when false, showHeader
	 * hides the header container.
	 */
	private boolean canEdit = true;
	private boolean showHeader = true;

	private Bitmap bitmapMarker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_goole_map1);

		// isGooglePlayServicesAvailable has already shown the Play services error dialog in this
		// case.
		if (!isGooglePlayServicesAvailable()) {
			Toast.makeText(getApplicationContext(), "GooglePlayServicesAvailable not available", Toast.LENGTH_SHORT).show();
			finish();
		}

		Intent intent = getIntent();
		// Both coordinates start at the -1 sentinel, so a missing extra leaves that axis unset.
		// For example, passing only Latitude 12.5 still leaves longitude at -1, and
		// setLocationToMap then uses the device location instead.
		mLocation.setLatitude(-1);
		mLocation.setLongitude(-1);
		if(intent.hasExtra("Latitude"))
		{
			mLocation.setLatitude(intent.getDoubleExtra("Latitude", -1));
		}
		if(intent.hasExtra("Longitude"))
		{
			mLocation.setLongitude(intent.getDoubleExtra("Longitude", -1));
		}
		if(intent.hasExtra("CanEdit"))
		{
			canEdit = intent.getBooleanExtra("CanEdit", canEdit);
		}
		if(intent.hasExtra("ShowHeader"))
		{
			showHeader = intent.getBooleanExtra("ShowHeader", showHeader);
		}
		if(intent.hasExtra("Marker"))
		{
			bitmapMarker = (Bitmap)intent.getParcelableExtra("Marker");
		}

		// Runs after the extras are read because initUI hides views based on canEdit and
		// showHeader.
		initUI();

	}


	private void setLocationToMap() {
		// Use the location passed in, if any; otherwise fall back to the device location.
		if (mLocation.getLatitude() != -1 && mLocation.getLongitude() != -1) {
			addMarkers(true);
		}else
		{
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// Empty Criteria with enabledOnly false can pick a provider that is currently
			// disabled; getLastKnownLocation may then return null, leaving only later updates to
			// set the point.
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);



			// Getting Current Location
			if(location!=null){
				updateLocation(location);
			}
			// Updates come at most every 20000 ms with no minimum distance. Each one overwrites
			// mLocation and recenters through updateLocation, including over a point the user
			// tapped.
			locationManager.requestLocationUpdates(provider, 20000, 0, this);

		}
	}

	private void initUI() {

		btMapOk = (ImageButton) findViewById(R.id.ib_map_approve);
		btMapCancel = (ImageButton) findViewById(R.id.ib_map_cancel);

		btMapOk.setOnClickListener(this);
		btMapCancel.setOnClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);

		if (!canEdit) {
			btMapCancel.setVisibility(View.GONE);
		}
		if (!showHeader) {
			findViewById(R.id.rl_header_container).setVisibility(View.GONE);
		}

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// Until onMapReady runs, mMap stays null and addMarkers draws nothing.
		mapFragment.getMapAsync(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager is only created in setLocationToMap's fallback branch, so there are updates
		// to remove only when that branch ran.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		try {
			Fragment fragment = (getSupportFragmentManager().findFragmentById(R.id.map));
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addMarkers(boolean animateCamera) {

		LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
		MarkerOptions markerOption = new MarkerOptions().position(latLng);
		// A bitmap that cannot be turned into a descriptor is logged, and the marker keeps the
		// default icon.
		if (bitmapMarker != null) {
			try {

				BitmapDescriptor tIcon = BitmapDescriptorFactory.fromBitmap(bitmapMarker);
				markerOption.icon(tIcon);
			}  catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (mMap != null) {
			// clear removes every overlay, so at most one marker is on the map; the camera is
			// centered first and then zoomed to level 15.
			mMap.clear();
			marker = mMap.addMarker(markerOption);
			if (animateCamera) {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_map_approve:
			// Approving does nothing while either coordinate is still -1, so the screen stays open
			// until a point exists.
			if (mLocation.getLatitude() != -1 && mLocation.getLongitude() != -1) {
				Intent intent = new Intent();
				intent.putExtra("Latitude", mLocation.getLatitude());
				intent.putExtra("Longitude", mLocation.getLongitude());
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.ib_map_cancel:
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void updateLocation(Location location) {
		mLocation.setLatitude(location.getLatitude());
		mLocation.setLongitude(location.getLongitude());
		addMarkers(true); 
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	private boolean isGooglePlayServicesAvailable() {
		boolean flg=false;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS){
			flg= true;
		}else {
			// Shows the Play services dialog for the returned status with request code 0; the
			// method returns false for any status other than SUCCESS.
			GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
		}
		return flg;

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(false);
		if (canEdit) {
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					// A tap moves the selection without moving the camera; addMarkers(false)
					// redraws at the tapped point after clearing the map.
					if (marker != null) {
						marker.remove();
						marker = null;
					}
					mLocation.setLatitude(latLng.latitude);
					mLocation.setLongitude(latLng.longitude);
					addMarkers(false);
				}
			});
		}
		setLocationToMap();
	}
}
