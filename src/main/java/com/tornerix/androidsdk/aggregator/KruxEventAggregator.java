/*
 * Exposes static calls for events, consent requests and config values to an analytics and consent
 * SDK. initializeSdk checks the context, config id and optional hosts, then fills the shared
 * manager's fields. It builds the config URL, an executor, periodic config and consent tasks, the
 * request queue and a connectivity receiver, and starts both schedulers. Most other calls read or
 * use that state, so they depend on a successful initialization. close tears the receiver,
 * services and executor down.
 */
package com.tornerix.androidsdk.aggregator;

import app.privacy.ConsentRequestType;

import app.consent.BundleEvent;
import app.consent.TransactionEvent;
import app.consent.ConsentFetcher;
import app.consent.SdkManager;
import app.consent.NetworkReceiver;
import app.consent.RequestQueue;
import app.consent.RequestUrlBuilder;
import app.consent.StringEvent;
import app.consent.TrackingEvent;

import krux.pixel.AdvertisingIdProvider;
import krux.pixel.KruxLogger;
import krux.pixel.NetworkChecker;
import krux.pixel.UrlBuilder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Static entry point whose methods all act on the shared SdkManager singleton, so state set by
 * initializeSdk is visible to every other call.
 */
public class KruxEventAggregator {

    /**
     * Each convenience overload fixes the queue size at 1024 and forwards to initializeSdk.
     * Omitted hosts are passed as null, which selects the default hosts, and an omitted callback
     * is passed as null.
     */
    public static void initialize(final Context context, 
                                  final String configId, 
                                  final KruxSegments kruxSegments, 
                                  final boolean enableDebug){
        initializeSdk(context, configId, kruxSegments, 1024, enableDebug, null, null, null);
    }

    /**
     * The callback given here ends up both on the manager and in a static field of
     * RequestUrlBuilder.
     */
    public static void initialize(final Context context,
                                  final String configId,
                                  final KruxSegments kruxSegments,
                                  final boolean enableDebug,
                                  final KruxConsentCallback consentCallback){
        initializeSdk(context, configId, kruxSegments, 1024, enableDebug, null, null, consentCallback);
    }

    /**
     * Custom hosts must match KruxLogger.domainPattern, or initialization stops after only logging
     * an error.
     */
    public static void initialize(final Context context,
                                  final String configId,
                                  final KruxSegments kruxSegments,
                                  final boolean enableDebug,
                                  final String kruxConfigHost,
                                  final String kruxEventHost){
        initializeSdk(context, configId, kruxSegments, 1024, enableDebug, kruxConfigHost, kruxEventHost, null);
    }

    public static void initialize(final Context context,
                                  final String configId,
                                  final KruxSegments kruxSegments,
                                  final boolean enableDebug,
                                  final String kruxConfigHost,
                                  final String kruxEventHost,
                                  final KruxConsentCallback consentCallback){
        initializeSdk(context, configId, kruxSegments, 1024, enableDebug, kruxConfigHost, kruxEventHost, consentCallback);
    }

    /**
     * Synchronized, so two concurrent calls cannot interleave while filling the singleton's
     * fields. Each call that passes every check replaces the locks, executor, tasks and receiver
     * with new objects.
     */
    public synchronized static void initializeSdk(final Context context, 
                                                  final String configId, 
                                                  final KruxSegments segments, 
                                                  final int queueSize, 
                                                  final boolean enableDebug, 
                                                  final String kruxConfigHost, 
                                                  final String kruxEventHost,
                                                  final KruxConsentCallback consentCallback) {
        // With a null context nothing is changed.
        if(context == null) {
            Log.e("KruxEventAggregator", "Application Context is null. Can't initialize Krux SDK.");
            return;
        }
        SdkManager sdkManager = SdkManager.getInstance();
        // The context is stored before the id and host checks, so a call that later fails
        // validation still replaces the manager's context.
        sdkManager.context = context;

        boolean isConfigIdValid = KruxLogger.isValidId(configId);
        // Each validation failure returns after logging. The executor and configScheduler are then
        // left unset, so calls that use them depend on an earlier successful initialization.
        if(!isConfigIdValid) {
            Log.e("n", "Config id format is not valid. It must be between 8-10 characters in length " +
                    " and can contain lowercase or uppercase letters, digits, underscores, and dashes.");
            return;
        }

        // A null host means the default is used. An empty host, or one not matching the pattern,
        // aborts initialization.
        if(kruxConfigHost != null && (kruxConfigHost.isEmpty() || !KruxLogger.domainPattern.matcher(kruxConfigHost).matches())) {
            Log.e("n", "Config hostname is not valid. It must be of type - xxxxx.krxd.net");
            return;
        }

        if(kruxEventHost != null && (kruxEventHost.isEmpty() || !KruxLogger.domainPattern.matcher(kruxEventHost).matches())) {
            Log.e("n", "Jslog hostname is not valid. It must be of type - xxxxx.krxd.net");
            return;
        }

        sdkManager.debugEnabled = enableDebug;
        sdkManager.configId = configId;
        sdkManager.segments = segments;
        sdkManager.consentCallback = consentCallback;

        //Initialize the requestUrlBuilder consent callback
        RequestUrlBuilder.getInstance();
        RequestUrlBuilder.consentCallback = consentCallback;

        sdkManager.adIdProvider = new AdvertisingIdProvider(sdkManager.context);
        sdkManager.configLock = new ReentrantReadWriteLock();
        sdkManager.consentLock = new ReentrantReadWriteLock();
        sdkManager.configHost = kruxConfigHost != null ? kruxConfigHost : "cdn.krxd.net";

        // Produces an https address made of the host, the path controltag/config and the config
        // id. The next step appends mobile=1 to it.
        String configUrl = String.format("https://%s/%s/%s", sdkManager.configHost, "controltag/config", sdkManager.configId);

        try {
            Bundle configAdditionalParameters = new Bundle();
            configAdditionalParameters.putString("mobile", "1");
            configUrl = UrlBuilder.appendParams(configUrl, configAdditionalParameters);
            sdkManager.configUrl = configUrl;
        } catch (Exception e) {
            Log.e("n", "Unable to parse attributes to construct Config url: " + e);
        }

        sdkManager.eventHost = kruxEventHost != null ? kruxEventHost : "jslog.krxd.net";
        // The event base URL is a static field on KruxLogger, so the latest initialization sets it
        // for all callers.
        KruxLogger.logBaseUrl = String.format("https://%s/%s", sdkManager.eventHost, "jslog.gif");
        // lastUpdateTime restarts at 0 on every successful initialization.
        sdkManager.lastUpdateTime = new AtomicLong(0);
        // One pool of two threads serves the scheduled tasks and syncConfigAndSegmentsNow, and
        // close shuts it down.
        sdkManager.executor = Executors.newScheduledThreadPool(2);
        // Must come after segments and configLock are assigned, because the task is built from
        // those fields.
        sdkManager.configTask = sdkManager.new ConfigUpdateTask(sdkManager.segments, sdkManager.configLock);
        // configScheduler wraps the config and segment task. The public sync, start and cancel
        // methods act on this scheduler.
        sdkManager.configScheduler = sdkManager.new PeriodicTask(sdkManager.configTask, false, 0, 20);


        // Initializes the Request Queue
        RequestQueue requestQueue = RequestQueue.getInstance();
        // RequestQueue is a singleton, so queueSize and the debug flag from the latest
        // initialization are handed to it each time.
        requestQueue.initialize(queueSize, sdkManager.debugEnabled);

        sdkManager.consentFetcher = new ConsentFetcher(enableDebug, 30);
        // The consent fetcher gets the same 30 that is passed to its scheduler here.
        sdkManager.consentScheduler = sdkManager.new PeriodicTask(
                sdkManager.consentFetcher,
                true,
                1,
                30);

        sdkManager.networkChecker = new NetworkChecker();
        sdkManager.networkReceiver = new NetworkReceiver();
        // The manager registers itself as a listener, so connectivity broadcasts reach it through
        // the receiver.
        sdkManager.networkReceiver.listeners.add(sdkManager);
        sdkManager.networkFilter = new IntentFilter();
        sdkManager.networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the stored context; close unregisters it from that same context.
        sdkManager.context.registerReceiver(sdkManager.networkReceiver, sdkManager.networkFilter);

        // networkAvailable is seeded with the current state before either scheduler starts.
        sdkManager.networkAvailable.set(sdkManager.isNetworkAvailable());
        // Both schedulers start last, once every field they may read has been assigned.
        sdkManager.configScheduler.startPeriodic();
        sdkManager.consentScheduler.startPeriodic();
    }


    public static void fireEvent(String eventName, Bundle eventAttributes) {
        SdkManager sdkManager = SdkManager.getInstance();
        // Each event method wraps its arguments in a different event type and leaves queuing and
        // sending to the manager's sendEvent. No initialization check happens here.
        sdkManager.sendEvent(new BundleEvent(eventName, eventAttributes));
    }


    public static void logEvent(String eventName){
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendEvent(new StringEvent(eventName));
    }


    public static void trackPageView(String pageViewName, Bundle params, Bundle metadata) {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendEvent(new TrackingEvent(pageViewName, params, metadata));
    }


    public static void  transaction(Bundle parameters) {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendEvent(new TransactionEvent(parameters));
    }


    /**
     * configScheduler is assigned only by an initializeSdk call that gets past all of its checks.
     */
    public static void syncConfigAndSegmentsNow(){
        SdkManager sdkManager = SdkManager.getInstance();
        // Hands the scheduler to the executor as a one-off run, separate from its periodic
        // schedule.
        sdkManager.executor.execute(sdkManager.configScheduler);
    }

    public static void startConfigAndSegmentsScheduler(){
        SdkManager sdkManager = SdkManager.getInstance();
        // Start and cancel act on the scheduler object created by the latest initialization.
        // Cancelling stops only the periodic runs; the executor keeps running.
        sdkManager.configScheduler.startPeriodic();
    }

    public static void cancelConfigAndSegmentScheduler(){
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.configScheduler.stopPeriodic();
    }

    public static String getPublisherUuid(){
        SdkManager sdkManager = SdkManager.getInstance();
        // Each getter returns null while the manager's config is null, and initializeSdk itself
        // never assigns config.
        return sdkManager.config == null ? null : sdkManager.config.publisherUuid;

    }

    public static String getPixel() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.pixel;

    }

    public static String getEvent() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.event;

    }

    public static String getTransaction() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.transaction;

    }

    public static String getSite() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.site;

    }

    public static String getUserData() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.userData;

    }

    public static String getOptout() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.config == null ? null : sdkManager.config.optout;

    }

    /**
     * Sends the consent get request using the parameter bundle.
     *
     * @param parameters a bundle containing the consent parameters.
     */

    public static void consentGetRequest(Bundle parameters) {
        SdkManager sdkManager = SdkManager.getInstance();
        // The four consent methods differ only in the ConsentRequestType passed to sendRequest
        // alongside the same bundle.
        sdkManager.sendRequest(parameters, ConsentRequestType.CONSENT_GET);
    }

    /**
     * Sends the consent set request using the parameter bundle.
     *
     * @param parameters a bundle containing the consent set parameters.
     */
    public static void consentSetRequest(Bundle parameters) {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendRequest(parameters, ConsentRequestType.CONSENT_SET);
    }

    /**
     * Sends the consumer remove request using the parameter bundle.
     *
     * @param parameters a bundle containing the consumer remove parameters.
     */
    public static void consumerRemoveRequest(Bundle parameters) {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendRequest(parameters, ConsentRequestType.CONSUMER_REMOVE);
    }

    /**
     * Sends the consumer portability request using the parameter bundle.
     *
     * @param parameters a bundle containing the consumer portability parameters.
     */
    public static void consumerPortabilityRequest(Bundle parameters) {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.sendRequest(parameters, ConsentRequestType.CONSUMER_PORTABILITY);
    }

    public static void close() {
        SdkManager sdkManager = SdkManager.getInstance();
        try {
            // All steps share one try block, so an exception while unregistering skips stopping
            // the services and waiting for termination. The finally block still calls shutdownNow.
            sdkManager.context.unregisterReceiver(sdkManager.networkReceiver);
            sdkManager.context.stopService(new Intent(sdkManager.context, EventPublisherService.class));
            sdkManager.context.stopService(new Intent(sdkManager.context, ConsentService.class));
            sdkManager.executor.shutdown();
            // Waits up to 5 seconds for running tasks to finish. The finally block then forces
            // shutdownNow whether they finished or not.
            sdkManager.executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("n", "Error in shutting down the scheduler " + e);
        } catch (Exception e) {
            Log.e("n", "Unable to unregister network status manager: " + e);
        } finally {
            sdkManager.executor.shutdownNow();
        }
    }
}
