/*
 * Feeds a grid from two parallel arrays, with cell N showing drawable iconIds[N] above names[N].
 * Unlike ArrayAdapter's default, the cell count comes from iconIds, so names must be at least as
 * long.
 */
package com.obvetia.android.keycofinder.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.R;

/**
 * Grid cells of the icon picker: the icon in img_icon_id with its name below.
 */
public class MyAdapterListIcon extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] names;
    private final Integer[] iconIds;

    public MyAdapterListIcon(Activity context, String[] names, Integer[] iconIds) {
        super(context, R.layout.grid_single_icon, names);
        this.context = context;
        this.names = names;
        this.iconIds = iconIds;
    }

    @Override
    public int getCount() {
        // With 12 icons and 10 names, getView(10) would read past the end of names and throw.
        return iconIds.length;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled cell is passed; a reused cell keeps its views and just
        // gets new content.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_single_icon, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon_id);
        TextView name = (TextView) view.findViewById(R.id.txt_icon_name_id);
        icon.setImageResource(iconIds[position]);
        name.setText(names[position]);
        return view;
    }
}
