/*
 * Robolectric tests that launch CertActivity through CertStart and judge the certificate flow
 * against the stub vendor service by the URLs its page loads. A new idcard goes through init,
 * SelectCert, downCert and certSign, while a known one skips downCert. Other cases cover empty
 * extras, permission answers, the devel switch, a refused init and error titles. Each test uses
 * its own idcard, so a certificate that the stub's static store kept for one test cannot make
 * another skip downCert.
 */
package com.veltavia.fengongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CertActivityTest {

    /**
     * A load matches when it starts with one of these prefixes, so query strings are only checked
     * where a test looks inside them.
     */
    private static final String INIT = "https://cert-test.example:8343/Lis/init?";
    private static final String CERT = "https://cert-test.example:8343/Lis/cert/";

    /* Starts CertActivity for idcard with the other required extras, then the given extras in pairs. */
    private static CertActivity start(boolean grant, String idcard, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertActivity.class).putExtra("idcard", idcard)
                .putExtra("name", "Li").putExtra("mobile", "13800000000").putExtra("hashtex", "a1b2c3")
                .putExtra("appauth", "auth");
        // Extras come as key, value pairs put after the defaults, so a pair such as hashtex with
        // an empty value replaces the default; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return CertStart.launch(intent, grant);
    }

    private static void assertLoads(List<String> urls, String... starts) {
        // The count must match exactly, and the message shows the full list; called with no
        // prefixes, it asserts that nothing was loaded.
        assertEquals(urls.toString(), starts.length, urls.size());
        for (int i = 0; i < starts.length; i++) {
            assertTrue(urls.get(i), urls.get(i).startsWith(starts[i]));
        }
    }

    @Test
    public void newIdCardGetsCertificateAndSignsThenKnownOneSignsAtOnce() {
        CertActivity first = start(true, "110101199003070011");
        List<String> urls = CertStart.loads(first);
        assertLoads(urls, INIT, CERT + "SelectCert?", CERT + "downCert?", CERT + "certSign?");
        // The expected pin 030700 is the same as characters 10 to 15 of this idcard.
        assertTrue(urls.get(3), urls.get(3).contains("&hashtex=a1b2c3&") && urls.get(3).contains("&pin=030700&"));
        assertTrue(first.isFinishing());

        // The stub's static store still holds the certificate from the first run, so SelectCert
        // succeeds and downCert is skipped.
        CertActivity again = start(true, "110101199003070011");
        assertLoads(CertStart.loads(again), INIT, CERT + "SelectCert?", CERT + "certSign?");
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyRequiredExtraFinishesWithNothingLoaded() {
        CertActivity activity = start(true, "110101199003070022", "hashtex", "");
        assertTrue(activity.isFinishing());
        assertLoads(CertStart.loads(activity));
    }

    @Test
    public void permissionsDeniedToastAndGrantedOnAnswerBegins() {
        CertActivity denied = start(false, "110101199003070033");
        CertStart.answer(denied, PackageManager.PERMISSION_DENIED);
        assertEquals("请打开相关权限101", ShadowToast.getTextOfLatestToast());
        assertLoads(CertStart.loads(denied));

        CertActivity granted = start(false, "110101199003070044");
        CertStart.answer(granted, PackageManager.PERMISSION_GRANTED);
        assertTrue(CertStart.loads(granted).get(0).startsWith(INIT));

        // With SDK_INT at 22, below API 23 where runtime permissions begin, the load starts
        // although nothing was granted; the finally sets it back so later tests do not run as API
        // 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(CertStart.loads(start(false, "110101199003070088")).get(0).startsWith(INIT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void develFalseUsesProductionServer() {
        List<String> urls = CertStart.loads(start(true, "110101199003070055", "devel", "false"));
        assertTrue(urls.get(0), urls.get(0).startsWith("https://www.jsgsj.gov.cn:8998/Lis/init?"));
    }

    @Test
    public void initRefusedWithoutAppAuthLoadsNothingMore() {
        // The stub's init answers errorCode 1 when appAuth is empty, so the flow stops after the
        // first load and the activity stays open.
        CertActivity activity = start(true, "110101199003070066", "appauth", "");
        assertEquals(100, CertStart.page(activity).getSettings().getTextZoom());
        assertLoads(CertStart.loads(activity), INIT);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void errorTitleShowsLongToast() {
        WebView page = CertStart.page(start(true, "110101199003070077"));
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        // A plain title must give no toast, while "404 Error" must give "404 error" as a long
        // toast.
        client.onReceivedTitle(page, "Welcome");
        assertNull(ShadowToast.getLatestToast());
        client.onReceivedTitle(page, "404 Error");
        assertEquals("404 error", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
