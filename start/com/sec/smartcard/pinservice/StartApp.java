/*
 * Starts the app in the Robolectric host with the card vendor's stand-in from stubs/: does the
 * device's part (Host installs and binds the stand-in), binds SmartCardService as a client app
 * would and opens the register screen, printing what it shows. Run: mvn -B -q test -Dtest=StartApp
 */
package com.sec.smartcard.pinservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.boot();
        Host.installVendor();
        ISmartCardPinService service = Host.bind();
        System.out.println("PIN service bound: card registered " + service.isCardRegistered()
                + ", reader connected " + service.isDeviceConnectedWithCard());
        Intent register = new Intent("com.sec.smartcard.pinservice.action.REGISTERSMARTCARD")
                .setClass(Host.app(), SmartCardAssociation.class);
        show(Robolectric.buildActivity(SmartCardAssociation.class, register).setup().get());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        if (next != null) {
            show(Robolectric.buildActivity(BluetoothPairingWithSmartCard.class, next).setup().get());
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getTitle() + " (" + screen.getLocalClassName() + ")"
                + (screen.isFinishing() ? ", finishing" : ""));
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
