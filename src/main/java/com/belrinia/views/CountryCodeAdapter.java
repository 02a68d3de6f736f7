package com.belrinia.views;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPCountryChooserActivity;
import com.belrinia.model.RPCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searchable country list of the country chooser. Typing in the search field filters the rows by
 * name or calling code, shows the no-result text when nothing matches and tells the chooser whether
 * to show its clear button. Tapping a row hands the country to the chooser.
 */
public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryCodeViewHolder> {

    private final Context context;
    private final List<RPCountry> masterCountries;
    private final List<RPCountry> filteredCountries = new ArrayList<>();
    private final RPCountryChooserActivity countryChooser;
    private final TextView noResultView;
    private final Dialog dialog;

    public CountryCodeAdapter(Context context, List<RPCountry> masterCountries, RPCountryChooserActivity countryChooser,
                              EditText searchField, TextView noResultView, Dialog dialog) {
        this.context = context;
        this.masterCountries = masterCountries;
        this.countryChooser = countryChooser;
        this.noResultView = noResultView;
        this.dialog = dialog;

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyQuery(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        applyQuery(searchField.getText().toString());
    }

    private void applyQuery(String query) {
        String key = query.trim().toLowerCase(Locale.getDefault());
        countryChooser.hideClearButton(query.length() == 0);

        String codeKey = key.startsWith("+") ? key.substring(1) : key;
        filteredCountries.clear();
        for (RPCountry country : masterCountries) {
            if (key.isEmpty()
                    || (country.getName() != null && country.getName().toLowerCase(Locale.getDefault()).contains(key))
                    || (!codeKey.isEmpty() && country.getPhoneCode() != null && country.getPhoneCode().startsWith(codeKey))) {
                filteredCountries.add(country);
            }
        }
        noResultView.setVisibility(filteredCountries.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public CountryCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.layout_country_row, parent, false);
        return new CountryCodeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(CountryCodeViewHolder holder, int position) {
        final RPCountry country = filteredCountries.get(position);
        holder.tvName.setText(country.getName());
        holder.tvPhoneCode.setText(context.getString(R.string.country_phone_code, country.getPhoneCode()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryChooser.setSelectedCountry(country);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredCountries.size();
    }

    static class CountryCodeViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvPhoneCode;

        CountryCodeViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_country_name);
            tvPhoneCode = (TextView) itemView.findViewById(R.id.tv_country_phone_code);
        }
    }
}
