/*
 * Builds an about tab. It shows a circular main image, a bordered HTML description in a WebView,
 * an optional play-video button and a row of social media buttons, all sized from the screen size
 * and the device size category. onCreateView loads the tab's property map, computes
 * mainImageHeight, socialMediaButtonHeight and the margins into fields, and only then calls
 * createDetailsPane, which reads those fields, so that order must be kept. Several paths rebuild
 * the view by detaching and reattaching a fragment: a failed image load, a configuration change
 * and the first onResume after a pause.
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

public class LVAAboutTabPlain2 extends LVAFragment implements LVAButtonTouchHandlerInterface {

	/**
	 * Together with TAB_IN_MIDDLE_OF_REFRESH, this flag lets onResume rebuild the view once per
	 * pause and resume cycle without looping on the resume caused by its own rebuild.
	 */
	private Boolean TAB_REFRESHED = false;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	/**
	 * These three indices choose which property map LVATabUtilities returns. They stay -1 until
	 * set, and tabNumber also indexes LVATabUtilities.fragments in the image error handler.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	private String aboutVideo;
	private Map<String, String> tabProperties = new HashMap<>();
	/**
	 * Pixel size of the round image, or 0 when no image is shown. Both onCreateView and
	 * createDetailsPane derive margins from it.
	 */
	private int mainImageHeight = 0;
	private int socialMediaButtonHeight = 0;
	private int horizontalMargin, topMargin, bottomMargin;
	/**
	 * Static, so once any instance fails to load its image, every later instance of this class
	 * skips the main image for the life of the process.
	 */
	private static Boolean dontTryToShowMainImageAgain = false;
	


	/**
	 * Fills a fresh layout on each call. It sizes the image and buttons, picks top or bottom
	 * placement for the button row, then builds the details pane from the margins just computed
	 * and adds the video and social buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		Log.d("BRIDENO","LVAAboutTabPlain onCreateView");

		int[] screenDimensions = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenDimensions[0];
		int screenHeight = screenDimensions[1]; 


		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_about_plain_small, container, false);
		

		tabProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);


		Log.d("BRIDENO","Setting up background for LVAAboutTabPlain");

		// Phone categories get 30 px and larger devices 20 px. The device branch below sets the
		// same values again.
		horizontalMargin = (LVATabUtilities.getDeviceSizeCategory() == "small" ||
				LVATabUtilities.getDeviceSizeCategory() == "normal" ||
				LVATabUtilities.getDeviceSizeCategory() == "undefined") ? 30 : 20;

		ImageView mainImage = (ImageView) relativeLayout.findViewById(R.id.mainImage);
		ViewGroup detailsPane = (ViewGroup) relativeLayout.findViewById(R.id.detailsPane);

		// The image is tried only when MainImage is non-null, non-empty and no earlier load has
		// failed.
		if (tabProperties.get("MainImage") != null && 
				!(tabProperties.get("MainImage").equals("")) && 
				!dontTryToShowMainImageAgain)
		{

			// For example, at density 2.0 a phone gets 50*1.5*2 = 150 px and a larger device gets
			// 50*2*2 = 200 px.
			if (LVATabUtilities.getDeviceSizeCategory() == "small" ||
					LVATabUtilities.getDeviceSizeCategory() == "normal" ||
					LVATabUtilities.getDeviceSizeCategory() == "undefined")
				mainImageHeight = (int)(50.0f*1.5f*LVATabUtilities.getScreenDensity());
			else
				mainImageHeight = (int)(50.0f*2.0f*LVATabUtilities.getScreenDensity());


			Log.d("BRIDENO","mainImageHeight - " + mainImageHeight);

			// This is the room beside the image in half the screen. With width 1080, margin 30 and
			// image 150: 540-30-75 = 435, so each button gets 435/5 = 87 px, which the next step
			// caps at 150/2 = 75.
			int width = screenWidth/2 - horizontalMargin - mainImageHeight/2;
			socialMediaButtonHeight = width/5;
			
			socialMediaButtonHeight = Math.min(socialMediaButtonHeight, mainImageHeight/2);


			// A square image with a corner radius equal to its full height, plus setOval, renders
			// as a circle with a one-dp grey border.
			mainImage.getLayoutParams().width = mainImageHeight;
			mainImage.getLayoutParams().height = mainImageHeight;
			((RoundedImageView) mainImage).setCornerRadius(mainImageHeight);
			((RoundedImageView) mainImage).setOval(true);
			((RoundedImageView) mainImage).setBorderWidth(1.0f*LVATabUtilities.getScreenDensity());
			((RoundedImageView) mainImage).setBorderColor(Color.GRAY);


			Log.d("BRIDENO","mainImageFilename - " + tabProperties.get("MainImage"));


			// The drawable is looked up by the file name before its first dot, so a property such
			// as "logo.png" resolves to the drawable resource logo in this package.
			Glide.with(this)
			.load(getResources()
					.getIdentifier(tabProperties.get("MainImage").split("\\.")[0],
							"drawable",
							LVATabUtilities.context.getPackageName()))
			.fitCenter()
					.listener(new RequestListener<Integer, GlideDrawable>() {
						@Override
						public boolean onException(
								Exception e, Integer model,
								Target<GlideDrawable> target,
								boolean isFirstResource
								) {

							// Stop trying to show the image and rebuild the tab without it
							dontTryToShowMainImageAgain = true;
							// Reattaching the tab's fragment reruns onCreateView, which now takes
							// the no-image branch because the static flag is set.
							getFragmentManager().beginTransaction()
							.detach(LVATabUtilities.fragments[tabNumber])
							.attach(LVATabUtilities.fragments[tabNumber])
							.commit();

							// important to return false so the error placeholder can be placed
							return false;
						}

						@Override
						public boolean onResourceReady(
								GlideDrawable resource,
								Integer model,
								Target<GlideDrawable> target,
								boolean isFromMemoryCache, boolean isFirstResource
								) {
							// Returning false lets Glide put the loaded drawable into the view
							// itself.
							return false;
						}
					})
			.into(mainImage);

		}
		
		// If no image or bad image, then don't show it
		else
		{
			// Without an image, the buttons share half the width less the margin, capped at 40 dp.
			// For example, (540-30)/5 = 102 px is capped to 80 px at density 2.0.
			mainImageHeight = 0;
			
			mainImage.getLayoutParams().width = 0;
			mainImage.getLayoutParams().height = 0;
			
			Log.d("BRIDENO","mainImageHeight - " + mainImageHeight);
			
			socialMediaButtonHeight = ((screenWidth/2 - horizontalMargin)/5);
			int maximumSocialMediaButtonHeight = (int) (40.0f*LVATabUtilities.getScreenDensity());
			
			socialMediaButtonHeight = Math.min(socialMediaButtonHeight, maximumSocialMediaButtonHeight);
		}

		LinearLayout socialButtonsAndAboutVideoLinearLayout = 
			(LinearLayout) relativeLayout.findViewById(R.id.socialButtonsAndAboutVideoLL);
		
		// Tablet
		if (LVATabUtilities.getDeviceSizeCategory() != "small" && 
				LVATabUtilities.getDeviceSizeCategory() != "normal" &&
				LVATabUtilities.getDeviceSizeCategory() != "undefined")
		{
			// On larger devices with an image, the row's top margin is topMargin minus half a
			// button, so its centre lines up with the image centre at 20 + h/2. Without an image,
			// the row sits above the tab bar.
			Log.e("BRIDENO","Large device.");
			
			horizontalMargin = 20;
			
			// If has image, then place at top
			if (mainImageHeight > 0)
			{
				topMargin = 20 + mainImageHeight/2;
				bottomMargin = LVATabUtilities.getTabBarHeight() + 10;

				// Place all LL at top
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).topMargin =
					topMargin - socialMediaButtonHeight/2;
			}
			
			// Otherwise, place at bottom
			else
			{
				topMargin = 20 + mainImageHeight/2;
				bottomMargin = LVATabUtilities.getTabBarHeight() + 10 + socialMediaButtonHeight/2;
				
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).bottomMargin =
					bottomMargin - socialMediaButtonHeight/2;
			}
		}
		
		// Phone
		else
		{
			// On phones in portrait the row always sits at the bottom, raised by the tab bar
			// height. The added half button height is taken off again when the row's bottom margin
			// is set.
			Log.e("BRIDENO","Small device.");
			
			horizontalMargin = 30;
			topMargin = 10;
			bottomMargin = 0;
			
			// If portrait, then place at bottom
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				topMargin += mainImageHeight/2;
				bottomMargin += LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight/2;

				// Place all LL at bottom
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).bottomMargin =
					bottomMargin - socialMediaButtonHeight/2;
			}
			
			// Otherwise (landscape)
			else {
				
				// If has image, then place at top
				if (mainImageHeight > 0)
				{
					// In landscape with an image, the image and button row share the top edge,
					// centred on the same line as on larger devices but starting 10 px down.
					topMargin += mainImageHeight/2;
					bottomMargin += LVATabUtilities.getTabBarHeight();

					// Place all LL at top
					((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
					((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).topMargin =
						topMargin - socialMediaButtonHeight/2;
				}
				
				// Otherwise, place at bottom
				else
				{
					// Without an image in landscape, the row drops to the bottom. bottomMargin
					// keeps half a button height so the details box ends at the row's centre.
					bottomMargin += LVATabUtilities.getTabBarHeight() + socialMediaButtonHeight/2;

					// Place all LL at bottom
					((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLinearLayout.getLayoutParams()).bottomMargin =
						bottomMargin - socialMediaButtonHeight/2;
				}
			}
		}


		// Create details pane and add to frame
		detailsPane.addView(createDetailsPane());

		// If there is an intro video, then show the play intro button
		if (LVATabUtilities.hasAboutVideo(tabProperties))
		{
			Log.d("BRIDENO", "Showing play intro button");

			RelativeLayout aboutVideoRelativeLayout = 
				(RelativeLayout) relativeLayout.findViewById(R.id.aboutVideoRL);
			
			// The button colour comes from AboutVideoButtonHEX through Color.parseColor, which
			// throws on text it cannot parse.
			ImageButton playAboutVideoButton = LVATabUtilities.createRoundButton(
					"play",
					socialMediaButtonHeight,
					Color.parseColor(tabProperties.get("AboutVideoButtonHEX")),
					Color.WHITE);
			
			// The play button is square, the same size as each social media button.
			playAboutVideoButton.setLayoutParams( new RelativeLayout.LayoutParams(socialMediaButtonHeight, socialMediaButtonHeight) );

			playAboutVideoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playAboutVideo();
				}
			});


			aboutVideoRelativeLayout.addView(playAboutVideoButton);
			
		}

		RelativeLayout socialButtonsRelativeLayout = 
			(RelativeLayout) relativeLayout.findViewById(R.id.socialButtonsRL);
		
		// If has at least one social media button, then add layout of social media links
		if (LVATabUtilities.numberOfSocialMediaButtons(tabProperties) > 0)
		{
			// The row's width is 1.5 times the button count times the button height. For example,
			// 4 buttons at 75 px give a width of 450 px, with a left margin of half the image.
			Log.d("BRIDENO", "Adding social media buttons");


			// Linear layout with social media buttons
			LinearLayout socialMediaButtonLayout = 
				LVATabUtilities.socialMediaButtonLayout(tabProperties, this.socialMediaButtonHeight);

			((RelativeLayout.LayoutParams) socialMediaButtonLayout.getLayoutParams()).leftMargin = mainImageHeight/2;
			((RelativeLayout.LayoutParams) socialMediaButtonLayout.getLayoutParams()).rightMargin = horizontalMargin;
			
			((RelativeLayout.LayoutParams) socialMediaButtonLayout.getLayoutParams()).width =
				(int)(1.5*LVATabUtilities.numberOfSocialMediaButtons(tabProperties)*socialMediaButtonHeight);

			socialButtonsRelativeLayout.addView(socialMediaButtonLayout);
		}

		((RelativeLayout.LayoutParams) mainImage.getLayoutParams()).topMargin = topMargin - mainImageHeight/2;


		// The same layout is returned on every call. Rebuilds happen through detach and attach,
		// which call this method again.
		return relativeLayout;    
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Builds an android.resource URI for the raw resource named intro in the application's
		// package.
		aboutVideo = "android.resource://" + LVATabUtilities.mainActivity.getApplicationContext().getPackageName() + "/raw/intro";
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.d("BRIDENO", "About Tab Config Changed!");

		// Rebuilding recomputes every size and placement for the new orientation. Any exception
		// from the transaction is printed and ignored.
		try {
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		} catch (Exception e) {e.printStackTrace();}
	}



	public void playAboutVideo()
	{
		// The video named in the AboutVideo property is passed to playVideo with "0" as its second
		// argument.
		String aboutVideo = tabProperties.get("AboutVideo");

		LVATabUtilities.playVideo(aboutVideo,"0");
	}


	/**
	 * No button is handled here. The play button uses its own click listener.
	 */
	@Override
	public void processButtonTouch(String buttonName)
	{
	}


	/**
	 * Stacks a TextView, used only as a grey, bordered background box, under a transparent WebView
	 * that shows the AboutDesc HTML. Both are placed with the margin fields set in onCreateView.
	 */
	public View createDetailsPane() {

		RelativeLayout detailsPaneLayout = new RelativeLayout(LVATabUtilities.mainActivity);
		detailsPaneLayout.setLayoutParams(new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		
		WebView view = new WebView(LVATabUtilities.mainActivity);
		view.getSettings().setStandardFontFamily("Roboto");

		
		String details = tabProperties.get("AboutDesc");
		
		int[] screenDimensions = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenDimensions[0];
		int screenHeight = screenDimensions[1]; 
		
		
		// Size placeholders in the HTML are replaced with values derived from screen height. For
		// example, at 1080x1920 the width is at least 1000, so the title is round(0.125*1920) =
		// 240 and the body is round(0.065*1920) = 125. At 720x1280 they are 90 and 47, with images
		// 110 wide. AboutDesc must be present, since it is dereferenced directly.
		if (screenWidth < 1000) {
			int htmlTitleTextSize = (int) Math.round(0.07*screenHeight);
			int htmlBodyTextSize = (int) Math.round(0.037*screenHeight);

			details = details.replace("htmlTitleTextSize", "" + htmlTitleTextSize);

			details = details.replace("htmlBodyTextSize", "" + htmlBodyTextSize);

			details = details.replace("imageWidth", "110");
		}
		
		else {
			int htmlTitleTextSize = (int) Math.round(0.125*screenHeight);
			int htmlBodyTextSize = (int) Math.round(0.065*screenHeight);

			details = details.replace("htmlTitleTextSize", "" + htmlTitleTextSize);

			details = details.replace("htmlBodyTextSize", "" + htmlBodyTextSize);

			details = details.replace("imageWidth", "200");
		}
		
		// Stripping this path prefix leaves bare image file names, which resolve against the
		// drawable base URL passed to loadDataWithBaseURL.
		details = details.replace("/wp-content/themes/alittlevideostore/uploads/", "");
		
		int borderSize;
		// The border is 0.5% of the smaller screen dimension, for example 5 px on a 1080-wide
		// screen. Both branches compute the same value.
		if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
			borderSize = (int) (0.005*Math.min(screenWidth, screenHeight));
		} else {
			borderSize = (int) (0.005*Math.min(screenWidth, screenHeight));
		}
		
		// Turn web addresses, e-mails, phone numbers and map addresses into links
		Spannable result = new SpannableString(details);
		Linkify.addLinks(result, Linkify.ALL);
		
		// Declares the LatoRegular font from a raw resource and wraps the description in a div
		// that uses it.
		String data = ""
				+ "<style>"
				+ "@font-face {\n"
				+ "            font-family: \"LatoRegular\";\n"
				+ "            src: url('file:///android_res/raw/latoregular.ttf');\n"
				+ "        }\n"
				+ "        </style>"
				+ "<div style='font-family: \"LatoRegular\"; ' >"
				+ result.toString()
				+ "</div>";
		view.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF-8", null);
		
		RelativeLayout.LayoutParams paramsRL =
			new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The text starts below the lower half of the image, which overlaps the box's top edge. It
		// sits 20 px further in on each side and 10 px inside the top and bottom of the box.
		paramsRL.setMargins(horizontalMargin + 20, topMargin+mainImageHeight/2 + 10, horizontalMargin + 20, bottomMargin + 10);

		view.setLayoutParams(paramsRL);
		view.setBackgroundColor(Color.TRANSPARENT);
		
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// With caching off, each rebuild loads the HTML fresh.
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		RelativeLayout.LayoutParams paramsRLTV =
				new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The box ends 5 px below the bottom margin, so at the bottom the WebView stays 15 px
		// inside it.
		paramsRLTV.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin - 5);
		
		TextView tv = new TextView(LVATabUtilities.context);
		tv.setLayoutParams(paramsRLTV);
		
		
		
		GradientDrawable backgroundGD = new GradientDrawable();
		backgroundGD.setColor(Color.parseColor("#F2F2F2"));
		// If reading the border colour throws a NullPointerException, the stroke uses
		// AboutTabBackgroundHEX instead.
		try {
			backgroundGD.setStroke(borderSize, Color.parseColor(tabProperties.get("AboutTabBorderHEX")));
		} catch (NullPointerException e) {
			backgroundGD.setStroke(borderSize, Color.parseColor(tabProperties.get("AboutTabBackgroundHEX")));
		}
		tv.setBackgroundDrawable(backgroundGD);
		
		// The TextView is added first so it is drawn beneath the WebView.
		detailsPaneLayout.addView(tv);
		detailsPaneLayout.addView(view);
		
		return detailsPaneLayout;
	}


	@Override
	public void onResume()
	{
		Log.d("BRIDENO","LVAAboutTabPlain onResume");		

		super.onResume();
		try {
			// On a resume with both flags false, the view is rebuilt once and both flags are set.
			// When that reattach drives the fragment back through onPause and onResume, onPause
			// keeps TAB_REFRESHED because a refresh is in progress, and this branch clears the
			// in-progress flag instead of rebuilding again.
			if (TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH)
			{
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}

			else
			{
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}    		
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void onPause()
	{
		// onPause clears TAB_REFRESHED only outside a refresh, so each real pause makes the next
		// onResume rebuild the view.
		super.onPause();

		// Allow the tab to refresh again on the next resume
		if (!TAB_IN_MIDDLE_OF_REFRESH)
			TAB_REFRESHED = false;
	}


	/**
	 * Only tabNumber is set here. This must happen before onCreateView, which uses it to load
	 * properties, and before the error handler indexes fragments with it.
	 */
	public void setPosition(int position)
	{
		tabNumber = position;
	}

	public int getPosition()
	{
		return tabNumber;
	}



}
