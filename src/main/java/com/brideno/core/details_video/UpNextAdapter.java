package com.brideno.core.details_video;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.R;

/**
 * Adapter over a fixed array of videos; row i shows videos[i], and the row id is simply its
 * position.
 */
public class UpNextAdapter extends BaseAdapter {
    private LVAVideo[] videos;
    private int textColor = 0;

    public UpNextAdapter(int _textColor, LVAVideo[] _videos) {
        textColor = _textColor;
        videos = _videos;
    }


    @Override
    public int getCount() {
        return videos.length;
    }

    @Override
    public LVAVideo getItem(int i) {
        return videos[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_item_up_next, parent, false);

            // Creates a ViewHolder and store references to the children views
            holder                = new ViewHolder();
            holder.tvTitle        = (TextView) convertView.findViewById(R.id.tvTitle);
            // Color and typeface are set only when a row is inflated, since recycled rows keep
            // them.
            holder.tvTitle.setTextColor(textColor);
            holder.tvTitle.setTypeface(LVATabUtilities.latoRegular);

            holder.tvDuration     = (TextView) convertView.findViewById(R.id.tvDuration);
            holder.tvDuration.setTextColor(Color.rgb(153,153,153));
            holder.tvDuration.setTypeface(LVATabUtilities.latoRegular);

            holder.ivThumb        = (ImageView) convertView.findViewById(R.id.ivThumb);

            convertView.setTag(holder);

        } else {
            // Get the ViewHolder back to get fast access to the child views
            holder = (ViewHolder) convertView.getTag();
            // Clears any pending thumbnail load on a recycled row, so an earlier row's image
            // cannot land here after rebinding.
            Glide.clear(holder.ivThumb);
        }

        LVAVideo video = getItem(i);

        holder.tvTitle.setText( video.getDisplayName() );

        // Duration
        String times = video.getRunningTimeText();
        // An empty running time clears tvDuration.
        if( !TextUtils.isEmpty(times) ) {
            holder.tvDuration.setText(times);
        } else {
            holder.tvDuration.setText("");
        }

        if (!video.thumbnailIsLocal()) {
            Glide.with(LVATabUtilities.context)
                    .load(video.getThumbnailMedium())
                    .fitCenter()
                    .into(holder.ivThumb);
        } else {
            // Local thumbnails are passed to Glide as an Integer, which Glide loads as a resource
            // id rather than a URL.
            Glide.with(LVATabUtilities.context)
                    .load( Integer.valueOf(video.getThumbnail(LVATabUtilities.context)))
                    .fitCenter()
                    .into(holder.ivThumb);
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvTitle;
        public TextView tvDuration;
        public ImageView ivThumb;
    }
}
