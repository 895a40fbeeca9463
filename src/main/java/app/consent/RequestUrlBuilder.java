/*
 * Holds request state shared by the task classes: the SdkConfig params whose fields fill URL
 * macros, the consent callback that ConsentRequestTask notifies, and a single INSTANCE.
 * replacePlaceholders turns a URL template into a request URL. It decodes encoded braces, replaces
 * each UrlMacros pattern with a config value taken literally, and then encodes any braces left
 * over.
 */
package app.consent;

import android.net.Uri;
import android.util.Log;

import java.util.regex.Matcher;

import com.tornerix.androidsdk.aggregator.KruxConsentCallback;

import app.config.SdkConfig;
import krux.pixel.KruxLogger;
import krux.pixel.UrlMacros;

public class RequestUrlBuilder {

    /**
     * Static, so a change made by one caller is seen by every later URL build.
     */
    public static SdkConfig params = new SdkConfig();

    /**
     * Static and null until assigned.
     */
    public static KruxConsentCallback consentCallback = null;

    public static final RequestUrlBuilder INSTANCE = new RequestUrlBuilder();

    public CountingExecutor executor = new CountingExecutor();

    /**
     * A value put in as given: "$" and "\" stand for themselves, and null puts in nothing.
     */
    private static String literal(String value) {
        return value == null ? "" : Matcher.quoteReplacement(value);
    }

    public static String replacePlaceholders(RequestUrlBuilder builder, String data) {
        // After an exception, whatever was built so far is still brace-encoded and returned. That
        // is "" if the first step failed, for example because data was null.
        String finalUrl = "";
        try {
            // Braces are decoded so the macros match, and encoded again on return
            finalUrl = data
                    .replaceAll("\\%7B", "\\{")
                    .replaceAll("\\%7D", "\\}");
            // Only the site value is URI-encoded; the other values are inserted raw.
            finalUrl = finalUrl.replaceAll(UrlMacros.siteMacro, literal(Uri.encode(params.site)));
            finalUrl = finalUrl.replaceAll(UrlMacros.pixelMacro, literal(params.pixel));
            finalUrl = finalUrl.replaceAll(UrlMacros.pubIdMacro, literal(params.publisherUuid));
            finalUrl = finalUrl.replaceAll(UrlMacros.eventMacro, literal(params.event));
            finalUrl = finalUrl.replaceAll(UrlMacros.adIdMacro, literal(params.dataUrl));
            finalUrl = finalUrl.replaceAll(UrlMacros.transactionMacro, literal(params.transaction));
        } catch (Exception e) {
            Log.e("h", "Exception in creating request URL: " + e);
            KruxLogger.logError("Error creating request URL " + data + " : " + e);
        }
        // Braces from unmatched macros or from inserted values are encoded here, so an unfilled
        // macro comes back as %7B...%7D.
        return finalUrl
                .replaceAll("\\{", "%7B")
                .replaceAll("\\}", "%7D");
    }

    public static synchronized RequestUrlBuilder getInstance() {
        return INSTANCE;
    }

}
