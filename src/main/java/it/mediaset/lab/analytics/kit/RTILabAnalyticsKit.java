/*
 * Routes analytics hits to up to four tracking backends and sets those backends up from the kit
 * config. initialize reads the Tealium and Krux settings, builds the shared fixed event info and
 * user event mapper, and starts observing consent. It then merges deferred setups for Tealium,
 * Comscore and Nielsen with the first user event info value; Comscore and Nielsen are set up only
 * when their config is valid. Consent drives Krux: a granted purpose 1 creates it, and any other
 * value tears it down. trackAnalytics sends video events to Comscore and Nielsen and view models
 * to Krux, and sends every hit to Tealium; each entry point skips a backend that is still null.
 */
package it.mediaset.lab.analytics.kit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;
import com.tealium.internal.tagbridge.RemoteCommand;

import io.reactivex.Completable;

import it.mediaset.lab.analytics.kit.internal.FixedEventInfo;
import it.mediaset.lab.analytics.kit.internal.UserEventInfoMapper;
import it.mediaset.lab.sdk.AnalyticsBridge;
import it.mediaset.lab.sdk.AnalyticsInterface;
import it.mediaset.lab.sdk.InternalBridge;
import it.mediaset.lab.sdk.RTILabContextUpdater;
import it.mediaset.lab.sdk.RTILabKit;
import it.mediaset.lab.sdk.RTILabKruxInfo;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.RxAllActivityLifecycle;
import it.mediaset.lab.sdk.SdkUtils;
import it.mediaset.lab.sdk.analytics.AnalyticsHit;
import it.mediaset.lab.sdk.analytics.AnalyticsHitType;
import it.mediaset.lab.sdk.analytics.AnalyticsTrackViewModel;
import it.mediaset.lab.sdk.analytics.AnalyticsVideoEvent;
import it.mediaset.lab.sdk.internal.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Analytics kit. Video events are sent to Comscore and Nielsen, view models to Krux, and every hit
 * is sent to Tealium.
 */
public class RTILabAnalyticsKit extends RTILabKit<RTILabAnalyticsKitConfig>
        implements AnalyticsInterface {

    private static final String TAG = "RTILabAnalyticsKit";

    // tealium config
    private volatile String tealiumProfile;
    private volatile String tealiumAccount;
    private volatile String tealiumEnvironment;
    private volatile boolean tealiumDebug;
    /**
     * Created only when the merged Completable from initialize is subscribed; until then every
     * Tealium call below does nothing.
     */
    private TealiumVideoAnalytics tealiumVideoAnalytics;
    // krux config
    private String kruxConfigId;
    private boolean kruxDebug;
    /**
     * Created and cleared by consent changes, so it can appear and disappear many times after
     * initialization.
     */
    private KruxVideoAnalytics kruxVideoAnalytics;
    // comscore config
    private String comscorePublisherId;
    private String comscorePublisherSecret;
    private String comscoreAppName;
    private Map<String, String> comscoreLabels;
    private ComScoreVideoAnalytics comScoreVideoAnalytics;
    /**
     * Read only by trackAnalytics: the ComScoreVideoAnalytics instance is built even when this is
     * false, but video events reach it only when it is true.
     */
    private boolean comscoreEnabled;
    private volatile boolean comscoreDebug;
    // nielsen config
    private volatile String nielsenAppId;
    private volatile String nielsenSfCode;
    /**
     * Unlike the Comscore flag, false here stops initializeNielsen from building anything at all.
     */
    private volatile boolean nielsenEnabled;
    private volatile boolean nielsenDebug;
    /**
     * Gates only the video analytics; when Nielsen is enabled, the AppSdk instance and its
     * foreground tracking are built whatever this flag says.
     */
    private volatile boolean nielsenVideoEnabled;
    private NielsenVideoAnalytics nielsenVideoAnalytics;

    /**
     * Set only when Nielsen is enabled and its setup does not throw; loadNielsenStaticMetadata
     * does nothing while this is null.
     */
    private AppSdk nielsenInstance;

    /**
     * Shared by the Tealium and Krux instances, including every Krux instance rebuilt after a new
     * consent grant.
     */
    private FixedEventInfo fixedEventInfo;
    /**
     * Its userEventInfo stream is handed to Tealium and Krux, and its first value gates completion
     * of initialize.
     */
    private UserEventInfoMapper userEventInfoMapper;

    /**
     * Constructor
     *
     * @param context The app context
     * @param internalBridge The internal sdk bridge
     * @param bridge The analytics bridge
     */
    public RTILabAnalyticsKit(Context context, InternalBridge internalBridge, AnalyticsBridge bridge) {
        super(context, internalBridge, bridge);
    }

    public static RTILabAnalyticsKit getInstance() {
        return RTILabSDK.getKit(RTILabAnalyticsKit.class);
    }

    @Override
    protected Completable initialize() {
        // tealium
        tealiumProfile = getKitConfig().getTealium().getProfile();
        tealiumAccount = getKitConfig().getTealium().getAccount();
        tealiumEnvironment = getKitConfig().getTealium().getEnvironment();
        tealiumDebug = Util.getBoolean(getKitConfig().getTealium().getDebug());
        // krux
        kruxConfigId = getKitConfig().getKrux().getSiteId();
        kruxDebug = Util.getBoolean(getKitConfig().getKrux().getDebug());

        // Built once per initialization.
        fixedEventInfo = FixedEventInfo.create(
                getKitConfig().getPublisher(),
                getKitConfig().getPlatform(),
                getKitConfig().getArea(),
                getKitConfig().getAggregate(),
                getKitConfig().getProperty(),
                "no-refresh");
        userEventInfoMapper = new UserEventInfoMapper();

        // Consent is observed before any SDK is built. The Tealium field may still be null when
        // the first consent value arrives: initializeTealium hands it the current value.
        // fixedEventInfo and userEventInfoMapper must already be set, because a consent grant
        // starts Krux with them.
        observeConsentInfo();

        // The setups are deferred, so nothing is built until the caller subscribes to the returned
        // Completable; Krux, by contrast, may already exist because consent is observed
        // synchronously above.
        Completable tealium = initializeTealium();
        Completable comscore;

        // With an invalid config the Comscore fields keep their defaults, so comscoreEnabled stays
        // false and video events skip Comscore.
        if (hasValidComscoreConfig()) {
            comscorePublisherId = getKitConfig().getComscore().getPublisherId();
            comscorePublisherSecret = getKitConfig().getComscore().getPublisherSecret();
            comscoreAppName = getKitConfig().getComscore().getAppName();
            comscoreLabels = getKitConfig().getComscore().getLabels();
            comscoreEnabled = Util.getBoolean(getKitConfig().getComscore().getEnabled());
            comscoreDebug = Util.getBoolean(getKitConfig().getComscore().getDebug());

            comscore = initializeComscore();
        } else {
            comscore = Completable.complete();
        }

        Completable nielsen;

        // With an invalid config nielsenEnabled stays false, so Nielsen video tracking and static
        // metadata are both skipped.
        if (hasValidNielsenConfig()) {
            nielsenAppId = getKitConfig().getNielsen().getAppId();
            nielsenSfCode = getKitConfig().getNielsen().getSfCode();
            nielsenEnabled = Util.getBoolean(getKitConfig().getNielsen().getEnabled());
            nielsenDebug = Util.getBoolean(getKitConfig().getNielsen().getDebug());
            nielsenVideoEnabled = Util.getBoolean(getKitConfig().getNielsen().getVideoEnabled());

            nielsen = initializeNielsen();
        } else {
            nielsen = Completable.complete();
        }

        // initialization completes only once the first userEventInfo is available
        return Completable.mergeArray(tealium, comscore, nielsen, userEventInfoMapper.userEventInfo().firstElement().ignoreElement().onErrorComplete());
    }

    /**
     * Each consent value re-decides Krux and is then forwarded to whichever of Tealium and Krux
     * currently exist.
     */
    private void observeConsentInfo() {
        RTILabSDK.getRTILabContext().consentInfo()
                .subscribe(consentInfo -> {

                    // Purpose 1 alone decides whether Krux runs; the other purposes only reach the
                    // backends through updateConsent.
                    boolean isKruxEnabled = Util.getBoolean(consentInfo.purposesMap().get(1));
                    // Krux is started or closed before the forwarding below, so a Krux instance
                    // created by this grant also receives this same consent value.
                    if (isKruxEnabled) {
                        initializeKrux();
                    } else {
                        closeKrux();
                    }
                    if (tealiumVideoAnalytics != null) {
                        tealiumVideoAnalytics.updateConsent(consentInfo);
                    }
                    if (kruxVideoAnalytics != null) {
                        kruxVideoAnalytics.updateConsent(consentInfo);
                    }
                }, e -> Log.e(TAG, "observeConsentInfo error: ", e));
    }

    /**
     * Comscore needs a non-empty publisher id and secret plus a labels map; the app name may be
     * missing.
     */
    private boolean hasValidComscoreConfig() {
        return getKitConfig().getComscore() != null
                && !TextUtils.isEmpty(getKitConfig().getComscore().getPublisherId())
                && !TextUtils.isEmpty(getKitConfig().getComscore().getPublisherSecret())
                && getKitConfig().getComscore().getLabels() != null;
    }

    /**
     * Nielsen needs only a non-empty app id and sf code, and its whole block may be absent from
     * the config.
     */
    private boolean hasValidNielsenConfig() {
        return getKitConfig().getNielsen() != null
                && !TextUtils.isEmpty(getKitConfig().getNielsen().getAppId())
                && !TextUtils.isEmpty(getKitConfig().getNielsen().getSfCode());
    }

    /**
     * Repeated grants keep the existing instance; only a grant that follows closeKrux builds a new
     * one. Its Krux info stream feeds the context updater.
     */
    private void initializeKrux() {
        if (kruxVideoAnalytics == null) {
            kruxVideoAnalytics = new KruxVideoAnalytics(
                            getContext(),
                            kruxConfigId,
                            kruxDebug,
                            fixedEventInfo, userEventInfoMapper.userEventInfo());

            kruxVideoAnalytics.kruxInfo()
                    .subscribe(this::dispatchKruxInfo, e -> Log.d(TAG, "segments error: ", e));
        }
    }

    /**
     * Empty Krux info is dispatched first, so the context sees no segments even when Krux never
     * ran; clearing the field lets a later grant rebuild it.
     */
    private void closeKrux() {
        dispatchKruxInfo(RTILabKruxInfo.create(new ArrayList<>(), ""));
        if (kruxVideoAnalytics != null) {
            kruxVideoAnalytics.cleanup();
            kruxVideoAnalytics = null;
        }
    }

    /**
     * With no context updater the value is simply dropped; nothing is kept to replay later.
     */
    private void dispatchKruxInfo(RTILabKruxInfo kruxInfo) {
        RTILabContextUpdater contextUpdater = getInternalBridge().getContextUpdater();
        if (contextUpdater != null) {
            contextUpdater.setKruxInfo(kruxInfo);
        }
    }

    /**
     * Builds Tealium on subscription, hands it the current consent and forwards its DMP campaign
     * ids to the context updater whenever they arrive.
     */
    private Completable initializeTealium() {
        return Completable.defer(() -> {
            tealiumVideoAnalytics = new TealiumVideoAnalytics(
                            getContext(),
                            tealiumAccount,
                            tealiumProfile,
                            tealiumEnvironment,
                            fixedEventInfo,
                            tealiumDebug, userEventInfoMapper.userEventInfo());
            // The consent replayed before this instance existed is handed to it here.
            RTILabSDK.getRTILabContext().consentInfo().firstElement()
                    .subscribe(tealiumVideoAnalytics::updateConsent, e -> Log.e(TAG, "consentInfo error: ", e));

            // Each new list of campaign ids replaces the one in the context; a value that arrives
            // while the updater is null is lost.
            tealiumVideoAnalytics.dmpCampaignIds()
                    .subscribe(dmpCampaignIds -> {
                        RTILabContextUpdater contextUpdater = getInternalBridge().getContextUpdater();
                        if (contextUpdater != null) {
                            contextUpdater.setDmpCampaignIds(dmpCampaignIds);
                        }
                    }, e -> Log.d(TAG, "dmpCampaignIds error: ", e));

            // Completes as soon as the objects are constructed, without waiting for Tealium itself
            // to become ready.
            return Completable.complete();
        });
    }

    /**
     * Built even when comscoreEnabled is false, because the flag is checked only when a video
     * event is tracked.
     */
    private Completable initializeComscore() {
        return Completable.defer(() -> {
            comScoreVideoAnalytics = new ComScoreVideoAnalytics(
                            getContext(),
                            comscorePublisherId,
                            comscorePublisherSecret,
                            comscoreAppName,
                            comscoreLabels,
                            comscoreDebug);

            return Completable.complete();
        });
    }

    private Completable initializeNielsen() {
        return Completable.defer(() -> {
            // A disabled Nielsen leaves nielsenInstance and nielsenVideoAnalytics null, and this
            // Completable still completes.
            if (!nielsenEnabled) {
                return Completable.complete();
            }

            // Any exception, including one from reading the app name or version, is only logged,
            // so a Nielsen failure never fails initialize.
            try {
                JSONObject jsonObject =
                        new JSONObject()
                                .put("appid", nielsenAppId)
                                .put("sfcode", nielsenSfCode)
                                .put("appname", SdkUtils.getAppName(getContext()))
                                .put("appversion", SdkUtils.getAppVersionName(getContext()));
                // The debug key is added before both SDK objects are built, so it reaches AppSdk
                // and the video analytics alike.
                if (nielsenDebug) {
                    jsonObject.put("nol_devDebug", "DEBUG");
                }

                nielsenInstance = new AppSdk(getContext().getApplicationContext(), jsonObject, null);

                Log.d(TAG, "initializeNielsenInstance enabled " + nielsenEnabled + " -- " +
                        nielsenInstance);

                // Keeps AppSdk told whether the app is in the foreground or the background, for
                // every foreground state change that arrives.
                RxAllActivityLifecycle.getInstance().appForegroundState()
                        .subscribe((isInForeground) -> {
                            if (isInForeground) {
                                nielsenInstance.appInForeground(getContext());
                            } else {
                                nielsenInstance.appInBackground(getContext());
                            }
                        });

                if (nielsenVideoEnabled) {
                    // Reuses the same JSON settings as AppSdk, app id, sf code, name, version and
                    // any debug key included.
                    nielsenVideoAnalytics = new NielsenVideoAnalytics(getContext().getApplicationContext(), jsonObject);
                    Log.d(TAG, "initializeNielsenAnalytics enabled " + nielsenVideoEnabled + " -- " +
                            nielsenVideoAnalytics);
                }
            } catch (Exception e) {
                Log.e(TAG, "initializeNielsen: ", e);
            }

            return Completable.complete();
        });
    }

    /**
     * Goes through trackAnalytics, so the view model reaches Krux as well as Tealium.
     */
    public void trackView(AnalyticsTrackViewModel trackViewModel) {
        trackAnalytics(trackViewModel
        );
    }

    /**
     * Goes only to Tealium; Comscore, Nielsen and Krux never see these events.
     */
    public void trackEvent(String event, Map<String, ?> params) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.trackEvent(event, params);
        }
    }

    @Override
    public void trackAnalytics(AnalyticsHit analyticsHit) {
        // Video events reach Comscore and Nielsen only when each is both enabled and built; view
        // models reach Krux only while consent keeps it alive.
        if (analyticsHit instanceof AnalyticsVideoEvent) {
            if (comscoreEnabled && comScoreVideoAnalytics != null) {
                comScoreVideoAnalytics.trackVideoEvent((AnalyticsVideoEvent) analyticsHit);
            }

            if (nielsenEnabled && nielsenVideoAnalytics != null) {
                nielsenVideoAnalytics.trackVideoEvent((AnalyticsVideoEvent) analyticsHit);
            }
        } else if (analyticsHit instanceof AnalyticsTrackViewModel) {
            if (kruxVideoAnalytics != null) {
                kruxVideoAnalytics.trackView((AnalyticsTrackViewModel) analyticsHit);
            }
        }

        // Every hit, whatever its subtype, is then also sent to Tealium according to its hit type.
        trackAnalytics(
                analyticsHit.analyticsHitType(),
                analyticsHit.analyticsTitle(),
                analyticsHit.analyticsData());
    }

    @Override
    public void trackAnalytics(AnalyticsHitType analyticsHitType, String analyticsTitle, Map<String, ?> analyticsData) {
        if (tealiumVideoAnalytics != null) {
            // VIEW becomes a Tealium view and EVENT a Tealium event; ERROR becomes an event whose
            // title is prefixed, so a title of playback is sent as error-playback. Any other hit
            // type is ignored.
            switch (analyticsHitType) {
                case VIEW:
                    tealiumVideoAnalytics.trackView(analyticsTitle, analyticsData);
                    break;
                case EVENT:
                    tealiumVideoAnalytics.trackEvent(analyticsTitle, analyticsData);
                    break;
                case ERROR:
                    tealiumVideoAnalytics.trackEvent("error-" + analyticsTitle, analyticsData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shares the ERROR path, so the name is sent to Tealium with the error- prefix.
     */
    public void trackError(String errorName, Map<String, ?> analyticsData) {
        trackAnalytics(AnalyticsHitType.ERROR, errorName, analyticsData);
    }

    /**
     * Forwarded to Tealium only; a call made before Tealium is built has no effect and is not
     * queued.
     */
    public void add(Map<String, ?> map) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.add(map);
        }
    }

    public void add(String key, Object value) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.add(key, value);
        }
    }

    public void remove(String key) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.remove(key);
        }
    }

    public void remove(List<String> keys) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.remove(keys);
        }
    }

    /**
     * A command added before Tealium is built is dropped, not kept for later.
     */
    public void addTealiumRemoteCommand(RemoteCommand remoteCommand) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.addRemoteCommand(remoteCommand);
        }
    }

    public void removeTealiumRemoteCommand(RemoteCommand remoteCommand) {
        if (tealiumVideoAnalytics != null) {
            tealiumVideoAnalytics.removeRemoteCommand(remoteCommand);
        }
    }

    /**
     * Tagger metadata setter for static content.
     *
     * @param appId     The asset id to report.
     * @param sectionId The current section in app.
     */
    public void loadNielsenStaticMetadata(String appId, String sectionId) {
        // Does nothing unless Nielsen was enabled and its setup succeeded; otherwise the static
        // metadata goes straight to AppSdk.
        if (nielsenInstance != null) {
            JSONObject contentMetaData = new JSONObject();
            // A failure while building or loading the metadata is swallowed, so the caller never
            // learns of it.
            try {
                contentMetaData.put("type", "static");
                contentMetaData.put("assetid", appId);
                contentMetaData.put("section", sectionId);
                nielsenInstance.loadMetadata(contentMetaData);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
