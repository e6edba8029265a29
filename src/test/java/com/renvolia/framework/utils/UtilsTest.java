/*
 * Checks three helpers of Utils: the polygon test for a location, the MD5 hex digest of a text and
 * the device id used when no Android id is set.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theLastCoordinateOfAPolygonCountsInFull() {
        Location location = new Location("test");
        location.setLatitude(51.5);
        location.setLongitude(0);
        // Vertices are latitude and longitude pairs, so the point at latitude 51.5, longitude 0
        // lies inside the square from 51 to 52 and from -1 to 1, which needs the last vertex read
        // in full.
        assertTrue(Utils.isLocationInPolygon(location, "{51 -1, 51 1, 52 1, 52 -1}"));
    }

    @Test
    public void theHashTakesEveryByteOfTheText() throws Exception {
        String text = "Caf\u00e9 Jazz";
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // The expected value is the upper-case hex of the MD5 of the text's default-charset bytes,
        // padded to 32 digits; the é is a byte outside ASCII.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), Utils.Md5(text));
    }

    @Test
    public void aDeviceWithoutAnAndroidIdIsNamedByItsBuild() {
        Context context = RuntimeEnvironment.getApplication();
        // With the Android id cleared, the id still comes out 32 characters long.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(32, Utils.getUdid(context).length());
    }
}
