package com.brideno.core;

/**
 * The "ListTitles" tab of properties_app apps: the tab's chapter titles as a list. It is
 * LVAGridChaptersTab at the top level, whose grid has a single column on phones and in landscape.
 * MainActivity.buttonTouchHandler hands the chapter buttons of a top-level tab to
 * LVAGridChaptersTab.handleButtonTouch.
 */
public class LVAListViewChapterTab extends LVAGridChaptersTab {
}
