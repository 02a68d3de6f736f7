/*
 * Opens a dialog with no title bar that shows the picker layout in the picker's context, after
 * calling RPCountry.getMasterCountries().
 */
package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.belrinia.R;
import com.belrinia.model.RPCountry;

class CountryCodeDialog {
	
	public static void openCountryCodeDialog(CountryCodePicker codePicker){
		
		Context context =  codePicker.getContext();
		Dialog dialog = new Dialog(context);
		
		RPCountry.getMasterCountries();
		
		// This must run before setContentView, because Android rejects window features requested
		// after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//this line hides the title

		dialog.getWindow().setContentView(R.layout.layout_picker_dialog);
		dialog.show();
	}

}
