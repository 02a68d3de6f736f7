package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPCountry;

import java.util.ArrayList;

/**
 * Country list for the select country dialog: one row per country with its name and calling code.
 * The list is held by reference, so the dialog filters it in place and notifies the adapter.
 */
public class RPCountryBaseAdapter extends BaseAdapter {

    private ArrayList<RPCountry> countries;

    public RPCountryBaseAdapter(ArrayList<RPCountry> countries) {
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries != null ? countries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_country_row, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_country_name);
            holder.tvPhoneCode = (TextView) convertView.findViewById(R.id.tv_country_phone_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RPCountry country = countries.get(position);
        holder.tvName.setText(country.getName());
        holder.tvPhoneCode.setText(parent.getContext().getString(R.string.country_phone_code, country.getPhoneCode()));
        return convertView;
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvPhoneCode;
    }
}
