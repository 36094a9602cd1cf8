/*
 * Builds an about screen as an Android fragment. It shows a tab-specific background, an optional
 * round main image, an HTML description in a transparent WebView over a bordered, rounded panel,
 * an optional play button and a row of social media buttons. onCreateView reads the tab's property
 * map and derives the image height, the button height and the margins from screen size, density,
 * size category and orientation. It keeps these in fields that createDetailsPane reads afterwards,
 * so the margins must be set before the details pane is built. The layout is rebuilt by detaching
 * and reattaching the fragment on configuration changes, on the first resume after a pause, and
 * after a main image load failure.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class LVAAboutTabPlain extends LVAFragment implements LVAButtonTouchHandlerInterface {

	/**
	 * Static, so it is shared by every instance. Once a main image load fails, every later build
	 * skips the image, and nothing in this class clears the flag.
	 */
	private static Boolean errorShowingMainImageSoDontShow = false;

	private String aboutVideo;
	/**
	 * These two flags work together so that onResume reattaches only once per pause/resume cycle,
	 * rather than again on the resume that the reattach itself causes.
	 */
	private Boolean TAB_REFRESHED = false;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	/**
	 * These indices select the property map from LVATabUtilities. tabNumber also indexes
	 * LVATabUtilities.fragments when the image fails, so it must be set through setPosition before
	 * the view is created.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	/**
	 * The margins are computed in onCreateView and reused by createDetailsPane to place the panel
	 * and the WebView inside it.
	 */
	private int topMargin;
	private int bottomMargin;
	private int horizontalMargin;
	private Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * A value of 0 means no main image is shown. The layout formulas then lose their half-image
	 * offsets.
	 */
	private int mainImageHeight = 0;
	private int socialMediaButtonHeight = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("BRIDENO", "LVAAboutTabPlain onCreateView");

		// Instantiate variables
		int mainImageWidth;
		int[] screenSize = LVAButtonGroup
				.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];

		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_about_plain_small, container, false);

		// Set up background
		viewProperties = LVATabUtilities.getTabProperties(this.tabNumber,
				this.subTabNumber, this.subSubTabNumber);

		Log.d("BRIDENO", "Setting up background for LVAAboutTabPlain");

		LVATabUtilities.setUpTabBackground(mainLayout, viewProperties);

		ImageView mainImage = (ImageView) mainLayout
				.findViewById(R.id.mainImage);
		ViewGroup detailsPane = (ViewGroup) mainLayout
				.findViewById(R.id.detailsPane);

		// Set up main image and height for use in formatting social media
		// buttons and details pane
		horizontalMargin = (LVATabUtilities.getDeviceSizeCategory() == "small"
				|| LVATabUtilities.getDeviceSizeCategory() == "normal"
				|| LVATabUtilities.getDeviceSizeCategory() == "undefined") ? 10 : 20;
		// The image is skipped if the property is missing, is empty, or if an earlier load in this
		// process failed.
		if (viewProperties.get("MainImage") == null
				|| viewProperties.get("MainImage").equals("")
				|| errorShowingMainImageSoDontShow) {
			mainImageHeight = 0;

			// Zero-sized layout params keep the view in the layout but make it take no space.
			mainImage.getLayoutParams().width = 0;
			mainImage.getLayoutParams().height = 0;
	
			Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);
	
			// horizontalMargin is set above from the device size category. Example: width 1080,
			// margin 10, density 2 gives min(530 / 5 = 106, 80) = 80.
			socialMediaButtonHeight = ((screenWidth / 2) - horizontalMargin) / 5;
			int maxSocialMediaButtonHeight = ((int) (40.0f * LVATabUtilities.getScreenDensity()));
			socialMediaButtonHeight = Math.min(socialMediaButtonHeight,	maxSocialMediaButtonHeight);

		} else {
			if (LVATabUtilities.getDeviceSizeCategory() == "small"
					|| LVATabUtilities.getDeviceSizeCategory() == "normal"
					|| LVATabUtilities.getDeviceSizeCategory() == "undefined") {
				// Example at density 2: small, normal or undefined devices get 150 px, and larger
				// ones get 200 px.
				mainImageHeight = ((int) (75.0f * LVATabUtilities
						.getScreenDensity()));
			} else {
				mainImageHeight = ((int) (100.0f * LVATabUtilities
						.getScreenDensity()));
			}
	
			Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);
	
			// Divide the space remaining for buttons by five
			int spaceAvailableForButtons = ((screenWidth / 2) - horizontalMargin)
					- (mainImageHeight / 2);
			// Example with width 1080, margin 10 and image 150: (540 - 10 - 75) / 5 = 91, and the
			// next line caps it at min(91, 75) = 75.
			socialMediaButtonHeight = spaceAvailableForButtons / 5;
	
			// Buttons are never taller than half the main image
			socialMediaButtonHeight = Math.min(socialMediaButtonHeight,	mainImageHeight / 2);
	
			// Square, round main image
			mainImageWidth = mainImageHeight;
	
			mainImage.getLayoutParams().width = mainImageWidth;
			mainImage.getLayoutParams().height = mainImageHeight;
			((RoundedImageView) mainImage).setCornerRadius(mainImageHeight);
			((RoundedImageView) mainImage).setOval(true);
			((RoundedImageView) mainImage).setBorderWidth(1.0f
					* LVATabUtilities.getScreenDensity());
			((RoundedImageView) mainImage).setBorderColor(Color.GRAY);
	
			Log.d("BRIDENO",
					"mainImageFilename - " + viewProperties.get("MainImage"));
	
			// Keeps only the part before the first dot, so photo.jpg becomes photo, because
			// getIdentifier expects a resource name without an extension. getIdentifier returns 0
			// for a name it cannot find.
			String mainImageFilename = viewProperties.get("MainImage").split("\\.")[0];
			Glide.with(this)
					.load(getResources().getIdentifier(mainImageFilename,
							"drawable", LVATabUtilities.context.getPackageName()))
					.fitCenter().listener(new RequestListener<Integer, GlideDrawable>() {
						@Override
						public boolean onException(Exception exception, Integer string, Target<GlideDrawable> target, boolean first) {
							// Rebuild the tab without the main image
							errorShowingMainImageSoDontShow = true;
							// This reattaches the fragment stored at tabNumber, so tabNumber must
							// be a valid index. The rebuild then takes the no-image branch because
							// the static flag is now set. Returning false leaves Glide's own
							// failure handling in place.
							getFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[tabNumber]).attach(LVATabUtilities.fragments[tabNumber]).commit();
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							// Returning false lets Glide put the drawable into mainImage itself.
							return false;
						}
					}).into(mainImage);
		}

		LinearLayout socialButtonsAndAboutVideoLL = (LinearLayout) mainLayout
				.findViewById(R.id.socialButtonsAndAboutVideoLL);

		// Small, normal and undefined devices use 10 px margins, and the button row's position
		// depends on orientation and on whether there is an image.
		if (LVATabUtilities.getDeviceSizeCategory() == "small"
				|| LVATabUtilities.getDeviceSizeCategory() == "normal"
				|| LVATabUtilities.getDeviceSizeCategory() == "undefined") {
			horizontalMargin = 10;
			topMargin = 10;
			bottomMargin = 10;

			// Example with tab bar T and button height 75: bottomMargin becomes 10 + T + 37, and
			// the row's bottom margin is 10 + T. The row therefore straddles the panel's bottom
			// edge by about half a button.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// In portrait mode the social buttons sit at the bottom
				topMargin += mainImageHeight / 2;
				bottomMargin = bottomMargin + LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight / 2;

				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;
			} else if (mainImageHeight > 0) {
				// With an image in landscape, the panel top drops by half the image height, and
				// the row's top sits half a button above that edge.
				topMargin += mainImageHeight / 2;
				bottomMargin += LVATabUtilities.getTabBarHeight();

				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin	- socialMediaButtonHeight / 2;
			} else {
				bottomMargin = bottomMargin + LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight / 2;

				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;
			}
		} else {
			// Larger devices use fixed 20 px margins, and orientation is not consulted. Only the
			// presence of the main image decides whether the row sits at the top or the bottom.
			horizontalMargin = 20;

			if (mainImageHeight > 0) {
				topMargin = 20 + mainImageHeight / 2;

				bottomMargin = 20 + LVATabUtilities.getTabBarHeight();

				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin	- socialMediaButtonHeight / 2;

			} else {
				// Without a main image the social buttons sit at the bottom,
				// overlapping the details pane by half their height
				topMargin = (20) + mainImageHeight / 2;

				bottomMargin = 20 + LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight / 2;

				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - socialMediaButtonHeight / 2;
			}
		}

		// Add the details pane
		detailsPane.addView(createDetailsPane());

		// The play button is sized to match the social buttons. Color.parseColor throws
		// IllegalArgumentException if AboutVideoButtonHEX is not a valid color string.
		if (LVATabUtilities.hasAboutVideo(viewProperties)) {

			Log.d("BRIDENO", "Showing play intro button");

			RelativeLayout aboutVideoRL = (RelativeLayout) mainLayout
					.findViewById(R.id.aboutVideoRL);
			ImageButton aboutVideoButton = LVATabUtilities.createRoundButton(
					"play", socialMediaButtonHeight,
					Color.parseColor(viewProperties.get("AboutVideoButtonHEX")),
					Color.WHITE);
			aboutVideoButton.setLayoutParams(new RelativeLayout.LayoutParams(
					socialMediaButtonHeight, socialMediaButtonHeight));
			aboutVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAboutVideo();
				}
			});
			aboutVideoRL.addView(aboutVideoButton);
		}

		// Add social media buttons
		RelativeLayout socialButtonsRL = (RelativeLayout) mainLayout.findViewById(R.id.socialButtonsRL);

		// Example: 4 buttons of 75 px give a row width of 1.5 * 4 * 75 = 450 px. The left margin
		// is half the image height, which is 0 when there is no image.
		if (LVATabUtilities.numberOfSocialMediaButtons(viewProperties) > 0) {

			Log.d("BRIDENO", "Adding social media buttons");

			LinearLayout socialButtonsLL = LVATabUtilities.socialMediaButtonLayout(viewProperties, socialMediaButtonHeight);
			((RelativeLayout.LayoutParams) socialButtonsLL.getLayoutParams()).leftMargin = mainImageHeight / 2;
			((RelativeLayout.LayoutParams) socialButtonsLL.getLayoutParams()).rightMargin = horizontalMargin;

			// One and a half button heights per button
			((RelativeLayout.LayoutParams) socialButtonsLL.getLayoutParams()).width = (int) (1.5
					* LVATabUtilities.numberOfSocialMediaButtons(viewProperties) * socialMediaButtonHeight);

			socialButtonsRL.addView(socialButtonsLL);
		}

		// Center the main image on the top edge of the details pane
		((RelativeLayout.LayoutParams) mainImage.getLayoutParams()).topMargin = topMargin - mainImageHeight / 2;

		// The main image's top margin, set just above, is topMargin - mainImageHeight / 2. The
		// image's center therefore lies on the panel's top edge.
		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		aboutVideo = "android.resource://"
				+ LVATabUtilities.mainActivity.getApplicationContext()
						.getPackageName() + "/raw/intro";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("BRIDENO", "About Tab Config Changed!");
		// Detach and attach destroy and recreate the view, so onCreateView runs again and
		// recomputes every size for the new orientation.
		try {
			// Reattach the fragment to rebuild the layout (pretty much resets fragment)
			this.getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This is a no-op; the play button uses its own click listener instead.
	 */
	@Override
	public void processButtonTouch(String buttonText) {
	};

	public void playAboutVideo() {
		// Plays the path stored under AboutVideo, not the aboutVideo field set in
		// onActivityCreated.
		LVATabUtilities.playVideo(viewProperties.get("AboutVideo"), "0");
	}

	/**
	 * Reads topMargin, bottomMargin, horizontalMargin and mainImageHeight, so it must run after
	 * onCreateView has set them. Returns a layout holding a bordered background view with the
	 * WebView stacked above it.
	 */
	public View createDetailsPane() {
		RelativeLayout detailsPaneLayout = new RelativeLayout(
				LVATabUtilities.mainActivity);
		detailsPaneLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Show AboutDesc in a webview
		WebView detailsWebView = new WebView(LVATabUtilities.mainActivity);
		String detailsText = viewProperties.get("AboutDesc");

		int[] screenSize = LVAButtonGroup
				.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];

		// Fill in the size placeholders of the HTML according to the screen size
		if (screenWidth < 1000) {
			// String.replace swaps every occurrence of the placeholder. Example at 720x1280: title
			// round(0.07 * 1280) = 90, body round(0.037 * 1280) = 47, and images 110. At
			// 1080x1920: title 240, body 125, and images 200.
			detailsText = detailsText.replace("htmlTitleTextSize",
					Integer.toString(((int) Math.round(0.07 * ((screenHeight))))));
			detailsText = detailsText.replace("htmlBodyTextSize", Integer.toString(((int) Math.round(0.037 * ((screenHeight))))));
			detailsText = detailsText.replace("imageWidth", "110");

		} else {
			detailsText = detailsText.replace("htmlTitleTextSize",
					Integer.toString(((int) Math.round(0.125 * ((screenHeight))))));
			detailsText = detailsText.replace("htmlBodyTextSize", Integer.toString(((int) Math.round(0.065 * ((screenHeight))))));
			detailsText = detailsText.replace("imageWidth", "200");

		}

		// Remove references to wordpress folders so that file:///android_res/drawable can be referenced
		detailsText = detailsText.replace("/wp-content/themes/alittlevideostore/uploads/", "");

		// Example: min(1080, 1920) * 0.005 = 5.4, which truncates to a 5 px border.
		int strokeWidth;

		if (LVATabUtilities.getDeviceSizeCategory().equals("small"))
			strokeWidth = (int) (0.005 * Math.min(screenWidth, screenHeight));
		else
			strokeWidth = (int) (0.005 * Math.min(screenWidth, screenHeight));

		Spannable spannableDetailsText = new SpannableString(detailsText);
			
		Linkify.addLinks(spannableDetailsText, Linkify.ALL);

		String detailsString = spannableDetailsText.toString();

		// With this base URL, relative src values such as photo.png resolve against the app's
		// drawable resources.
		detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/",	detailsString, "text/html", "UTF-8", null);

		RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The WebView sits 10 px inside the panel on each side. Its top also clears the lower half
		// of the main image, which overlaps the panel's top edge.
		webViewLP.setMargins(horizontalMargin+10, topMargin+(mainImageHeight/2)+10, horizontalMargin+10,	bottomMargin+10);
		
		detailsWebView.setLayoutParams(webViewLP);

		detailsWebView.setBackgroundColor(Color.TRANSPARENT);
		detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Background textview behind the webview, used for the border
		TextView backgroundView = new TextView(LVATabUtilities.context);

		RelativeLayout.LayoutParams backgroundViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The panel uses the bare margins, so its top edge lies at topMargin, where the image's
		// center and the button row are aligned.
		backgroundViewLP.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
		backgroundView.setLayoutParams(backgroundViewLP);

		// Set background
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
		// Add rounded corners
		gd.setCornerRadius(5);

		// Fall back to the background color when no border color is set
		try {
			// A missing key makes get return null, and parseColor rejects null with a
			// NullPointerException, which triggers the fallback. A malformed string throws
			// IllegalArgumentException instead, which is not caught here.
			gd.setStroke(strokeWidth, Color.parseColor(viewProperties.get("AboutTabBorderHEX")));
		} catch (NullPointerException ex) {
			gd.setStroke(strokeWidth, Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
		}

		backgroundView.setBackgroundDrawable(gd);
		
	    // The background is added first so that it draws beneath the WebView.
	    detailsPaneLayout.addView(backgroundView);
		detailsPaneLayout.addView(detailsWebView);

		return detailsPaneLayout;
	}

	@Override
	public void onResume() {

		Log.d("BRIDENO", "LVAAboutTabPlain onResume");

		super.onResume();

		// Reattach the tab once on resume (pretty much resets fragment)
		try {
			// On the first resume, both flags are set and the fragment is reattached. When the
			// reattach brings the fragment back through onResume, the else branch only clears the
			// in-progress flag.
			if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH){
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				this.getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			} else {
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause() {

		// Skipping the reset during a refresh keeps the reattach's own pause from starting another
		// refresh. A real pause clears TAB_REFRESHED, so the next resume rebuilds the tab again.
		super.onPause();

		// Reset the refresh flag unless a refresh is in progress
		if(TAB_IN_MIDDLE_OF_REFRESH == false)
			TAB_REFRESHED = false;
	}

	/**
	 * Sets the index used to look up properties and to find this fragment in
	 * LVATabUtilities.fragments.
	 */
	public void setPosition(int position) {
		tabNumber = position;
	}

	public int getPosition() {
		return tabNumber;
	}
}
