/*
 * Static helpers built on PackageManager and MessageDigest. They check whether a package is
 * installed, read the app's label and version, hash text with SHA-256 into hex, and detect TV
 * devices.
 */
package it.mediaset.lab.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SdkUtils {

    private SdkUtils() {
    }

    public static boolean isGoogleServiceAvailable(Context context) {
        return isInstalled(context, "com.google.android.gms");
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch below turns that into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, the version name falls back to an
            // empty string.
            return "";
        }
    }

    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 text.
     */
    public static String encryptSHA256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes "ff". Every
                // byte gives two digits, so the result is 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is rethrown as
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True on a TV device.
     */
    public static boolean isOtt(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
