/*
 * Checks two static helpers of LVATabUtilities directly: a property looked up through a tab's map,
 * the app's properties and a default, and the tabs that loadMainTabsIntoList lists by their
 * position strings.
 */
package com.brideno.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The rules of the hub that the start-up and the tabs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LVATabUtilitiesTest {

    @Test
    public void aPropertyIsTheTabsThenTheAppsThenTheDefault() {
        // appProperties is static, and this value stays in it after the test.
        LVATabUtilities.appProperties.put("ColorScheme", "Dark");
        Map<String, String> tab = new HashMap<String, String>();
        tab.put("ColorScheme", "Light");
        assertEquals("Light", LVATabUtilities.getPropertyTabAppDefault("ColorScheme", tab, "None"));
        assertEquals("Dark", LVATabUtilities.getPropertyTabAppDefault("ColorScheme", new HashMap<String, String>(), "None"));
        // A null tab map is treated like an empty one and falls through to the app's value.
        assertEquals("Dark", LVATabUtilities.getPropertyTabAppDefault("ColorScheme", null, "None"));
        // A key found in neither map yields the default.
        assertEquals("None", LVATabUtilities.getPropertyTabAppDefault("ButtonHEX", tab, "None"));
    }

    @Test
    public void mainTabsAreListedByPositionUpToTheFirstGap() {
        // Positions 1 to 3 are given out of order and come back sorted.
        assertEquals(Arrays.asList("A", "B", "C"), namesInOrder("3", "C", "1", "A", "2", "B"));
        // Position 3 is missing, so listing stops after B, and D at position 4 is left out.
        assertEquals(Arrays.asList("A", "B"), namesInOrder("4", "D", "1", "A", "2", "B"));
    }

    /** The names loadMainTabsIntoList lists, from tabs given as position, name, position, name ... */
    private static List<String> namesInOrder(String... positionsAndNames) {
        ArrayList<Tab> tabs = new ArrayList<Tab>();
        // Reads the arguments in pairs, a position and then a name.
        for (int i = 0; i < positionsAndNames.length; i += 2) {
            Tab tab = new Tab();
            tab.setPosition(positionsAndNames[i]);
            tab.setName(positionsAndNames[i + 1]);
            tabs.add(tab);
        }
        ArrayList<Tab> inOrder = new ArrayList<Tab>();
        // Listing starts at position 1 and appends the tabs to inOrder.
        LVATabUtilities.loadMainTabsIntoList(1, tabs, inOrder);
        List<String> names = new ArrayList<String>();
        for (Tab tab : inOrder) {
            names.add(tab.getName());
        }
        return names;
    }
}
