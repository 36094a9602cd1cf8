/*
 * Binds tab items to rows of a scrolling list, each with a thumbnail, a title and a label that
 * shows a running time or an item count, and picks the row layout from a type number. The
 * constructors choose row and text colours from the app's "ColorScheme" property. Each bind fills
 * the labels, stamps the adapter's tab id onto the item, lets the listener add a symbol to the
 * row, builds the thumbnail address and starts an image load. The width in `widthImage` is shared
 * by every holder: it is taken once from the first measured image view and reused for every later
 * request. When a view is recycled, its pending image request is cleared.
 */
package com.brideno.core.video_tab;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Tab;
import com.brideno.core.TabItem;
import com.brideno.core.Video;
import com.brideno.core.base.BaseAdapter;
import com.brideno.core.base.BaseHolder;

import java.util.List;

public class ChildScrollVideoAdapter extends BaseAdapter<TabItem, BaseHolder<TabItem>> {

    /**
     * Each bound item gets this tab's id, and the tab's data source and app id decide how each
     * thumbnail address is built.
     */
    private Tab tab;
    private int layout;
    /**
     * Type 0 is the default vertical row; 1 selects the horizontal row layout; 2 keeps the default
     * layout and turns off the end-margin adjustment in bind.
     */
    private int type = 0;
    /**
     * Zero means no width is known yet; the first image view with a nonzero width sets it for all
     * later loads.
     */
    private int widthImage = 0;
    private int itemBackgroundColor;
    private int textDescriptionColor;
    private CollectionOrVideoListener listener;

    public ChildScrollVideoAdapter(LayoutInflater inflater, Tab tab, CollectionOrVideoListener symbolListener) {
        super(inflater);
        this.tab = tab;
        this.layout = getLayout();
        this.listener = symbolListener;
        // Only a "ColorScheme" value of exactly "Dark" gives the dark background and white text;
        // any other value, or none, gives a white background and black text.
        this.itemBackgroundColor = "Dark".equals(LVATabUtilities.appProperties.get("ColorScheme")) ? Color.parseColor("#141414") : Color.WHITE;
        this.textDescriptionColor = "Dark".equals(LVATabUtilities.appProperties.get("ColorScheme")) ? Color.WHITE : Color.BLACK;
    }

    public ChildScrollVideoAdapter(LayoutInflater inflater, Tab tab, int type, CollectionOrVideoListener symbolListener) {
        this(inflater, tab, symbolListener);

        this.type = type;
        // The layout is looked up again here because the delegated constructor computed it while
        // `type` was still 0.
        this.layout = getLayout();
    }

    @Override
    public BaseHolder<TabItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder inflates the same layout whatever the view type.
        return new TabItemChildScrollViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onViewRecycled(BaseHolder<TabItem> holder) {
        super.onViewRecycled(holder);
        if (holder.getImageView() != null) {
            // Clearing cancels the pending load, so a late image for the old item can't land in
            // the reused view.
            Glide.clear(holder.getImageView());
        }
    }

    public int getLayout() {
        int layout = R.layout.item_child_video_scroll;

        // Only type 1 changes the layout; every other value, including 2, keeps the vertical one.
        switch (type) {
            case 1:
                layout = R.layout.item_child_video_horizontal_scroll;
                break;
        }

        return layout;
    }

    @Override
    public void setDataSource(List<TabItem> items) {
        super.setDataSource(items);
    }

    public class TabItemChildScrollViewHolder extends BaseHolder<TabItem> {

        RelativeLayout mainRL, thumbnailRL;
        TextView textView, labelRunningTime;
        ImageView thumbnailImage, symbolLock;
        ProgressBar loadingIcon;

        public TabItemChildScrollViewHolder(View itemView) {
            super(itemView);

            mainRL = (RelativeLayout) itemView.findViewById(R.id.mainRelativeLayout);
            thumbnailRL = (RelativeLayout) itemView.findViewById(R.id.thumbnailRL);
            // The background is set once per holder, because the colour is fixed when the adapter
            // is built.
            thumbnailRL.setBackgroundColor(ChildScrollVideoAdapter.this.itemBackgroundColor);
            textView = (TextView) itemView.findViewById(R.id.labelTextView);
            labelRunningTime = (TextView) itemView.findViewById(R.id.labelRunningTime);
            thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnailImage);
            symbolLock = (ImageView) itemView.findViewById(R.id.symbolLock);
            loadingIcon = (ProgressBar) itemView.findViewById(R.id.loadingIcon);
        }

        @Override
        public View getImageView() {
            return thumbnailImage;
        }

        @Override
        public void bind(final TabItem data, int position) {
            super.bind(data, position);
            textView.setTypeface(LVATabUtilities.latoRegular);
            textView.setText(data.getItemNameOrTitle());

            // Some row layouts may lack the running-time label, so every use of it is
            // null-checked.
            if (labelRunningTime != null) {
                labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
                // The label is made visible again on each bind because an earlier bind of this
                // reused holder may have hidden it.
                labelRunningTime.setVisibility(View.VISIBLE);
            }
            textView.setTextColor(ChildScrollVideoAdapter.this.textDescriptionColor);

            Video video = data.getVideo();
            if (video != null && labelRunningTime != null) {
                // A time such as "03:25" is shown; an empty time or "00:00" hides the label.
                if (!TextUtils.isEmpty(video.getVideoEntryTimeText()) && !video.getVideoEntryTimeText().equals("00:00")) {
                    labelRunningTime.setText(video.getVideoEntryTimeText());
                } else {
                    labelRunningTime.setVisibility(View.GONE);
                }
            } else if (data.getType().equals("tab") || data.getType().equals("collection")) {
                if (labelRunningTime != null) {
                    String count;
                    if (data.getDataSource().equals("Pivotshare")) {
                        // For example, a count of 5 gives "5 VIDEOS", shown as "5 videos", while 1
                        // or 0 gives "1 video" or "0 video".
                        if (data.mediaCount > 1) {
                            count = data.mediaCount + " VIDEOS";
                        } else {
                            count = data.mediaCount + " VIDEO";
                        }
                    } else {
                        count = data.getRunningTimeOrNumberOfItemsInSubTabs();
                    }
                    // The label text is only set when the count is non-empty.
                    if (!TextUtils.isEmpty(count)) {
                        labelRunningTime.setText(count.toLowerCase());
                    }
                }
            } else if (labelRunningTime != null) {
                labelRunningTime.setVisibility(View.GONE);
            }

            // The tab id is set before the listener runs, so the listener sees it on the item.
            data.setTabId(tab.getTabId());

            if (listener != null) {
                listener.addSymbolButton(data, mainRL, symbolLock);
            }

            String thumbnailName = data.getThumbnailSource();
            String imageURI;
            // Absolute http(s) names, and tabs whose source is VHX, YouTube or Pivotshare, use the
            // thumbnail source as given; any other name is treated as a file under the app's
            // images path.
            if (thumbnailName.startsWith("https://") || thumbnailName.startsWith("http://") || tab.dataSource.equals("VHX")
                    || (tab.getProperties() != null && tab.getProperties().get("DataSource") != null && tab.getProperties().get("DataSource").equals("YouTube"))
                    || tab.getDataSource().equals("Pivotshare")) {
                imageURI = data.getThumbnailSource();
            } else {
                imageURI = "http://cdn.example/" + tab.getAppId() + "/images/" + thumbnailName;
            }

            showImageItem(itemView.getContext(), thumbnailRL, imageURI, thumbnailImage, loadingIcon);

            // The cast requires `mainRL` to be the row's root view, whose params come from the
            // RecyclerView.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mainRL.getLayoutParams();
            if (ChildScrollVideoAdapter.this.type != 2) {
                // The last row gets a 15 dp end margin, and every other row is reset to zero
                // because a reused holder may still carry that margin.
                if (position == getItemCount() - 1) {
                    params.setMargins(params.leftMargin, params.topMargin, LVATabUtilities.dpToPx(15), params.bottomMargin);
                } else {
                    params.setMargins(params.leftMargin, params.topMargin, 0, params.bottomMargin);
                }
            }

            // This runs last, so a PDF item's label is hidden whatever the branches above decided.
            if (data.isPdfFile() && labelRunningTime != null) {
                labelRunningTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If no width is cached and the view isn't measured yet, the load waits for the next pre-draw
     * pass and retries. Otherwise the width is cached and Glide loads the image fit-centred, at
     * that width.
     */
    public void showImageItem(final Context context, final RelativeLayout parent, final String url, final ImageView imageView, final ProgressBar loadingIcon) {
        if (widthImage == 0 && imageView.getWidth() == 0) {
            // Wait until the view is measured so its width can be used for the request size
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the retry runs only once, and returning
                    // true lets the pending draw go ahead.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    showImageItem(context, parent, url, imageView, loadingIcon);

                    return true;
                }
            });
        } else {
            if (widthImage == 0) {
                // Only the first measured width is kept, so later rows of a different width still
                // request the cached width.
                widthImage = imageView.getWidth();
            }

            Glide.with(context).load(url).fitCenter().override(widthImage, Integer.MIN_VALUE).
                    listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // The spinner is hidden on failure as well as success, and returning
                            // false lets Glide go on with its normal handling of the target.
                            loadingIcon.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            loadingIcon.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageView);
        }
    }
}
