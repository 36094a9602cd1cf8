/*
 * Binds Video items into rows of a recycling list built on the project's generic adapter and
 * holder base classes. Each ViewHolder styles its title and duration views once, when it is
 * created, and bind then fills in the title, a duration or a "PDF" label, the thumbnail and a
 * click handler for the current item. Thumbnails go through showImageItem, which takes the width
 * of the first laid-out image view, derives a 16:9 height from it, and reuses both sizes for every
 * later row.
 */
package com.brideno.core.details_video;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Video;
import com.brideno.core.base.BaseAdapter;
import com.brideno.core.base.BaseHolder;

public class UpNextAdapter2 extends BaseAdapter<Video, BaseHolder> {
    private int textColor = 0;
    /**
     * Measured once from the first laid-out thumbnail and shared by all rows; zero means the size
     * is not known yet.
     */
    private int widthImage = 0;
    private int heightImage = 0;

    private OnItemClickListener listener;

    public UpNextAdapter2(LayoutInflater _inflater, int _textColor, OnItemClickListener _listener) {
        super(_inflater);
        textColor = _textColor;
        listener = _listener;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent, because the list adds the row
        // itself.
        return new ViewHolder(inflater.inflate(R.layout.layout_item_up_next, parent, false));
    }

    class ViewHolder extends BaseHolder<Video> {
        public TextView tvTitle;
        public TextView tvDuration;
        public ImageView ivThumb;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle        = (TextView) itemView.findViewById(R.id.tvTitle);
            tvTitle.setTextColor(textColor);
            tvTitle.setTypeface(LVATabUtilities.latoRegular);

            tvDuration     = (TextView) itemView.findViewById(R.id.tvDuration);
            tvDuration.setTextColor(Color.rgb(153,153,153));
            tvDuration.setTypeface(LVATabUtilities.latoRegular);

            ivThumb        = (ImageView) itemView.findViewById(R.id.ivThumb);
        }

        @Override
        public void bind(final Video video, final int position) {
            tvTitle.setText(video.getTitle());
            if( !video.getOriginalFilename().toLowerCase().endsWith(".pdf") ) {
                // Duration
                String times = video.getVideoEntryTimeText();
                if (!TextUtils.isEmpty(times)) {
                    tvDuration.setText(times);
                } else {
                    tvDuration.setText("");
                }
            } else {
                tvDuration.setText("PDF");
            }

            String imageURI = video.getThumbnailURI("small");
            if( !TextUtils.isEmpty(imageURI) ) {
                showImageItem(imageURI, ivThumb);
            } else {
                // Clearing both the pending load and the drawable stops a recycled row from
                // showing the previous item's thumbnail.
                Glide.clear(ivThumb);
                ivThumb.setImageDrawable(null);
            }

            // The listener is replaced on every bind so that a click reports this row's current
            // video and position, not those of an earlier item the view held.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(video, position);
                    }
                }
            });
        }
    }

    // Show image thumb item; waits for layout when the width is not known yet
    public void showImageItem(final String url, final ImageView imageView) {
        // Before the first layout the view's width is still zero, so the load is retried from a
        // one-shot pre-draw listener that unregisters itself first.
        if (widthImage == 0 && imageView.getWidth() == 0) {
            final ViewTreeObserver observer = imageView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    showImageItem(url, imageView);
                    return true;
                }
            });
        } else {
            if (widthImage == 0) {
                widthImage = imageView.getWidth();
                // The height follows a 16:9 ratio; for example, a width of 320 gives 320 * 9 / 16
                // = 180.
                heightImage = (widthImage * 9) / 16;
            }
            // Reserves the thumbnail's height before the image arrives.
            if (heightImage != 0) {
                imageView.setMinimumHeight(heightImage);
            }

            Glide.with(LVATabUtilities.context)
                    .load(url)
                    .fitCenter()
                    .override(widthImage, Integer.MIN_VALUE)
                    .into(imageView);
        }
    }

    // Interface click item
    public interface OnItemClickListener {
        void onItemClick(Video video, int position);
    }
}
