/*
 * Sends SDK error reports as GET query strings to a logging endpoint and chooses which failed
 * requests get reported. logError gathers config and device parameters, appends them to logBaseUrl
 * through UrlBuilder, sends the URL with HttpExecutor and treats status 202 or 204 as success.
 * logFailedRequest reports only URLs whose https host and path were added to allowedHosts by
 * registerHosts, so registerHosts must run after config is filled in.
 */
package krux.pixel;

import app.config.SdkConfig;
import app.consent.HttpExecutor;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

public class KruxLogger {
    /**
     * Ids must be 8 to 10 characters from the listed class; a 6-character id such as abc123 fails.
     */
    public static final Pattern idPattern = Pattern.compile("^[a-zA-Z0-9-_]{8,10}$");
    /**
     * Needs at least one label before krxd.net, each label 1 to 63 characters and not starting or
     * ending with a hyphen: cdn.krxd.net matches, bare krxd.net does not.
     */
    public static final Pattern domainPattern = Pattern.compile("^((?!\\-)[a-zA-Z0-9\\-]{1,63}(?<!-)\\.)+(krxd\\.net)$", Pattern.CASE_INSENSITIVE);
    /**
     * ConcurrentSkipListSet rejects null, so each config host field must be non-null when
     * registerHosts runs.
     */
    public static Set<String> allowedHosts = new ConcurrentSkipListSet<>();
    public static final Set<Integer> successCodes;
    static {
        successCodes = new HashSet<>(Arrays.asList(204, 202));
    }
    private static final String TAG = "d";
    public static SdkConfig config = new SdkConfig();
    public static String logBaseUrl;

    public static void logError(String error){
        Bundle params = new Bundle();
        params.putString("pubid", config.publisherUuid);
        params.putString("site_name", config.site);
        params.putString("errors", error);
        params.putString("browser_bucket", "android_app");
        params.putString("lang", Locale.getDefault().getLanguage());
        params.putString("android_device", Build.MODEL);
        params.putString("android_manufacturer", Build.MANUFACTURER);
        params.putString("android_os", "Android_" + Integer.toString(Build.VERSION.SDK_INT));
        params.putString("krux_sdk_version", "Android SDK-31.0.0");
        // If appendParams fails it returns an empty string, and new URL below then throws
        // MalformedURLException, so the report is only logged.
        String fullUrl = UrlBuilder.appendParams(logBaseUrl, params);
        try {
            Pair<String, String> response = HttpExecutor.getInstance().sendRequest(new URL(fullUrl));
            // The status arrives as text in response.first; a non-numeric value throws
            // NumberFormatException, caught below.
            if (!successCodes.contains(Integer.parseInt(response.first))) {
                Log.e(TAG, String.format("Status code returned from jslog.gif is incorrect: %s.", response.second));
            }
        }catch (MalformedURLException | NumberFormatException e) {
            Log.e(TAG, String.format("Unable to Log to Krux: %s", e.getMessage()));
        }
    }

    public static void registerHosts() {
        if (config != null) {
            allowedHosts.add(config.event);
            allowedHosts.add(config.pixel);
            allowedHosts.add(config.transaction);
        }
    }

    public static void logFailedRequest(URL url, String error){
        if (config == null) {
            return;
        }
        /* Compose the protocol + hostname + pathname */
        String composedUrl = String.format("https://%s%s", url.getHost(),url.getPath());
        if (allowedHosts.contains(composedUrl)){
            logError(String.format("Error executing request %s : %s", url, error));
        }
    }

    public static boolean isValidId(String id) {
        if (id == null || id.isEmpty()){
            return false;
        }
        return idPattern.matcher(id).matches();
    }
}
