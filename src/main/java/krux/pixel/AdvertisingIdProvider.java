package krux.pixel;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id the engine sends as its advertising id (_kuid, users, idv). Without Google Play
 * services the device gives its own id, Settings.Secure.ANDROID_ID; "-" when it has none, which
 * SdkManager treats as no id.
 */
public class AdvertisingIdProvider {
    public final Context context;

    public AdvertisingIdProvider(Context context) {
        this.context = context;
    }

    public String getAdvertisingId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "-";
    }
}
