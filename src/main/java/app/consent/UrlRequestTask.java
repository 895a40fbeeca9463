/*
 * Fires one beacon request. The path template is filled by RequestUrlBuilder.replacePlaceholders
 * and sent with HttpExecutor, and the response is discarded. An empty URL is only logged. A
 * malformed URL or any other exception is logged and reported to KruxLogger.
 */
package app.consent;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import krux.pixel.KruxLogger;

public class UrlRequestTask implements Runnable {

    public final String path;

    public final RequestUrlBuilder urlBuilder;

    public UrlRequestTask(RequestUrlBuilder urlBuilder, String path) {
        this.urlBuilder = urlBuilder;
        this.path = path;
    }

    @Override
    public void run() {
        String finalUrl = RequestUrlBuilder.replacePlaceholders(urlBuilder, path);
        // Every run logs the built URL at error level, even when it is empty.
        Log.e("Final request URL", finalUrl);
        try {
            // Empty when the path is null or the template step failed at its start.
            if(!finalUrl.isEmpty()) {
                HttpExecutor.getInstance().sendRequest(new URL(finalUrl));
            }
            else {
                Log.e("h", "Beacon request URL is null or empty.");
            }
        } catch (MalformedURLException e) {
            Log.e("h", "Request URL is malformed: " + e);
            KruxLogger.logError("Error executing request " + finalUrl + " : " + e);
        } catch (Exception e) {
            Log.e("h", "Exception in publishing request: " + e);
            KruxLogger.logError("Error executing request " + finalUrl + " : " + e);
        }
    }
}
