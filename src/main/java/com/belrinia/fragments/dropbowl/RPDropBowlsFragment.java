/*
 * Hosts three child lists of drop bowls in a swipeable pager with tabs, ordered nearby, joined and
 * admin, and passes search, refresh and visibility changes down to them. On each page change, and
 * when told it is visible, it marks only the current child's tutorial as on screen and the other
 * two as off. On every resume it checks whether the app was opened from a shared drop bowl link.
 * If so, it requests that bowl with request id 61, and onAPIResponse then logs an analytics event
 * and opens the explore activity for it. The child fields are assigned in setUpDropBowlTabs and
 * then read by the lifecycle callbacks, search and refresh.
 */
package com.belrinia.fragments.dropbowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.utility.RPUtility;

import java.util.Map;

import org.json.JSONObject;

public class RPDropBowlsFragment extends Fragment implements RPTabListener, RPTutorialObserver, APIObserver {

	private View rootView;
	private ViewPager dropBowlPager;
	private RPPagerAdapter adapter;
	/**
	 * Starts empty, so getSearchString returns "" until search has been called once.
	 */
	private String searchString = "";
	private NearbyDropBowlsFragment nearbyDropBowlsFragment;
	private JoinedDropBowlsFragement joinedDropBowlsFragement;
	private MineDropBowlsFragment mineDropBowlsFragment;
	private LinearLayout ll_nearby_tab, ll_admin_tab, ll_joined_tab;
	private boolean isSafeToShowTutorial;
	private Activity activity;
	private TabLayout dropBowlTabLayout;

	private RPApplication application;

	private MixpanelAPI mixpanel;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's own root layout parameters are not
		// applied; the view is attached by the fragment framework later.
		rootView = inflater.inflate(R.layout.fragment_drop_bowl, null);
		activity = getActivity();

		initUI();

		return rootView;
	}

	private void initUI() {

		dropBowlPager = (ViewPager) rootView.findViewById(R.id.dropbowl_pager);


		ll_nearby_tab = (LinearLayout) rootView.findViewById(R.id.ll_nearby_tab);
		ll_admin_tab= (LinearLayout) rootView.findViewById(R.id.ll_admin_tab);
		ll_joined_tab= (LinearLayout) rootView.findViewById(R.id.ll_joined_tab);

		// The adapter must be set before the tab layout is linked, because setupWithViewPager
		// builds its tabs from the adapter already on the pager.
		setUpDropBowlTabs(dropBowlPager);
		// With three pages, a limit of 2 keeps every page alive from any position: on page 0,
		// pages 1 and 2 are both retained, so children are not torn down while swiping.
		dropBowlPager.setOffscreenPageLimit(2);

		dropBowlTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

		// Connect the tabs to the pager once the tab layout has been laid out
		dropBowlTabLayout.post(new Runnable() {
			@Override
			public void run() {
				dropBowlTabLayout.setupWithViewPager(dropBowlPager);
			}
		});

		dropBowlPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Positions follow the order the fragments were added to the adapter: 0 is nearby,
				// 1 is joined, 2 is admin. For example, selecting position 1 turns the joined
				// tutorial on and the nearby and admin tutorials off.
				switch (position) {
					case 0:
						if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
							nearbyDropBowlsFragment.rpTutorial.screenVisible(true);
						}
						if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
							joinedDropBowlsFragement.rpTutorial.screenVisible(false);
						}
						if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
							mineDropBowlsFragment.rpTutorial.screenVisible(false);
						}
						break;
					case 1:
						if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
							nearbyDropBowlsFragment.rpTutorial.screenVisible(false);
						}
						if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
							joinedDropBowlsFragement.rpTutorial.screenVisible(true);
						}
						if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
							mineDropBowlsFragment.rpTutorial.screenVisible(false);
						}
						break;
					case 2:
						if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
							nearbyDropBowlsFragment.rpTutorial.screenVisible(false);
						}
						if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
							joinedDropBowlsFragement.rpTutorial.screenVisible(false);
						}
						if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
							mineDropBowlsFragment.rpTutorial.screenVisible(true);
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Cached here so checkForDeepLinking can use it from onResume, which runs after
		// onCreateView has called initUI.
		application = (RPApplication) getActivity().getApplication();
		String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
		mixpanel = MixpanelAPI.getInstance(getActivity(), projectToken);

	}

	private void checkForDeepLinking() {

		// Only a link whose feature is the drop bowl share and whose id is non-blank clears the
		// opened-by-link flag. Any other link leaves the flag set, so this check runs again on
		// each resume.
		if (application.isOpenedByBranchLink()) {
			try {

				RPApplication application = (RPApplication) getActivity().getApplication();
				JSONObject referringParams = application.getBranchLinkParameters();


				if(referringParams.optString("~feature", "").equals("dropbowlShare")) {

					String dropBowlId = referringParams.optString("dropBowlId", "");
					if(!dropBowlId.trim().equals("")) {
						// The flag is cleared before the request is sent, so a later resume does
						// not request the same bowl again.
						application.setIsOpenedByBranchLink(false);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("dropBowlId", dropBowlId);
						Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
						// The request id 61 is the key that onAPIResponse switches on, and this
						// fragment is passed as the observer that receives the reply.
						VolleyHelper.getInstance(getContext()).getDropBowl(61, jsonObject, header, this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void setUpDropBowlTabs(final ViewPager viewPager) {

		// The count of 3 matches the three addFragment calls below.
		adapter = new RPPagerAdapter(getChildFragmentManager(), 3);


		// Children are looked up in the child fragment manager first, with a fresh instance as the
		// fallback, so the fields point at the instances the pager actually shows after a
		// recreation.
		nearbyDropBowlsFragment = RPUtility.restoredOr(getChildFragmentManager(), NearbyDropBowlsFragment.class, new NearbyDropBowlsFragment());
		mineDropBowlsFragment = RPUtility.restoredOr(getChildFragmentManager(), MineDropBowlsFragment.class, new MineDropBowlsFragment());
		joinedDropBowlsFragement = RPUtility.restoredOr(getChildFragmentManager(), JoinedDropBowlsFragement.class, new JoinedDropBowlsFragement());

		// The order of these calls sets the page positions that onPageSelected and setVisibility
		// rely on.
		adapter.addFragment(nearbyDropBowlsFragment, getResources().getString(R.string.NEARBY));
		adapter.addFragment(joinedDropBowlsFragement, getResources().getString(R.string.JOINED));
		adapter.addFragment(mineDropBowlsFragment, getResources().getString(R.string.ADMIN));

		viewPager.setAdapter(adapter);
	}

	public void setSafeToShowTutorial(boolean isSafeToShowTutorial) {
		this.isSafeToShowTutorial = isSafeToShowTutorial;
	}


	@Override
	public void onResume() {

		super.onResume();
		checkForDeepLinking();
	}

	public void onFragmentAddedOnTop() {

	}

	public void onFragmentRemovedFromTop() {

	}

	@Override
	public void search(String string) {
		searchString = string;
		// Each adapter item is cast to RPTabListener, so every page added to the adapter must
		// implement it or this loop throws ClassCastException.
		for (int i = 0; i < adapter.getCount(); i++) {
			RPTabListener tabListener = (RPTabListener) adapter.getItem(i);
			tabListener.search(string);
		}
	}

	@Override
	public String getSearchString() {
		return searchString;
	}

	@Override
	public void retry() {
		// A retry reloads all three lists rather than only the one that failed.
		refresh();

	}

	/**
	 * Each child is checked for null separately, so a child that was never created is skipped and
	 * the others are still refreshed.
	 */
	public void refresh() {
		if (nearbyDropBowlsFragment != null) {
				nearbyDropBowlsFragment.refreshContent();
		}
		if (mineDropBowlsFragment != null) {
			    mineDropBowlsFragment.refreshContent();
		}
		if (joinedDropBowlsFragement != null) {
				joinedDropBowlsFragement.refreshContent();
		}

	}

	@Override
	public void onComplete(int screenNumber, boolean isSelectAll, String idsToUpdate) {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These calls assume setUpDropBowlTabs has already assigned all three children, because
		// none of them is null-checked here.
		nearbyDropBowlsFragment.checkVisibility(false);
		joinedDropBowlsFragement.checkVisibility(false);
		mineDropBowlsFragment.checkVisibility(false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		nearbyDropBowlsFragment.checkVisibility(false);
		joinedDropBowlsFragement.checkVisibility(false);
		mineDropBowlsFragment.checkVisibility(false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		nearbyDropBowlsFragment.checkVisibility(false);
		joinedDropBowlsFragement.checkVisibility(false);
		mineDropBowlsFragment.checkVisibility(false);
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Passes the host's hidden state straight to every child, whichever page is current.
		if (hidden) {
			nearbyDropBowlsFragment.checkVisibility(false);
			joinedDropBowlsFragement.checkVisibility(false);
			mineDropBowlsFragment.checkVisibility(false);
		} else {
			nearbyDropBowlsFragment.checkVisibility(true);
			joinedDropBowlsFragement.checkVisibility(true);
			mineDropBowlsFragment.checkVisibility(true);
		}
	}

	/**
	 * Only true has an effect: it uses the pager's current item to turn on that page's tutorial
	 * and turn off the other two, in the same way as onPageSelected. Passing false changes
	 * nothing.
	 */
	public void setVisibility(boolean isVisible){
		if(isVisible){
			//Show tutorial for the active fragment
			if(dropBowlPager.getCurrentItem() == 0){
				if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
					nearbyDropBowlsFragment.rpTutorial.screenVisible(true);
				}
				if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
					joinedDropBowlsFragement.rpTutorial.screenVisible(false);
				}
				if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
					mineDropBowlsFragment.rpTutorial.screenVisible(false);
				}
			}else if(dropBowlPager.getCurrentItem() == 1){
				if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
					nearbyDropBowlsFragment.rpTutorial.screenVisible(false);
				}
				if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
					joinedDropBowlsFragement.rpTutorial.screenVisible(true);
				}
				if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
					mineDropBowlsFragment.rpTutorial.screenVisible(false);
				}
			}else if(dropBowlPager.getCurrentItem() == 2){
				if (nearbyDropBowlsFragment != null && nearbyDropBowlsFragment.rpTutorial != null) {
					nearbyDropBowlsFragment.rpTutorial.screenVisible(false);
				}
				if (joinedDropBowlsFragement != null && joinedDropBowlsFragement.rpTutorial != null) {
					joinedDropBowlsFragement.rpTutorial.screenVisible(false);
				}
				if (mineDropBowlsFragment != null && mineDropBowlsFragment.rpTutorial != null) {
					mineDropBowlsFragment.rpTutorial.screenVisible(true);
				}
			}
		}
	}

	@Override
	public void onAPIResponse(boolean successStatus, String response, int statusCode, int sourceAPI) {
		// Only the drop bowl lookup sent from checkForDeepLinking, id 61, is handled; replies for
		// any other id are ignored.
		switch (sourceAPI) {

			case 61:
				try {
					JSONObject jsonObject = new JSONObject(response);

					// optBoolean returns false when the key is absent, so a response without
					// hasError is treated as a success.
					boolean hasError = jsonObject.optBoolean("hasError");
					jsonObject.optString("message");

					if(!hasError) {
						// getJSONObject throws when "model" is missing, which falls through to the
						// error toast below. A missing "dropBowl" inside it only yields null, and
						// then nothing is shown.
						JSONObject modelObject = jsonObject.getJSONObject("model");
						JSONObject dropBowlObject = modelObject.optJSONObject("dropBowl");
						if(dropBowlObject != null) {
							RPDropBowl rpDropBowl = new RPDropBowl(dropBowlObject);

							// Analytics failures are swallowed on purpose so that opening the bowl
							// still goes ahead.
							try {
								JSONObject sendProfileUpdate = new JSONObject();
								sendProfileUpdate.put("Screen", "Nearby Drop bowls");
								sendProfileUpdate.put("Drop Bowl Name", rpDropBowl.getDropBowlName());
								sendProfileUpdate.put("DropBowlId", rpDropBowl.getDropBowlId());


								mixpanel.track("Opened Drop Bowl", sendProfileUpdate);
							} catch (Exception ignored) {
							}

							// The keyboard is hidden before switching screens so it does not stay
							// open over the new activity.
							RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
							Intent intent = new Intent(getActivity(), RPDropBowlExploreActivity.class);
							intent.putExtra("dropBowl", rpDropBowl);
							// The result comes back to this fragment under request code 9999.
							startActivityForResult(intent, 9999);
							// Calling overridePendingTransition right after starting the activity
							// applies these animations to that transition.
							getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
						}
					}

				} catch (Exception jsonException) {
					jsonException.printStackTrace();

					// The toast has its own try because getActivity() returns null once the
					// fragment is detached, and the NullPointerException must not escape the catch
					// block.
					try {
						RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), getResources().getString(R.string.could_not_display_dropbowl));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
