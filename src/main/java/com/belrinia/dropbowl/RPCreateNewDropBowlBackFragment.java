/*
 * Shows three toggle buttons that act as a single choice of drop bowl type, which is stored in the
 * hosting RPCreateNewDropBowlActivity. On creation the fragment checks the toggle that matches the
 * activity's current type. Each click clears all three toggles, writes the clicked one's code back
 * to the activity and re-checks only that one.
 */
package com.belrinia.dropbowl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.belrinia.R;
import com.belrinia.RPCreateNewDropBowlActivity;

public class RPCreateNewDropBowlBackFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private ToggleButton switchPrivate;
	private ToggleButton switchPublic;
	private ToggleButton switchOwner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_create_new_drop_bowl_back_side, container,
				false);
		
		// initUI has to run first, because registerListener attaches to the views it looks up.
		initUI();
		registerListener();
		
		return rootView;
	}

	private void initUI(){
		switchPrivate = (ToggleButton) rootView.findViewById(R.id.switch_private);
		switchPublic = (ToggleButton) rootView.findViewById(R.id.switch_public);
		switchOwner = (ToggleButton) rootView.findViewById(R.id.switch_owner);
		// The host must be an RPCreateNewDropBowlActivity; otherwise this cast throws.
		int dropBowlType = ((RPCreateNewDropBowlActivity)getActivity()).getDropBowlType();
		// 1 = private, 2 = public, 3 = owner
		switch (dropBowlType) {
		case 1:
			switchPrivate.setChecked(true);
			break;
		case 2:
			switchPublic.setChecked(true);
			break;
		case 3:
			switchOwner.setChecked(true);
			break;
		
		// Any other type leaves all three toggles unchecked.
		default:
			break;
		}
	}
	
	private void registerListener(){
		switchPrivate.setOnClickListener(this);
		switchPublic.setOnClickListener(this);
		switchOwner.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		// Clearing all three first keeps exactly one toggle on; a ToggleButton flips itself on
		// click, so clicking the checked one would otherwise leave none checked.
		switchPrivate.setChecked(false);
		switchPublic.setChecked(false);
		switchOwner.setChecked(false);
		switch (view.getId()) {
		case R.id.switch_private:
			((RPCreateNewDropBowlActivity)getActivity()).setDropBowlType(1);
			switchPrivate.setChecked(true);
			break;
		case R.id.switch_public:
			((RPCreateNewDropBowlActivity)getActivity()).setDropBowlType(2);
			switchPublic.setChecked(true);
			break;
		case R.id.switch_owner:
			((RPCreateNewDropBowlActivity)getActivity()).setDropBowlType(3);
			switchOwner.setChecked(true);
			break;
		default:
			break;
		}
	}
	
}
