package app.consent;

import android.net.Uri;
import android.util.Log;

import com.tornerix.androidsdk.aggregator.KruxConsentCallback;

import app.config.SdkConfig;
import krux.pixel.KruxLogger;
import krux.pixel.UrlMacros;

public class RequestUrlBuilder {

    /**
     * Shared static values used by every substitution in this process.
     */
    public static SdkConfig params = new SdkConfig();

    public static KruxConsentCallback consentCallback = null;

    public static final RequestUrlBuilder INSTANCE = new RequestUrlBuilder();

    public CountingExecutor replacer = new CountingExecutor();

    /**
     * Macro names are used as regular expressions. Only the site value is URI-encoded; the other
     * values go in as given.
     */
    public static String replacePlaceholders(RequestUrlBuilder executor, String data) {
        String finalUrl = "";
        try {
            // Braces are decoded so the macros match, and encoded again on return
            finalUrl = data
                    .replaceAll("\\%7B", "\\{")
                    .replaceAll("\\%7D", "\\}");
            finalUrl = finalUrl.replaceAll(UrlMacros.siteMacro, Uri.encode(params.site));
            finalUrl = finalUrl.replaceAll(UrlMacros.pixelMacro, params.pixel);
            finalUrl = finalUrl.replaceAll(UrlMacros.pubIdMacro, params.publisherUuid);
            finalUrl = finalUrl.replaceAll(UrlMacros.eventMacro, params.event);
            finalUrl = finalUrl.replaceAll(UrlMacros.adIdMacro, params.dataUrl);
            finalUrl = finalUrl.replaceAll(UrlMacros.transactionMacro, params.transaction);
        } catch (Exception e) {
            Log.e("h", "Exception in creating request URL: " + e);
            String errorLog = "Error creating request URL " + data + " : " + e;
            KruxLogger.logError(errorLog);
        }
        // Braces still present, from unmatched macros or inserted values, leave encoded.
        return finalUrl
                .replaceAll("\\{", "%7B")
                .replaceAll("\\}", "%7D");
    }

    public static synchronized RequestUrlBuilder getInstance() {
        return INSTANCE;
    }

}
