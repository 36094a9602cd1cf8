/*
 * Supplies rows for a chapter list. Each row shows the chapter title and a round play button whose
 * icon and tag depend on whether the content is purchased and, if it is, on the chapter video's
 * download state.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChaptersArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private ArrayList<Chapter> chapters;
    private Boolean purchased;
    private int highlightHEX;
    private int screenHeight;
    private int screenWidth;

    public ChaptersArrayAdapter(Context context, ArrayList<Chapter> chapters, int screenWidth, int screenHeight, int highlightHEX, Boolean purchased) {
        // The String array holds empty slots sized to the chapter list; it only sets the item
        // count, and getView reads the chapters directly.
        super(context, R.layout.list_item_no_image, new String[chapters.size()]);
        this.context = context;
        this.chapters = chapters;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.purchased = purchased;
        this.highlightHEX = highlightHEX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.grid_chapters_item_no_image2, parent, false);

        RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setText(this.chapters.get(position).getTitle());
        // One percent of screen height, doubled for the left padding; for example, a height of
        // 1920 gives 19, so 38 px.
        int padding = (int) Math.round(this.screenHeight * 0.01);
        textView.setPadding(padding * 2, 2, 0, 2);
        textView.setTextColor(Color.rgb(85, 85, 85));
        textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // A 15 dp round button drawn in the highlight colour.
        ImageButton playSymbol = LVATabUtilities.createRoundButton("play",
                (int) (15 * LVATabUtilities.getScreenDensity()), this.highlightHEX, -1);
        playSymbol.setVisibility(View.VISIBLE);
        // purchased is unboxed here, so it must not be null. Tags take the form position|action,
        // for example "3|download", carrying the row index and the action. Downloaded videos play
        // from file, while downloading and every other status show the download icon.
        if(this.purchased) {
            int videoStatus = this.chapters.get(position).getVideo().isDownloaded(context);
            if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
                playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                playSymbol.setTag(position + "|download");
                playSymbol.setPadding(10, 0, 0, 0);
            } else if(videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
                playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
                playSymbol.setTag(position + "|playfromfile");
            } else {
                playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                playSymbol.setTag(position + "|download");
                playSymbol.setPadding(10, 0, 0, 0);
            }
        } else {
            playSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
            playSymbol.setTag(position + "|purchase");
        }



        layout.addView(playSymbol);
        return rowView;
    }
}
