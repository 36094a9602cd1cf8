/*
 * Adapts a list of TabItem rows for a RecyclerView and draws each row according to the tab's
 * trimmed template name. The constructor fixes the row layout and theme colours once, and
 * onCreateViewHolder picks one of four holder classes from that layout and template. Scroll-style
 * rows hold their own nested horizontal RecyclerView, filled either by an AsyncTask that
 * onViewRecycled cancels or from a featured-collections tab. Every holder shares widthImage,
 * heightImage and roundButtonWidth through the adapter. The first measured thumbnail fixes a 16:9
 * size that later rows reuse as their minimum height and as the Glide load width.
 */
package com.brideno.core.video_tab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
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
import com.brideno.core.Utilities;
import com.brideno.core.Video;
import com.brideno.core.base.BaseAdapter;
import com.brideno.core.base.BaseHolder;

import java.util.ArrayList;

public class CollectionOrVideoAdapter extends BaseAdapter<TabItem, BaseHolder<TabItem>> {



  /**
   * Applied as left and right margins only when a TabItemViewHolder is constructed, so it must be
   * set before rows are created. Holders built earlier keep their old margins.
   */
  private int padding=0;
  private int layout;
  private int textDescriptionColor;
  private int itemBackgroundColor;
  private int textTitleColor;
  private int labelFontSize;
  private int roundButtonWidth;
  /**
   * The constructor always replaces this default with the tab's template name, so the literal only
   * matters before construction finishes.
   */
  private String type="Videos (Basic Thumbnails)";
  private CollectionOrVideoListener listener;
  private Tab tab;

  /**
   * Set once, from the width of the first thumbnail ImageView that showImageItem sees measured,
   * and then reused for every later Glide request.
   */
  private int widthImage=0;

 /**
  * Zero until either showImageItem derives it as widthImage*9/16 or onViewRecycled copies a
  * recycled image's height. While it stays zero, holders fall back to a 100dp minimum.
  */
 private int heightImage=0;
  public CollectionOrVideoAdapter(LayoutInflater inflater, Tab tab, int roundButtonWidth, CollectionOrVideoListener listener) {

    super(inflater);
    this.tab=tab;
    // Trimming matters because every template comparison below is an exact string match. A
    // trailing space would otherwise send the tab to the default layout.
    this.type=tab.getTemplateName().trim();
    this.roundButtonWidth=roundButtonWidth;
    this.listener=listener;
    this.labelFontSize=18;
    // getLayout reads both type and tab, so this call must come after both are assigned.
    layout=getLayout();
    // HighlightHEX is prefixed with '#' here, so Color.parseColor throws IllegalArgumentException
    // if the property is missing or not a valid hex colour.
    textTitleColor = Color.parseColor("#"+LVATabUtilities.appProperties.get("HighlightHEX"));
    // Only the exact value "Dark" selects the dark scheme. Any other value, including a missing
    // one, gives a white background and black description text.
    itemBackgroundColor = ("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.parseColor("#141414"):Color.WHITE;
    textDescriptionColor = (!"Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ?  Color.BLACK: Color.WHITE;


  }
  public void setPadding(int padding){

    this.padding=padding;
  }
  @Override
  public BaseHolder<TabItem> onCreateViewHolder(ViewGroup parent, int viewType) {

    // The "Horizontal &amp; Vertical" name is compared literally, entity included, both here and
    // in getLayout. viewType 1 is the featured collections row from getItemViewType, and every
    // other row is a child item.
    return type.equals("Videos (Horizontal Scroll)") ? new TabItemScrollViewHolder(inflater.inflate(layout, parent, false)):
        type.equals("Videos (Horizontal &amp; Vertical Scroll)") ?
        (viewType == 1 ?
            new HorizontalVerticalScrollViewHolder(inflater.inflate(layout, parent, false),viewType) :
            new TabItemChildScrollViewHolder(inflater.inflate(R.layout.item_child_video_vertical_scroll, parent, false))

        ) :
        layout != R.layout.item_child_video_vertical_scroll ? new TabItemViewHolder(inflater.inflate(layout, parent, false)):
            new TabItemChildScrollViewHolder(inflater.inflate(R.layout.item_child_video_vertical_scroll, parent, false)) ;
  }


  /**
   * Maps the template name to a row layout resource, starting from the basic thumbnail layout as
   * fallback. The first and default cases test the global data source, while the horizontal and
   * vertical case tests this tab's own data source. For example, "Videos (Horizontal &amp;
   * Vertical Scroll)" on any other source falls back to the basic thumbnail layout and is then
   * served by TabItemViewHolder.
   */
  public int getLayout(){
int layout= R.layout.item_video_basic_thumbnail;
    switch(type) {
      case "Videos (Basic Thumbnails)":
        // With the compared data source, this yields the child vertical scroll layout, and
        // onCreateViewHolder then builds a TabItemChildScrollViewHolder instead of a
        // TabItemViewHolder.
        layout= LVATabUtilities.getDataSource().equals("Pivotshare") ? R.layout.item_child_video_vertical_scroll :R.layout.item_video_basic_thumbnail;
        break;
      case "Videos (Basic Thumbnails with Button)":
        layout = R.layout.item_video_basic_thumbnail_with_button;
        break;
      case "Videos (Large Thumbnails)":
        layout = R.layout.item_video_large_thumbnail;
        break;
      case "Videos (Horizontal Scroll)":
        layout = R.layout.item_video_horizontal_scroll;
        break;
      case "Videos (Horizontal &amp; Vertical Scroll)":
        layout = tab.getDataSource().equals("Pivotshare") ? R.layout.item_video_horizontal_vertical_scroll :  layout;
        break;
      case "Videos (Small Thumbnails)":
        layout = R.layout.item_video_small_thumbnail;
        break;
      default:
        layout= LVATabUtilities.getDataSource().equals("Pivotshare") ? R.layout.item_child_video_vertical_scroll :layout;
        break;
    }

    return layout;
  }
/**
 * Chooses between the "small" and "medium" thumbnail URIs in the bind methods.
 */
public boolean showSmallThumbnails(){
  return "Videos (Horizontal Scroll)".equals(type) || "Videos (Small Thumbnails)".equals(type);

}
  @Override
  public int getItemViewType(int position) {
    // featured collections row gets its own view type in the horizontal & vertical layout
    if(layout==R.layout.item_video_horizontal_vertical_scroll){
      // The two values drive the choice in onCreateViewHolder. equals is called on the child id,
      // so a row with a null child id throws here.
      return dataSource.get(position).getChildId().equals("featuredCollectionsTab") ? 1 : 2;
    }
    // Every other layout uses the base view type, and onCreateViewHolder ignores viewType outside
    // the horizontal and vertical template.
    return super.getItemViewType(position);
  }
  /**
   * Serves the basic, basic-with-button, large and small thumbnail layouts. Some views, such as
   * progressBar and previewRL, exist only in some of those layouts, so they are null-checked.
   */
  class TabItemViewHolder extends BaseHolder<TabItem> {
    TextView textView,labelRunningTime,labelSubTitle;
    ImageView thumbnailImage,symbolLock;
    RelativeLayout symbolImage,mainRL,symbolRL,labelRL,previewRL;
    ViewGroup thumbnailRL;
    ProgressBar  progressBar,loadingIcon;
    TabItemViewHolder(View itemView) {
      super(itemView);
      mainRL=(RelativeLayout)itemView.findViewById(R.id.mainRelativeLayout);
      // Only the horizontal margins change; top and bottom keep the layout's own values. The cast
      // expects mainRL's layout params to come from a GridLayoutManager.
      if(padding>0){
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) mainRL.getLayoutParams();
          params.setMargins(padding, params.topMargin, padding, params.bottomMargin);
      }
      if(layout==R.layout.item_video_small_thumbnail || type.equals("Videos (Large Thumbnails)")){

        mainRL.setBackgroundColor(itemBackgroundColor);

      }

      previewRL=(RelativeLayout)itemView.findViewById(R.id.previewRL);
      thumbnailRL=(ViewGroup)mainRL.findViewById(R.id.thumbnailRL);
      // The small layout sizes its thumbnail later, in bind's pre-draw pass. The other layouts
      // take the shared 16:9 height, or 100dp before any image has been measured.
      if(layout != R.layout.item_video_small_thumbnail){
        if(heightImage!=0){
          thumbnailRL.setMinimumHeight(heightImage);
        }else{
          thumbnailRL.setMinimumHeight(LVATabUtilities.dpToPx(100));
        }
      }
      labelRL=(RelativeLayout)mainRL.findViewById(R.id.labelRL);
      symbolRL=(RelativeLayout)mainRL.findViewById(R.id.symbolRL);
      symbolImage=(RelativeLayout)mainRL.findViewById(R.id.symbolImage);
      textView=(TextView)itemView.findViewById(R.id.labelTextView);
      labelRunningTime=(TextView)itemView.findViewById(R.id.labelRunningTime);
      labelSubTitle=(TextView)itemView.findViewById(R.id.labelSubTitle);
      thumbnailImage=(ImageView) itemView.findViewById(R.id.thumbnailImage);
      symbolLock=(ImageView)itemView.findViewById(R.id.symbolLock);
      loadingIcon=(ProgressBar)itemView.findViewById(R.id.loadingIcon);
      progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar);

      if(progressBar!=null){
        int colorHighlight=Color.parseColor("#"+LVATabUtilities.appProperties.get("HighlightHEX"));
        // Prefixing "#80" to a six-digit hex value gives an ARGB colour at about half opacity for
        // the indeterminate spinner. The determinate bar gets the full highlight colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#80"+LVATabUtilities.appProperties.get("HighlightHEX")), PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN );

      }

    }
    @Override
    public View getImageView() {
      return thumbnailImage;
    }

    @Override
    public void bind(final TabItem data, final int position) {
      super.bind(data, position);
       textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setText(data.getItemNameOrTitle());
      labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
      // Only the basic thumbnail layout takes its title colour from the scheme; every other layout
      // uses the highlight colour.
      if(layout==R.layout.item_video_basic_thumbnail){
        int textColor=("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.WHITE: Color.BLACK;
        textView.setTextColor(textColor);
      }else {
        textView.setTextColor(textTitleColor);
      }
      String thumbnail_URL=showSmallThumbnails() ?  data.getThumbnailURI("small"):data.getThumbnailURI("medium");
      // The badge shows only when this item's childId is listed in previewItems. Otherwise it is
      // hidden, so a recycled holder does not keep a badge from its previous item.
      if(previewRL !=null && LVATabUtilities.previewItems.size() > 0  && LVATabUtilities.previewItems.contains(data.childId)){
        previewRL.setVisibility(View.VISIBLE);
        previewRL.setBackgroundColor(Color.parseColor("#"+LVATabUtilities.appProperties.get("HighlightHEX")));
         previewRL.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
            // The tab is looked up when the badge is clicked, so vidAppTabs must hold an entry for
            // childId by then.
            Video previewVideo= LVATabUtilities.vidAppTabs.get(data.childId).getPreviewVideo();
            Log.e("VIDAPP", "Preview VideoId is "+previewVideo.getVideoId());
                                              Utilities.playVideo(previewVideo, "0");
                                          }
                                      }
        );
      } else if(previewRL != null){
        previewRL.setVisibility(View.GONE);
      }
      // Label heights are only known after measurement, so sizing, count text, the symbol button
      // and the image load all wait for the next pre-draw.
      if(layout==R.layout.item_video_small_thumbnail){
        Log.e("BRIDENO", "VIDEO SMALL THUMBNAIL");
        symbolLock.setVisibility(View.GONE);
         labelSubTitle.setTextColor(("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.WHITE: Color.BLACK);
         ViewTreeObserver viewTreeObserver = mainRL.getViewTreeObserver();

        final String thumbnailUri=thumbnail_URL;
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // Removing the listener first makes it run once. Left registered, it would resize and
            // reload the image on every frame.
            mainRL.getViewTreeObserver().removeOnPreDrawListener(this);
            Video video=data.getVideo();
              int heightTitle=textView.getMeasuredHeight();
              int heightSubTitle=labelSubTitle.getMeasuredHeight();

            if(video !=null){
              String description=video.getSubtitle();
              if (!TextUtils.isEmpty(description)) {
                labelSubTitle.setText(Html.fromHtml(description));
                heightSubTitle=labelSubTitle.getMeasuredHeight();
              }
              // A running time that is empty or exactly "00:00" hides the label instead of showing
              // a zero duration.
              if(!TextUtils.isEmpty(video.getVideoEntryTimeText()) && !video.getVideoEntryTimeText().equals("00:00")) {
                labelRunningTime.setText(video.getVideoEntryTimeText());
              }else{
                labelRunningTime.setVisibility(View.GONE);
              }
            }
            else if (data.getType().equals("tab") || data.getType().equals("collection")) {
              if(labelRunningTime != null){
                String itemsText= "";
                if (data.getDataSource().equals("Pivotshare")) {
                  itemsText=(data.mediaCount>1) ? data.mediaCount+" ITEMS" :data.mediaCount + " ITEM" ;
                } else {
                  itemsText=data.getRunningTimeOrNumberOfItemsInSubTabs();
                }
                if (!TextUtils.isEmpty(itemsText)) {
                  labelRunningTime.setText(itemsText.toLowerCase());
                }
              }
            } else {
              labelRunningTime.setVisibility(View.GONE);
            }
            // The label area must fit the title, the subtitle and the round button. For example,
            // 40 + 60 + 48 = 148px beats 100dp at density 1 (100px), so both the thumbnail and the
            // label become 148px tall. At density 2 (200px) the label stays 200px, and the
            // subtitle gets a bottom margin equal to the button width.
            int heightLabelRelativeLayout=heightTitle+heightSubTitle+roundButtonWidth;
            if(heightLabelRelativeLayout>LVATabUtilities.dpToPx(100)){
              thumbnailRL.getLayoutParams().height=heightLabelRelativeLayout;
              labelRL.getLayoutParams().height=heightLabelRelativeLayout;
            }
            else {
              labelRL.getLayoutParams().height=LVATabUtilities.dpToPx(100);
              RelativeLayout.LayoutParams labelSubTitleParams = (RelativeLayout.LayoutParams) labelSubTitle.getLayoutParams();
              labelSubTitleParams.setMargins(labelSubTitleParams.leftMargin,labelSubTitleParams.topMargin,labelSubTitleParams.rightMargin,roundButtonWidth);
              // A one-line title leaves room for up to three subtitle lines.
              if(textView.getLineCount()==1) {
                labelSubTitle.setMaxLines(3);
              }
            }
            if (listener !=null) {
              listener.addSymbolButton(data,mainRL,symbolImage,labelRunningTime,symbolLock,position);
            }
            // The parent is passed as null because the thumbnail height was already set above, so
            // showImageItem should not impose the 16:9 minimum on this layout.
            showImageItem(itemView.getContext(),null,thumbnailUri,thumbnailImage,loadingIcon);
            return true;
          }
        });


        // The small layout is expected to contain progressBar, since it is used here without a
        // null check. The bar is 4dp tall, and its right margin keeps it clear of the round button
        // plus 15dp.
        RelativeLayout.LayoutParams progressBarParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressBarParams.height=LVATabUtilities.dpToPx(4);

        progressBarParams.setMargins(progressBarParams.leftMargin,progressBarParams.topMargin,roundButtonWidth+LVATabUtilities.dpToPx(15),progressBarParams.bottomMargin);

        progressBar.setLayoutParams(progressBarParams);


      }
      else {
        Log.e("BRIDENO", "NOT VIDEO SMALL THUMBNAIL");

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,labelFontSize);
        // The running time uses half the title size, truncated: 18 gives 9dp.
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (labelFontSize * 0.5));
        String itemsText= "";
        if (data.getDataSource().equals("Pivotshare")) {
          itemsText=(data.mediaCount>1) ? data.mediaCount+" ITEMS" :data.mediaCount + " ITEM" ;
        } else {
          itemsText=data.getRunningTimeOrNumberOfItemsInSubTabs();
        }
        if (!TextUtils.isEmpty(itemsText)) {
          labelRunningTime.setText(itemsText);
        }
        // Forced visible because a recycled holder may have been hidden by the PDF check on an
        // earlier item.
        labelRunningTime.setVisibility(View.VISIBLE);
        if (listener !=null) {
          // The button template anchors the symbol in symbolRL; the other layouts anchor it in
          // labelRL.
          listener.addSymbolButton(data,mainRL,type.equals("Videos (Basic Thumbnails with Button)") ? symbolRL : labelRL,labelRunningTime,symbolLock,position);
        }

        if(type.equals("Videos (Basic Thumbnails with Button)")){
          thumbnailImage.setBackgroundColor(itemBackgroundColor);
          int textColor=("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.WHITE: Color.BLACK;
          textView.setTextColor(textColor);
          // This overwrites the shared adapter field, for example 18 * 2 * 2.0 = 72px at density
          // 2. The negative bottom margin of half that, 36px, lets symbolRL overhang its anchor by
          // half the button.
          roundButtonWidth=(int) (labelFontSize*2*LVATabUtilities.getScreenDensity());
          RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) symbolRL.getLayoutParams();
          buttonParams.setMargins(buttonParams.leftMargin,buttonParams.topMargin,buttonParams.rightMargin,-(roundButtonWidth/2));

        }
        showImageItem(itemView.getContext(),thumbnailRL,thumbnail_URL,thumbnailImage,loadingIcon);



      }

      // Runs after both branches, so PDF items never show a running time, whatever was set above.
      if(data.isPdfFile()){
        labelRunningTime.setVisibility(View.GONE);
      }

    }

    @Override
    public void event() {
      super.event();
    }
  }

  /**
   * Header row for the featured collections, holding a horizontal list. Its int type field, 1 from
   * getItemViewType, shadows the adapter's String type and is handed to ChildScrollVideoAdapter.
   */
  class HorizontalVerticalScrollViewHolder extends BaseHolder<TabItem> {
    RecyclerView recyclerView;
    TextView textView;
    TextView latestVideosLabel;
    int type=1;

    public HorizontalVerticalScrollViewHolder(View itemView,int type) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.labelTextView);
      latestVideosLabel = (TextView) itemView.findViewById(R.id.latestVideosLabel);
      recyclerView = (RecyclerView) itemView.findViewById(R.id.itemRecyclerView);
      this.type=type;

    }

    @Override
    public void bind(TabItem data, int position) {
      super.bind(data, position);
      int textColor=("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.WHITE: Color.BLACK;
      textView.setTextColor(textColor);
      textView.setTypeface(LVATabUtilities.latoRegular);
      latestVideosLabel.setTextColor(textColor);
      latestVideosLabel.setTypeface(LVATabUtilities.latoRegular);
      textView.setText("Featured Collections");
      latestVideosLabel.setText("Latest Videos");

      if(tab!=null) {
        // The tab must contain a "FeaturedCollections" item, and vidAppTabs must hold its child
        // tab, or this throws a NullPointerException. A new child adapter is built on every bind.
        TabItem featuredCollections = tab.getTabItems().get("FeaturedCollections");
        ArrayList<TabItem> items = LVATabUtilities.vidAppTabs.get(featuredCollections.getChildId()).getItemList();
        ChildScrollVideoAdapter adapter;
          adapter= new ChildScrollVideoAdapter(inflater,tab,type,listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
          // An empty list leaves the child adapter with no data set.
          if(items.size()>0){
          adapter.setDataSource(items);
        }

      }
    }
  }
  /**
   * Vertical child row used for the child scroll layouts. labelRunningTime may be absent from its
   * layout, hence the null checks throughout bind.
   */
  public class TabItemChildScrollViewHolder extends BaseHolder<TabItem> {
    TextView textView, labelRunningTime;
    ImageView thumbnailImage;
    RelativeLayout mainRL;
    FrameLayout thumbnailRL;
    ProgressBar loadingIcon;

    public TabItemChildScrollViewHolder(View itemView) {
      super(itemView);
      mainRL = (RelativeLayout) itemView.findViewById(R.id.mainRelativeLayout);
      thumbnailRL = (FrameLayout) itemView.findViewById(R.id.thumbnailRL);
      thumbnailRL.setBackgroundColor(itemBackgroundColor);
      // Uses the same minimum-height rule as TabItemViewHolder: the shared 16:9 height once known,
      // otherwise 100dp.
      if (heightImage != 0) {
        thumbnailRL.setMinimumHeight(heightImage);
      } else {
        thumbnailRL.setMinimumHeight(LVATabUtilities.dpToPx(100));
      }
      textView = (TextView) itemView.findViewById(R.id.labelTextView);

      labelRunningTime = (TextView) itemView
          .findViewById(R.id.labelRunningTime);

      thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnailImage);
      loadingIcon = (ProgressBar) itemView
          .findViewById(R.id.loadingIcon);

    }


    @Override
    public void bind(TabItem data, final int position) {
      super.bind(data, position);
      textView.setTypeface(LVATabUtilities.latoRegular);
      textView.setText(data.getItemNameOrTitle());
      if (labelRunningTime != null) {
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
        // Reset to visible first, because a previous item bound to this recycled holder may have
        // hidden it.
        labelRunningTime.setVisibility(View.VISIBLE);
      }

        textView.setTextColor(textDescriptionColor);


      if (data.getType().equals("tab") || data.getType().equals("collection")) {
        if (labelRunningTime != null) {
          String itemsText = "";
          if (data.getDataSource().equals("Pivotshare")) {
            itemsText = data.mediaCount > 1 ? (data.mediaCount + " ITEMS") : (data.mediaCount + " ITEM");
          } else {
            itemsText = data.getRunningTimeOrNumberOfItemsInSubTabs();
          }
          if (!TextUtils.isEmpty(itemsText)) {
            labelRunningTime.setText(itemsText.toLowerCase());
          }
        }
      } else {
        Video video = data.getVideo();
        if (video != null && labelRunningTime != null) {

          // Videos hide the label when their time is empty or "00:00". Items that are neither a
          // tab, a collection nor a video hide it too.
          if (!TextUtils.isEmpty(video.getVideoEntryTimeText()) && !video.getVideoEntryTimeText().equals("00:00")) {
            labelRunningTime.setText(video.getVideoEntryTimeText());
          } else {
            labelRunningTime.setVisibility(View.GONE);
          }
        } else if (labelRunningTime != null) {
          labelRunningTime.setVisibility(View.GONE);
        }
      }
      if (listener != null) {
        // Uses the three-argument addSymbolButton, passing no container for the symbol.
        listener.addSymbolButton(data, mainRL, null);
      }

      String thumbnailUri = showSmallThumbnails() ? data.getThumbnailURI("small") : data.getThumbnailURI("medium");

      // Passing thumbnailRL lets showImageItem raise its minimum height to heightImage once that
      // is known.
      showImageItem(itemView.getContext(),thumbnailRL, thumbnailUri, thumbnailImage, loadingIcon);


    }

    @Override
    public View getImageView() {
      return thumbnailImage;
    }
  }

  /**
   * Row showing a child tab's title, its count, and a horizontal list of that tab's items, fetched
   * off the main thread on each bind.
   */
  class TabItemScrollViewHolder extends BaseHolder<TabItem> {
    RecyclerView recyclerView;
    TextView textView, labelRunningTime;
    ProgressBar loadingIcon;
    SyncDataItem syncDataItem;

    /**
     * Calls getItemList on a background thread, then builds and attaches the child adapter on the
     * UI thread. onViewRecycled cancels it; a cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so a stale list never reaches a reused row.
     */
    class SyncDataItem extends AsyncTask<Void, Void, ArrayList<TabItem>> {
      Tab tab;

      public SyncDataItem(Tab tab) {
        this.tab = tab;
      }

      @Override
      protected ArrayList<TabItem> doInBackground(Void... params) {

        return tab.getItemList();
      }

      @Override
      protected void onPostExecute(ArrayList<TabItem> items) {
        super.onPostExecute(items);
        ChildScrollVideoAdapter adapter;
          adapter= new ChildScrollVideoAdapter(inflater,tab,listener);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        if(items != null && items.size()>0){

          adapter.setDataSource(items);

        }
        // Hidden even when no items came back, so the row does not spin forever on an empty tab.
        loadingIcon.setVisibility(View.GONE);
      }
    }


    public TabItemScrollViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.labelTextView);
      labelRunningTime = (TextView) itemView
          .findViewById(R.id.labelRunningTime);
      loadingIcon = (ProgressBar) itemView
          .findViewById(R.id.loadingIcon);
      recyclerView = (RecyclerView) itemView.findViewById(R.id.itemRecyclerView);

    }


    @Override
    public void bind(TabItem data, int position) {
      super.bind(data, position);

      int textColor=("Dark".equals(LVATabUtilities.appProperties.get("ColorScheme"))) ? Color.WHITE: Color.BLACK;
      textView.setTextColor(textColor);

      labelRunningTime.setTextColor(Color.rgb(153,153,153));
      textView.setText(data.getItemNameOrTitle());
      textView.setTypeface(LVATabUtilities.latoRegular);
      labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
      String itemsOrDateText = "";
      if (data.getDataSource().equals("Pivotshare")) {
        itemsOrDateText = data.mediaCount > 1 ? (data.mediaCount + " ITEMS") : (data.mediaCount + " ITEM");
      } else if (!LVATabUtilities.getAppId().equals("ExampleCustomerApp")) {
        itemsOrDateText = data.getRunningTimeOrNumberOfItemsInSubTabs();
      }
      if (!TextUtils.isEmpty(itemsOrDateText)) {
        labelRunningTime.setText(itemsOrDateText.toLowerCase());
      } else {
        // Cleared explicitly so a recycled holder does not keep the previous item's text.
        labelRunningTime.setText("");
      }
      // Detaching the old adapter keeps the previous item's children from showing until the new
      // task finishes.
      recyclerView.setAdapter(null);
      // When no tab matches childId, no task starts and the nested list stays empty.
      Tab tab = LVATabUtilities.vidAppTabs.get(data.childId);
      if (tab != null) {
        syncDataItem = new SyncDataItem(tab);
        // The thread pool lets several rows load at once; AsyncTask's default executor would run
        // them one after another.
        syncDataItem.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      }
      if (data.isPdfFile()) {
        labelRunningTime.setVisibility(View.GONE);
      } else {
        labelRunningTime.setVisibility(View.VISIBLE);
      }

    }
  }
  @Override
  public void onViewRecycled(BaseHolder<TabItem> holder) {
    super.onViewRecycled(holder);
    if (holder instanceof TabItemScrollViewHolder) {

      TabItemScrollViewHolder.SyncDataItem syncDataItem = ((TabItemScrollViewHolder) holder).syncDataItem;
      // The reference is cleared only when a live task was cancelled, so the next bind starts from
      // a null field.
      if (syncDataItem != null && !syncDataItem.isCancelled()) {
        syncDataItem.cancel(true);
        ((TabItemScrollViewHolder) holder).syncDataItem = null;
      }

    }
    if (holder.getImageView() != null) {
      Glide.clear(holder.getImageView());
      if(heightImage==0){
         heightImage=holder.getImageView().getHeight();
      }
    }
  }
  /**
   * Until some width is known, it waits for the image view's next pre-draw and calls itself again.
   * The first measured width fixes the shared 16:9 size. Glide then loads at that width, and the
   * loading icon is hidden on success or failure. Returning false from both callbacks leaves Glide
   * to set the image or error itself.
   */
  public void showImageItem(final Context context, final View parrent, final String url, final ImageView imageView, final ProgressBar loadingIcon) {
    if(widthImage==0 && imageView.getWidth()==0){

      // wait until the image view is measured before loading
      imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        public boolean onPreDraw() {
          imageView.getViewTreeObserver().removeOnPreDrawListener(this);

          showImageItem(context,parrent,url,imageView,loadingIcon);
          return true;
        }
      });

    }
    else{
    if(widthImage==0){
      widthImage=imageView.getWidth();
      // Integer division truncates; for example, a width of 1080 gives 9720 / 16 = 607.
      heightImage=((widthImage*9)/16);

    }
      Glide.with(LVATabUtilities.context).load(
            url).fitCenter()
            .override(widthImage, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<String, GlideDrawable>() {
                  @Override
                  public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    loadingIcon.setVisibility(View.GONE);
                    return false;
                  }

                  @Override
                  public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    loadingIcon.setVisibility(View.GONE);
                    return false;
                  }
                })

       .into(imageView);
    }

        // Runs after both branches. On the deferred path heightImage may still be zero, so the
        // minimum height is applied by the later recursive call instead.
        if(heightImage!=0 && parrent!=null){
          parrent.setMinimumHeight(heightImage);
        }

  }
}
