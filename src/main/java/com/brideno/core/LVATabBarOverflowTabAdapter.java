/*
 * Supplies the rows of the overflow list, one per tab past the four shown in the bar. The row
 * count is fixed in the constructor, and getCount returns it instead of any backing array. Both
 * the count and each row come from one of two sources. The choice depends on whether a raw
 * resource named properties_app exists. Without it, the loaded main tabs are used and their icons
 * are fetched by URL; with it, the TabN properties and drawables are used.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Map;

public class LVATabBarOverflowTabAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Fixed in the constructor and returned by getCount, so the adapter's own string array stays
     * empty.
     */
    private int numberOfOverflowItems;

    public LVATabBarOverflowTabAdapter(Context context) {

        super(context, R.layout.overflow_item);

        //No properties_app resource: count the main tabs from the loaded tab data
        if(LVATabUtilities.mainActivity.getResources().getIdentifier("properties_app", "raw", LVATabUtilities.mainActivity.getPackageName()) == 0){
            // Only entries whose getIsMainTab() equals "1" are counted.
            int numberOfTabs = 0;
            for(Map.Entry<String, Tab> pair : LVATabUtilities.vidAppTabs.entrySet()){
                if(pair.getValue().getIsMainTab().equals("1")){
                    numberOfTabs++;
                }
            }

            // With 7 main tabs this gives 7 - 5 + 1 = 3 rows, which are tabs 4, 5 and 6.
            numberOfOverflowItems = numberOfTabs - 5 + 1;
            Log.d("BRIDENO", "LVATabOverflowTabAdapter numberOfOverflowItems - " + numberOfOverflowItems);
            this.context = context;

        } else { //properties_app present: count the tabs configured in the app properties
            int counter = 0;
            // Counts Tab0Type, Tab1Type and so on, stopping at the first missing index, so a gap
            // ends the count.
            while(LVATabUtilities.getAppProperty("Tab" + counter + "Type") != null){
                counter++;
            }
            numberOfOverflowItems = counter - 5 + 1;
            Log.d("BRIDENO", "LVATabOverflowTabAdapter numberOfOverflowItems - " + numberOfOverflowItems);
            this.context = context;
        }



    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("BRIDENO", "LVATabBarOverflowTabAdapter getView " + position);
        View rowView;
        try{
            LayoutInflater inflater = (LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.list_item, parent, false);

            // For example, row 0 shows tab 4 and row 2 shows tab 6.
            int adjustedPosition = position+5-1; //overflow items follow the four tabs shown in the bar

            //No properties_app resource: use the loaded main tabs
            if(LVATabUtilities.mainActivity.getResources().getIdentifier("properties_app", "raw", LVATabUtilities.mainActivity.getPackageName()) == 0){

                ImageView categoryIcon = (ImageView) rowView.findViewById(R.id.logo);
                String url = "http://icons-cdn.example/images/icons/" + LVATabUtilities.mainTabs.get(adjustedPosition).getIcon();

                Glide.with(LVATabUtilities.mainActivity).load(url).fitCenter().into(categoryIcon);
                // In this branch TabBarTintHEX is read without a leading "#", so one is prefixed.
                categoryIcon.setColorFilter(Color.parseColor("#"+LVATabUtilities.getAppProperty("TabBarTintHEX")));

                TextView categoryLabel = (TextView) rowView.findViewById(R.id.label);
                categoryLabel.setText(LVATabUtilities.mainTabs.get(adjustedPosition).getName().toUpperCase());
                categoryLabel.setVisibility(View.VISIBLE);

                categoryLabel.setTextColor(Color.parseColor("#551E1E1E"));

            } else{ //properties_app present: use the app properties
                ImageView categoryIcon = (ImageView) rowView.findViewById(R.id.logo);

                // The part of the image property before the first dot is looked up as a drawable
                // name; for example, "home.png" becomes the drawable "home".
                Glide.with(LVATabUtilities.mainActivity).load(context.getResources().getIdentifier(LVATabUtilities.getAppProperty("Tab" + adjustedPosition + "Image").split("\\.")[0], "drawable", context.getPackageName())).fitCenter().into(categoryIcon);

                categoryIcon.setColorFilter(Color.parseColor(LVATabUtilities.getAppProperty("TabBarTintHEX")));

                TextView categoryTabLabel = (TextView) rowView.findViewById(R.id.label);
                categoryTabLabel.setText(LVATabUtilities.getAppProperty("Tab" + adjustedPosition + "Name"));
                categoryTabLabel.setVisibility(View.VISIBLE);


            }

        } catch (Exception e){
            // Any failure while filling the row, such as a missing property, is printed and a
            // blank row is returned, so the list still draws.
            e.printStackTrace();
            LayoutInflater inflater = (LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item, parent, false);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // Rows come from this fixed count, not from the ArrayAdapter contents.
        return numberOfOverflowItems;
    }


}
