package com.belrinia.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrinia.R;
import com.belrinia.model.RPCountry;
import com.belrinia.uicontrols.RPCountryBaseAdapter;

import java.util.ArrayList;

/**
 * This class is used to intialize select country dialog
 */
public class RPSelectCountryDialog extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * For a context instance
	 */
	Context context;	
	/**
	 * for search edittext
	 */
	RPCustomEditText etSearch;
	/**
	 * For set country adapter.
	 */
	private RPCountryBaseAdapter countryAdapter;
	/**
	 * All countries information list
	 */
	private ArrayList<RPCountry> countries = null;
	/**
	 * Filtered countries information list
	 */
	private ArrayList<RPCountry> countriesFiltered = null;
	/**
	 * Selected country object
	 */
	RPCountry countrySelected;
	
	/**
	 * To initialize country object
	 * @param context
	 * @param theme
	 * @param countrieslist
	 * @param country
	 */
	public RPSelectCountryDialog(Context context, int theme, ArrayList<RPCountry> countrieslist, RPCountry country) {
		super(context, theme);
		
		countries = countrieslist;
		countrySelected = country;
		// The filtered list is a separate copy, so clearing it leaves the full list intact. The
		// adapter holds this same object, so it must be changed in place, never reassigned.
		countriesFiltered = new ArrayList<RPCountry>(countries);
		countryAdapter = new RPCountryBaseAdapter(countriesFiltered);
		initUI(context);
	}
	
	/**
	 *  To initialize UI elements.
	 * @param context
	 */
	private void initUI(Context context) {
		setContentView(R.layout.dialog_country_list);
		ListView lvCountries=(ListView) findViewById(R.id.lvCountries);
		// The context must be an Activity or this cast fails. The invisible header still takes row
		// 0, which shifts the click positions by one.
		View header =  ((Activity)context).getLayoutInflater().inflate(R.layout.search_header_view, null);
		header.setVisibility(View.INVISIBLE);
		lvCountries.addHeaderView(header);
		etSearch=(RPCustomEditText) findViewById(R.id.et_country_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			 @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				 searchCountry(s.toString());
			 }

			 @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			 @Override
			public void afterTextChanged(Editable s) {
				
			 }
		});
		lvCountries.setAdapter(countryAdapter);		
		lvCountries.setOnItemClickListener(this);
		
	}


	/**
	 *  To search country according search key.
	 * @param searchKey
	 */
	private void searchCountry(String searchKey) {
		// Matching is a case-insensitive substring test on the trimmed key. A key that trims to
		// empty matches every name, because contains("") is true.
		countriesFiltered.clear();
		if(searchKey != null && searchKey != ""){
			searchKey = searchKey.trim();
			searchKey = searchKey.toLowerCase();
			for(RPCountry countr: countries){
				if(countr.getName().toLowerCase().contains(searchKey)){
					countriesFiltered.add(countr);
				}
			}
		}else{
			countriesFiltered.addAll(countries);
		}
		// The adapter shares countriesFiltered, so notifying it is enough to refresh the list.
		countryAdapter.notifyDataSetChanged();
	}	

	/**
	 *  Returns selected country object.
	 * @return countrySelected
	 */
	public RPCountry getSelectedCountry() {
		return countrySelected;
	}

	@Override
	public void onItemClick(AdapterView<?> adap, View view, int pos, long id) {
		// the list has one header row, so positions are shifted by one
		countrySelected = countriesFiltered.get(pos-1);
		dismiss();
	}
}
