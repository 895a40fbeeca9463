/*
 * Fetches consent data for this device and hands it to SdkManager, as a Runnable that can be run
 * repeatedly or from several threads. consentInProgress lets only one run work at a time, and a
 * concurrent run just logs and returns. Work happens only once the minute interval since
 * lastUpdateTime has passed, or forceUpdate is set, and the network is up. The run then tries the
 * consent URL up to three times and parses the first usable 200 reply into consent under the write
 * lock. It then passes consent to SdkManager.updateConsent.
 */
package app.consent;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.ConsentData;
import app.privacy.ConsentParser;
import app.privacy.ConsentRequestType;
import krux.pixel.Pair;

public class ConsentFetcher implements Runnable {

    public static final String TAG = "e";
    /**
     * Claimed with getAndSet(true) so the check and the claim are one atomic step.
     */
    public AtomicBoolean consentInProgress = new AtomicBoolean(false);

    /**
     * Epoch milliseconds of the last finished round. It starts at 0, so the first run's minute
     * difference is huge and passes the interval check.
     */
    public AtomicLong lastUpdateTime = new AtomicLong(0);

    /**
     * Compared against a difference of whole minutes.
     */
    public int minIntervalMinutes;

    /**
     * The write lock is held while a reply is parsed and consent is replaced.
     */
    public ReentrantReadWriteLock lock = null;

    /**
     * Bypasses the interval once. Only the normal path clears it; the exception paths leave it
     * set, so the next run fetches regardless of the interval.
     */
    public final AtomicBoolean forceUpdate = new AtomicBoolean(false);

    /**
     * Persists across runs, so a round whose attempts all fail passes the previous value on, or
     * null before any success.
     */
    public ConsentData consent = null;

    public boolean debug = false;

    public ConsentFetcher(boolean debug, int minIntervalMinutes) {
        this.debug = debug;
        this.minIntervalMinutes = minIntervalMinutes;
        this.lock = new ReentrantReadWriteLock();
    }

    @Override
    public void run() {
        try {
            // getAndSet returns the previous value, so true means another run already holds the
            // flag.
            if (!consentInProgress.getAndSet(true)) {
                long currentTimeMs = System.currentTimeMillis();
                long currentTimeMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTimeMs);
                // Both times are truncated to minutes. For example, a last update at 10:00:59 and
                // a run at 10:15:00 give 15 minutes, although only 14 minutes 1 second have
                // passed.
                long lastLookupMinutes = TimeUnit.MILLISECONDS.toMinutes(lastUpdateTime.get());
                // A lookup runs only after the minimum interval has passed, unless forced
                if (currentTimeMinutes - lastLookupMinutes >= minIntervalMinutes || forceUpdate.get()) {
                    if (SdkManager.getInstance().isNetworkAvailable()) {
                        // The config's consent_get service for this device; null (no config or no
                        // advertising id yet) skips the attempts.
                        UrlSource request = SdkManager.getInstance().buildRequest(new ConsentRequestEvent(null, ConsentRequestType.CONSENT_GET));
                        String consentUrl = request != null ? request.buildUrl() : null;
                        // Zero attempts when there is no URL, so the loop is skipped but
                        // updateConsent is still called.
                        int attempt = consentUrl != null ? 3 : 0;
                        while (attempt > 0) {
                            if (debug) {
                                Log.d(TAG, "Getting consent values for consent URL: " + consentUrl);
                            }
                            Pair<String, String> responsePair = HttpExecutor.getInstance().sendRequest(new URL(consentUrl));
                            // On a network failure HttpExecutor returns the pair ("", ""), which
                            // fails this test and counts as one spent attempt.
                            if (responsePair.first.equalsIgnoreCase("200") && !responsePair.second.isEmpty()) {
                                lock.writeLock().lock();
                                try {
                                    JSONObject consentJSON = new JSONObject(responsePair.second);
                                    consent = ConsentParser.parse(consentJSON);

                                    if (debug) {
                                        Log.d(TAG, "Consent response: " + consent);
                                    }
                                    // Leaving here skips the decrement, so attempt stays above
                                    // zero after a success. The finally block still releases the
                                    // lock.
                                    break;
                                } catch (JSONException ex) {
                                    // A bad body falls through to the decrement, and the next
                                    // attempt refetches.
                                    Log.e(TAG, "Unable to parse consent JSON: " + ex);
                                } finally {
                                    lock.writeLock().unlock();
                                }
                            } else {
                                if (debug) {
                                    Log.d(TAG, "Error in getting consent for consent url: " + consentUrl);
                                }
                            }
                            attempt--;
                        }
                        // Called whether or not this round obtained a new value.
                        SdkManager.getInstance().updateConsent(consent, ConsentRequestType.CONSENT_GET);
                        // Zero only when every try failed or there was no URL.
                        if (attempt == 0 && debug) {
                            Log.d(TAG, "Unable to initialize consent info after 3 attempts.");
                        }
                        // Set after failed rounds too, so a failure also waits out the interval
                        // before retrying.
                        lastUpdateTime.set(System.currentTimeMillis());
                    } else {
                        if (debug) {
                            Log.d(TAG, "Could not get consent as network is not available");
                        }
                    }
                } else {
                    Log.i(TAG, "Cannot update consent before " + minIntervalMinutes + " minute interval");
                }
                consentInProgress.set(false);
                forceUpdate.set(false);
            } else {
                Log.i(TAG, "Consent request is already in progress");
            }
        }
        catch(MalformedURLException malformedException) {
            // new URL rejected the consent URL. lastUpdateTime is not advanced here, so the
            // interval does not delay the next run.
            Log.e(TAG, "Consent URL is malformed: " + malformedException);
            consentInProgress.set(false);
        }
        catch(Exception e) {
            // Also catches the IllegalArgumentException that HttpExecutor throws for a URL OkHttp
            // cannot parse.
            Log.e(TAG, "Unable to get consent : " + e);
            consentInProgress.set(false);
        }
    }

}
