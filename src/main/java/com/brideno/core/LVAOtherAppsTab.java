package com.brideno.core;

/**
 * The "Other Apps" tab of properties_app apps. LVAFullScreenPreview was made from this tab and
 * still loads the tab's items under the "LVAOtherAppsTab" preference key, so the tab is that page
 * over its own tab's items.
 */
public class LVAOtherAppsTab extends LVAFullScreenPreview {
}
