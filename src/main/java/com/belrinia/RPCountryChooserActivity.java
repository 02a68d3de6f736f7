/*
 * Shows a full-screen, searchable list of countries and returns the one picked to the calling
 * activity. On creation it loads the master country list and hands it to a CountryCodeAdapter,
 * together with the search field, the no-result label and this activity itself. setSelectedCountry
 * and hideClearButton are public so that code holding this activity can report a choice or toggle
 * the clear icon.
 */
package com.belrinia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinia.model.RPCountry;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.CountryCodeAdapter;

import java.util.List;

public class RPCountryChooserActivity extends AppCompatActivity implements View.OnClickListener {


    private List<RPCountry> masterCountries;
    private EditText editText_search;
    private ImageView searchClearImageView;
    private Toolbar toolbar;
    private CountryCodeAdapter cca;

    private RecyclerView recyclerView_countryDialog;
    private TextView textView_noResult;
    private RPCountry selectedCountry;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_picker_dialog);
        // Keeps the soft keyboard closed when the screen opens, so the list is visible before the
        // user taps the search bar.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initUI();
    }

    /**
     * Must run after setContentView, because every findViewById here depends on that layout.
     */
    private void initUI() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow behaves like Back: the activity finishes with no result set, so the caller
        // receives RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        masterCountries = RPCountry.getMasterCountries();

        recyclerView_countryDialog = (RecyclerView) findViewById(R.id.recycler_countryDialog);
        // The search bar and its clear icon are looked up inside the toolbar rather than the whole
        // layout.
        editText_search = (EditText)toolbar.findViewById(R.id.search_bar);
        textView_noResult = (TextView) findViewById(R.id.textView_noresult);

        searchClearImageView = (ImageView) toolbar.findViewById(R.id.search_clear_imageview);
        searchClearImageView.setOnClickListener(this);

        cca = new CountryCodeAdapter(getApplicationContext(),masterCountries,this,editText_search,textView_noResult,null);

        recyclerView_countryDialog.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView_countryDialog.setAdapter(cca);
    }

    public void setSelectedCountry(RPCountry country) {
        selectedCountry = country;
        // The caller reads the extras "phoneCode", "name" and "nameCode"; a null country would
        // throw here before anything is returned.
        setResult(RESULT_OK, new Intent().putExtra("phoneCode", country.getPhoneCode()).putExtra("name", country.getName()).putExtra("nameCode", country.getNameCode()));
        // Hides the keyboard before finish() so it does not stay open over the previous screen.
        RPUtility.hideSoftKeyboard(this, editText_search);
        finish();
    }

    public void hideClearButton(boolean hideClearButton) {
        if (hideClearButton) {
            // INVISIBLE keeps the icon's space in the toolbar, so the search bar does not shift.
            searchClearImageView.setVisibility(View.INVISIBLE);
        } else {
            searchClearImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear_imageview:
                // Only empties the search field; nothing here changes the list itself.
                editText_search.setText("");
                break;

            default:
                break;
        }
    }
}
