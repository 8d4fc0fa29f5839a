/*
 * Fills each Discover grid cell with a profile's name and first picture, reusing any cell the grid
 * hands back. Glide loads the picture and shows the app icon as a placeholder until it arrives.
 */
package com.galbeto.jalebi.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.json.DiscoverProfile;

import java.util.ArrayList;

/**
 * Adapter for the Discover grid: a profile's picture and name
 */

public class MyGridAdapter extends ArrayAdapter<DiscoverProfile> {

    /**
     * Kept for Glide.with; it is the same context the adapter was built with.
     */
    private Context context;
    private LayoutInflater inflater;

    public MyGridAdapter(Context context, ArrayList<DiscoverProfile> profiles) {
        super(context, R.layout.fragment_discover_grid_item, profiles);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        // Name and picture are set for every position, so a reused cell shows the new profile.
        // Glide also replaces any load still pending on that ImageView.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_discover_grid_item, parent, false);
        }

        DiscoverProfile profile = getItem(position);
        ((TextView) v.findViewById(R.id.grid_item_name_textView)).setText(profile.getName());

        Glide.with(context)
                .load(profile.getPicture_1())
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                .into((ImageView) v.findViewById(R.id.grid_item_imageView));

        return v;
    }
}
