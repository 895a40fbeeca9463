/*
 * Holds the SDK's shared state and routes tracking events and consent requests out to the network.
 * Callers pass events to sendEvent or sendRequest, and buildRequest turns each event type into a
 * URL builder using config values read under configLock. Consent requests go to ConsentService.
 * Tracking requests go to EventPublisherService only when consent state is 1; otherwise they are
 * dropped or held in RequestQueue, depending on whether consent, network and config are known.
 * ConfigUpdateTask, run through PeriodicTask on the shared executor, loads config, segments and
 * opt-out status and then flushes the queue. onNetworkChanged and updateConsent also start, stop
 * or flush this work, and shared fields are guarded by configLock, consentLock and atomic flags.
 */
package app.consent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.tornerix.androidsdk.aggregator.ConsentService;
import com.tornerix.androidsdk.aggregator.EventPublisherService;
import com.tornerix.androidsdk.aggregator.KruxConsentCallback;
import com.tornerix.androidsdk.aggregator.KruxSegments;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigParser;
import app.config.SdkConfig;
import app.privacy.ConsentCallbacks;
import app.privacy.ConsentData;
import app.privacy.ConsentRequestType;
import krux.optout.OptOutParser;
import krux.segments.SegmentParser;
import krux.pixel.AdvertisingIdProvider;
import krux.pixel.NetworkChecker;
import krux.pixel.Pair;
import krux.pixel.KruxLogger;
import krux.pixel.UrlBuilder;

/**
 * Registered as a NetworkListener, so connectivity changes arrive at onNetworkChanged and drive
 * the schedulers and the request queue.
 */
public class SdkManager implements NetworkListener {

    /**
     * Single shared instance, created lazily by getInstance; because the field is public, it can
     * also be read or replaced directly.
     */
    public static SdkManager self = null;
    /**
     * Used to start both services, to construct every URL builder and to query connectivity, so it
     * must be set before any event or consent request is processed.
     */
    public Context context = null;

    /**
     * In the shown code this only appears in log messages; the config itself is fetched from
     * configUrl.
     */
    public String configId = null;
    /**
     * Refreshed from adIdProvider at the start of every ConfigUpdateTask run that passes the
     * throttle; buildRequest refuses consent requests while it is null or "-".
     */
    public String advertisingId = null;
    /**
     * Stays null until a config response parses, and is replaced under configLock's write lock;
     * readers check for null and fall back to fixed braced strings or give up.
     */
    public SdkConfig config = null;
    /**
     * Raw body of the last segment response; a failed fetch leaves the previous value in place.
     */
    public String segmentJson = null;
    public String configUrl = null;

    public NetworkChecker networkChecker = null;
    /**
     * Last state reported to onNetworkChanged, used only to detect the unavailable-to-available
     * transition; isNetworkAvailable queries the checker live instead.
     */
    public AtomicBoolean networkAvailable = new AtomicBoolean(false);
    public NetworkReceiver networkReceiver = null;
    public IntentFilter networkFilter = null;

    public boolean debugEnabled = false;
    public AdvertisingIdProvider adIdProvider = null;
    /**
     * Guards config; it starts null, so it must be assigned before buildRequest or
     * PeriodicTask.run lock it.
     */
    public ReentrantReadWriteLock configLock = null;

    /**
     * Ends the retry loop in ConfigUpdateTask once config is non-null, and is reset to false after
     * every online run so the next run fetches again.
     */
    public final AtomicBoolean configReady = new AtomicBoolean(false);
    /**
     * Claimed with getAndSet at the start of ConfigUpdateTask.run and cleared at its end, so
     * overlapping runs return immediately.
     */
    public final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    /**
     * When true, the next ConfigUpdateTask run ignores the 20-minute throttle; onNetworkChanged
     * sets it on reconnect, and each run clears it.
     */
    public final AtomicBoolean forceUpdate = new AtomicBoolean(false);

    /**
     * A null value means consent is unknown and requests are queued; a state of 1 allows
     * collection, and any other state drops requests and clears the queue. Written under
     * consentLock.
     */
    public ConsentData consentState;
    public ReentrantReadWriteLock consentLock = null;

    //scheduler
    public ScheduledExecutorService executor;
    /**
     * Epoch millis of the last online fetch attempt that reached the end of the retry loop,
     * compared at whole-minute granularity by the throttle.
     */
    public AtomicLong lastUpdateTime;
    /**
     * Wraps the config update task; it is stopped when the network drops, started on reconnect,
     * and also run once from sendEvent when config is missing.
     */
    public PeriodicTask configScheduler;
    /**
     * Started and stopped together with configScheduler in onNetworkChanged.
     */
    public PeriodicTask consentScheduler;

    public KruxSegments segments;

    public String eventHost;

    // fetches the device's consent from the config's consent_get service
    public ConsentFetcher consentFetcher;

    public String configHost;
    public KruxConsentCallback consentCallback;
    public ConfigUpdateTask configTask;


    /*
    Fetches the segment json string for the current config and advertising id
     */
    public static void fetchSegments(SdkManager manager, ReentrantReadWriteLock lock) {
        // Base segment URL comes from config, so this is only valid after a config has loaded, as
        // it is when ConfigUpdateTask calls it.
        String segments_url = manager.config.userData;
        Bundle segment_parameters = new Bundle();
        //config params
        segment_parameters.putString("_kpid", manager.config.publisherUuid);
        //krux device ids
        segment_parameters.putString("_kuid", manager.advertisingId);


        // If appendParams throws, the empty string stays, new URL("") then throws
        // MalformedURLException below, and the segments are left unchanged.
        String segmentUrl = "";
        try {
            segmentUrl = UrlBuilder.appendParams(segments_url, segment_parameters);
        } catch (Exception e) {
            Log.e("n", "Unable to parse attributes to construct Segment url: " + e);
            KruxLogger.logError("Unable to parse attributes to construct Segment url: " + e);
        }

        if (manager.debugEnabled) Log.d("n", "Krux Segment URL: " + segmentUrl);
        //get the segment json string from API
        Pair<String, String> segment_response = null;

        try {
            // The second element of the response pair is treated as the body text.
            segment_response = HttpExecutor.getInstance().sendRequest(new URL(segmentUrl));
        } catch (MalformedURLException e) {
            Log.e("n", "Segment URL is malformed: " + e);
            KruxLogger.logError("Segment URL is malformed: " + e);
        } catch (Exception e) {
            Log.e("n", "Unable to get Krux segments : " + e);
            KruxLogger.logError("Unable to get Krux segments : " + e);
        }
        // Only a response that arrived replaces segmentJson; request failures keep the earlier
        // segments.
        if (segment_response != null) {

            if (manager.debugEnabled)
                Log.d("n", "Krux segment JSON string: " + segment_response.second);

            // Uses the lock handed in by ConfigUpdateTask, the same one that guards config writes.
            lock.writeLock().lock();
            try {
                //segment json string
                manager.segmentJson = segment_response.second;
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Turns a consent event into a URL and hands it to ConsentService; every failure path reports
     * to consentCallback with the type's message instead of throwing.
     */
    public void processConsentRequest(Event event) {

        // build the request using the event
        UrlSource urlBuilder = buildRequest( event);
        // The cast requires a ConsentRequestEvent, which is what sendRequest builds; any other
        // event type throws here.
        ConsentRequestType type = ((ConsentRequestEvent) event).type;
        // buildRequest returns null when config, a usable advertising id or a service URL for the
        // type is missing.
        String request = urlBuilder != null ? urlBuilder.buildUrl() : null;

        // don't process request if no request could be built
        if(urlBuilder == null || request == null) {
            Log.w("n", "Could not get consent request from consent data");
            if(type != null) {
                ConsentCallbacks.notifyError(consentCallback, type, type.message);
            }
            return;
        }

        // process request
        if (debugEnabled) Log.d("n", "processing consent request url: " + request);

        // Connectivity is checked live here, not through the cached networkAvailable flag, so no
        // consent request is queued; offline requests just fail with a callback.
        if (!isNetworkAvailable()) {
            Log.w("n", "Could not process consent request as network is not available");
            if(type != null) {
                ConsentCallbacks.notifyError(consentCallback, type, type.message);
            }
        } else {
            if (config != null) {
                Intent intent = new Intent(context, ConsentService.class);
                intent.putExtra("request_url", request);
                if(type != null) {
                    // The enum name travels as a string extra so the service can report back per
                    // request type.
                    intent.putExtra("type", type.name());
                }
                context.startService(intent);
            } else {
                Log.w("n", "Could not process consent request, please try again after some time");
                if(type != null) {
                    ConsentCallbacks.notifyError(consentCallback, type, type.message);
                }
            }
        }
    }

    /**
     * Decides per event: drop it when consent is known and not 1, queue it when offline or when
     * config or consent is unknown, and otherwise publish it through EventPublisherService.
     */
    public void sendEvent(Event event) {
        try {

            // Consent known and not 1 means the event is discarded without queueing.
            if (consentState != null && consentState.state != 1) {
                //don't collect
                if (debugEnabled) Log.d("n", "Not allowed to collect data");
                return;
            } else {
                //allowed to collect
                //request url
                String request = buildRequest( event).buildUrl();

                //no network, queue the url string
                if (!isNetworkAvailable()) {
                    if (consentState != null && consentState.state != 1)
                        return;
                    else {
                        // Queued URLs are sent later by sendQueued from updateConsent,
                        // onNetworkChanged or ConfigUpdateTask once consent is 1.
                        RequestQueue.getInstance().enqueue(request);
                    }
                } else {
                    //publish event using the publisher service
                    if (config != null) {

                        // Online with config but no consent answer yet: the URL waits in the queue
                        // until updateConsent sets a state.
                        if(consentState == null) {
                            if (debugEnabled) Log.d("n", "Queueing the request as consent is not available");
                            RequestQueue.getInstance().enqueue(request);
                        } else {
                            // Only reached with a non-null consent whose state is 1, because other
                            // states returned earlier.
                            Intent intent = new Intent(context, EventPublisherService.class);
                            intent.putExtra("request_url", request);
                            context.startService(intent);
                        }
                    } else {
                        //config not available, queue the url string
                        if (consentState == null || consentState.state == 1) {
                            RequestQueue.getInstance().enqueue(request);
                        }
                        // The one-off run scheduled next treats initialDelay as seconds, while
                        // startPeriodic treats it as minutes; an initialDelay of 5 gives 5 seconds
                        // here and 5 minutes there.
                        if (debugEnabled) Log.d("n", "Unable to get Krux config and segments. Trying again... ");

                        //schedule a one-off run of the periodic task
                        executor.schedule(configScheduler, configScheduler.initialDelay, TimeUnit.SECONDS);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("n", "Error sending event: " + e);
        }
    }

    /**
     * Maps each supported event subclass to its URL builder and returns null for an unknown class
     * or an incomplete consent request. Tracking builders always come back non-null, using the
     * fixed braced strings when config is null.
     */
    public UrlSource buildRequest(Event event) {

        UrlSource builder = null;

        if (event instanceof ConsentRequestEvent) {

            // The early returns inside this try still release the read lock through the finally
            // block.
            configLock.readLock().lock();
            try {
                // config not available
                if (config == null) return builder;

                ConsentRequestEvent consentData = (ConsentRequestEvent) event;

                Bundle values = new Bundle();
                //url parameters
                values.putBundle("attributes", consentData.bundle);
                // make sure device id is available
                if (advertisingId != null && !advertisingId.equals("-")) {
                    values.putString("advertising_id", advertisingId);
                }  else {
                    if (debugEnabled) Log.d("n", "Could not get advertising id");
                    return builder;
                }
                // determine the consent API url
                String serviceUrl = null;
                ConsentRequestType type = consentData.type;
                // A null type skips the switch and also leaves serviceUrl null.
                if (type != null) {
                    switch (type) {
                        case CONSENT_GET:
                            serviceUrl = this.config.consentGet;
                            break;
                        case CONSENT_SET:
                            serviceUrl = this.config.consentSet;
                            break;
                        case CONSUMER_REMOVE:
                            serviceUrl = this.config.remove;
                            break;
                        case CONSUMER_PORTABILITY:
                            serviceUrl = this.config.portability;
                            break;
                        // Any other type leaves serviceUrl null, so no builder is returned.
                        default:
                            if (debugEnabled) Log.e("n", "Could not process request with wrong request type");
                            break;
                    }
                }
                // don't process request without service url
                if (serviceUrl == null) {
                    return builder;
                }
                values.putString("serviceUrl", serviceUrl);

                // The builder gets the caller's attributes bundle, the advertising id and the
                // service URL chosen for the type.
                builder = new AaidUrlSource(context, values);

            } finally {
                configLock.readLock().unlock();
            }

        } else if (event instanceof TrackingEvent) {

            TrackingEvent params = (TrackingEvent) event;

            Bundle values = new Bundle();
            //event tracking parameters
            values.putBundle("page_attributes_bundle", params.data);

            //user attributes
            values.putBundle("user_attributes_bundle", params.extras);

            //page url
            values.putString("page_url", params.eventName);

            //for appending advertising id as data url
            String dataUrl = "{KADID}";
            if (config != null) {
                dataUrl = config.dataUrl;
            }
            // dataUrl holds the advertising id or "optout", depending on the opt-out check in
            // ConfigUpdateTask.
            values.putString("advertising_id", dataUrl);

            //sdk version
            values.putString("krux_sdk_version", "Android SDK-31.0.0");

            //config params
            configLock.readLock().lock();
            try {
                String site = "{KSITE}";
                if (config != null) {
                    site = config.site;
                }
                values.putString("site", site);

                String pixel = "{KPIXEL}";
                if (config != null) {
                    pixel = config.pixel;
                }
                values.putString("pixel", pixel);

                String publisherId = "{KPUB_ID}";
                if (config != null) {
                    publisherId = config.publisherUuid;
                }
                values.putString("publisher_uuid", publisherId);
            } finally {
                configLock.readLock().unlock();
            }
            // Page-view builder: page and user attribute bundles plus the site, pixel and
            // publisher values.
            builder = new PageViewRequest(context, values);

        } else if (event instanceof BundleEvent) {
            BundleEvent params = (BundleEvent) event;

            Bundle values = new Bundle();
            //custom event parameters
            values.putBundle("event_attributes", params.bundle);

            //for appending advertising id as data url
            String dataUrl = "{KADID}";
            if (config != null) {
                dataUrl = config.dataUrl;
            }
            values.putString("advertising_id", dataUrl);
            values.putString("krux_sdk_version", "Android SDK-31.0.0");
            //config params
            configLock.readLock().lock();
            try {
                String publisherId = "{KPUB_ID}";
                if (config != null) {
                    publisherId = config.publisherUuid;
                }
                values.putString("publisher_uuid", publisherId);

                String eventName = "{KEVENT}";
                if (config != null) {
                    eventName = config.event;
                }
                values.putString("event", eventName);
            } finally {
                configLock.readLock().unlock();
            }
            // Custom-event builder: event attributes plus the publisher and event values.
            builder = new EventRequest(context, values);

        } else if (event instanceof TransactionEvent) {
            TransactionEvent params = (TransactionEvent) event;

            Bundle values = new Bundle();
            //custom event parameters
            values.putBundle("transaction_attributes", params.bundle);

            //for appending advertising id as data url
            String dataurl = "{KADID}";
            if (config != null) {
                dataurl = config.dataUrl;
            }
            values.putString("advertising_id", dataurl);
            values.putString("krux_sdk_version", "Android SDK-31.0.0");
            //config params
            configLock.readLock().lock();
            try {
                String publisherId = "{KPUB_ID}";
                if (config != null) {
                    publisherId = config.publisherUuid;
                }
                values.putString("publisher_uuid", publisherId);
                String transactionName = "{KTRANSACTION}";
                if (config != null) {
                    transactionName = config.transaction;
                }
                values.putString("transaction", transactionName);
            } finally {
                configLock.readLock().unlock();
            }
            // Transaction builder: transaction attributes plus the publisher and transaction
            // values.
            builder = new TransactionRequest(context, values);

        } else if (event instanceof StringEvent) {
            StringEvent params = (StringEvent) event;

            Bundle values = new Bundle();
            //custom event parameters
            values.putString("event_attributes", params.text);

            //for appending advertising id as data url
            String dataurl = "{KADID}";
            if (config != null) {
                dataurl = config.dataUrl;
            }
            values.putString("advertising_id", dataurl);
            values.putString("krux_sdk_version", "Android SDK-31.0.0");
            //config params
            configLock.readLock().lock();
            try {
                String publisherId = "{KPUB_ID}";
                if (config != null) {
                    publisherId = config.publisherUuid;
                }
                values.putString("publisher_uuid", publisherId);

                String eventName = "{KEVENT}";
                if (config != null) {
                    eventName = config.event;
                }
                values.putString("event", eventName);
            } finally {
                configLock.readLock().unlock();
            }

            // Legacy builder, fed with the same publisher and event values as the bundle-based
            // event.
            builder = new LegacyEventRequest(context, values);
        } else {
            Log.i("n", "Event not supported.");
        }

        return builder;
    }

    /**
     * Sends a consent request
     *
     * @param params         the parameters of the request
     * @param consentRequest the type of consent request
     */
    public void sendRequest(Bundle params, ConsentRequestType consentRequest) {
        // Identification is validated first, and only a valid request becomes a
        // ConsentRequestEvent. Any exception is reported to the callback for the same type.
        try {
            // don't process request with wrong identification parameters
            if (!validateIdentification(params, consentRequest)) {
                return;
            }

            // A null type never gets this far, because validateIdentification rejects it.
            ConsentRequestEvent consentData = new ConsentRequestEvent(params, consentRequest);
            processConsentRequest(consentData);
        }
        catch (Exception e) {
            ConsentCallbacks.notifyError(consentCallback, consentRequest, consentRequest.message);
            Log.e("n", "Error sending request: " + e);
        }
    }

    /**
     * This method sets the new consent state.
     *
     * @param value    The new consent value
     * @param callback The type of the request the consent value belongs to
     */
    public void updateConsent(ConsentData value, ConsentRequestType callback) {
        // A null value, or one whose state is null, is only logged, and the stored consent stays
        // unchanged.
        if (value != null && value.state != null) {

            try {
                consentLock.writeLock().lock();

                // update the global object with new value
                consentState = value;

                // make sure data collection is allowed if consent is disabled in the config
                if (config != null && !config.consentActive) {
                    // This changes the object just stored as consentState, so when consent is
                    // disabled in config the stored state, and the caller's object, become 1.
                    value.state = 1;
                }
            } finally {
                consentLock.writeLock().unlock();
            }

            // The read lock keeps consentState stable while it is inspected and the queue is
            // flushed or cleared.
            try {
                consentLock.readLock().lock();

                // log 1st party consent warning if necessary
                if (callback == ConsentRequestType.CONSENT_GET &&
                        (consentState.source == null ||
                        !consentState.source.equalsIgnoreCase("api") &&
                        !consentState.source.equalsIgnoreCase("file"))) {
                    // Logged for a CONSENT_GET answer whose source is missing or is neither "api"
                    // nor "file", compared without regard to case.
                    Log.w("n", "Explicit 1st party consent not given for this device. Using " +
                            "consent from " + consentState.source + " (see consent documentation " +
                            "for details).");
                }

                // State 1 flushes the queue only when online; otherwise the URLs wait for
                // onNetworkChanged to flush them.
                if (consentState.state == 1) {
                    // execute all of the requests in queue
                    if (isNetworkAvailable()) {
                        //submit all enqueued requests
                        if (debugEnabled)
                            Log.d("n", "Executing all requests in queue as consent is available");
                        RequestQueue.getInstance().sendQueued();
                    }
                } else {
                    // clear the queue as data collection is not allowed
                    if (debugEnabled)
                        Log.d("n", "clearing request queue as data collection is not allowed");
                    // Any other state drops every held URL, synchronizing on the queue instance
                    // while clearing its list.
                    RequestQueue queue = RequestQueue.getInstance();
                    synchronized (queue) {
                        queue.requests.clear();
                    }
                }
            } finally {
                consentLock.readLock().unlock();
            }

        } else {
            Log.w("n", "Could not set consent values");
        }
    }

    /*
        Needed to implement a network listener
        Will be called whenever the network changes
         */
    @Override
    public void onNetworkChanged(boolean isAvailable) {
        // Losing the network stops both schedulers. Regaining it forces the next config and
        // consent fetches past their interval checks and restarts both schedulers.
        try {

            if (!isAvailable) {
                configScheduler.stopPeriodic();
                consentScheduler.stopPeriodic();
            } else {
                forceUpdate.set(true);
                try {
                    // A failure here, such as consentFetcher still being null, is logged, and the
                    // restart continues.
                    consentFetcher.forceUpdate.set(true);
                } catch (Exception e) {
                    Log.e(ConsentFetcher.TAG, "Could not set bypass time interval restriction" + e);
                }
                configScheduler.startPeriodic();
                consentScheduler.startPeriodic();
            }

            // Flushes only on the transition from unavailable to available, judged by the cached
            // flag, so repeated "available" reports do not resend.
            if (!networkAvailable.get() && isAvailable) {

                try {
                    consentLock.readLock().lock();

                    //submit requests from the queue if config and consent status are available
                    if (config != null && consentState != null && consentState.state == 1) {
                        if (debugEnabled)
                            Log.d("n", "Network has become available again. Submitting all enqueued requests...");
                        RequestQueue.getInstance().sendQueued();
                    } else {
                        if (debugEnabled)
                            Log.d("n", "Unable to get Krux config and segments. Trying again... ");
                    }
                } finally {
                    // The null check keeps a missing lock from raising a second exception out of
                    // finally; any unlock failure is only logged.
                    if (consentLock != null) {
                        try {
                            consentLock.readLock().unlock();
                        } catch (Exception e) {
                            Log.e("n", "Could not release consent lock " + e);
                        }
                    }
                }
            }

            if (debugEnabled) Log.d("n", "Setting network available to: " + isAvailable);
            // Updated last, so the transition check above compares against the previous report.
            networkAvailable.set(isAvailable);
        } catch (Exception e) {
            Log.e("n", "Could not handle network event: " + e);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized SdkManager getInstance() {
        if (self == null)
            self = new SdkManager();
        return self;
    }

    /*
    A class to perform getting config and segments in a background thread
     */
    public class ConfigUpdateTask implements Runnable {

        /*
        Transfers segments to client listeners
         */
        public KruxSegments segmentsListener;

        public ReentrantReadWriteLock lock;

        /**
         * The lock passed in guards config and segment writes, and PeriodicTask.run reads config
         * under configLock.
         */
        public ConfigUpdateTask(KruxSegments segmentsListener, ReentrantReadWriteLock lock) {
            this.segmentsListener = segmentsListener;
            this.lock = lock;
        }

        @Override
        public void run() {
            //allow only one request at a time
            if (updateInProgress.getAndSet(true)) {
                // getAndSet claims the run atomically; a second caller sees true and leaves
                // without touching the flag.
                Log.i("n", "Config and segment request is already in progress");
                return;
            }
            //don't allow config and segment requests within 20 minutes from each other unless forced
            if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis())
                    - TimeUnit.MILLISECONDS.toMinutes(lastUpdateTime.get()) < 20L && !forceUpdate.get()) {
                // Minutes are compared after truncation: a last update at 10:00:50 and a run at
                // 10:20:10 give 20, which is allowed although only about 19 real minutes passed.
                Log.i("n", "Cannot update config and segments before 20 minute interval");
                // The in-progress flag must be released on this early return, or every later run
                // would be refused.
                updateInProgress.set(false);
                forceUpdate.set(false);
                return;
            }

            try {
                // get advertising id
                advertisingId = adIdProvider.getAdvertisingId();

                if (debugEnabled) {
                    Log.d("n", "Advertising Id: " + advertisingId);
                    Log.d("n", "Setting publisher config id to: " + configId);
                }

                if (isNetworkAvailable()) {
                    // retry drops only when config is still null after an attempt. A success on
                    // the first try ends the loop through configReady with retry still 3, and
                    // three failed attempts leave it at 0.
                    int retry = 3; //retries a maximum of 3 times for config and segment

                    while (retry > 0 && !configReady.get()) {

                    /*
                    get the config json string from API
                     */

                        if (debugEnabled) Log.d("n", "Config URL is: " + configUrl);
                        if (debugEnabled) Log.d("n", "Network available: " + isNetworkAvailable());
                        Pair<String, String> response = HttpExecutor.getInstance().sendRequest(new URL(configUrl));
                        // An empty body skips parsing but keeps any config from an earlier run, so
                        // the null check below can still succeed with the old config.
                        if (response.second.isEmpty()) {
                            if (debugEnabled) {
                                Log.d("n", "Error in getting Krux config from config service for config id: " + configId);
                            }
                        } else {
                            try {
                                lock.writeLock().lock();
                                //parse the config
                                config = ConfigParser.parseConfig(new JSONObject(response.second));
                            } finally {
                                lock.writeLock().unlock();
                            }
                        }
                        //check if config was successful
                        if (config != null) {
                            configReady.set(true);
                            if (debugEnabled)
                                Log.d("n", "Initialized Krux Config: " + config.toString());
                        } else {
                            if (debugEnabled)
                                Log.d("n", "Trying to get config and segments again...");
                            retry--;
                            continue;
                        }

                /*
                get segments after successful config
                 */
                        fetchSegments(SdkManager.this, lock);
                        // Listeners get comma-separated segment names from formatSegments,
                        // possibly from an earlier run if this fetch failed.
                        if (segmentsListener != null && segmentJson != null) {
                            segmentsListener.getSegments(formatSegments(segmentJson));
                        }

                        //fetch optout status
                        Bundle params = new Bundle();
                        // The opt-out lookup sends the advertising id as the "users" parameter.
                        params.putString("users", advertisingId);
                        String optoutURL = UrlBuilder.appendParams(config.optout, params);
                        Pair<String, String> optout_response = HttpExecutor.getInstance().sendRequest(new URL(optoutURL));
                        if (optout_response.second.isEmpty()) {
                            if (debugEnabled) {
                                Log.d("n", "Error in getting optout status");
                            }
                        } else {
                            try {
                                lock.writeLock().lock();
                                //if user is opted out then dataurl should be set to "optout"
                                if (OptOutParser.isOptedOut(new JSONObject(optout_response.second), advertisingId)) {
                                    config.dataUrl = "optout";
                                } else {
                                    config.dataUrl = advertisingId;
                                }
                            } finally {
                                lock.writeLock().unlock();
                            }
                        }

                        // The logger gets the new config and registers its hosts before queued
                        // requests go out.
                        KruxLogger.config = config;
                        KruxLogger.registerHosts();

                        //make sure the request url builder exists
                        RequestUrlBuilder.getInstance();

                        //pass the initialized config to the request url builder
                        RequestUrlBuilder.params = config;
                        // Queued requests are sent only when consent is already known to be 1;
                        // otherwise they wait for updateConsent.
                        try {
                            consentLock.readLock().lock();
                            //send queued requests if data collection is allowed
                            if (consentState != null && consentState.state == 1) {
                                RequestQueue.getInstance().sendQueued();
                            }
                        } finally {
                            consentLock.readLock().unlock();
                        }

                    }

                    // retry reaches 0 only when all three attempts failed to produce a config.
                    if (retry == 0 && debugEnabled) {
                        Log.d("n", "Unable to initialize Krux config or segments after 3 attempts.");
                    }
                    //reset config and segments status
                    configReady.set(false);

                    //set last updated time
                    lastUpdateTime.set(System.currentTimeMillis());

                } else {
                    if (debugEnabled) {
                        Log.d("n", "Network is not available. Unable to get config and segments for config id " + configId);
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("n", "Config URL is malformed: " + e);
            } catch (JSONException e) {
                Log.e("n", "Unable to parse config JSON: " + e);
            } catch (Exception e) {
                Log.e("n", "Unable to get Krux config : " + e);
            }
            // Reached after success, throttling aside, offline runs and caught exceptions alike,
            // so both flags are always released here.
            updateInProgress.set(false);

            //update config and segment request is processed
            forceUpdate.set(false);
        }
    }

    // The runnable task used for scheduling periodic tasks
    public class PeriodicTask implements Runnable {
        /**
         * Work run on each tick; here it is the config or consent task.
         */
        public Runnable task;
        /**
         * Interval between ticks, in minutes, as used by startPeriodic.
         */
        public int period;
        /**
         * When true, run only executes the task and never starts or stops the schedule itself.
         */
        public boolean disabled;
        /**
         * Minutes before the first tick in startPeriodic; sendEvent reuses the same number as
         * seconds.
         */
        public int initialDelay;

        /**
         * Null whenever nothing is scheduled; volatile so start and stop see each other's writes
         * across threads.
         */
        public volatile ScheduledFuture<?> future;

        public PeriodicTask(Runnable task, boolean disabled, int delay, int period) {
            this.task = task;
            this.disabled = disabled;
            this.initialDelay = delay;
            this.period = period;
        }

        /**
         * Calling this while a schedule exists does nothing, so repeated starts never stack
         * schedules.
         */
        public final void startPeriodic() {
            if (future == null) {
                Log.i("n", "Scheduler started");
                future = executor
                        .scheduleAtFixedRate(this, initialDelay, period, TimeUnit.MINUTES);
            }
        }

        public final void stopPeriodic() {
            if (future != null) {
                Log.i("n", "Scheduler stopped");
                // cancel(false) lets a tick that is already running finish but prevents further
                // ones.
                future.cancel(false);
                future = null;
            }
        }

        /**
         * Runs the task, then lets the config's enablePolling decide whether the fixed-rate
         * schedule continues. A one-off run from sendEvent can therefore start periodic polling.
         */
        @Override
        public void run() {
            try {
                task.run();
                configLock.readLock().lock();
                if (config != null && !disabled) {
                    //if enable polling is true then keep polling in the background
                    if (config.enablePolling) {
                        startPeriodic();
                    } else {
                        stopPeriodic();
                    }
                } else if (!disabled) {
                    Log.i("n", "Krux Config is empty");
                }
            } catch (Exception e) {
                Log.e("n", "Error in scheduler: " + e);
            } finally {
                // The read lock is released here on both the normal and the exception path.
                configLock.readLock().unlock();
            }

        }
    }

    /**
     * Example: a parsed array ["a","b"] prints as ["a","b"], loses its brackets to give "a","b",
     * and loses its quotes to give a,b. A null array or any parse error yields the empty string.
     */
    public String formatSegments(String json) {
        String formatted = "";
        try {
            JSONArray segments = SegmentParser.parseSegments(new JSONObject(json));
            if (segments == null) {
                return formatted;
            }
            formatted = segments.toString();
            int length = formatted.length();
            //strip the surrounding brackets
            if (length >= 2) {
                // Guarding on length 2 keeps substring from failing on shorter text.
                formatted = formatted.substring(1, length - 1);
            }
            //remove all double quotes
            formatted = formatted.replace("\"", "");
        } catch (JSONException e) {
            Log.e("n", "Error in formatting Krux segment JSON: " + e);
            KruxLogger.logError("Error in formatting Krux segment JSON: " + e);
        } catch (Exception e) {
            Log.e("n", "Error in formatting segments: " + e);
            KruxLogger.logError("Error in formatting segments: " + e);
        }
        return formatted;
    }


    /**
     * Asks the checker on every call, so the result can differ from networkAvailable between
     * change events.
     */
    public boolean isNetworkAvailable() {
        return networkChecker.isConnected(context);
    }

    /**
     In order to process successfully, request should contain the `idt`, `dt` and `idv`
     and also `bk` if `idt` = 'bk'.

     @return `true` if identification params are in bundle, `false` otherwise
         If the request type is null, return false with error
         If bundle is null or empty, return true
         if `idt` is null and either of `idv` or `dt` is non null, return false with error
         if `idt` is non null and either of `dt` or `idv` is null, return false with error
         if `idt` is bk and `bk` is null, return false with error
         else Return true
     */
    public boolean validateIdentification(Bundle bundle, ConsentRequestType consentRequest) {

        // A null type is rejected before the callback is used, since there is no type to report
        // the error under.
        if (consentRequest == null) {
            Log.e("n", "Request could not be identified");
            return false;
        }

        if (bundle == null || bundle.isEmpty()) { // no identification params to check
            return true;
        }
        String idt = bundle.getString("idt");
        String dt = bundle.getString("dt");
        String idv = bundle.getString("idv");
        String bk = bundle.getString("bk");

        // Example: idt "bk" with dt and idv set but no bk fails at the next check; the same idt
        // without bk but with all three others set passes.
        if (idt != null) {
            if (dt == null || idv == null){
                Log.e("n", "Wrong Identification Parameters: Device Type (dt) or Identification Value (idv) is missing");
                ConsentCallbacks.notifyError(consentCallback, consentRequest, "Wrong Identification Parameters: Device Type (dt) or Identification Value (idv) is missing");
                return false;
            } else if (idt.equalsIgnoreCase("bk") && bk == null) {
                Log.e("n", "Wrong Identification Parameters: Bridge Key (bk) is missing");
                ConsentCallbacks.notifyError(consentCallback, consentRequest, "Wrong Identification Parameters: Bridge Key (bk) is missing");
                return false;
            }
        } else if (idv != null || dt != null) {
            Log.e("n", "Wrong Identification Parameters: Identification Type (idt) is missing");
            ConsentCallbacks.notifyError(consentCallback, consentRequest, "Wrong Identification Parameters: Identification Type (idt) is missing");
            return false;
        }
        return true;
    }
}
