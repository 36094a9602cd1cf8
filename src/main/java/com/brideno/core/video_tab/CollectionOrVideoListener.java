/*
 * Callback the list adapters use to let the host add a symbol, such as a lock, to an item's row,
 * given the item and the row's views.
 */
package com.brideno.core.video_tab;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.core.TabItem;

public interface CollectionOrVideoListener {

    void addSymbolButton(TabItem data, RelativeLayout mainRelativeLayout, View symbolLock);

    void addSymbolButton(TabItem tabItem, RelativeLayout mainRelativeLayout, RelativeLayout mainRelativeLayoutInner, TextView labelTextView, View symbolLock, int width);
}
