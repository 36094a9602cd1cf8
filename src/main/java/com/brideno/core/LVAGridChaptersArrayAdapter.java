package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.brideno.core.details_video.LVAChaptersAdapter;

import java.util.Map;

/**
 * Cells of the chapter grid of LVAGridChaptersTab: the chapter rows of LVAChaptersAdapter in the
 * view's chapter cell colours. The cell button's tag ("position|download" and so on) is read by
 * LVAGridChaptersTab.handleButtonTouch.
 */
public class LVAGridChaptersArrayAdapter extends LVAChaptersAdapter {

    private int cellHEX;

    public LVAGridChaptersArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties, Boolean purchased) {
        super(context, videos, screenWidth, screenHeight,
                Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#1E1E1E")),
                Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#1E1E1E")),
                purchased);
        cellHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = super.getView(position, convertView, parent);
        cell.setBackgroundColor(cellHEX);
        return cell;
    }
}
