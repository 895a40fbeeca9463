package com.tornerix.androidsdk.aggregator;

import android.app.IntentService;
import android.content.Intent;

import app.consent.ConsentRequestTask;
import app.consent.RequestUrlBuilder;
import app.privacy.ConsentRequestType;

/**
 * Sends one consent API request ("request_url" of "type", from SdkManager.processConsentRequest)
 * off the main thread; ConsentRequestTask reports the result to the consent callback.
 */
public class ConsentService extends IntentService {

    public ConsentService() {
        super("ConsentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new ConsentRequestTask(RequestUrlBuilder.getInstance(), intent.getStringExtra("request_url"),
                ConsentRequestType.valueOf(intent.getStringExtra("type"))).run();
    }
}
