/*
 * Binds Chapter items into recycled rows that show a title, an entry-time label and a round button
 * whose icon and tag depend on purchase and download state. onCreateViewHolder inflates each row
 * into a ViewHolder that caches its views and the button's starting padding. bind then sets again
 * every property a previous item may have changed, so a reused row shows none of the earlier
 * item's state. The button tag has the form "position|action", such as "3|download". A tap
 * anywhere on the row goes to the OnItemClickListener with that chapter and its position.
 */
package com.brideno.core.details_video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brideno.core.Chapter;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.base.BaseAdapter;
import com.brideno.core.base.BaseHolder;

public class ChaptersArrayAdapter2 extends BaseAdapter<Chapter, BaseHolder> {

    private final Context context;
    /**
     * Used only to scale the title's left padding, as one hundredth of the height.
     */
    private int screenHeight;
    /**
     * Unboxed in bind to choose between the purchase tag and the download-state branches.
     */
    private Boolean purchased;
    /**
     * Fill colour of the circle drawn behind each row's button.
     */
    private int highlightHEX;
    private int textColor;
    /**
     * May be null, in which case row taps do nothing.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        /**
         * Receives the bound Chapter and the position it was bound at.
         */
        void onItemClick(Chapter item, int position);
    }

    /**
     * All styling values are fixed for the adapter's lifetime. The inflater goes to the base
     * class, whose inflater field onCreateViewHolder uses.
     */
    public ChaptersArrayAdapter2(LayoutInflater inflater, Context context, int screenHeight, int highlightHEX, int textColor, Boolean purchased, OnItemClickListener listener) {
        super(inflater);

        this.context = context;
        this.screenHeight = screenHeight;
        this.purchased = purchased;
        this.highlightHEX = highlightHEX;
        this.textColor  =	 textColor;

        this.listener = listener;

    }
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params only; with attachToRoot false, the adapter's container
        // attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.grid_chapters_item_no_image2, parent, false));
    }

    class ViewHolder extends BaseHolder<Chapter> {

        TextView textView;
        TextView durationVideo;
        ImageButton playSymbol;
        /**
         * The button's padding from the layout, kept so bind can undo the 10 px left padding that
         * download rows set.
         */
        Rect playSymbolPadding;

        public ViewHolder(View rowView) {
            super(rowView);

            textView = (TextView) rowView.findViewById(R.id.label);
            durationVideo = (TextView) rowView.findViewById(R.id.durationVideo);
            playSymbol = (ImageButton) rowView.findViewById(R.id.playSymbol);
            // Read here, before any bind has changed the padding, so it holds the layout's values.
            playSymbolPadding = new Rect(playSymbol.getPaddingLeft(), playSymbol.getPaddingTop(), playSymbol.getPaddingRight(), playSymbol.getPaddingBottom());
        }

        @Override
        public void bind(final Chapter data, final int position) {
            super.bind(data, position);

            int padding;

            textView.setTextColor(textColor);
            textView.setText(data.getTitle());

            //Video Duration

            durationVideo.setVisibility(View.VISIBLE);
            durationVideo.setTextColor(Color.rgb(153, 153, 153));
            durationVideo.setTypeface(LVATabUtilities.latoRegular);
            // If the entry time is null or empty, the duration label is cleared.
            String time = data.getVideoEntryTimeText();
            if (!TextUtils.isEmpty(time))
                durationVideo.setText(time);
            else
                durationVideo.setText("");


            // Example: screenHeight 1920 gives 19.2, which rounds to 19, so the title gets 38 px
            // left padding and 2 px top and bottom.
            padding = (int) Math.round(screenHeight*0.01);
            textView.setPadding(padding*2,2,0,2);
            textView.setTypeface(LVATabUtilities.latoRegular);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            playSymbol.setVisibility(View.VISIBLE);
            //Draw circle in the highlight color
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            // A new drawable is built on every bind with a 25 dp intrinsic size, so a highlight
            // colour is never shared through a cached drawable.
            circle.setIntrinsicWidth(LVATabUtilities.dpToPx(25));
            circle.setIntrinsicHeight(LVATabUtilities.dpToPx(25));
            circle.getPaint().setColor(highlightHEX);
            Drawable drawable = circle;

            playSymbol.setBackground(drawable);
            playSymbol.setImageResource(R.drawable.ic_play);
            playSymbol.setFocusable(false);
            playSymbol.setFocusableInTouchMode(false);
            // Sets the original padding before the branches, so a row last used for a download
            // entry loses its extra left padding.
            playSymbol.setPadding(playSymbolPadding.left, playSymbolPadding.top, playSymbolPadding.right, playSymbolPadding.bottom);
            if(purchased) {

                // The download status comes back as an int and is compared with the LVAConstants
                // values.
                int status = data.getVideo().isDownloaded(context);
                if (status == LVAConstants.VIDEO_DOWNLOADING) {
                    playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                    playSymbol.setTag(position + "|download");
                    // Only the download branches set padding. The other branches keep the
                    // button's original padding restored above.
                    playSymbol.setPadding(10, 0, 0, 0);
                } else if (status == LVAConstants.VIDEO_DOWNLOADED) {
                    playSymbol.setImageResource(R.drawable.ic_play);
                    playSymbol.setTag(position + "|playfromfile");
                } else {
                    playSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
                    playSymbol.setTag(position + "|download");
                    playSymbol.setPadding(10, 0, 0, 0);
                }

            }else {
                // Unpurchased chapters show the play icon but carry the purchase action in the
                // tag.
                playSymbol.setImageResource(R.drawable.ic_play);
                playSymbol.setTag(position + "|purchase");
            }

            // Set again on every bind so the captured data and position match the item now in this
            // row, replacing the previous item's listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(data, position);
                    }
                }
            });
        }
    }
}
