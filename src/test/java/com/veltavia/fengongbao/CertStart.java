/*
 * Host-side helpers for the tests, plus a start test that runs the same path by hand with extras
 * and the grant switch taken from system properties, then prints the loads, the last toast and
 * whether the activity finished. The loads helper steps the main looper and collects each URL the
 * X5 view's platform WebView loads.
 */
package com.veltavia.fengongbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/* The start (see README): the host's part, with the extras given as system properties. */
@RunWith(RobolectricTestRunner.class)
public class CertStart {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertActivity.class);
        for (String extra : new String[]{"idcard", "name", "mobile", "hashtex", "appauth", "secret", "cb", "devel"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        // Permissions are granted unless the property is exactly false; when they are not, the
        // request is answered as denied, so the run ends instead of waiting.
        boolean grant = !"false".equals(System.getProperty("grant"));
        CertActivity activity = launch(intent, grant);
        if (!grant) {
            answer(activity, PackageManager.PERMISSION_DENIED);
        }
        loads(activity).forEach(System.out::println);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nfinished: " + activity.isFinishing());
    }

    static CertActivity launch(Intent intent, boolean grant) {
        if (grant) {
            // These are granted on the application before the activity is built, so setup already
            // sees them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        }
        return Robolectric.buildActivity(CertActivity.class, intent).setup().get();
    }

    static void answer(Activity activity, int result) {
        // This throws NullPointerException if the activity made no request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(101, asked, results);
    }

    static WebView page(Activity activity) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.certWebView)).getView();
    }

    /* Runs the main looper a task at a time; gives each URL loaded. */
    static List<String> loads(Activity activity) {
        List<String> urls = new ArrayList<>();
        while (true) {
            String url = shadowOf(page(activity)).getLastLoadedUrl();
            // Only the last loaded URL is seen after each task, so two loads in one task record
            // just the second, and a repeated URL is kept once.
            if (url != null && !urls.contains(url)) {
                urls.add(url);
            }
            // A zero time means no task is queued; runOneTask runs the next task even when it is
            // delayed, such as the stub's 300 ms answers.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                return urls;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
