/*
 * Feeds a ListView from two parallel arrays: row N shows titles[N] next to the drawable
 * imageId[N]. The row count comes from titles, so imageId needs at least as many entries.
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
 * Rows of the device-type list, each an image with its text. The item id is the position.
 */
public class MyAdapterList extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] titles;
    private final Integer[] imageId;

    public MyAdapterList(Activity context, String[] titles, Integer[] imageId) {
        super(context, R.layout.list_single, titles);
        this.context = context;
        this.titles = titles;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is kept and only refilled below; a new row is inflated only when none is
        // passed in.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_single, parent, false);
        }
        TextView txtTitle = (TextView) view.findViewById(R.id.txt);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        txtTitle.setText(titles[position]);
        imageView.setImageResource(imageId[position]);
        return view;
    }
}
