/*
 * Static helpers used across the app: detecting HLS and DASH media, reading package version info,
 * preallocating media files, checking connectivity, testing a location against polygons,
 * converting display units, building device identifiers, MD5 hex hashing, and null-tolerant
 * comparisons and emptiness checks. Most methods are static and stateless; the public static
 * fields are shared mutable values that nothing here reads. Two instance methods start push
 * registration and unregistration through service intents.
 */
package com.renvolia.framework.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * Filled in the static block below; isHLSMimeType lowercases its input before looking it up,
     * so entries must be stored in lowercase.
     */
    public static List<String> hlsMimeTypes;

    public static String username = null;
    public static String password = null;

    public static final int SOCKET_TIMEOUT = 10000;
    public static final int CONNECTION_TIMEOUT = 10000;

    public static boolean sendHandledExceptions = false;

    static {
        hlsMimeTypes = new ArrayList();
        hlsMimeTypes.add("application/vnd.apple.mpegurl");
        hlsMimeTypes.add("audio/mpegurl");
        hlsMimeTypes.add("application/mpegurl");
        hlsMimeTypes.add("application/x-mpegurl");
        hlsMimeTypes.add("audio/mpegurl");
        hlsMimeTypes.add("audio/x-mpegurl");
    }

    public static boolean isDASHMimeType(String mimeType) {
        return Utils.areStringsEqual(mimeType, "application/dash+xml");
    }

    public static boolean isHLS(String mimeType, String url) {
        if ((!isHLSMimeType(mimeType)) || (!urlHasHLSExtension(url))) {
            return false;
        }
        return true;
    }

    public static boolean isHLSMimeType(String mimeType) {
        if (Utils.isEmpty(mimeType)) {
            return false;
        }
        return hlsMimeTypes.contains(mimeType.toLowerCase());
    }

    /**
     * The URL is rebuilt through the multi-argument URI constructor, which quotes characters that
     * are illegal in a URI, so a path containing spaces can still be checked. The path must end
     * with "m3u8"; parse failures are printed and give false.
     */
    public static boolean urlHasHLSExtension(String urlString) {
        if (Utils.isEmpty(urlString)) {
            return false;
        }

        try {
            URL url = new URL(urlString);
            URI uri = null;
            String path = null;
            try {
                uri = new URI(
                    url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef());
                path = uri.getPath();
                if (!Utils.isEmpty(path)) {
                    if (path.endsWith("m3u8")) {
                        return true;
                    }
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the version of the package that owns theClass; an unknown package gives null.
     */
    public static String getVersionName(Context context, Class theClass) {
        try {
            ComponentName comp = new ComponentName(context, theClass);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * An unknown package gives 0.
     */
    public static int getVersionCode(Context context, Class theClass) {
        try {
            ComponentName comp = new ComponentName(context, theClass);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Creates the directory if needed, deletes any existing file, then sets the new file's length
     * to sizeInBytes so the file has exactly that size; errors are only logged.
     */
    public static void createMediaFile(String mediaFile, String mediaDirectory, int sizeInBytes) {
        File fileDir = new File(mediaDirectory);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File file = new File(mediaFile);
        if (file.exists()) {
            file.delete();
        }

        try {
            RandomAccessFile newFile = new RandomAccessFile(mediaFile, "rw");
            newFile.setLength(sizeInBytes);
            newFile.close();
        } catch (Exception ex) {
            Log.e("Cannot create stream file : " + ex.getMessage());
        }
    }

    /**
     * Checks Wi-Fi, mobile, Ethernet and Bluetooth in that order and returns true at the first
     * network that is available and connected or connecting. Any exception, including a missing
     * service, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnectedOrConnecting()) {
                return true;
            }

            NetworkInfo mobileNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.isAvailable() && mobileNetwork.isConnectedOrConnecting()) {
                return true;
            }

            NetworkInfo ethernetNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethernetNetwork != null && ethernetNetwork.isAvailable() && ethernetNetwork.isConnectedOrConnecting()) {
                return true;
            }

            NetworkInfo bluetoothNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
            if (bluetoothNetwork != null && bluetoothNetwork.isAvailable() && bluetoothNetwork.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isNetworkWiFi(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Looks only at the active network, which must be fully connected, not merely connecting, and
     * be of the mobile type.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = Utils.getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns true for Wi-Fi or Ethernet that is available and connected or connecting; a
     * null-pointer failure during the checks gives false.
     */
    public static boolean isNetworkWiFiOrLan(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }

        try {
            NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnectedOrConnecting()) {
                return true;
            }
            if (ethernetNetwork != null && ethernetNetwork.isAvailable() && ethernetNetwork.isConnectedOrConnecting()) {
                return true;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static boolean isSDCardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any polygon contains the location, and false for an empty array. Because a
     * null or empty polygon string counts as containing every location, a list that holds one
     * gives true.
     */
    public static boolean isLocationInPolygons(Location location, String[] GeometryPolygonsRegionList) {
        for (String polygon : GeometryPolygonsRegionList) {
            if (isLocationInPolygon(location, polygon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty polygon means no restriction and returns true, even for a null location. The
     * vertex text is taken between the first "{" and the first "}" and split on a space,
     * optionally preceded by commas, and the values alternate X, Y. X is compared with latitude
     * and Y with longitude, so each pair must list latitude first.
     */
    public static boolean isLocationInPolygon(Location location, String GeometryPolygon) {
        if ((GeometryPolygon == null) || (GeometryPolygon.length() == 0)) {
            return true;
        }
        if (location == null) {
            return false;
        }

        boolean inside = false;
        int vertexCount, i, j;
        double vertexY[];
        double vertexX[];
        double pointX = location.getLatitude();
        double pointY = location.getLongitude();

        int subStringStartIndex = GeometryPolygon.indexOf("{");
        int subStringEndIndex = GeometryPolygon.indexOf("}");
        String vertexes = GeometryPolygon.substring(subStringStartIndex + 1, subStringEndIndex);
        String[] valuesTokens = vertexes.split(",*[ ]");

        vertexX = new double[valuesTokens.length / 2];
        vertexY = new double[valuesTokens.length / 2];
        vertexCount = valuesTokens.length / 2;
        int x = 0;
        int y = 0;
        for (i = 0; i < valuesTokens.length; i++) {
            if (i % 2 == 0) {
                vertexX[x] = Double.parseDouble(valuesTokens[i]);
                x = x + 1;
            } else {
                vertexY[y] = Double.parseDouble(valuesTokens[i]);
                y = y + 1;
            }
        }

        // Ray casting: each edge crossed by the ray flips inside/outside
        for (i = 0, j = vertexCount - 1; i < vertexCount; j = i++) {
            // The first test requires the edge to straddle pointY, which also guarantees the two Y
            // values differ, so the division is never by zero. The second test checks that the
            // crossing lies beyond pointX. For "{0 0, 0 10, 10 10, 10 0}" and the point (5,5),
            // only the edge from (10,10) to (10,0) qualifies, since 5 < 10, so there is one flip
            // and the result is inside.
            if (((vertexY[i] > pointY) != (vertexY[j] > pointY)) &&
                (pointX < (vertexX[j] - vertexX[i]) * (pointY - vertexY[i]) / (vertexY[j] - vertexY[i]) + vertexX[i])) {
                inside = !inside;
            }
        }

        return inside;
    }

    /**
     * Compares the default display's width and height; equal sides give ORIENTATION_SQUARE.
     */
    public static int getScreenOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int orientation;

        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }

    /**
     * Prefixing "" turns a null value into "null", so hashCode can always be called. The
     * ANDROID_ID hash becomes the high 64 bits, and the device-id hash shifted into the top 32
     * bits, ORed with the SIM serial hash, becomes the low 64 bits.
     */
    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(),
        ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }

    // This method is used to get the current timestamp
    public static String getCurrentTimestamp() {
        // Milliseconds since the epoch as a decimal string.
        Date currentTime = new Date();
        return String.valueOf(currentTime.getTime());
    }

    /**
     * This method is used to convert the provided DIPS value into pixels
     *
     * @param context Application Context
     * */
    public static int getPixelsFromDips(Context context, float Dips) {

        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 3 dips
        // at density 1.5 gives 4.5 + 0.5 = 5.
        float px = Dips * (r.getDisplayMetrics().density) + 0.5f;

        return (int) px;
    }

    @SuppressLint("NewApi")
    public static String getOsVersion() {
        // Only SDK levels O, O_MR1 and P map to a specific version; every other level, older ones
        // included, returns "9.0.0+".
        int sdk = android.os.Build.VERSION.SDK_INT;
        switch (sdk) {
            case Build.VERSION_CODES.O: {
                return "8.0.0";
            }
            case Build.VERSION_CODES.O_MR1: {
                return "8.1.0";
            }
            case Build.VERSION_CODES.P: {
                return "9.0.0";
            }
            default: {
                return "9.0.0+";
            }
        }
    }

    public static String convertStreamToString(java.io.InputStream is) {
        try {
            // The delimiter "\A" matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream throws NoSuchElementException and gives null.
            return new java.util.Scanner(is).useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Returns uppercase hex, two characters per byte, giving 32 characters; values of 0xF or less
     * get a leading zero, so the byte 0x0a becomes "0A". A null source gives null.
     */
    public static String Md5(String source) {
        if (source == null) {
            return null;
        }
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mdEnc.update(source.getBytes());
        byte raw[] = mdEnc.digest();
        String hash = new String();
        for (int i = 0; i < raw.length; i++) {
            int v = raw[i] & 0xff;
            if (v <= 0xF) {
                hash += "0";
            }
            hash += Integer.toHexString(v);
        }
        return hash.toUpperCase();
    }

    /**
     * Uses ANDROID_ID, lowercased, when it is longer than 14 characters and is not the excluded
     * value; otherwise it falls back to the MD5 of a string built from the Build fields, so the
     * result is the same on each call for the same build.
     */
    public static String getUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ((udid != null) && (udid.length() > 14) && (!udid.equalsIgnoreCase("9774d56d682e549c"))) {
            return udid.toLowerCase();
        } else {
            String buildString = String.format("%s/%s/%s/%s:%s/%s/%s:%s/%s/%d-%s-%s-%s-%s", Build.BRAND, Build.PRODUCT,
                Build.DEVICE, Build.BOARD, Build.VERSION.RELEASE, Build.ID, Build.VERSION.INCREMENTAL,
                Build.TYPE, Build.TAGS, Build.TIME, Build.DISPLAY, Build.HOST, Build.MANUFACTURER, Build.MODEL);
            if (buildString != null) {
                udid = Md5(buildString);
            } else {
                udid = "Unknown";
            }
        }
        return udid;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by xdpi / DENSITY_DEFAULT (160) rather than by the density used in
        // getPixelsFromDips, so at an xdpi of 320, 10 dp gives 20 px.
        return(Math.round(dp *
            (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
    }

    public static int pxToDp(Context context, int px) {
        // The inverse of dpToPx using the same xdpi ratio, rounded to the nearest whole dp.
        return(Math.round(px /
            (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
    }

    /**
     * True if either the GPS or the network provider is enabled; a provider that throws when
     * queried counts as disabled.
     */
    public static boolean isLocationCheckAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return (gps_enabled || network_enabled);
    }

//  ====================
//  NULL SAFE COMPARISONS
//  ====================

    public static boolean isEqual(Object a, Object b) {
        // Two nulls count as equal here, whereas areStringsEqual below returns false when either
        // argument is null.
        return ((a == b) || ((a != null) && a.equals(b)));
    }

    public static boolean areStringsEqual(String a, String b) {
        return ((a != null) && (b != null) && a.equals(b));
    }

    public static boolean areBitmapsEqual(Bitmap a, Bitmap b) {
        // Any null argument gives false, even when both are null.
        return ((a != null) && (b != null) && a.sameAs(b));
    }

    public static boolean isEmpty(String myString) {
        return myString == null || myString.length() == 0;
    }

    /**
     * An instance method, so the caller needs a Utils object. The PendingIntent is passed as "app"
     * and the given address as "sender", and the intent is started as a service.
     */
    public void registerForPushNotifications(Context context, String emailAddress) {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        Intent iDummy = new Intent();
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, iDummy, 0));
        registrationIntent.putExtra("sender", emailAddress);
        context.startService(registrationIntent);
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    public void unregisterForPushNotifications(Context context) {
        Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        Intent iDummy = new Intent();
        unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, iDummy, 0));
        context.startService(unregistrationIntent);
    }

    public static boolean isEmpty(Object[] myArray) {
        return myArray == null || myArray.length == 0;
    }

    public static boolean isEmpty(HashMap myHashmap) {
        return myHashmap == null || myHashmap.size() == 0;
    }

    /**
     * Unlike areStringsEqual, two null strings compare equal here; a single null gives false.
     */
    public static boolean safeStringCompare(String s1, String s2) {
        if (s1 == null && s2 == null) return true;
        if (s1 != null && s2 != null) return s1.equals(s2);
        return false;
    }

}
