/*
 * Opens the help screen and checks it shows an image and two different help texts, each over 20
 * non-blank characters.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartCardHelpTest {

    @Test
    public void showsBothHelpTextsAndTheImage() {
        SmartCardHelp help = Robolectric.setupActivity(SmartCardHelp.class);
        String intro = ((TextView) help.findViewById(R.id.helpText1)).getText().toString();
        String procedure = ((TextView) help.findViewById(R.id.helpText2)).getText().toString();
        // Checked by length and difference rather than exact wording, so the test follows whatever
        // the string resources hold; the message argument prints the text when an assertion fails.
        assertTrue(intro, intro.trim().length() > 20 && !intro.startsWith("Error"));
        assertTrue(procedure, procedure.trim().length() > 20 && !procedure.equals(intro));
        assertNotNull(((ImageView) help.findViewById(R.id.smartcard_image)).getDrawable());
    }
}
