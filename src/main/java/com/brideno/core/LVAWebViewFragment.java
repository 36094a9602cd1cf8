package com.brideno.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A Fragment that is a convenience for hosting a WebView.
 * 
 * Provides public access to the hosted WebView through the {@link #getWebView} method, to allow for interaction with
 * the control. However the internal control will only be active between the {@link LVAFragment#onCreateView} and
 * {@link LVAFragment#onDestroyView} calls.
 */
public class LVAWebViewFragment extends LVAFragment{

	private WebView mWebView;
	private String mUrl;
	private boolean mIsWebViewAvailable;
	
	private int tabNumber = -1;
	private int subTabNumber = -1;
	private int subSubTabNumber = -1;
	
	public Map<String, String> viewProperties = new HashMap<String, String>();
	
	private RelativeLayout webViewRL;
	ProgressBar progressBar;
	
	private View lockedOverlay;
	
	
	public LVAWebViewFragment() {
		super();
		mUrl = null;
		// LVATabUtilities.context must be set before construction. onCreateView destroys this
		// WebView and builds a new one on every call.
		mWebView = new WebView(LVATabUtilities.context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// This is logged before the reload below, so it shows the previous properties, which are
		// empty on the first call.
		Log.d("BRIDENO", "LVAWebViewFragment onCreateView " + LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, ""));
		
		// The tab numbers must be set before the view is created; otherwise all three stay -1.
		viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
		
		// onCreateView can run again after onDestroyView, so the old WebView is destroyed before a
		// new one replaces it.
		if(mWebView != null){
			mWebView.destroy();
		}

		// A URL given through setUrl or loadUrl wins. The tab's "Website" property is read only
		// when none was set, and it defaults to "".
		if (mUrl == null) {
		   mUrl = LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "");
		}
		
		webViewRL = new RelativeLayout(LVATabUtilities.context);
		webViewRL.setId(getId());
		webViewRL.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
		
		webViewRL.setBackgroundColor(Color.WHITE);
		
		progressBar = new ProgressBar(LVATabUtilities.context);
		RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLP);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
		progressBar.setId(999999993);
		// Bottom padding of height H shrinks the content area from below, so the centered spinner
		// rises by H/2.
		progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		
		mWebView = new WebView(LVATabUtilities.context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		//this next part sets the webview to act like a mobile browsers
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		LVAWebViewClient webViewClient = new LVAWebViewClient();
		webViewClient.setActivity(LVATabUtilities.mainActivity);
		mWebView.setWebViewClient(webViewClient);
		// This is cleared again in onDestroyView; getWebView returns null outside that span.
		mIsWebViewAvailable = true;
		if(LVATabUtilities.isConnected()){
			mWebView.loadUrl(mUrl);
		}else{
			// When offline, this polls once a second on a background thread and loads once a
			// connection appears. The loop also ends when the view is destroyed.
			Thread checkForInternetConnection = new Thread(){
				
				@Override
				public void run(){
					
					while(!LVATabUtilities.isConnected()){
						Log.d("BRIDENO", "LVAWebViewFragment - Still not connected to the internet!");
						
						try{
							sleep(1000);
						}catch(InterruptedException e){
							Log.d("BRIDENO", "LVAWebViewFragment ERROR", e);
							return;
						}
					}
					
					Log.d("BRIDENO", "LVAWebViewFragment - Connected!");
					try{
						
						
						// The WebView must be used on the UI thread, so the load is posted.
						// mWebView is read when posting, so a WebView rebuilt in the meantime is
						// the one that loads.
						mWebView.post(new Runnable() {

					        @Override
					        public void run() {
					            if (mWebView != null) {
					                mWebView.loadUrl(mUrl);
					            }
					        }

					    });
							
					}catch(Exception e){

						e.printStackTrace();
					}
				}
			};

			loadingThread = checkForInternetConnection;
			checkForInternetConnection.start();
		}
		
		// "No VHX Customer ID" is the default when nothing is stored and marks a signed-out user.
		// The same test gates the overlay in addOrRemoveLockedView.
		String vhxCustomerID = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("VHXCustomerID", "No VHX Customer ID");
		
		// For a locked Zoom link with no customer ID, nothing is added to the layout, so only the
		// locked overlay shows. The URL was still loaded into the WebView above.
		if(LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "").contains("zoom.us") && viewProperties.get("Locked") != null && viewProperties.get("Locked").equals("YES") && vhxCustomerID.equals("No VHX Customer ID")){
			Log.d("BRIDENO", "Zoom but the screen is locked!");
			
		}else if(LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "").contains("zoom.us")){
			Log.d("BRIDENO", "Zoom but the screen is unlocked!");
			
			String urlString = LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, "");
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			// NEW_TASK is required when starting an Activity from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Chrome is tried first. If it is missing, the package is cleared so any handler of
			// the URL can open it. If no handler exists at all, the failure is logged.
			intent.setPackage("com.android.chrome");
			
			try {
			    LVATabUtilities.context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			    intent.setPackage(null);
			    try {
			        LVATabUtilities.context.startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			        Log.d("BRIDENO", "No app can open the link", e);
			    }
			}
			
		}else{
			Log.d("BRIDENO", "NORMAL PROCEDURE!");
			//this is the regular webview procedure
			webViewRL.addView(progressBar);
			webViewRL.addView(mWebView);
			
		}
			//addOrRemoveLockedView should be called in every onResume and onCreateView
			addOrRemoveLockedView();
		return webViewRL;
	}

	/**
	 * Convenience method to allow for code to interact directly with a Url.
	 * 
	 * @param url
	 *            The Url of the content to load into the WebView
	 */
	public void loadUrl(String url) {
		// The URL is stored only when the view is available; otherwise it is dropped. Use setUrl
		// to set it before the view exists.
		if (mIsWebViewAvailable) {
			getWebView().loadUrl(mUrl = url);
		} else {
			Log.w("OLDLVAWebViewFragment", "WebView cannot be found. Check the view and fragment have been loaded.");
		}
	}

	public void setUrl(String url){
		mUrl = url;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			mWebView.onResume();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//addOrRemoveLockedView should be called in every onResume and onCreateView
		addOrRemoveLockedView();
	}

	@Override
	public void onDestroyView() {
		// This is cleared before super so getWebView returns null during teardown.
		mIsWebViewAvailable = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// After this, mWebView is null for any later use.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Gets the WebView.
	 */
	public WebView getWebView() {
		// This returns null outside onCreateView to onDestroyView, even while mWebView still holds
		// a WebView.
		return mIsWebViewAvailable ? mWebView : null;
	}
	
	public int getTabNumber() {
		return tabNumber;
	}

	public void setTabNumber(int tabNumber) {
		this.tabNumber = tabNumber;
	}


	public int getSubTabNumber() {
		return subTabNumber;
	}

	public void setSubTabNumber(int subTabNumber) {
		this.subTabNumber = subTabNumber;
	}


	public int getSubSubTabNumber() {
		return subSubTabNumber;
	}

	public void setSubSubTabNumber(int subSubTabNumber) {
		this.subSubTabNumber = subSubTabNumber;
	}
	
	
	/**
	 * Shows a half-transparent overlay when the tab's "Locked" is "YES" and no customer ID is
	 * stored; otherwise it removes it. It needs webViewRL from onCreateView, and failures are
	 * logged and swallowed. Each locked call replaces any earlier overlay with a new one.
	 */
	public void addOrRemoveLockedView(){
		Log.d("BRIDENO", "addOrRemoveLockedView " + LVATabUtilities.getPropertyTabAppDefault("Website", viewProperties, ""));
		
		try{
			String vhxCustomerID = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("VHXCustomerID", "No VHX Customer ID");
			Log.d("BRIDENO", "vhxCustomerID - " + vhxCustomerID);
			Log.d("BRIDENO", "viewProperties.get(\"Locked\") - " + viewProperties.get("Locked"));
			
			if(viewProperties.get("Locked") != null && viewProperties.get("Locked").equals("YES") && vhxCustomerID.equals("No VHX Customer ID")){
				Log.d("BRIDENO", "Locked overlay should be displayed!");
				if(lockedOverlay != null){
					webViewRL.removeView(lockedOverlay);
				}
				lockedOverlay = new View(LVATabUtilities.context);
				lockedOverlay.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				lockedOverlay.setBackgroundColor(Color.DKGRAY);
				// 128 of 255 is about 50% opacity.
				lockedOverlay.getBackground().setAlpha(128);
				
				lockedOverlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d("BRIDENO", "Lock screen clicked");
						
						// These colors are parsed at click time, outside the try above, so a
						// malformed color string throws from onClick.
						int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewButtonHEX", viewProperties, "#999999"));
						int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewButtonTextHEX", viewProperties, "#FFFFFF"));

						int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewLabelHEX", viewProperties, "#FFFFFF"));
						int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("VHXViewLabelTextHEX", viewProperties, "#1E1E1E"));

						LVATabUtilities.showVHXLogin(buttonHEX, buttonTextHEX, backgroundHEX, textHEX);
					}
				});

				webViewRL.addView(lockedOverlay);
				
			}else{
				Log.d("BRIDENO", "Locked overlay should NOT be displayed.");
				if(lockedOverlay != null){
					webViewRL.removeView(lockedOverlay);
					lockedOverlay = null;
				}
			}

		}catch(Exception e){
			Log.d("BRIDENO", "LVAWebViewFragment addOrRemoveLockedView ERROR");
			e.printStackTrace();
		}
	}
}
