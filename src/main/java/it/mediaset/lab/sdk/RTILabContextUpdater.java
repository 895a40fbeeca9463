/*
 * Takes values from the kits and passes each one to onNext on the matching field of the shared
 * RTILabSDK.Context. Each setter writes a single field. The token refresher is only carried
 * through unchanged.
 */
package it.mediaset.lab.sdk;

import java.util.List;

/**
 * The kits' way to publish on the SDK context.
 */
public final class RTILabContextUpdater {

    private final RTILabSDK.Context context;
    private final TokenRefresher tokenRefresher;

    RTILabContextUpdater(RTILabSDK.Context context, TokenRefresher tokenRefresher) {
        this.context = context;
        this.tokenRefresher = tokenRefresher;
    }

    public void setKruxInfo(RTILabKruxInfo kruxInfo) {
        // Each call pushes a new value and does not merge it with the previous one.
        context.kruxInfo.onNext(kruxInfo);
    }

    public void setDmpCampaignIds(List<String> dmpCampaignIds) {
        context.dmpCampaignIds.onNext(dmpCampaignIds);
    }

    public void dispatchConsentInfo(RTILabConsentInfo consentInfo) {
        context.consentInfo.onNext(consentInfo);
    }

    public TokenRefresher getTokenRefresher() {
        return tokenRefresher;
    }
}
