// Stand-in for the consent-management platform (CMP) SDK behind com.gartetro.iab (not served):
// called after every consent answer.
package com.gartetro.iab;

public interface GartetroCMPChangeListener {

    void onConsentChanged();
}
