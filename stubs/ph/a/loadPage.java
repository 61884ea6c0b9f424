// Stand-in for the certificate vendor's SDK and service: loads each request, then answers it from an in-memory store.
package ph.a;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cntrust.com.github.lzyzsd.jsbridge.BridgeWebView;

import com.tencent.smtt.sdk.WebChromeClient;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ph.b.SafeCoreListen;

public class loadPage {

    private static final Map<String, KeyPair> certs = new HashMap<>();

    private SafeCoreListen listen;
    private BridgeWebView webView;

    public boolean init(Activity activity, WebChromeClient client, String mode, SafeCoreListen listen,
                        BridgeWebView webView) {
        if (webView == null) {
            return false;
        }
        webView.setWebChromeClient(client);
        this.listen = listen;
        this.webView = webView;
        return true;
    }

    public void loadUrlOfCert(String url, String data) {
        Uri request = Uri.parse(url + "?" + data);
        webView.loadUrl(request.toString());
        JSONObject answer = new JSONObject();
        try {
            boolean ok;
            switch (request.getLastPathSegment()) {
                case "init":
                    JSONObject json = new JSONObject(request.getQueryParameter("data"));
                    ok = !json.optString("idCard").isEmpty() && !json.optString("appAuth").isEmpty();
                    answer.put("businessID", "105");
                    break;
                case "SelectCert":
                    ok = certs.containsKey(request.getQueryParameter("idCard"));
                    answer.put("businessID", "106");
                    break;
                case "downCert":
                    certs.put(request.getQueryParameter("strOU"), KeyPairGenerator.getInstance("RSA").generateKeyPair());
                    ok = true;
                    answer.put("businessID", "101");
                    break;
                default: // certSign
                    KeyPair cert = certs.get(request.getQueryParameter("strOU"));
                    ok = cert != null;
                    if (ok) {
                        Signature signer = Signature.getInstance("SHA256withRSA");
                        signer.initSign(cert.getPrivate());
                        signer.update(request.getQueryParameter("hashtex").getBytes(StandardCharsets.UTF_8));
                        answer.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
                    }
                    answer.put("businessID", "103");
            }
            answer.put("errorCode", ok ? "0" : "1");
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> listen.received(answer.toString()), 300);
    }
}
