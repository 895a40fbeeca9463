package it.obvara.android.rmc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import it.mediaset.radiomodule.firebase.AdUnitKey;
import it.obvara.android.rmc.util.AdvProvider;

/**
 * The banner of a detail page: it is requested once, for the page's ad unit and url, when the
 * AdScrollView holding it first shows it.
 */
public class AdViewContainer extends FrameLayout {
    private AdUnitKey adUnitId;
    private String pageUrl;
    private boolean requested;

    public AdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdUnitKey getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(AdUnitKey adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    void loadAd() {
        AdvProvider provider = AdvProvider.Companion.getShared();
        if (requested || provider == null) return;
        requested = true;
        addView(provider.requestBanner(getContext(), adUnitId, pageUrl));
    }
}
