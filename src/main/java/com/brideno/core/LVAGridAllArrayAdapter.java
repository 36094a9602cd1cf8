/*
 * Builds each row of a scrolling list of video items for a parent tab, reading the items from the
 * tab's videos array and its colors and switches from the tab's viewProperties. Each getView call
 * inflates a fresh row, styles it, loads a thumbnail with Glide, and sets the text and visibility
 * of two action buttons from the item's product id, type, purchase state and download state. Both
 * buttons pass their clicks to the parent tab's handleButtonTouch. A tap on the row forwards to
 * whichever button is visible, checking the left one first. The two helper methods turn the left
 * button into a details or preview button and the right button into a priced buy button.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

/**
 * Adapter whose rows are driven entirely by the parent tab's videos array; positions index
 * straight into that array.
 */
public class LVAGridAllArrayAdapter extends BaseAdapter {

    /**
     * Every call reads videos, viewProperties and the tab numbers from this tab at call time, so
     * replacing the tab's array changes what the next getCount and getView see.
     */
    private final LVAGridAllTab parentGridAllTab;

    public LVAGridAllArrayAdapter(LVAGridAllTab gridAllTab) {
        super();
        parentGridAllTab = gridAllTab;
    }

    @Override
    public int getCount() {
        // A null videos array would throw here, so the tab must have its array set before the list
        // asks for a count.
        return parentGridAllTab.videos.length;
    }

    // Not used since we are determining the video dynamically from the video array
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    /**
     * Ignores convertView and inflates a new row on every call. All per-item state, including
     * padding, visibility and button tags, is therefore rebuilt from scratch rather than reset.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth, screenHeight;
        int titleSizeInSP;
        int subtitleSizeInSP;
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        // Small, normal and undefined size categories get 16/12 text sizes; every other category
        // gets 18/14. Both values are later applied in DIP units.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            titleSizeInSP = 16;
            subtitleSizeInSP = 12;
        } else {
            titleSizeInSP = 18;
            subtitleSizeInSP = 14;
        }

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflating with the parent but attachToRoot false gives the row layout params suited to
        // the list without adding it to the list yet.
        View gridView = inflater.inflate(R.layout.grid_all_item, parent, false);

        LinearLayout headerAndItemLinearLayout = (LinearLayout) gridView.findViewById(R.id.headerAndItemLinearLayout);
        final RelativeLayout layout = (RelativeLayout) gridView.findViewById(R.id.gridItemBorder);


        Log.d("BRIDENO", "GridAll " + position + " of " + (parentGridAllTab.videos.length - 1));

        // With density 2.0 the top padding is (int)(40 + 0.5) = 40 px. When the list holds a
        // single item it is position 0, so only this top padding applies and the bottom branch is
        // skipped.
        if (position == 0) {
            // Top padding for the first item
            gridView.setPadding(0, (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5f), 0, 0);

        } else if (position == (parentGridAllTab.videos.length - 1)) {
            // Bottom padding for the last item, including the tab bar height
            Log.d("BRIDENO", "SETTING BOTTOM PADDING");
            // The bottom padding is 20 dp converted to pixels, without the +0.5 rounding, plus
            // whatever getTabBarHeight returns. This keeps the last row clear of the tab bar.
            gridView.setPadding(0, 0, 0, (int) (20 * parent.getResources().getDisplayMetrics().density + LVATabUtilities.getTabBarHeight()));
        }

        // get rounded corners view
        RelativeLayout innerRelativeLayout = (RelativeLayout) gridView.findViewById(R.id.innerRelativeLayout);

        // The cell, border, text and header colors all come from viewProperties keys through
        // getPropertyTabAppDefault. Color.parseColor throws IllegalArgumentException on a string
        // it cannot parse.
        String cellBackgroundColor = LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", parentGridAllTab.viewProperties, "");
        // Both gradient stops use the same color, so the result is a solid fill; the drawable type
        // is used so that a stroke can be added.
        GradientDrawable backgroundDrawable;
        // add border
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor(cellBackgroundColor), Color.parseColor(cellBackgroundColor)});
        // The border is drawn only when the property is exactly "on": a 2 px stroke in the button
        // color.
        if (LVATabUtilities.getPropertyTabAppDefault("GridViewShowCellBorder", parentGridAllTab.viewProperties, "").equals("on")) {
            backgroundDrawable.setStroke(2, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        }

        innerRelativeLayout.setBackgroundDrawable(backgroundDrawable);

        TextView label = (TextView) gridView.findViewById(R.id.label);
        label.setText(parentGridAllTab.videos[position].getDisplayName());
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSizeInSP);
        label.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", parentGridAllTab.viewProperties, "")));

        // Choose subtitle text color
        final TextView sublabel = (TextView) gridView.findViewById(R.id.sublabel);

        // The value "blank" marks an empty subtitle; in that case the layout's own text for
        // sublabel is left as it is.
        if (!parentGridAllTab.videos[position].getSubtitle().equals("blank")) {
            sublabel.setText(parentGridAllTab.videos[position].getSubtitle());

        }
        sublabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subtitleSizeInSP);
        sublabel.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", parentGridAllTab.viewProperties, "")));
        sublabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // set section header
        TextView sectionheader = (TextView) gridView.findViewById(R.id.sectionHeader);

        // If it's the first item in a section and has a specific header then show it
        if ((position == 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank")) || (position > 0 && !parentGridAllTab.videos[position].getSectionHeader().equals(parentGridAllTab.videos[position - 1].getSectionHeader()))) {
            // The header shows at position 0 unless it is "blank", and at any later row whose
            // header text differs from the row before. For headers A, A, B the header appears on
            // rows 0 and 2. Otherwise it keeps its layout visibility.
            sectionheader.setVisibility(View.VISIBLE);
            sectionheader.setText(parentGridAllTab.videos[position].getSectionHeader());
            sectionheader.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", parentGridAllTab.viewProperties, "")));
            sectionheader.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", parentGridAllTab.viewProperties, "")));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionheader.getLayoutParams();
            // setMargins takes raw pixels, so these are 25 px and 10 px on every density. The
            // params object is changed in place, and the change applies at the next layout pass.
            layoutParams.setMargins(0, 25, 0, 10);

        }

// DETERMINE LOCAL IMAGE ID and SET THUMBNAIL

        final ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
        // getIdentifier looks up a drawable named "reduced_" plus the thumbnail name and returns 0
        // when no such resource exists. The later portrait and square checks test for a positive
        // id before using it.
        int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + parentGridAllTab.videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());


        final RelativeLayout thumbnailWrapper = (RelativeLayout) gridView.findViewById(R.id.thumbnailWrapper);
        RelativeLayout buttonsRL = (RelativeLayout) gridView.findViewById(R.id.buttonsRL);

        final ProgressBar loadingIcon = (ProgressBar) gridView.findViewById(R.id.loadingIcon);
        // Tints the spinner's indeterminate drawable with a fixed ARGB color; SRC_ATOP keeps the
        // drawable's shape and replaces its color.
        loadingIcon.getIndeterminateDrawable().setColorFilter(0xbbffffff, PorterDuff.Mode.SRC_ATOP);

        // Load the thumbnail with Glide
        Glide.with(LVATabUtilities.mainActivity).load(reducedThumbnailID).fitCenter().listener(new RequestListener<Integer, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Hide the loading spinner after loading
                loadingIcon.setVisibility(View.GONE);

                // Set ral height to WRAP_CONTENT
                Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content (unless image is portrait).");
                // Once the image arrives the wrapper drops whatever height it had and sizes to the
                // image; the portrait and square branches below may still have fixed the image
                // view's own height.
                thumbnailWrapper.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                // Let Glide set the resource on the target
                return false;
            }

        }).into(imageView);


        ((RoundedImageView) imageView).setBorderWidth(1f);
        ((RoundedImageView) imageView).setBorderColor(Color.parseColor("#999999"));
        ((RoundedImageView) imageView).setCornerRadius(4f);


//        Set up buttons to display for this video
        GradientDrawable buttonBackground = new GradientDrawable();
        Button leftButton;
        Button rightButton;


        buttonBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        // Corner radius is 2 dp converted to pixels with the app's stored density, truncated to an
        // int.
        buttonBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));
        // in Dips
        int screenWidthInDP = (int) (screenWidth / LVATabUtilities.getScreenDensity());

        int leftButtonWidth = 0;
        int rightButtonWidth = 0;

        // The screen width in dp decides the button sizes. For example, 1080 px at density 3 is
        // 360 dp, under 400, so the left width becomes 240 px and the gap 15 px. rightButtonWidth
        // is used only as the right margin after the left button; both buttons take
        // leftButtonWidth.
        if (screenWidthInDP < 400) {
            leftButtonWidth = (int) (80 * parent.getContext().getResources().getDisplayMetrics().density);
            rightButtonWidth = (int) (5 * parent.getContext().getResources().getDisplayMetrics().density);
        } else {
            leftButtonWidth = (int) (100 * parent.getContext().getResources().getDisplayMetrics().density);
            rightButtonWidth = (int) (10 * parent.getContext().getResources().getDisplayMetrics().density);
        }

        leftButton = (Button) gridView.findViewById(R.id.leftButton);
        leftButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin of 5 is in raw pixels, not dp.
        params.setMargins(0, 5, rightButtonWidth, 0);
        leftButton.setLayoutParams(params);

        // The tag reads subTab|position|filename+displayName+subtitle|subSubTab, with the middle
        // three values joined without separators. Both buttons get an identical tag.
        leftButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + parentGridAllTab.subSubTabNumber);
        // One GradientDrawable instance is set as the background of both buttons.
        leftButton.setBackground(buttonBackground);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentGridAllTab.handleButtonTouch(v);
            }
        });

        rightButton = (Button) gridView.findViewById(R.id.rightButton);
        rightButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));

        params = new LinearLayout.LayoutParams(leftButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 5, 0, 0);
        rightButton.setLayoutParams(params);

        rightButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename() + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + parentGridAllTab.subSubTabNumber);
        rightButton.setBackground(buttonBackground);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentGridAllTab.handleButtonTouch(v);
            }
        });


// CHECK IF ITEM VIDEOTYPE IS  goToAnotherView AND CHANGE ACTION TO 'OPEN'

        if (parentGridAllTab.videos[position].getProductId().equals("free") && parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {

            // A free goToAnotherView item shows a single OPEN button. Because of this check, the
            // goToAnotherView branch further down only ever sees paid items.
            leftButton.setText("");
            leftButton.setAlpha(0);
            leftButton.setVisibility(View.GONE);
            rightButton.setText("OPEN");

        } else {
            // Handle FREE items with detected formats or get DETAILS / BUY / PLAY + DELETE / PLAY + DOWNLOAD options

            if (parentGridAllTab.videos[position].getProductId().equals("free") && !parentGridAllTab.videos[position].getVideoType().equals("openPDF") && !parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {
                // This branch takes every free item except PDF and MP3 ones, including free
                // buyBundle and BuyAll items. Free PDF and MP3 items fall through to their own
                // branches below.
                int downloadStatus = parentGridAllTab.videos[position].isDownloaded(parent.getContext());

                if (downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
                    leftButton.setText("PLAY");
                    rightButton.setText("DELETE");
                } else {
                    leftButton.setText("PLAY");
                    rightButton.setText("DOWNLOAD");
                }
            } else if (parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {
                // The left button becomes DETAILS or PREVIEW, or is hidden, according to
                // makeLeftButtonDetailsButton.
                makeLeftButtonDetailsButton(position, leftButton);

                // Offers a buy button only when the target view is locked behind a purchase that
                // has not been made; otherwise the item opens directly.
                if (parentGridAllTab.videos[position].getSubViewOnlyAccessibleAfterPurchase() && !parentGridAllTab.videos[position].getPurchased()) {
                    makeRightButtonBuyButton(position, rightButton);
                } else {
                    rightButton.setText("OPEN");
                }
            } else if (parentGridAllTab.videos[position].getVideoType().equals("openPDF")) {
                // Remove thumbnail image border
                ((RoundedImageView) imageView).setBorderWidth(0f);

                // Remove image aspect
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // An unpurchased paid PDF shows only the buy button. A purchased or free PDF shows
                // OPEN and DELETE once downloaded, and only DOWNLOAD before that.
                if (!parentGridAllTab.videos[position].getPurchased() && !parentGridAllTab.videos[position].getProductId().equals("free")) {
                    leftButton.setText("");
                    leftButton.setAlpha(0);
                    leftButton.setVisibility(View.GONE);
                    makeRightButtonBuyButton(position, rightButton);
                } else {
                    int downloadStatus = parentGridAllTab.videos[position].isDownloaded(parent.getContext());

                    if (downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        leftButton.setText("OPEN");
                        rightButton.setText("DELETE");
                    } else {
                        leftButton.setText("");
                        leftButton.setAlpha(0);
                        leftButton.setVisibility(View.GONE);
                        rightButton.setText("DOWNLOAD");
                    }
                }
            } else if (parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {
                // Remove thumbnail image border
                ((RoundedImageView) imageView).setBorderWidth(0f);

                // Remove image aspect
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Same rules as the PDF branch, except that a downloaded MP3 offers PLAY instead
                // of OPEN.
                if (!parentGridAllTab.videos[position].getPurchased() && !parentGridAllTab.videos[position].getProductId().equals("free")) {
                    leftButton.setText("");
                    leftButton.setAlpha(0);
                    leftButton.setVisibility(View.GONE);
                    makeRightButtonBuyButton(position, rightButton);
                } else {
                    int downloadStatus = parentGridAllTab.videos[position].isDownloaded(parent.getContext());

                    if (downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        leftButton.setText("PLAY");
                        rightButton.setText("DELETE");
                    } else {
                        leftButton.setText("");
                        leftButton.setAlpha(0);
                        leftButton.setVisibility(View.GONE);
                        rightButton.setText("DOWNLOAD");
                    }
                }
            } else if (parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) {
                Log.d("BRIDENO", "CHECKING IF BUNDLE IS AVAILABLE FOR PURCHASE - " + parentGridAllTab.videos[position].getProductId() + " - " + LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()));
                // Check if bundle is still available for purchase - if not then don't show buttons, unless developer explicitly allows it
                if (!LVATabUtilities.bundleAvailableForPurchase(parentGridAllTab.videos[position].getProductId()) && (LVATabUtilities.getAppProperty("AlwaysOfferBundles") == null || !LVATabUtilities.getAppProperty("AlwaysOfferBundles").equals("yes"))) {
                    // Both buttons are hidden when the bundle is no longer for sale, unless the
                    // app property AlwaysOfferBundles is exactly "yes"; a missing property counts
                    // as not set.
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                } else {
                    // Bundle is still available for purchase, so show buttons including detail buttons
                    makeLeftButtonDetailsButton(position, leftButton);

                    makeRightButtonBuyButton(position, rightButton);
                }
            } else if (parentGridAllTab.videos[position].getVideoType().equals("BuyAll")) {

                // After any purchase, only PREVIEW is shown. Before one, the right button reads a
                // plain BUY with no price, unlike makeRightButtonBuyButton.
                if (LVATabUtilities.alreadyMadeAPurchase()) {
                    leftButton.setText("");
                    leftButton.setAlpha(0);
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText("PREVIEW");
                } else {
                    makeLeftButtonDetailsButton(position, leftButton);
                    rightButton.setText("BUY");
                }
            } else {
                // Regular video= PURCHASED or not
                if (!parentGridAllTab.videos[position].getPurchased()) {

                    // Reached only by paid items of the remaining types, because free items of
                    // every type are taken by the branches above.
                    makeLeftButtonDetailsButton(position, leftButton);

                    makeRightButtonBuyButton(position, rightButton);

                } else {
                    int downloadStatus = parentGridAllTab.videos[position].isDownloaded(parent.getContext());

                    if (downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        // A purchased video can always be played; the right button switches
                        // between DELETE and DOWNLOAD by download state.
                        leftButton.setText("PLAY");
                        rightButton.setText("DELETE");
                    } else {
                        leftButton.setText("PLAY");
                        rightButton.setText("DOWNLOAD");
                    }
                }
            }
        }

        // REMOVE FRAMING FOR items whose display name contains MP3 or PDF
        if (parentGridAllTab.videos[position].getDisplayName().contains("PDF") || parentGridAllTab.videos[position].getDisplayName().contains("MP3")) {
            // Remove thumbnail image border
            ((RoundedImageView) imageView).setBorderWidth(0f);
        }

// check if developer has set to hide the buttons and, if so, hide them (but if it's a bundle with a PRODUCTID then show the purchase button)
        if (parentGridAllTab.viewProperties.get("ShowButtons") != null) {
            // With ShowButtons set to "No", both buttons are hidden only for unpurchased, paid,
            // non-bundle items. INVISIBLE keeps their space in the row, and the row tap then
            // forwards to neither button.
            if (parentGridAllTab.viewProperties.get("ShowButtons").equals("No") && !parentGridAllTab.videos[position].getVideoType().equals("buyBundle") && !parentGridAllTab.videos[position].getPurchased() && !parentGridAllTab.videos[position].getProductId().equals("free")) {
                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.INVISIBLE);

                rightButton.setText("");
                rightButton.setAlpha(0);
                rightButton.setVisibility(View.INVISIBLE);

            }
        }


// CHECK IF DEVELOPER PROPERTY WAS SET TO USE ASPECT FILL INSTEAD OR NOT
// In this case use the non rounded image view and programatically display a 200x120 image (with possible cropping of width or height)

        if (LVATabUtilities.getAppProperty("ImageAspect") != null && LVATabUtilities.getAppProperty("ImageAspect").equals("AspectFill")) {
            // Use Aspect Fill / cropping

            Log.d("BRIDENO", "AspectFill!");
            // AspectFill hides the rounded view and loads the same drawable into nonRoundedLogo,
            // which is fixed at 200x120 dp and center-cropped. The earlier Glide request into the
            // hidden view still runs, and its listener still hides the spinner.
            imageView.setVisibility(View.GONE);
            ImageView nonRoundedLogo = (ImageView) gridView.findViewById(R.id.nonRoundedLogo);
            Glide.with(LVATabUtilities.mainActivity).load(reducedThumbnailID).fitCenter().into(nonRoundedLogo);
            // With density 2.0 the height is (int)(240 + 0.5) = 240 px and the width is 400 px.
            nonRoundedLogo.getLayoutParams().height = (int) (120 * parent.getResources().getDisplayMetrics().density + 0.5f);
            nonRoundedLogo.getLayoutParams().width = (int) (200 * parent.getResources().getDisplayMetrics().density + 0.5f);
            nonRoundedLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            nonRoundedLogo.setVisibility(View.VISIBLE);

// Use Aspect Fit/ scaling
        } else if (reducedThumbnailID > 0 && LVATabUtilities.imageIsPortrait(reducedThumbnailID)) {
            Log.d("BRIDENO", "ImageIsPortrait");
            // Portrait and square thumbnails are fixed at 120 dp high; landscape ones keep the
            // height from the layout.
            imageView.getLayoutParams().height = (int) (120 * parent.getResources().getDisplayMetrics().density + 0.5f);
        } else if (reducedThumbnailID > 0 && LVATabUtilities.imageIsSquare(reducedThumbnailID)) {
            Log.d("BRIDENO", "ImageIsSquare");
            imageView.getLayoutParams().height = (int) (120 * parent.getResources().getDisplayMetrics().density + 0.5f);
        }

// Check if the view is too wide for the screen and reduce image width if needed
        int allowedImageWidth = 0;
        int verifiedScreenWidthInPixels = 0;
        int estimatedPaddingWidth = 0;
        // Only portrait orientation is checked, and the smaller screen side is taken as the width.
        // For 1080x1920 at density 3: padding is 165 px, the left width is 240 px, so the allowed
        // width is 1080 - 480 - 165 = 435 px.
        if (LVATabUtilities.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            verifiedScreenWidthInPixels = Math.min(screenWidth, screenHeight);
            estimatedPaddingWidth = (int) (55 * parent.getResources().getDisplayMetrics().density + 0.5f);
            allowedImageWidth = (verifiedScreenWidthInPixels - (leftButtonWidth * 2) - estimatedPaddingWidth);
            // WRAP_CONTENT and MATCH_PARENT are negative constants, so only a fixed pixel width in
            // the layout can be larger and get clamped here.
            if (imageView.getLayoutParams().width > allowedImageWidth) {
                Log.e("BRIDENO", "RESTRICTING IMAGE WIDTH!");
                Log.e("BRIDENO", "From - " + imageView.getLayoutParams().width);
                Log.e("BRIDENO", "To - " + allowedImageWidth);
                imageView.getLayoutParams().width = allowedImageWidth;
            }
        }


        // A tap anywhere on the row acts as a tap on the left button if it is VISIBLE, otherwise
        // on the right button if it is VISIBLE. If neither is visible, the tap does nothing.
        headerAndItemLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (leftButton.getVisibility() == View.VISIBLE) {
                    leftButton.callOnClick();
                } else if (rightButton.getVisibility() == View.VISIBLE) {
                    rightButton.callOnClick();
                }

            }
        });

        return gridView;
    }

    /**
     * Looks up the product by the item's id. An empty price, or a product with rental options,
     * gives a plain "BUY"; a price such as "0.99" gives "0.99 BUY". Any exception, including one
     * from a null result of getIAP, is printed and the label falls back to "BUY BUNDLE".
     */
    public void makeRightButtonBuyButton(int position, Button rightButton) {
        String price;
        try {
            price = LVATabUtilities.getIAP(parentGridAllTab.videos[position].getProductId()).getPrice();

            if ((price.equals("")) || (LVATabUtilities.productHasRentalOptions(parentGridAllTab.videos[position].getProductId()))) {
                rightButton.setText("BUY");
            } else {
                rightButton.setText(price + " BUY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rightButton.setText("BUY BUNDLE");
        }
    }

    /**
     * Shows the left button only for unpurchased items that have either a description or a preview
     * video other than "No Preview Video" or "blank". A description takes precedence and gives
     * DETAILS; a preview alone gives PREVIEW. Otherwise the button is emptied, made transparent
     * and removed from layout with GONE.
     */
    public void makeLeftButtonDetailsButton(int position, Button leftButton) {
        if (!parentGridAllTab.videos[position].getPurchased() && (!parentGridAllTab.videos[position].getUnformattedDescription().equals("blank") || (!parentGridAllTab.videos[position].getPreviewVideo().equals("No Preview Video") && !parentGridAllTab.videos[position].getPreviewVideo().equals("blank")))) {

            if (!parentGridAllTab.videos[position].getUnformattedDescription().equals("blank")) {
                leftButton.setText("DETAILS");
            } else { // has a preview video
                leftButton.setText("PREVIEW");
            }
        } else {
            leftButton.setText("");
            leftButton.setAlpha(0);
            leftButton.setVisibility(View.GONE);
        }
    }


}
