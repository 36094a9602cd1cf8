/*
 * Builds one grid cell per clip id in clips, so the cell count follows that list. Each call
 * inflates a new cell with an empty label, sizes its image from the cell width and height in
 * viewProperties (given in dp and scaled by screen density), and loads the clip's thumbnail
 * through Glide from a URL made from the clip id.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

public class LVAClipsViewArrayAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Clip ids in display order; each one is put into the thumbnail URL for the cell at the same
     * position.
     */
    List<String> clips;
    private final LVAVideo[] videos;

    private Map<String,String> viewProperties;
    private final int screenHeight, screenWidth;


    public LVAClipsViewArrayAdapter(Context context, LVAVideo[] values, int screenWidth, int screenHeight, Map<String, String> viewProperties, List<String> clips) {
        this.context = context;
        this.videos = values;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.viewProperties = viewProperties;
        this.clips = clips;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int width, height;

        if(LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() !="normal" && LVATabUtilities.getDeviceSizeCategory() !="undefined") {
            // Converts dp to pixels and rounds to the nearest pixel: a width of 100 at density 2.0
            // gives 200.5, which the int cast truncates to 200.
            width = (int) (Integer.parseInt(viewProperties.get("CellWidthiPad")) * parent.getResources().getDisplayMetrics().density + 0.5f);
            height = (int) (Integer.parseInt(viewProperties.get("CellHeightiPad"))* parent.getResources().getDisplayMetrics().density + 0.5f);
        }else {
            width = (int) (Integer.parseInt(viewProperties.get("CellWidthiPhone")) * parent.getResources().getDisplayMetrics().density + 0.5f);
            height = (int) (Integer.parseInt(viewProperties.get("CellHeightiPhone")) * parent.getResources().getDisplayMetrics().density + 0.5f);
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so the layout's params are built for it, while false keeps the cell
        // from being attached here, since the grid adds the returned view itself. convertView is
        // not reused, so every call inflates a new cell.
        View gridView = inflater.inflate(R.layout.grid_item, parent, false);

        TextView textView = (TextView) gridView.findViewById(R.id.label);
            textView.setText("");
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
            // A two-pixel bottom margin under the empty label keeps a small gap below each cell.
            lp.setMargins(0, 0, 0, 2);

        // retriving the thumbnail and putting it in image view
        ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;

        Glide.with(LVATabUtilities.mainActivity).load("http://img.youtube.com/vi/"+clips.get(position)+"/0.jpg").fitCenter().into(imageView);

        // The one-pixel padding lets the grey background show as a thin border around the
        // thumbnail.
        imageView.setPadding(1,1,1,1);
        imageView.setBackgroundColor(Color.parseColor("#777777"));

        return gridView;
    }

    @Override
    public int getCount() {
        // The count comes from clips, not from videos, so the two arrays need not be the same
        // length.
        return clips.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
