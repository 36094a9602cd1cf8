/*
 * Builds a full-screen white list of the tabs that don't fit in the bottom bar, backed by
 * LVATabBarOverflowTabAdapter. Tapping a row records it in the static overflowTabBeingDisplayed,
 * sets the shared tabBeingDisplayed to 4, and shows LVATabUtilities.fragments[row + 5] in
 * R.id.overflowContainer under the tag "OverflowTab". The tab bar's click listener looks up that
 * tag to remove the fragment. handleButtonTouch uses the recorded row to forward touches to the
 * fragment being shown.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class LVATabBarOverflowTab extends Fragment {

    ListView listView;
    /**
     * Static, so the clicked row is shared by every instance and outlives re-creation of this
     * fragment; it stays -1 until a row is clicked.
     */
    private static int overflowTabBeingDisplayed = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVATabBarOverflowTab onCreateView");
        Resources resources = LVATabUtilities.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;

        RelativeLayout tabBarOverflowTab = new RelativeLayout(LVATabUtilities.context);
        tabBarOverflowTab.setId(View.generateViewId());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabBarOverflowTab.setLayoutParams(params);
        tabBarOverflowTab.setBackgroundColor(Color.WHITE);
        // Padding scales with screen width: on a 1080-pixel-wide screen the sides and top get 108
        // pixels and the bottom gets 216.
        int sidePadding = (int)(0.1 * (double) width);
        int topPadding = (int)(0.1 * (double) width);
        tabBarOverflowTab.setPadding(sidePadding, topPadding, sidePadding, topPadding*2);

        listView = new ListView(LVATabUtilities.context);

        listView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The cast holds because RelativeLayout.LayoutParams were set on the line above.
        RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        listViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);


        LVATabBarOverflowTabAdapter adapter = new LVATabBarOverflowTabAdapter(getActivity());
        listView.setAdapter(adapter);

        // The pressed state is added before the wildcard because StateListDrawable uses the first
        // state that matches; pressed rows get a translucent dark tint and all other states are
        // transparent.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#111E1E1E")));
        sld.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
        listView.setSelector(sld);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("BRIDENO", "Clicked " + position + "!");
                overflowTabBeingDisplayed = position;
                // Index 4 is the More tab, which sits after the four tabs shown in the bar.
                LVATabUtilities.tabBeingDisplayed = 4;


                try{
                    // The fragment is removed first so the same instance can be added again below.
                    // Row 0 maps to fragments[5].
                    getFragmentManager().beginTransaction().remove(LVATabUtilities.fragments[(position+5)]).commit();

                    Fragment fragment = LVATabUtilities.fragments[(position+5)];
                    // AboutTab gets setBottomMargin(false) before being added. Both branches add
                    // it with the "OverflowTab" tag and put it on the back stack, so Back pops it.
                    if(fragment instanceof AboutTab){
                        ((AboutTab) fragment).setBottomMargin(false);
                        getFragmentManager().beginTransaction().add(R.id.overflowContainer, fragment, "OverflowTab").addToBackStack(null).commit();

                    } else {
                        getFragmentManager().beginTransaction().add(R.id.overflowContainer, fragment, "OverflowTab").addToBackStack(null).commit();

                    }



                } catch (Exception e){
                    // Any failure, such as an index past the end of fragments, is only printed,
                    // and the list stays on screen.
                    e.printStackTrace();
                }




            }
        });

        tabBarOverflowTab.addView(listView);



        return tabBarOverflowTab;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "LVATabBarOverflowTab Config Changed!");
        try{
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this).attach(this).commit();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both casts are tried in turn on fragments[overflowTabBeingDisplayed + 5]. Each try is
     * separate: a cast that doesn't match throws, is logged, and lets the other still run.
     */
    public void handleButtonTouch(View view) {
        Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");

        try{
            ((LVAGridAllTab) LVATabUtilities.fragments[overflowTabBeingDisplayed+5]).handleButtonTouch(view);
        } catch(Exception e){
            Log.d("BRIDENO", "LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridAllTab");
            e.printStackTrace();
        }

        try{
            ((LVAGridChaptersTab) LVATabUtilities.fragments[overflowTabBeingDisplayed+5]).handleButtonTouch(view);
        } catch(Exception e){
            Log.d("BRIDENO", "LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridChaptersTab");
            e.printStackTrace();
        }
    }


}
