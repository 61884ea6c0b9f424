// Stand-in for the certificate vendor's bridge web view, which no registry serves: the real X5 WebView with the
// constructor that the layout inflates.
package cntrust.com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class BridgeWebView extends WebView {

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
