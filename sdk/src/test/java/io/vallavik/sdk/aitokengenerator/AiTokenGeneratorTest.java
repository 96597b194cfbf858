/*
 * Checks, under Robolectric, that AiTokenGenerator.genToken passes to its callback a Base64 text
 * that decodes to a JSON object of exactly four fields. The test sets the device's ANDROID_ID and
 * the http.agent property itself, then expects them back as d and ua, Build.MANUFACTURER as v, and
 * the id shown for a as the test name says for a device without Play services.
 */
package io.vallavik.sdk.aitokengenerator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiTokenGeneratorTest {

    @Test
    public void tokenIsTheBase64OfTheDeviceJsonWithTheZeroIdWithoutPlayServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // The callbacks hand their result to this future, so the test thread can block on it;
        // onError completes it exceptionally, so get throws and the test fails with the error's
        // message instead of waiting.
        CompletableFuture<String> token = new CompletableFuture<>();

        AiTokenGenerator.genToken(context, new AiTokenGenerator.AiTokenCallback() {
            @Override
            public void onTokenGenerated(String value) {
                token.complete(value);
            }

            @Override
            public void onError(String msg) {
                token.completeExceptionally(new AssertionError(msg));
            }
        });

        // get waits at most 20 seconds and throws TimeoutException if neither callback has run by
        // then.
        JSONObject json = new JSONObject(new String(Base64.decode(token.get(20, TimeUnit.SECONDS), Base64.DEFAULT)));
        assertEquals("a1b2c3d4e5f60789", json.getString("d"));
        assertEquals("00000000-0000-0000-0000-000000000000", json.getString("a"));
        assertEquals(Build.MANUFACTURER, json.getString("v"));
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15)", json.getString("ua"));
        // Four fields in all, so the JSON carries nothing besides the four checked above.
        assertEquals(4, json.length());
    }
}
