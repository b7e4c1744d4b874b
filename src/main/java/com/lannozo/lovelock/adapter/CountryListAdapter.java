/*
 * Feeds a list-style picker one row per Country from the list handed in. A row is inflated from
 * view_country_item only when no recycled row is offered, and its name and code views are refilled
 * on every call. Because getItem returns the Country itself, a click handler can cast the item
 * straight back.
 */
package com.lannozo.lovelock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.objects.Country;

import java.util.ArrayList;

/**
 * List of countries for the country-code picker. Each row shows the name and "+code".
 */
public class CountryListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is used directly.
     */
    private ArrayList<Country> countries;

    public CountryListAdapter(Context context, ArrayList<Country> countries) {
        this.context = context;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    /**
     * The Country at that position.
     */
    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands in as the id; it is not tied to the Country, so it shifts whenever
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds both text views, and both are overwritten below, so nothing
        // from the previous country stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_country_item, parent, false);
        }
        Country country = countries.get(position);
        TextView countryName = convertView.findViewById(R.id.tv_country_name);
        TextView countryCode = convertView.findViewById(R.id.tv_country_code);
        countryName.setText(country.getName());
        // The code is stored without "+" (e.g. "977"), so the country_code format string is what
        // puts the plus in front of it.
        countryCode.setText(context.getString(R.string.country_code, country.getCode()));
        return convertView;
    }
}
