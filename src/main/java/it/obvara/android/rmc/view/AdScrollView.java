/*
 * Checks whether the target view has any part on screen after every layout, after every scroll and
 * whenever a target is set. If it does and the target is an AdViewContainer, it asks that
 * container to load its ad. The repeated checks are harmless, because loadAd returns early once it
 * has made its request.
 */
package it.obvara.android.rmc.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A page that scrolls over its banner (the target view): the banner loads once it is in sight.
 */
public class AdScrollView extends ScrollView {
    /**
     * One rect reused by every check, so scrolling allocates nothing.
     */
    private final Rect visibleRect = new Rect();
    private View targetView;

    public AdScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getTargetView() {
        return targetView;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
        loadTargetInSight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        loadTargetInSight();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        loadTargetInSight();
    }

    private void loadTargetInSight() {
        // getLocalVisibleRect is true when some part of the view is visible. A null target, or one
        // that is not an AdViewContainer, fails instanceof, and nothing loads.
        if (targetView instanceof AdViewContainer && targetView.getLocalVisibleRect(visibleRect)) {
            ((AdViewContainer) targetView).loadAd();
        }
    }
}
