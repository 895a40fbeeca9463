/*
 * The constructor copies values from a Bundle by key. buildUrl adds the publisher id, advertising
 * id and SDK version to the transaction attributes and appends them to the transaction URL.
 */
package app.consent;

import android.content.Context;
import android.os.Bundle;

import krux.pixel.UrlBuilder;

public class TransactionRequest extends UrlSource {
	public String publisherUuid;
	public String advertisingId;
	public Bundle transactionAttributes;	
	public String transaction;
	public String sdkVersion;
	
	@Override
	public String buildUrl() {	
		Bundle data = transactionAttributes;
		String url = transaction;
		if (data == null) {
			data = new Bundle();
		}
		// These puts write into the stored attributes Bundle itself when one exists, so that
		// Bundle keeps these keys afterwards.
		data.putString("_kpid", publisherUuid);
		data.putString("_kuid", advertisingId);
		data.putString("krux_sdk_version", sdkVersion);
		return UrlBuilder.appendParams(url, data);
	}
	
	public TransactionRequest(Context context, Bundle data) {
		super(context);
		this.publisherUuid = data.getString("publisher_uuid");
		this.advertisingId = data.getString("advertising_id");
		this.transactionAttributes = data.getBundle("transaction_attributes");
		this.transaction = data.getString("transaction");
		this.sdkVersion = data.getString("krux_sdk_version");
	}

}
