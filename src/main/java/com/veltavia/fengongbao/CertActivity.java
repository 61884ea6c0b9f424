/*
 * Runs a certificate signing flow in a BridgeWebView for identity data passed in the launching
 * Intent. onCreate reads the extras into fields, picks a server base address, checks the identity
 * fields, then asks for three runtime permissions. Once all three are granted, beginCert sets up
 * the shared loadPage object with the web view and a result listener, then sends the init request.
 * Each server result reaches ListenCallImp.received, which reads businessID and errorCode to
 * choose the next request: init, then the certificate query, a download if needed, then the
 * signature, then finish. Every request builder reads the fields set in onCreate, so those must be
 * filled before beginCert runs.
 */
package com.veltavia.fengongbao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cntrust.com.github.lzyzsd.jsbridge.BridgeWebView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ph.a.loadPage;
import ph.b.SafeCoreListen;

/*
* 与浏览器交互接口
* */


public class CertActivity extends Activity {

    /**
     * Assigned only in beginCert, so it stays null until all permissions are granted.
     */
    private BridgeWebView webView;
    private final int REQUEST_CODE_PERMISSION = 101;
    /**
     * Counts granted permissions across requestPermission and onRequestPermissionsResult; the flow
     * starts only when it reaches 3.
     */
    private int permissionNum = 0;

    /**
     * Shared by beginCert, which initializes it, and by the four request methods, which send
     * through it.
     */
    private loadPage loadPages = new loadPage();
    private String url="";
    private String appAuth = "";

    private String secret="";
    private String callback="";
    private String idCard="";
    private String name = "";
    private String mobile = "";
    private String hashHex = "";//签名HEX
    /**
     * Filled in onCreate from six characters of idCard and sent with the download, query and sign
     * requests.
     */
    private String pin="";


    /**
     * Returns the trimmed extra, or def when there is no Intent or no such extra; an extra that is
     * present but empty returns "", not def.
     */
    private String get(String name, String def) {
        Intent intent = getIntent();
        if (intent == null) {
            return def;
        }
        String re = intent.getStringExtra(name);
        if (re == null) {
            return def;
        }
        return re.trim();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cert_main);

        //地址获取
        String devel = get("devel","true");
        // Any value except "false", in any case, selects the first address, including the default
        // "true"; "FALSE" selects the second.
        if(!devel.equalsIgnoreCase("false")){
            url = "https://cert-test.example:8343";
        }else{
            url = "https://www.jsgsj.gov.cn:8998";
        }

        appAuth = get("appauth","");
        secret = get("secret","");
        idCard = get("idcard","");
        name = get("name","");
        mobile = get("mobile","");
        hashHex = get("hashtex","");
        callback = get("cb","fb://cert");

        // The length check also guards the substring below; appAuth and secret may still be empty.
        if (idCard.length() < 16 || name.equals("") || mobile.equals("") || hashHex.equals("")) {
            finish();
            return ;
        }

        // Takes the characters at indexes 10 to 15; for an 18-character idCard that is six
        // characters from the middle.
        pin = idCard.substring(10,16);


        //权限检测
        requestPermission();
    }

    /*初始化*/
    public void init(){
        JSONObject json = new JSONObject();
        try {
            json.put("idCard",idCard);
            json.put("localBackUrl",callback);
            // Must stay "105", because received answers a "105" result by calling isExist.
            json.put("businessID","105");//默认写死
            json.put("appAuth",appAuth);
            json.put("secret",secret);
            json.put("personalName",name);
            json.put("personalPhone",mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
         // The JSON is sent as a single form-style field named data.
         String data= "data="+json.toString();
         loadPages.loadUrlOfCert(url+"/Lis/init",data);

    }

    /*下载证书*/
    public void downLoad(){
        // Uses name as strCN and idCard as strOU, the same values that sign sends, so the
        // signature uses the downloaded certificate's identity.
        String data="strCN="+name+"&strOU="+idCard+"&phoneNum="+mobile+"&appAuth="+appAuth+"&pin="+pin;
        loadPages.loadUrlOfCert(url + "/Lis/cert/downCert",data);
    }

    /*判断证书是否存在*/
    public void isExist(){
        // callback is passed as backUrl, the same value init sends as localBackUrl.
        String data = "idCard="+idCard+"&type=cerall&backUrl="+callback+"&appAuth="+appAuth+"&pin="+pin;
        loadPages.loadUrlOfCert(url + "/Lis/cert/SelectCert",data);

    }

    /*证书签名*/
    public void sign(){
        // The hash from the "hashtex" extra is sent under the same key.
        String data = "strCN="+name+"&strOU="+idCard+"&phoneNum="+mobile+"&appAuth="+appAuth+"&hashtex="+hashHex+"&businessType=分工宝电子签名&pin="+pin+"&content="+name+"&appName=分工宝签名系统";
        loadPages.loadUrlOfCert(url + "/Lis/cert/certSign",data);
    }



    private void requestPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String [] permissions_every = {
                    "android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE"
            };
            ArrayList<String> needPermissions = new ArrayList<String>();
            needPermissions.addAll(Arrays.asList(permissions_every));
            // Drops each permission already granted from the request list and counts it, so only
            // missing ones are requested.
            for (String per : permissions_every) {
                if(PackageManager.PERMISSION_GRANTED == checkSelfPermission(per)){
                    needPermissions.remove(per);
                    permissionNum++;
                }
            }

            String[] needRequestPermission = needPermissions.toArray(new String[needPermissions.size()]);
            // Greater than 2 means all three are already granted. For example, with two granted
            // the count is 2, so only the third is requested.
            if(permissionNum > 2){
                beginCert();
            }else{
                requestPermissions(needRequestPermission,REQUEST_CODE_PERMISSION);
            }
        }else{
            // Before Android M, permissions are granted at install time, so the flow starts at
            // once.
            beginCert();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_PERMISSION){
            for (int i  = 0; i < permissions.length; i++) {
                // A cancelled request can return empty arrays; the length check avoids indexing
                // into them.
                if((grantResults.length > 0) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)){
                    permissionNum ++;
                }
            }
            // If any permission is still denied, only a toast is shown; nothing asks again, so the
            // flow does not start.
            if (permissionNum < 3) {
                Toast.makeText(this,"请打开相关权限"+requestCode,Toast.LENGTH_SHORT).show();
            }else{
                beginCert();
            }
        }
    }

    private void beginCert(){
        webView = findViewById(R.id.certWebView);
        webView.getSettings().setTextZoom(100);
        // init() is called only when this setup returns true; otherwise a toast is shown and no
        // request is sent.
        boolean loadResult = loadPages.init(CertActivity.this, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);

            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                if(!TextUtils.isEmpty(s)){
                    // Shows the page title as a toast when it suggests a load error.
                    if(s.toLowerCase().contains("error") || s.toLowerCase().contains("无法打开")){
                        Toast.makeText(CertActivity.this,s.toLowerCase(),Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }

        },"0", new ListenCallImp(), webView);
        if (loadResult) {
            init();
        }else {
            Toast.makeText(CertActivity.this,"初始化失败Main",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Turns each server result into the next step of the flow.
     */
    class ListenCallImp extends SafeCoreListen{
        @Override
        public void received(String s) {
            //对返回结果的一个处理操作。基本就是对businessID 进行处理
            System.out.println("在这里接收接口返回的结果"+s);
            JSONTokener parser = new JSONTokener(s);
            try {
                // A JSONException, including one for a missing businessID or errorCode, is caught
                // and printed, and the activity stays open.
                JSONObject jsonObj = (JSONObject) parser.nextValue();
                String businessId = jsonObj.getString("businessID");
                String errorCode = jsonObj.getString("errorCode");
                switch (businessId){
                    case "100": {
                        finish();
                        break;
                    }
                    case "105" : {//初始化成功后查询证书
                        if (errorCode.equals("0")) {
                            isExist();
                        }
                        break;
                    }
                    // A non-zero errorCode means no certificate was found, so it is downloaded; a
                    // successful download ("101") then leads to sign, and "103" closes the
                    // activity.
                    case "106" : {//证书查询：存在则签名，否则下载
                        if (errorCode.equals("0")) {
                            sign();
                        } else {
                            downLoad();
                        }
                        break;
                    }
                    case "101" : {//证书下载
                        if (errorCode.equals("0")) {
                            sign();
                        }
                        break ;
                    }
                    case "103" : {//签名结束
                        System.out.println("签名结束返回数据:"+s);
                        finish();
                        break ;
                    }
                    default: {
                        break;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void callSafe(String funName) {
            // Only delegates to the base class.
            super.callSafe(funName);
        }
    }
}
