/*
 * Process-wide HTTP helper. getInstance lazily creates one HttpExecutor whose single OkHttpClient,
 * with 30-second connect and read timeouts, serves every sendRequest call. sendRequest performs a
 * blocking GET, so it must run off Android's main thread. It returns the status code as a string
 * together with the body text, and callers compare the code with "200". A transport failure is
 * logged and reported to KruxLogger and yields ("", ""). A URL that OkHttp cannot parse throws
 * IllegalArgumentException to the caller.
 */
package app.consent;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import krux.pixel.KruxLogger;
import krux.pixel.Pair;

public class HttpExecutor {

    /**
     * One client for all calls, so they share its connection pool and timeouts.
     */
    public OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30,TimeUnit.SECONDS)
            .build();

    public static HttpExecutor instance = null;

    public Pair<String, String> sendRequest(URL requestUrl)
    {
        // Returned unchanged when any exception is caught below.
        Pair<String, String> pair = new Pair<>("", "");
        Request.Builder requestBuilder = new Request.Builder();
        // HttpUrl.parse returns null for anything but a well-formed http or https URL.
        HttpUrl httpUrl = HttpUrl.parse(requestUrl.toString());
        if (httpUrl == null) {
            throw new IllegalArgumentException("unexpected url: " + requestUrl);
        }
        Request request = requestBuilder.url(httpUrl).build();
        try {
            Response response =
                    httpClient.newCall(request).execute();
            // The pair is assigned only after the body is read, so a failure while reading keeps
            // the ("", "") default.
            pair = new Pair<>(String.valueOf(response.code()), response.body().string());

            if (SdkManager.getInstance().debugEnabled) {
                Log.d("m", "Response: " + pair.first + " -- Request: " + requestUrl);
            }
        } catch (UnknownHostException uhe) {
            Log.e("m", "Unknown Host exception: " + uhe);
            KruxLogger.logFailedRequest(requestUrl, uhe.getMessage());
        } catch (ProtocolException pe) {
            Log.e("m", "Protocol exception: " + pe);
            KruxLogger.logFailedRequest(requestUrl, pe.getMessage());
        } catch (IOException ioe) {
            Log.e("m", "I/O exception: " + ioe);
            KruxLogger.logFailedRequest(requestUrl, ioe.getMessage());
        } catch (Exception e) {
            // Also covers a null response body.
            Log.e("m", "Unable to execute http request for : " + requestUrl.toString() + e);
            KruxLogger.logFailedRequest(requestUrl, e.getMessage());
        }
        return pair;
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized HttpExecutor getInstance() {
        if(instance == null) {
            instance = new HttpExecutor();
        }
        return instance;
    }
}
