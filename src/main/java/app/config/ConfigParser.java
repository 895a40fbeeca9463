/*
 * Turns a JSON config object into an SdkConfig, reading a params block, publisher and site values,
 * and a services block of endpoint URLs. parseConfig fills a fresh SdkConfig section by section.
 * The first JSONException or other exception in any section makes it log and return null. It also
 * writes shared state: the request queue size from params goes straight into the RequestQueue
 * singleton's byte cap, before the rest is parsed. Each endpoint string passes through
 * addHttpsScheme, so protocol-relative URLs become https ones.
 */
package app.config;

import app.consent.RequestQueue;

import android.util.Log;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {

    /**
     * Keys that are absent leave the SdkConfig defaults in place. A null configJson throws inside
     * the first try and is caught, so the result is null.
     */
    public static SdkConfig parseConfig(JSONObject configJson) {

        SdkConfig config = new SdkConfig();

        try {
            if (configJson.has("params")) {
                // Gets the queue size from the config file.
                if (configJson.getJSONObject("params").has("android_request_queue_size_kb")) {
                    // getInt throws when the value is not numeric, and the catch below then keeps
                    // the current cap; a value of 512 becomes 524288 bytes.
                    try {
                        RequestQueue queue = RequestQueue.getInstance();
                        int maxBytes = configJson.getJSONObject("params").getInt("android_request_queue_size_kb");
                        // RequestQueue's methods lock on this same instance, so the cap cannot
                        // change partway through an enqueue.
                        synchronized (queue){
                            queue.maxBytes.set(maxBytes * 1024);
                        }
                    } catch (Exception e) { // Keep the current size if the configured one could not be applied.
                        RequestQueue queue = RequestQueue.getInstance();
                        int currentSize;
                        synchronized (queue) {
                            currentSize = queue.maxBytes.get();
                        }
                        Log.i("a", "Did not receive android_request_queue_size_kb. Using size(KB): " + currentSize);
                    }
                }

                // Set config_polling flag - If we don't have an enable_config_polling in our config
                // we will default to enable_config_polling = true
                if (configJson.getJSONObject("params").has("enable_config_polling")) {
                    // Boolean.valueOf gives true only for the text "true" in any letter case, so
                    // values like "yes" or "1" turn polling off.
                    config.enablePolling = Boolean.valueOf(configJson.getJSONObject("params").get("enable_config_polling").toString());
                }

                if (configJson.getJSONObject("params").has("consent_active")) {
                    config.consentActive = Boolean.valueOf(configJson.getJSONObject("params").get("consent_active").toString());
                }
            }

        } catch (JSONException e) {
            Log.e("a", "Krux Config parse error" + e.getMessage());
            // Returning null here does not undo a queue cap already applied above.
            return null;
        } catch (Exception e) {
            Log.e("a", "Exception: " + e);
            return null;
        }

        // Set publisher uuid param
        try {
            // The has checks skip absent keys, but a publisher value that is not a JSON object
            // still throws and makes the whole result null.
            if (configJson.has("publisher") && configJson.getJSONObject("publisher").has("uuid")) {
                config.publisherUuid = configJson.getJSONObject("publisher").getString("uuid");
            }
        } catch (JSONException e) {
            Log.e("a", "Krux Config parse error" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("a", "Exception: " + e);
            return null;
        }

        // Set publisher site name
        try {
            if (configJson.has("site") && configJson.getJSONObject("site").has("name")) {
                config.site = configJson.getJSONObject("site").getString("name");
            }
        } catch (JSONException e) {
            Log.e("a", "Krux Config parse error" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("a", "Exception: " + e);
            return null;
        }

        // initialize the services for our config from the config object
        JSONObject services;


        // these try-catches try to extract the service endpoint urls from the config

        try {
            if (configJson.has("services")) {

                // Each endpoint is optional and stays null when missing.
                services = configJson.getJSONObject("services");

                if (services.has("event")) {
                    config.event = addHttpsScheme(services.getString("event"));
                }
                
                if (services.has("pixel")) {
                    config.pixel = addHttpsScheme(services.getString("pixel"));
                }
                
                if (services.has("userdata")) {
                    config.userData = addHttpsScheme(services.getString("userdata"));
                }
                
                if (services.has("optout")) {
                    config.optout = addHttpsScheme(services.getString("optout"));
                }

                if (services.has("transaction")) {
                    config.transaction = addHttpsScheme(services.getString("transaction"));
                }
                
                if (services.has("consent_set")) {
                    config.consentSet = addHttpsScheme(services.getString("consent_set"));
                }
                
                if (services.has("consent_get")) {
                    config.consentGet = addHttpsScheme(services.getString("consent_get"));
                }
                
                if (services.has("remove")) {
                    config.remove = addHttpsScheme(services.getString("remove"));
                }
                
                if (services.has("portability")) {
                    config.portability = addHttpsScheme(services.getString("portability"));
                }
                
            }

        } catch (JSONException e) {
            Log.e("a", "Krux Config parse error" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("a", "Exception: " + e);
            return null;
        }

        return config;
    }

    public static String addHttpsScheme(String protocolRelativeURL) {

        if (protocolRelativeURL == null)
            return null;

        if (URLUtil.isHttpUrl(protocolRelativeURL) || URLUtil.isHttpsUrl(protocolRelativeURL))
            return protocolRelativeURL;

        return "https:" + protocolRelativeURL;

    }

}
