package app.consent;

import android.util.Log;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread safe data structure that acts as a queue to store URL requests to be
 * sent later
 *
 */
public class RequestQueue {
    public static RequestQueue instance = null;
    // A blocking queue capable of storing elements of type String.
    public BlockingDeque<String> requests = new LinkedBlockingDeque<String>();
    // Stores how much space the total requests in the queue occupies.
    public AtomicInteger queuedBytes = new AtomicInteger(0);
    public AtomicInteger maxBytes = new AtomicInteger(0);
    public boolean debug = false;

    /**
     * Sets the byte cap from a size in KB, like android_request_queue_size_kb in the config.
     */
    public synchronized void initialize(int queueSizeKb, boolean debug) {
        maxBytes.set(queueSizeKb * 1024);
        this.debug = debug;
    }

    /**
     * Enqueue called to add request to the request queue
     * before adding, calculate size in bytes of current request and while this exceeds the max queue capacity,
     * remove the oldest element
     */
    public synchronized void enqueue(String request){
        // For ASCII throughout, 1 byte = 1 char BUT Java uses UTF-16 encoding for chars (i.e., 2 bytes per char)
        int size = ((request.length() * 2) + 36);
        // Each request counts as two bytes per char plus 36, so a 100-char request counts as 236
        // bytes. The oldest requests are dropped until the new one fits under maxBytes, or none
        // is left.
        while (!requests.isEmpty() && maxBytes.get() < queuedBytes.get() + size) {
            if(debug) {
                Log.d("q", "Total requests in request queue: " + requests.size());
                Log.d("q", "Request queue capacity is full. Removing request");
            }
            String r = requests.remove();
            // Uses the same formula as enqueue, so queuedBytes stays equal to the sum of the
            // queued sizes.
            int removedSize = ((r.length() * 2) + 36);
            queuedBytes.set(queuedBytes.get() - removedSize);
        }
        requests.add(request);
        queuedBytes.getAndAdd(size);
        if(debug){Log.d("q", "Size of " + request + " in BYTES: " + size);}
    }

    /**
     * Requests are handed to the executor and sent asynchronously, then the queue is cleared.
     * Because enqueue and this method share the instance lock, no request can be added between the
     * loop and clear().
     */
    public synchronized void sendQueued() {
        try {
            Iterator<String> it = requests.iterator();
            while (it.hasNext()) {
                String request = it.next();
                RequestUrlBuilder builder;
                // Reads the shared builder under the class lock.
                synchronized (RequestUrlBuilder.class) {
                    builder = RequestUrlBuilder.INSTANCE;
                }
                Log.e("Request URL", request);
                UrlRequestTask task = new UrlRequestTask(builder, request);
                builder.executor.execute(task);
            }
            requests.clear();
            queuedBytes.set(0);
            if (debug) {
                Log.d("q", "All requests processed. Current request queue size: " + requests.size());
            }
        } catch (Exception e) {
            Log.e("q", "Exception when sending queued requests: " + e);
        }
    }

    /**
     * The static lock makes concurrent first calls share one instance.
     */
    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }
}
