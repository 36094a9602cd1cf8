/*
 * An ArrayAdapter that builds one row per LVAVideo, each with a title, a running time and a round
 * button whose icon and tag give the action for that position. The superclass holds only an empty
 * String array of matching length, so the count equals videos.length; getView reads everything
 * from videos by position. getView inflates a new row on every call. When singleFullVideo is true,
 * rows carry play or purchase tags. Otherwise each row shows the video's download state.
 */
package com.brideno.core.details_video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.R;

public class LVAChaptersAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Indexed by row position in getView, so its length must equal the count given to the
     * superclass.
     */
    private final LVAVideo[] videos;

    private int screenWidth;
    private int screenHeight;
    private Boolean purchased;
    /**
     * Worked out once from the whole array in the constructor.
     */
    private Boolean singleFullVideo;
    private int highlightHEX;
    private int textColor;

    public LVAChaptersAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, int highlightHEX, int textColor, Boolean purchased) {

        // The array's elements are all null and are never shown; it sets the row count.
        super(context, R.layout.list_item_no_image, new String[videos.length]);

        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.purchased = purchased;
        this.highlightHEX = highlightHEX;
        this.textColor  =	 textColor;
        this.singleFullVideo = LVATabUtilities.singleFullVideo(videos);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int padding;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.grid_chapters_item_no_image2, parent, false);
        RelativeLayout innerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setTextColor(this.textColor);
        textView.setText(videos[position].getDisplayName());

        //Video Duration

        TextView durationVideo = (TextView) rowView.findViewById(R.id.durationVideo);
        durationVideo.setVisibility(View.VISIBLE);
        durationVideo.setTextColor(Color.rgb(153, 153, 153));
        durationVideo.setTypeface(LVATabUtilities.latoRegular);
        // When the time is empty, setText is skipped and the label keeps the text from the
        // inflated layout.
        String time = videos[position].getRunningTimeText();
        if (!TextUtils.isEmpty(time))
            durationVideo.setText(time);

        // Example: screenHeight 1280 gives 12.8, which rounds to 13, so the title gets 26 px left
        // padding.
        padding = (int) Math.round(screenHeight*0.01);
        textView.setPadding(padding*2,2,0,2);
        textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        ImageButton playSymbol = (ImageButton) rowView.findViewById(R.id.playSymbol);
	    playSymbol.setVisibility(View.VISIBLE);

        //Draw circle in the highlight color
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicWidth(LVATabUtilities.dpToPx(25));
        circle.setIntrinsicHeight(LVATabUtilities.dpToPx(25));
        // A new 25 dp circle is painted in the highlight colour for each row.
        circle.getPaint().setColor(this.highlightHEX);
        Drawable drawable = circle;

        playSymbol.setBackground(drawable);
        playSymbol.setImageResource(R.drawable.ic_play);
        playSymbol.setFocusable(false);
        playSymbol.setFocusableInTouchMode(false);
        // In single-video mode, download state is not checked: the play icon stays, and the tag is
        // "play" or "purchase" rather than one of the download actions.
        if(singleFullVideo) {
            if (purchased) {
                playSymbol.setTag(position + "|play");
            }else {
                playSymbol.setTag(position + "|purchase");
            }

            return rowView;
        }
        if(purchased) {

            // Download status is read per row and matched against the LVAConstants values.
            int status = videos[position].isDownloaded(context);
            if (status == LVAConstants.VIDEO_DOWNLOADING) {
                playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                playSymbol.setTag(position + "|download");
                playSymbol.setPadding(10, 0, 0, 0);
            } else if (status == LVAConstants.VIDEO_DOWNLOADED) {
                playSymbol.setImageResource(R.drawable.ic_play);
                playSymbol.setTag(position + "|playfromfile");
            } else {
                // Any status other than downloading or downloaded shows the download icon and tag.
                playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                playSymbol.setTag(position + "|download");
                playSymbol.setPadding(10, 0, 0, 0);
            }
        }else {
            // Unpurchased videos show the play icon but carry the purchase action in the tag.
            playSymbol.setImageResource(R.drawable.ic_play);
            playSymbol.setTag(position + "|purchase");
        }


        return rowView;
    }
}
