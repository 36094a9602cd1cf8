/*
 * Shows a full-screen, portrait-locked welcome page with the app's title image and its short and
 * long descriptions, all read from the app properties, plus close, register and sign-in controls.
 * Register and sign-in both open a PurchaseScreen coloured from the highlight colour and colour
 * scheme and tied to a synthetic Video with id "-1111"; sign-in also sets a login flag on it.
 * Fullscreen and portrait are applied on creation, again when the enter animation ends and on
 * later resumes, and are undone on destroy. The page removes itself when closed or when a resume
 * finds the user logged in.
 */
package com.brideno.core;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class WelcomeScreen extends LVAFragment {

    public int descriptionFontHEX, descriptionBackgroundHEX;
    private ViewGroup fullScreenPreview;
    /**
     * Lets onResume skip reapplying fullscreen on the first resume, since setUpDetailScreen has
     * just applied it.
     */
    private boolean isFirst = true;


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        // super may return no animation. In that case the transition's animation resource is
        // loaded here so that a listener can still be attached. A nextAnim of 0 means there is no
        // animation, and null is returned.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        }

        if (animation != null && enter) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Fullscreen and portrait are applied again once the enter animation has
                    // finished.
                    LVATabUtilities.setFullscreen(getActivity());
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return animation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes fullscreen and the portrait lock, so the activity may again rotate to any
        // orientation the sensor reports.
        LVATabUtilities.exitFullscreen(getActivity());
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "WelcomeScreen onCreateView");
        // Keeps the RGB of the highlight colour and forces its alpha to 0xBB, about 73% opaque.
        // For example, HighlightHEX "FF0000" parses to 0xFFFF0000; the mask gives 0x00FF0000, and
        // the OR gives 0xBBFF0000.
        int colorHEXInt = Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX"));
        colorHEXInt = colorHEXInt & 0x00FFFFFF;
        colorHEXInt = colorHEXInt | 0xBB000000;
        colorHex = colorHEXInt;

        String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");

        // Only the exact string "Dark" selects the dark colours. Any other value, including a
        // different case, gives a white background with black text.
        descriptionBackgroundHEX = colorScheme.equals("Dark") ? Color.parseColor("#101010") : Color.WHITE;
        descriptionFontHEX = colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK;


        return setUpDetailScreen(inflater, container);
    }


    int colorHex;

    /**
     * Inflates the welcome screen and wires up its close, register and sign-in controls.
     */
    public ViewGroup setUpDetailScreen(LayoutInflater inflater, ViewGroup container) {

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int maxDimension = Math.max(screenHeight, screenWidth);
        int minDimension = Math.min(screenHeight, screenWidth);

        fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.layout_welcome_screen, container, false);
        TextView tv_short_desc = (TextView) (fullScreenPreview.findViewById(R.id.tv_description_short));
        TextView tv_long_desc = (TextView) (fullScreenPreview.findViewById(R.id.tv_description_long));

        ImageView imageView = (ImageView) (fullScreenPreview.findViewById(R.id.nav_bar_title_image));
        ImageView ivClose = fullScreenPreview.findViewById(R.id.ivClose);
        Button btRegister = fullScreenPreview.findViewById(R.id.bt_register);
        TextView tvSignIn = fullScreenPreview.findViewById(R.id.tv_sign_in);

        String short_desc = LVATabUtilities.appProperties.get("description_short").toString();
        String long_desc = LVATabUtilities.appProperties.get("description_long").toString();

        Glide.with(this).load(LVATabUtilities.appProperties.get("NavBarTitleImage")).fitCenter().into(imageView);
        tv_long_desc.setText(long_desc);
        tv_short_desc.setText(short_desc);


        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishScreen();
            }
        });

        // Builds a PurchaseScreen styled by the colour scheme. It uses the full-alpha highlight
        // colour, not the translucent colorHex, with white button text.
        btRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
                PurchaseScreen purchaseScreen = new PurchaseScreen();
                purchaseScreen.buttonHEX = Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX"));
                purchaseScreen.buttonFontHEX = Color.WHITE;
                purchaseScreen.backgroundHEX = colorScheme.equals("Dark") ? Color.parseColor("#141414") : Color.WHITE;
                purchaseScreen.textHEX = colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK;
                purchaseScreen.setVideoId("-1111");
                Video pivotShareSubVideo = new Video();
                pivotShareSubVideo.setVideoId("-1111");
                pivotShareSubVideo.setTitle("This video is part of a subscription");
                purchaseScreen.video = pivotShareSubVideo;
                // The synthetic Video also goes into the shared vidAppVideos map, under the same
                // id that the purchase screen is given.
                LVATabUtilities.vidAppVideos.put("-1111", pivotShareSubVideo);
                LVATabUtilities.addFragmentToCurrentFragment(purchaseScreen, "PurchaseScreen", LVATabUtilities.tabBeingDisplayed);

            }
        });
        tvSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
                PurchaseScreen purchaseScreen = new PurchaseScreen();
                purchaseScreen.buttonHEX = Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX"));
                purchaseScreen.buttonFontHEX = Color.WHITE;
                // Setting this login flag is the only difference from the register handler; the
                // rest builds the same kind of PurchaseScreen.
                purchaseScreen.showPivotshareLoginPurchase = true;
                purchaseScreen.backgroundHEX = colorScheme.equals("Dark") ? Color.parseColor("#141414") : Color.WHITE;
                purchaseScreen.textHEX = colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK;
                Video PivotShareSubVideo = new Video();
                PivotShareSubVideo.setVideoId("-1111");
                PivotShareSubVideo.setTitle("This video is part of a subscription");
                purchaseScreen.video = PivotShareSubVideo;
                purchaseScreen.setVideoId("-1111");
                LVATabUtilities.vidAppVideos.put("-1111", PivotShareSubVideo);
                LVATabUtilities.addFragmentToCurrentFragment(purchaseScreen, "PurchaseScreen", LVATabUtilities.tabBeingDisplayed);
            }
        });


        // Applies fullscreen as soon as the view is built. The enter animation and later resumes
        // apply it again.
        LVATabUtilities.setFullscreen(getActivity());
        return fullScreenPreview;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Skipped on the first resume, which follows view creation directly; every later resume
        // applies fullscreen again.
        if (!isFirst) {
            LVATabUtilities.setFullscreen(getActivity());

        }

        // Login state is checked on every resume, so any resume that finds the user logged in
        // removes this page.
        if (LVATabUtilities.isPivotshareUserLoggedIn()) {
            finishScreen();
        }

        isFirst = false;
    }

    private void finishScreen() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, at the cost of it being lost if that saved state is restored. Fullscreen is
        // exited here at once, and onDestroy exits it again.
        LVATabUtilities.mainActivity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        LVATabUtilities.exitFullscreen(getActivity());
    }
}
