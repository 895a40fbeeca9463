package app.consent;

import app.http.HttpCall;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpUrl;

import android.util.Log;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import app.util.ErrorLogger;
import krux.pixel.Pair2;

public class HttpExecutor {

    /**
     * Connect and read each time out after 30 seconds, so one call can block for about a minute.
     */
    public HttpClient httpClient = new HttpClient.HttpClientBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30,TimeUnit.SECONDS)
            .build();

    public static HttpExecutor instance = null;

    public Pair2<String, String> sendRequest(URL requestUrl)
    {
        // Every caught failure returns this empty status and body, so callers must treat "" as
        // failure.
        Pair2<String, String> pair = new Pair2<>("", "");
        HttpRequest.HttpRequestBuilder requestBuilder = new HttpRequest.HttpRequestBuilder();
        String urlString = requestUrl.toString();
        HttpUrl.HttpUrlBuilder urlBuilder = new HttpUrl.HttpUrlBuilder();
        HttpUrl httpUrl = null;
        if (urlBuilder.parse(null, urlString) == HttpUrl.HttpUrlBuilder.ParseResult.SUCCESS) {
            httpUrl = urlBuilder.build();
        }
        if (httpUrl == null) {
            // An unparseable URL throws instead of returning the empty pair; callers catch it as a
            // general exception.
            throw new IllegalArgumentException("unexpected url: " + requestUrl);
        }
        HttpRequest request = requestBuilder.url(httpUrl).build();
        try {
            HttpResponse response =
                    new HttpCall(httpClient, request, false).execute();
            // The status is a decimal string such as "200". The body is read whatever the status.
            pair = new Pair2<>(String.valueOf(response.code), response.body.string());

            if (SdkManager.getInstance().debugEnabled) {
                Log.d("m", "Response: " + pair.first + " -- Request: " + requestUrl);
            }
        } catch (UnknownHostException uhe) {
            Log.e("m", "Unknown Host exception: " + uhe);
            ErrorLogger.logFailedRequest(requestUrl, uhe.getMessage());
        } catch (ProtocolException pe) {
            Log.e("m", "Protocol exception: " + pe);
            ErrorLogger.logFailedRequest(requestUrl, pe.getMessage());
        } catch (IOException ioe) {
            Log.e("m", "I/O exception: " + ioe);
            ErrorLogger.logFailedRequest(requestUrl, ioe.getMessage());
        } catch (Exception e) {
            Log.e("m", "Unable to execute http request for : " + requestUrl.toString() + e);
            ErrorLogger.logFailedRequest(requestUrl, e.getMessage());
        }
        return pair;
    }

    /**
     * Synchronized lazy creation gives all threads one shared executor and client.
     */
    public static synchronized HttpExecutor getInstance() {
        if(instance == null) {
            instance = new HttpExecutor();
        }
        return instance;
    }
}
