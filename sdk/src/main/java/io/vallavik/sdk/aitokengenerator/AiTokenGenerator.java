/*
 * Builds a token from device identifiers: an advertising id is looked up on a one-off background
 * thread, then the Android ID, that id, the build manufacturer and the http.agent system property
 * go into a JSON object whose text is Base64-encoded and handed to the caller's callback. The
 * callback therefore runs on that worker thread, not on the thread that called genToken.
 */
package io.vallavik.sdk.aitokengenerator;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class AiTokenGenerator {
    /**
     * Method generates the token from provided data.
     */
    public static void genToken(final Context context, final AiTokenCallback callback) {
        // Returns at once; the token or error arrives later through callback.
        fetchAdvertisingId(context, new AiAdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdReceived(String advertisingId) {
                JSONObject jsonObject = new JSONObject();
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // Empty or null values are left out, so a reader of the token must treat d, v
                    // and ua as optional, while a is always written.
                    if (!TextUtils.isEmpty(androidId)) {
                        jsonObject.put("d", androidId);
                    }
                    jsonObject.put("a", advertisingId);

                    String vendor = Build.MANUFACTURER;
                    if (!TextUtils.isEmpty(vendor)) {
                        jsonObject.put("v", vendor);
                    }
                    // The runtime's default HTTP user agent string.
                    String userAgent = System.getProperty("http.agent");
                    if (!TextUtils.isEmpty(userAgent)) {
                        jsonObject.put("ua", userAgent);
                    }

                    String tokenStr = base64(jsonObject.toString());
                    callback.onTokenGenerated(tokenStr);

                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    private static void fetchAdvertisingId(final Context context, final AiAdvertisingIdCallback callback) {
        // A new executor on each call, so concurrent genToken calls each get their own thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String advertisingId;
                try {
                    // This call blocks, which is why it runs on the executor instead of the
                    // caller's thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();
                } catch (Exception e) {
                    // Fall back to the all-zero advertising id when it cannot be read
                    advertisingId = "00000000-0000-0000-0000-000000000000";
                }
                // Outside the try, so an exception from the callback doesn't run it again.
                callback.onAdvertisingIdReceived(advertisingId);
            }
        });
        // The worker thread ends once the lookup has run.
        executor.shutdown();

    }

    public static String base64(String str) {
        // Base64.DEFAULT wraps long output and adds a trailing newline, so the token can contain
        // line breaks.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    /**
     * Receives the outcome of genToken, on the lookup thread.
     */
    public interface AiTokenCallback {
        void onTokenGenerated(String token);

        void onError(String msg);
    }

    public interface AiAdvertisingIdCallback {
        void onAdvertisingIdReceived(String advertisingId);

        void onError(String msg);
    }
}
