/*
 * Checks that buying in the VHXApp app first needs an account: the purchase screen asks for a name
 * and a valid email address, and only then posts a customer to BackEnd. useApp is called before
 * Start.launch so the launch uses that app. Each bad entry shows a dialog and posts nothing; a
 * good one posts the customer and then goes on to the purchase.
 */
package com.brideno.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In a VHX app ("VHXApp") a customer makes an account before buying. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PurchaseAccountCreationTest {

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        BackEnd.stop();
    }

    @Test
    public void buyingAsksForANameAndAValidEmailAndPostsTheCustomerFirst() throws Exception {
        useApp("VHXApp");
        Start.launch();
        Start.run(1000);
        tap(find(tab(), "Strength"));
        tapVideo("Deadlift Form");
        // The option's text holds its description and its name on two lines, joined by a newline.
        tap(find(overTab("PurchaseScreen").getView(), "All Access for a month\nAll Access"));
        assertTrue(Start.texts(overTab("PurchaseScreen").getView()).contains("Please create an account to subscribe."));

        createAccount("", "ann@example.com");
        // An empty name is rejected with this dialog.
        assertEquals(Arrays.asList("Please enter your name before proceeding!", "OK"), dialog());
        createAccount("Ann", "ann@example");
        // "ann@example" is rejected as an email address with its own dialog.
        assertEquals(Arrays.asList("Please enter a valid email address before proceeding!", "OK"), dialog());
        // Neither rejected entry posted a customer.
        assertTrue(BackEnd.posted("customer").isEmpty());

        createAccount("Ann", "ann@example.com");
        Map<String, String> customer = BackEnd.posted("customer").get(0);
        assertEquals("Ann", customer.get("name"));
        assertEquals("ann@example.com", customer.get("email"));
        assertEquals("VHXApp", customer.get("appId"));
        // Then the purchase, which the billing stand-in answers unpaid.
        assertEquals(Arrays.asList("In-app billing is not available: vhxapp.allaccess.monthly.3 was not bought", "OK"), dialog());
    }

    /** Fills in the name and the email address of the form, then taps Create Account. */
    private static void createAccount(String name, String email) throws Exception {
        View form = overTab("PurchaseScreen").getView();
        // The form fields are found by position: the first child is the name, the second the email
        // address.
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.purchaseButtonLL);
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(email);
        tap(find(form, "Create Account"));
    }
}
