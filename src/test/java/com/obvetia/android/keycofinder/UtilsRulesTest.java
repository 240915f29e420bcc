/*
 * Robolectric tests that fix the conversions in Utils: a MAC address to device id and back, server
 * timestamps to display text and to milliseconds under a chosen default time zone, comparing
 * firmware versions, and encoding icons to Base64 and back. Some tests change the JVM-wide default
 * zone, and the @After hook puts back the zone captured when the test instance was built.
 */
package com.obvetia.android.keycofinder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.obvetia.android.keycofinder.utility.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules in Utils that device ids, restored trackers, link-loss times, firmware offers and icons rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreZone can undo the JVM-wide change and later tests keep the original zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void macAndDeviceEuiRoundTrip() {
        // Expected: the MAC loses its colons and gains a D025 prefix. The reverse drops that
        // prefix, upper-cases the rest and puts it back into colon pairs. Input that is already a
        // MAC, or has nothing after the prefix, comes back unchanged.
        assertEquals("D025A1B2C3D4E5F6", Utils.createDeviceui("A1:B2:C3:D4:E5:F6"));
        assertEquals("A1:B2:C3:D4:E5:F6", Utils.convertToMacAddressFormat("d025a1b2c3d4e5f6"));
        assertEquals("A1:B2:C3:D4:E5:F6", Utils.convertToMacAddressFormat("A1:B2:C3:D4:E5:F6"));
        assertEquals("D025", Utils.convertToMacAddressFormat("D025"));
    }

    @Test
    public void serverTimesBecomeComparableDisplayTimes() {
        // Berlin is UTC+1 in December, so 14:30 UTC is expected to show as 15:30, while
        // changeDateFormat only reformats and keeps 14:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals("30.12.24, 15:30", Utils.convertUTCtoLocalTime("2024-12-30 14:30:00"));
        assertEquals("30.12.24, 14:30", Utils.changeDateFormat("2024-12-30 14:30:00"));
        assertTrue(Utils.convertDateToMilisecond("30.12.24, 15:30") > Utils.convertDateToMilisecond("30.12.24, 14:30"));
        // A stray space after the day must parse to the same instant as without it; "0" must give
        // zero and the text "null" must give null.
        assertEquals(Utils.convertDateToMilisecond("05.03.24, 14:07"), Utils.convertDateToMilisecond("05. 03.24, 14:07"));
        assertEquals(0, Utils.convertDateToMilisecond("0"));
        assertNull(Utils.convertUTCtoLocalTime("null"));

        // Under New York the expected display switches from day-first and 24-hour to month name
        // and 12-hour clock, and the parser must still read that form back.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        String shown = Utils.changeDateFormat("2024-01-02 08:05:00");
        assertEquals("Jan 02, 8:05 AM", shown);
        assertTrue(Utils.convertDateToMilisecond(shown) > 0);
    }

    @Test
    public void firmwareVersions() {
        // Parts compare as numbers: 10 beats 9 in the third place, 1.1 beats 1.0.9, and a
        // non-numeric candidate never asks for an update.
        assertTrue(Utils.isUpdateRequired("1.0.5", "1.0.9"));
        assertTrue(Utils.isUpdateRequired("1.0.9", "1.1"));
        assertFalse(Utils.isUpdateRequired("1.0.9", "1.0.9"));
        assertFalse(Utils.isUpdateRequired("1.0.10", "1.0.9"));
        assertFalse(Utils.isUpdateRequired("1.0.5", "unknown"));
        assertEquals(8, Utils.getLastDigitFirmwareVersion("1.0.8"));
        assertEquals(0, Utils.getLastDigitFirmwareVersion(null));
    }

    @Test
    public void iconsRoundTripThroughBase64() {
        // Null, empty and the literal text "null" must all decode to null, and an ImageView with
        // no bitmap must encode to null.
        assertNull(Utils.base64ToBitmap(null));
        assertNull(Utils.base64ToBitmap(""));
        assertNull(Utils.base64ToBitmap("null"));
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        assertNull(Utils.bitmapToBase64(view));
        // A solid red 4x3 bitmap. Checking one pixel for exact red means the Base64 round trip
        // must not change colours.
        Bitmap icon = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        view.setImageBitmap(icon);
        Bitmap back = Utils.base64ToBitmap(Utils.bitmapToBase64(view));
        assertEquals(4, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }
}
