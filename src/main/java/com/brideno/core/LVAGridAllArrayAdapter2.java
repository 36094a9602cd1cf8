/*
 * Builds one row view for each entry in the parent tab's videos array. Each row gets a title, an
 * optional subtitle, a section header and a thumbnail loaded through Glide. The product id, video
 * type, purchase state and download state then choose a round overlay button (open, details,
 * delete, download or buy) and what a tap on the cell body does. addButton stores the row's button
 * and inner layout in fields that hideButton and makeCellGoToAnotherView read afterwards, so
 * within one getView call addButton has to run before those two. Taps go back to the parent tab or
 * to LVATabUtilities, which play a video, open a PDF, show details or push a nested tab.
 */
package com.brideno.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Item count and data come only from parentGridAllTab.videos. getItem and getItemId return
 * placeholders, so callers have to index that array themselves.
 */
public class LVAGridAllArrayAdapter2 extends BaseAdapter {

	private final LVAGridAllTab2 parentGridAllTab;
	/**
	 * This map is separate from parentGridAllTab.viewProperties; every property lookup in this
	 * adapter reads the parent's map instead.
	 */
	public Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Set by addButton to the current row's inner layout. makeCellGoToAnotherView attaches its
	 * click listener to whatever this holds at the time.
	 */
	private RelativeLayout innerRelativeLayout;
	/**
	 * Holds the row's round button from the latest addButton call. It is reset to null at the
	 * start of each getView, so hideButton only ever sees this row's button.
	 */
	private ImageButton button;

	/**
	 * The adapter keeps only a reference to the tab; videos and viewProperties are read from it on
	 * every call.
	 */
	public LVAGridAllArrayAdapter2(LVAGridAllTab2 gridAllTab) {
		parentGridAllTab = gridAllTab;
	}

	/**
	 * convertView is ignored and a new item view is inflated on every call, so no listener or
	 * visibility state carries over between rows.
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {

		int fontSizeHeader,fontSizeDescription;

		// Picks font sizes in dip: 16 for the header and 12 for the description when the category
		// check matches small, normal or undefined, and 18/14 otherwise.
		if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined" )
		{
			fontSizeHeader = 16;
			fontSizeDescription = 12;
		}
		else
		{
			fontSizeHeader = 18;
			fontSizeDescription = 14;
		}


		// Initialise inflator and GridViewItem
		LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View gridViewItem = null;
		gridViewItem = inflater.inflate(R.layout.grid_all_item2, parent, false);
		button = null;

		LinearLayout previewButton = (LinearLayout)gridViewItem.findViewById(R.id.previewButton);

		// The first row gets 20dp of top padding and the last row 20dp of bottom padding. When
		// there is only one item, only the top padding applies, because the last-row test sits in
		// the else branch.
		if(position == 0){
			// The + 0.5f rounds to the nearest pixel. For example, density 2.0 gives 40.5, which
			// truncates to 40 px.
			gridViewItem.setPadding(0,(int)(20 * parent.getResources().getDisplayMetrics().density + 0.5f),0,0);
		}
		else{
			if(position == parentGridAllTab.videos.length -1){

				// Unlike the top padding, this value is truncated with no rounding. For example,
				// density 1.5 gives 30 px and density 2.625 gives 52 px.
				gridViewItem.setPadding(0,0,0,(int)(20 * parent.getResources().getDisplayMetrics().density));
			}
		}


		// PERFORM THUMBNAIL STUFF
		// Add Video Title to the grid
		TextView label = (TextView) gridViewItem.findViewById(R.id.label);
		label.setText(parentGridAllTab.videos[position].getDisplayName());
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeHeader);
		// GridViewButtonHEX falls back to #777777 when it is absent, and addButton uses the same
		// colour for the round button.
		label.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX",parentGridAllTab.viewProperties, "#777777")));
		label.setTypeface(LVATabUtilities.latoRegular);

		// Add Subheading to the grid - if we have one
		TextView sublabel = (TextView) gridViewItem.findViewById(R.id.sublabel);
		// The string "blank" marks a missing subtitle; in that case the layout's default text
		// stays.
		if (!parentGridAllTab.videos[position].getSubtitle().equals("blank")) {
			sublabel.setText(parentGridAllTab.videos[position].getSubtitle());
		}
		sublabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSizeDescription);
		sublabel.setTextColor(Color.rgb(85,85,85));
		sublabel.setTypeface(LVATabUtilities.latoRegular);
		
		TextView sectionHeader = (TextView) gridViewItem.findViewById(R.id.sectionHeader);

		// A header appears when it starts a new group: on the first row unless it is "blank", and
		// on later rows when it differs from the previous row's header. For headers A, A, B, it
		// shows on rows 0 and 2 only.
		if ( (position == 0 && !(parentGridAllTab.videos[position].getSectionHeader().equals("blank"))) ||
				(position > 0 && !(parentGridAllTab.videos[position].getSectionHeader().equals(parentGridAllTab.videos[position-1].getSectionHeader() ))) ) {
			sectionHeader.setVisibility(View.VISIBLE);
			sectionHeader.setText(parentGridAllTab.videos[position].getSectionHeader());
			// These two header colours have an empty default, so they depend on the properties
			// supplying valid hex values for Color.parseColor.
			sectionHeader.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", parentGridAllTab.viewProperties, "")));
			sectionHeader.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX",parentGridAllTab.viewProperties,"")));

			( (LinearLayout.LayoutParams) sectionHeader.getLayoutParams()).setMargins(0, 25, 0, 10);
		}

		// Create thumbnail image
		ImageView imageView = (ImageView) gridViewItem.findViewById(R.id.logo);
		// Looks up a drawable named "reduced_" plus the thumbnail name in this package.
		// Resources.getIdentifier returns 0 when no such drawable exists.
		final int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + parentGridAllTab.videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());
		final RelativeLayout thumbnailWrapper = (RelativeLayout)gridViewItem.findViewById(R.id.thumbnailWrapper);
		final ProgressBar loadingIcon = (ProgressBar)gridViewItem.findViewById(R.id.loadingIcon);

		// *** CENTER THE IMAGE INSIDE THE IMAGEVIEW
		if(LVATabUtilities.imageIsPortrait(reducedThumbnailID) || LVATabUtilities.imageIsSquare(reducedThumbnailID)){
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((LinearLayout.LayoutParams) thumbnailWrapper.getLayoutParams()).rightMargin = 0;
		}

		final TextView numberOfVideosInSubTabs = (TextView)gridViewItem.findViewById(R.id.numberOfVideosInSubTabs);
		// For example, a count of "4" displays as "4 VIDEOS". The badge only becomes visible
		// later, from the Glide listener.
		numberOfVideosInSubTabs.setText(parentGridAllTab.videos[position].getNumberOfVideosInSubTabs() + " VIDEOS");
		numberOfVideosInSubTabs.setTextColor(Color.WHITE);
		numberOfVideosInSubTabs.setTypeface(LVATabUtilities.latoRegular);
		
		final ImageButton informationButton = (ImageButton)gridViewItem.findViewById(R.id.informationButton);
		
		informationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the details screen with HighlightHEX as the first colour (default
				// #1E1E1E). It passes the whole array plus this item's tab, sub-tab and
				// sub-sub-tab indices and its position.
				LVATabUtilities.showDetailsScreen(parentGridAllTab.videos, parentGridAllTab.videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", parentGridAllTab.viewProperties,"#1E1E1E")), Color.WHITE, Color.BLUE, Color.BLUE, parentGridAllTab.tabNumber, parentGridAllTab.subTabNumber, parentGridAllTab.subSubTabNumber, position);
			}
		});
		
		// The description uses the same "blank" sentinel as the subtitle. These final flags are
		// captured so the asynchronous Glide callback can use them.
		final Boolean showInformationButton = (!parentGridAllTab.videos[position].getUnformattedDescription().equals("blank"));
		// The badge needs the parent to report the item as containing a list view and a count
		// other than "0".
		final Boolean showNumberOfVideosInSubTabs = parentGridAllTab.containsListView(parentGridAllTab.videos[position]) && !parentGridAllTab.videos[position].getNumberOfVideosInSubTabs().equals("0");

		// Tints the spinner semi-transparent white (alpha 0xBB) so it shows over the thumbnail
		// area until the image is ready.
		loadingIcon.getIndeterminateDrawable().setColorFilter(0xBBFFFFFF, PorterDuff.Mode.SRC_ATOP);
		
		// fitCenter scales the drawable inside the view bounds. The listener runs when loading
		// finishes, possibly after getView has already returned.
		Glide.with(LVATabUtilities.mainActivity).load(reducedThumbnailID).fitCenter().listener(new RequestListener<Integer, GlideDrawable>() {
            @Override
			public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
            	
            	// Returning false lets Glide's normal failure handling continue. The spinner is
            	// not hidden on this path.
            	return false;
            }

            @Override
			public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            	// Returning false below lets Glide still set the drawable into imageView. This
            	// hook only hides the spinner and reveals overlays.
            	loadingIcon.setVisibility(View.GONE);
            	
            	// Only landscape thumbnails get the overlays; portrait and square ones never show
            	// the info button or badge, even when the flags are true.
            	if(!LVATabUtilities.imageIsPortrait(reducedThumbnailID) && !LVATabUtilities.imageIsSquare(reducedThumbnailID)){
            		if(showInformationButton){
		            	informationButton.setVisibility(View.VISIBLE);
		            }
		            if(showNumberOfVideosInSubTabs){
		            	showNumberOfVideosInSubTabs(numberOfVideosInSubTabs);
		            }
            	}
            	
				return false;
            }
		}).into(imageView);

		
		((RoundedImageView) imageView).setBorderWidth(1.0f);
		((RoundedImageView) imageView).setBorderColor(Color.parseColor("#999999"));
		((RoundedImageView) imageView).setCornerRadius(4.0f);
		
		
		// ADD THE BUTTON BASED ON WHETHER PURCHASED OR NOT
		
		// Free video that navigates to another view
		if (parentGridAllTab.videos[position].getProductId().equals("free") && parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {
			// The two outcomes differ in the cell tap. A free chapter-list item opens the details
			// screen, while other free goToAnotherView items push a nested grid tab.
			if (parentGridAllTab.videos[position].getFilename().equals("Video With Chapter List")) {
				addButton("goToAnotherView", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem, position);
			} else {
				addButton("goToAnotherView", gridViewItem, position);
				// This relies on addButton having just set innerRelativeLayout for this row.
				makeCellGoToAnotherView(position);
			}
		}
		// DOWNLOAD FREE - watchable in a front end view
		 else if(parentGridAllTab.videos[position].getProductId().equals("free") && !parentGridAllTab.videos[position].getVideoType().equals("openPDF") && !parentGridAllTab.videos[position].getVideoType().equals("openMP3"))
		{
			// Free items other than PDFs and MP3s: a downloaded copy plays from the file and
			// offers delete; otherwise the item streams and offers download.
			if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == LVAConstants.VIDEO_DOWNLOADED){
				addButton("delete", gridViewItem, position);
				makeCellPlayDownloadedVideoOnClick(gridViewItem,position);
			} else {
				addButton("download", gridViewItem, position);
				makeCellPlayUndownloadedVideoOnClick(gridViewItem, position);
			}
		}
		else if(parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")){
			// A sub-view locked behind purchase shows a buy button. Once unlocked it shows an open
			// button plus the preview button. Both outcomes open the details screen on tap.
			if(parentGridAllTab.videos[position].getSubViewOnlyAccessibleAfterPurchase() && !parentGridAllTab.videos[position].getPurchased()){
				addButton("buy", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem,position);
			}else{

				addButton("goToAnotherView", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem,position);
				showPreviewButton(gridViewItem);
			}
		}
		// Free or purchased PDFs
		else if(parentGridAllTab.videos[position].getVideoType().equals("openPDF")){
			((RoundedImageView) imageView).setBorderWidth(0.0f);

			// PDF thumbnails are shown whole and without a border.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// A purchase is needed only when the item is neither purchased nor free. In that case,
			// and in the not-downloaded case, no cell tap listener is attached here.
			if(!(parentGridAllTab.videos[position].getPurchased()) && !(parentGridAllTab.videos[position].getProductId().equals("free"))){
				// PURCHASE REQUIRED
				addButton("buy", gridViewItem, position);
			} else if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == LVAConstants.VIDEO_DOWNLOADED){
				// DELETE IS ENABLED
				addButton("delete", gridViewItem, position);
				// Only a downloaded PDF opens on a cell tap, through an external viewer.
				makeCellPlayDownloadedPDFOnClick(gridViewItem, position);

			} else {
				// DOWNLOAD IS ENABLED
				addButton("download", gridViewItem, position);
			}
		}
		// Free or purchased MP3s
		else if(parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {

			((RoundedImageView) imageView).setBorderWidth(0.0f);

			// MP3 rows mirror the PDF rules for the button, but no cell tap action is attached in
			// any MP3 case.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			if(!(parentGridAllTab.videos[position].getPurchased()) && !(parentGridAllTab.videos[position].getProductId().equals("free"))){
				// PURCHASE REQUIRED
				addButton("buy", gridViewItem, position);
			} else if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == LVAConstants.VIDEO_DOWNLOADED){
				// DELETE IS ENABLED
				addButton("delete", gridViewItem, position);

			} else {
				// DOWNLOAD IS ENABLED
				addButton("download", gridViewItem, position);
			}

		}
		else if (parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) {
			// The log call queries bundle availability once, and the condition below queries it
			// again.
			Log.d("BRIDENO", "CHECKING IF BUNDLE IS AVAILABLE FOR PURCHASE - " + parentGridAllTab.videos[position].getProductId() + " - " + LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()));
			
			// A bundle is offered if it is available for purchase or if the app property
			// AlwaysOfferBundles is "yes". Otherwise no button or tap action is set, and button
			// stays null.
			if(LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()) || (LVATabUtilities.getAppProperty("AlwaysOfferBundles") != null && LVATabUtilities.getAppProperty("AlwaysOfferBundles").equals("yes"))) {
				addButton("buyBundle", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem,position);
			}

		} else if (parentGridAllTab.videos[position].getVideoType().equals("BuyAll")) {
			// BuyAll rows are offered only until any purchase has been made; after that the row
			// gets no button or tap action.
			if(!LVATabUtilities.alreadyMadeAPurchase()) {
				addButton("buyBundle", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem,position);
			}
		}
		// Default - includes paid videos
		else{
			// The default branch covers paid items of types not matched above.
			Log.e("BRIDENO","Adding video file - " + parentGridAllTab.videos[position].getDisplayName());
			Log.e("BRIDENO","Purchased - " + parentGridAllTab.videos[position].getPurchased());

			// Unpurchased items show buy and open details. Purchased items follow the same
			// download-or-stream choice as free videos.
			if(!parentGridAllTab.videos[position].getPurchased()){
				addButton("buy", gridViewItem, position);
				navigateToDetailsOnClick(gridViewItem,position);
			}
			else if(parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == LVAConstants.VIDEO_DOWNLOADED){
				addButton("delete", gridViewItem, position);
				makeCellPlayDownloadedVideoOnClick(gridViewItem,position);

			} else {
				addButton("download", gridViewItem, position);
				makeCellPlayUndownloadedVideoOnClick(gridViewItem,position);
			}
					
			
		}
		// A border is also removed for any item whose display name contains "PDF" or "MP3",
		// whatever its type.
		if(parentGridAllTab.videos[position].getDisplayName().contains("PDF") || parentGridAllTab.videos[position].getDisplayName().contains("MP3")){
			((RoundedImageView) imageView).setBorderWidth(0.0f);
		}
		
		
		// Hide Button
		if(parentGridAllTab.viewProperties.get("ShowButtons") != null){
			// With ShowButtons set to "No", the button is hidden only on locked items: not a
			// bundle, not purchased and not free.
			if (
					parentGridAllTab.viewProperties.get("ShowButtons").equals("No") &&
					!(parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) &&
					!(parentGridAllTab.videos[position].getPurchased()) &&
					!(parentGridAllTab.videos[position].getProductId().equals("free"))

					)
			{
				// On rows where no addButton ran, button is still null from the reset above, and
				// hideButton swallows the resulting exception.
				hideButton();
			}
		}

		// In portrait, the thumbnail width is capped at half the shorter screen side. For example,
		// 1080x1920 gives a cap of 540 px.
		if(LVATabUtilities.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);

			int screenWidth = screenSize[0];
			int screenHeight = screenSize[1];
			final int verifiedScreenWidthInPixels = screenWidth < screenHeight? screenWidth : screenHeight;

			int maxLVAGridItemWidth = verifiedScreenWidthInPixels/2;


			// This is the layout width from the XML. MATCH_PARENT and WRAP_CONTENT are negative,
			// so they never exceed the cap; only explicit widths can be reduced.
			int imageWidth = imageView.getLayoutParams().width;

			if(imageWidth > maxLVAGridItemWidth){


				imageView.getLayoutParams().width = maxLVAGridItemWidth;

			}

		}
		// The returned view carries all listeners set above; none of them are stored in the
		// adapter apart from the button and innerRelativeLayout fields.
		return gridViewItem;

	}
	
	// ADDS THE BUTTON THAT SITS ON TOP OF THE IMAGE
	public void addButton(String action, View gridViewItem, final int position){
		// The button is 25dp square, with half of that as its margin and a quarter as its default
		// padding. For example, density 3.0 gives 75 px, a 37 px margin and 18 px padding.
		final int buttonWidth = (int)(25 * LVATabUtilities.getScreenDensity());
		final int buttonMargin = buttonWidth/2;
		final int buttonSymbolColour = Color.WHITE;
		String buttonTag = "";
		final int buttonPadding = buttonWidth/4;
		button = (ImageButton)gridViewItem.findViewById(R.id.round_button);
		// Fresh layout params replace the XML ones, so the bottom-right rules and margins below
		// must be added again every time.
		button.setLayoutParams(new RelativeLayout.LayoutParams(buttonWidth, buttonWidth));
		
		ShapeDrawable background=new ShapeDrawable(new OvalShape());
		background.setIntrinsicHeight(buttonWidth);
		background.setIntrinsicWidth(buttonWidth);
		// The oval background uses GridViewButtonHEX, the same colour and default as the title.
		background.getPaint().setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "#777777")));
		
		button.setBackground(background);
		
		button.setScaleType(ImageView.ScaleType. FIT_CENTER);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

		// POSITION THE BUTTON AT THE BOTTOM RIGHT OF THE IMAGEVIEW		
		((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// Tints whatever icon is loaded below white.
		button.setColorFilter(buttonSymbolColour);
		((RelativeLayout.LayoutParams)button.getLayoutParams()).setMargins(0, 0, buttonMargin, buttonMargin);

		LinearLayout previewButton = (LinearLayout)gridViewItem.findViewById(R.id.previewButton);

		// Stored for makeCellGoToAnotherView, which reads the field instead of looking the layout
		// up again.
		innerRelativeLayout = (RelativeLayout) gridViewItem.findViewById(R.id.innerRelativeLayout);


		// INSERT THE IMAGE INTO THE ICON
		try{
			// Each action picks its own icon, padding and tag word; an action matching no branch
			// leaves the tag empty. The forward icon gets extra left padding (width / 3.5), for
			// example 21 px at 75 px.
			if(action.equals("goToAnotherView")){

				Glide.with(LVATabUtilities.mainActivity).load(R.drawable.ic_action_forward2).fitCenter().into(button);
				button.setPadding((int)(buttonWidth/3.5), buttonPadding, buttonPadding, buttonPadding);

				if(parentGridAllTab.videos[position].getFilename().equals("Video With Chapter List")) {
					buttonTag = "DETAILS";
				} else {
					buttonTag = "OPEN";
				}


			} else if(action.equals("delete")){

				Glide.with(LVATabUtilities.mainActivity).load(R.drawable.delete_filled).fitCenter().into(button);
				button.setPadding(buttonWidth/3, buttonWidth/3, buttonWidth/3, buttonWidth/3);
				buttonTag = "DELETE";

			} else if(action.equals("download")){
				// Download is the only icon set directly instead of through Glide. It uses no
				// padding, so the drawable fills the whole circle.
				button.setImageDrawable(LVATabUtilities.context.getResources().getDrawable(R.drawable.ic_download));
				button.setPadding(0,0,0,0);
				buttonTag = "DOWNLOAD";
			}  else if(action.equals("buy")){
				Glide.with(LVATabUtilities.mainActivity).load(R.drawable.unlock_filled).fitCenter().into(button);
				button.setPadding((int)(buttonWidth/3.5), (int)(buttonWidth/3.5), (int)(buttonWidth/3.5), (int)(buttonWidth/3.5));
				buttonTag = "BUY";
			} else if (action.equals("buyBundle")){
				Glide.with(LVATabUtilities.mainActivity).load(R.drawable.unlock_filled).fitCenter().into(button);
				button.setPadding((int)(buttonWidth/3.5), (int)(buttonWidth/3.5), (int)(buttonWidth/3.5), (int)(buttonWidth/3.5));
				// Bundle buttons reuse the unlock icon but are tagged DETAILS rather than BUY.
				buttonTag = "DETAILS";
			}
		}catch(NullPointerException e){

			// If anything is null, fall back to the forward icon and tag as 'details'
			Glide.with(LVATabUtilities.mainActivity).load(R.drawable.ic_action_forward2).fitCenter().into(button);
			// If anything in the branches above throws NullPointerException, such as a null
			// filename, the button falls back to the forward icon with the DETAILS tag.
			button.setPadding((int)(buttonWidth/3.5), buttonPadding, buttonPadding, buttonPadding);

			buttonTag = "DETAILS";

		}


		// The tag is pipe-separated: sub-tab number, position, then filename, display name and
		// subtitle joined with no separator, then sub-sub-tab number and the tag word. An example
		// is "3|5|clip.mp4IntroPart one|-1|BUY".
		button.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + parentGridAllTab.subSubTabNumber + "|" + buttonTag);

		// Assign The Button Click Listener
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e("BRIDENO", "Button clicked!");

				// The parent tab receives the clicked view and can read the tag built above.
				parentGridAllTab.handleButtonTouch(v);

			}
		});

		// The preview listener is attached on every call, even though showPreviewButton only makes
		// the button visible for unlocked goToAnotherView items.
		previewButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentGridAllTab.playFreePreviewVideo(position);
			}
		});
	}

	/**
	 * Tapping the cell hands the item to LVATabUtilities.playVideo. The position is captured as
	 * final, so it stays fixed for this row.
	 */
	public void makeCellPlayUndownloadedVideoOnClick(View gridViewItem, final int position){
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridViewItem.findViewById(R.id.innerRelativeLayout);
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("BRIDENO","Thumbnail has been clicked!");
				LVATabUtilities.playVideo(parentGridAllTab.videos[position]);
			}
		});
	}

	public void makeCellPlayDownloadedVideoOnClick(View gridViewItem, final int position){
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridViewItem.findViewById(R.id.innerRelativeLayout);
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace is stripped from the stored S3 name, so "My Clip.mp4" plays from
				// "MyClip.mp4".
				LVATabUtilities.playVideoFromFile (parentGridAllTab.videos[position].getS3Filename().replaceAll("\\s+",""));
			}
		});
	}

	public void makeCellPlayDownloadedPDFOnClick(View gridViewItem, final int position){
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridViewItem.findViewById(R.id.innerRelativeLayout);
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is expected in the app's external files directory under the
				// whitespace-stripped S3 name, the same rule as for downloaded videos.
				File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + parentGridAllTab.videos[position].getS3Filename().replaceAll("\\s+",""));

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				// With NO_HISTORY, the viewer activity is not kept in the back stack after the
				// user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				// A chooser titled "Open File" wraps the view intent, so the user picks a PDF app
				// each time.
				Intent chooserIntent = Intent.createChooser(intent, "Open File");
				try {
					// If no activity can handle the intent, the exception is caught and the tap
					// does nothing.
					LVATabUtilities.mainActivity.startActivity(chooserIntent);
				} catch (ActivityNotFoundException e) {
					// No app available to open the PDF
				}
			}
		});
	}

	/**
	 * Each tap creates a new LVAGridAllTab2 as the parent's subTab and sets its indices before
	 * pushing it as a fragment.
	 */
	public void makeCellGoToAnotherView(final int position) {
		// Go to Another View
		this.innerRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("BRIDENO", "Open Grid All Tab!");

				// The new tab replaces any subTab the parent held from an earlier tap.
				parentGridAllTab.subTab = new LVAGridAllTab2();

				// A sub-tab number of -1 means the parent is top-level, so the tapped position
				// becomes the sub-tab. Otherwise it becomes the sub-sub-tab. For example, parent
				// sub-tab 3 and tap position 1 give tab, 3, 1.
				if(parentGridAllTab.subTabNumber == -1) {
					((LVAGridAllTab2) parentGridAllTab.subTab).setTabPosition(parentGridAllTab.tabNumber);
					((LVAGridAllTab2) parentGridAllTab.subTab).setSubTabNumber(position);
					((LVAGridAllTab2) parentGridAllTab.subTab).setSubSubTabNumber(-1);

					// The static displayed indices are updated before the fragment is added,
					// keeping them in step with the pushed tab.
					LVATabUtilities.subTabBeingDisplayed = position;
					LVATabUtilities.subSubTabBeingDisplayed = -1;
				} else {

					((LVAGridAllTab2) parentGridAllTab.subTab).setTabPosition(parentGridAllTab.tabNumber);
					((LVAGridAllTab2) parentGridAllTab.subTab).setSubTabNumber(parentGridAllTab.subTabNumber);
					((LVAGridAllTab2) parentGridAllTab.subTab).setSubSubTabNumber(position);

					LVATabUtilities.subTabBeingDisplayed = parentGridAllTab.subTabNumber;
					LVATabUtilities.subSubTabBeingDisplayed = position;
				}


				// The new tab is added over the current fragment with an empty tag and the flag
				// set to true.
				LVATabUtilities.addFragmentToCurrentFragment(parentGridAllTab.subTab, "", true);

			}
		});
	}

	public void navigateToDetailsOnClick(View gridViewItem, final int position){
		RelativeLayout innerRelativeLayout = (RelativeLayout) gridViewItem.findViewById(R.id.innerRelativeLayout);
		innerRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("BRIDENO","Detail has been clicked!");
				// Unlike the info button, this call uses ButtonHEX (default #1E1E1E) and passes -1
				// for the three remaining colours.
				LVATabUtilities.showDetailsScreen(parentGridAllTab.videos, parentGridAllTab.videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ButtonHEX", parentGridAllTab.viewProperties,"#1E1E1E")), -1, -1, -1, parentGridAllTab.tabNumber, parentGridAllTab.subTabNumber, parentGridAllTab.subSubTabNumber, position);
			}
		});

	}

	/**
	 * Any exception, including a null button when no addButton ran for this row, is swallowed,
	 * leaving the row unchanged.
	 */
	public void hideButton(){
		try{
			this.button.setVisibility(View.GONE);
		}catch(Exception e){
			// do nothing
		}
	}
	
	/**
	 * Shows the preview row and sets its label font. Any failure, such as the layout lacking these
	 * ids, is swallowed.
	 */
	public void showPreviewButton(View gridViewItem){
		try{
			LinearLayout previewButton = (LinearLayout)gridViewItem.findViewById(R.id.previewButton);
			previewButton.setVisibility(View.VISIBLE);
			TextView previewButtonTV = (TextView)previewButton.findViewById(R.id.previewButtonTV);
			previewButtonTV.setTypeface(LVATabUtilities.latoRegular);
		} catch(Exception e){
			// do nothing
		}
	}

	/**
	 * Called from the Glide callback only when the count flag is true and the thumbnail is
	 * landscape.
	 */
	public void showNumberOfVideosInSubTabs(TextView numberOfVideosInSubTabsView){
		numberOfVideosInSubTabsView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public int getCount() {
		// Row count is the current length of the parent's videos array, so a notifyDataSetChanged
		// call picks up a replaced array.
		return parentGridAllTab.videos.length;
	}

	@Override
	public Object getItem(int position) {
		// Always null; rows read their data directly from parentGridAllTab.videos by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

}
