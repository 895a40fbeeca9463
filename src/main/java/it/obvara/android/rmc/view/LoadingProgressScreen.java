package it.obvara.android.rmc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.obvara.android.rmc.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Covers the content while it loads (a spinner) or after it failed to load (the message and a
 * retry button, which calls the retry listener). Hidden until the first showLoading or showError,
 * and again after showData.
 */
public class LoadingProgressScreen extends FrameLayout {
    private Function0<Unit> onRetryListener;

    public LoadingProgressScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_loading_progress_screen, this);
        setBackgroundResource(R.color.white);
        setClickable(true);
        setVisibility(GONE);
        findViewById(R.id.buttonLoadingRetry).setOnClickListener(v -> {
            if (onRetryListener != null) onRetryListener.invoke();
        });
    }

    public Function0<Unit> getOnRetryListener() {
        return onRetryListener;
    }

    public void setOnRetryListener(Function0<Unit> onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    public void showLoading() {
        show(true, null);
    }

    public void showError(String message) {
        show(false, message);
    }

    public void showData() {
        setVisibility(GONE);
    }

    private void show(boolean loading, String message) {
        setVisibility(VISIBLE);
        findViewById(R.id.progressLoading).setVisibility(loading ? VISIBLE : GONE);
        findViewById(R.id.groupLoadingError).setVisibility(loading ? GONE : VISIBLE);
        ((TextView) findViewById(R.id.textLoadingError)).setText(message);
    }
}
