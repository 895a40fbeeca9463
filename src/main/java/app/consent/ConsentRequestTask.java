/*
 * Sends one consent or consumer request built from a URL template and reports the outcome through
 * ConsentCallbacks to the static RequestUrlBuilder.consentCallback. The template's macros are
 * filled from RequestUrlBuilder's shared config, and HttpExecutor fetches the URL. A 200 reply
 * goes to notifySuccess with the raw body. For CONSENT_SET the body is first parsed and stored
 * through SdkManager.updateConsent. Each failure path logs the problem and, when a type is given,
 * calls notifyError with that type's message.
 */
package app.consent;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import app.privacy.ConsentCallbacks;
import app.privacy.ConsentData;
import app.privacy.ConsentParser;
import app.privacy.ConsentRequestType;
import krux.pixel.KruxLogger;
import krux.pixel.Pair;

public class ConsentRequestTask implements Runnable {

    /**
     * URL template whose macros and %7B/%7D-encoded braces are filled by replacePlaceholders.
     */
    public final String path;

    /**
     * A null type suppresses the error callbacks, but a 200 reply still reaches notifySuccess with
     * a null type.
     */
    public final ConsentRequestType consentType;

    public final RequestUrlBuilder urlBuilder;

    public ConsentRequestTask(RequestUrlBuilder urlBuilder, String path, ConsentRequestType consentType) {
        this.urlBuilder = urlBuilder;
        this.path = path;
        this.consentType = consentType;
    }

    @Override
    public void run() {
        String finalUrl = null;
        try {
            finalUrl = RequestUrlBuilder.replacePlaceholders(urlBuilder, path);
            // replacePlaceholders returns an empty string when, for example, the path is null and
            // its first replaceAll throws.
            if(finalUrl.isEmpty()) {
                Log.e("h", "Consent/Consumer request URL is null or empty");
                if(consentType != null) {
                    ConsentCallbacks.notifyError(RequestUrlBuilder.consentCallback, consentType, consentType.message);
                }
                KruxLogger.logError("Consent/Consumer request URL is null or empty");
                return;
            }

            Pair<String, String> responsePair = HttpExecutor.getInstance().sendRequest(new URL(finalUrl));
            // HttpExecutor reports a transport failure as code "", so that case fails here like
            // any non-200 status.
            if(responsePair.first == null || !responsePair.first.equalsIgnoreCase("200")) {
                Log.w("h", "Could not get consent response");
                if(consentType != null) {
                    ConsentCallbacks.notifyError(RequestUrlBuilder.consentCallback, consentType, consentType.message);
                }
                KruxLogger.logError("Could not get consent/consumer response");
            }
            else if(consentType != ConsentRequestType.CONSENT_SET) {
                // Types other than CONSENT_SET, including a null type, receive the raw body
                // without parsing.
                ConsentCallbacks.notifySuccess(RequestUrlBuilder.consentCallback, consentType, responsePair.second);
            }
            else {
                String consentResponse = responsePair.second;
                if (consentResponse != null) {
                    // A parse or update failure is only logged; success is still reported below
                    // with the raw body.
                    try {
                        JSONObject consentObj = new JSONObject(consentResponse);
                        ConsentData consentData = ConsentParser.parse(consentObj);
                        SdkManager.getInstance().updateConsent(consentData, consentType);
                    } catch (Exception ex) {
                        Log.w("h", "Could not set consent in memory" + ex.getMessage());
                        KruxLogger.logError("Error setting consent in memory " + ex);
                    }
                    ConsentCallbacks.notifySuccess(RequestUrlBuilder.consentCallback, consentType, consentResponse);
                }
                else {
                    Log.w("h", "Could not get consent/consumer response");
                    if(consentType != null) {
                        ConsentCallbacks.notifyError(RequestUrlBuilder.consentCallback, consentType, consentType.message);
                    }
                    KruxLogger.logError("Could not get consent/consumer response");
                }
            }
        } catch (MalformedURLException e) {
            // finalUrl was already assigned when new URL threw, so the URL gets logged.
            Log.e("h", "Consent URL is malformed: " + e);
            if(finalUrl != null) {
                KruxLogger.logError("Error executing consent request " + finalUrl + " : " + e);
            }
            if(consentType != null) {
                ConsentCallbacks.notifyError(RequestUrlBuilder.consentCallback, consentType, consentType.message);
            }
        } catch (Exception e) {
            // This also runs when a callback itself throws. A notifySuccess that throws is then
            // followed by notifyError.
            Log.e("h", "Exception in sending consent request: " + e);
            if(finalUrl != null) {
                KruxLogger.logError("Error executing request " + finalUrl + " : " + e);
            }
            if(consentType != null) {
                ConsentCallbacks.notifyError(RequestUrlBuilder.consentCallback, consentType, consentType.message);
            }
        }
    }
}
