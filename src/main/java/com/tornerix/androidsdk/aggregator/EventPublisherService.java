package com.tornerix.androidsdk.aggregator;

import android.app.IntentService;
import android.content.Intent;

import app.consent.RequestUrlBuilder;
import app.consent.UrlRequestTask;

/**
 * Sends one event or pixel request ("request_url", from SdkManager.sendEvent) off the main thread.
 */
public class EventPublisherService extends IntentService {

    public EventPublisherService() {
        super("EventPublisherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new UrlRequestTask(RequestUrlBuilder.getInstance(), intent.getStringExtra("request_url")).run();
    }
}
