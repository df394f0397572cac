package com.jalveno.unityzarinpaliap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageActivity extends Activity {
    private static final String SKU_NAME = "SKU";
    private static final String DESCRIPTION_NAME = "Description";
    private static final String PRICE_NAME = "Price";
    private static final String UNITY_GAME_OBJECT_NAME = "ZarinpalAndroid";
    private static final String REQUEST_TAG = "PAYMENT_TAG";


    private RequestQueue _requestQueue;
    /**
     * Read in onCreate: 1 selects the direct page flow, and any other value selects the posted
     * payment request flow.
     */
    private static int _purchaseType;
    /**
     * These are static so values set by initialize, before any instance exists, reach every
     * activity launched later.
     */
    private static String _host="";
    private static String _merchantId="";
    private static String _scheme="";
    /**
     * Filled from the payment request response. It stays empty in the direct page flow, so cancel
     * messages then carry an empty string.
     */
    private String _authority = "";

    /**
     * Starts from Unity's current activity. The price travels as a long extra and is read back
     * with a default of 0.
     */
    public static void startPurchase(String sku, String description , long price)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, WebPageActivity.class);
        intent.putExtra(SKU_NAME, sku);
        intent.putExtra(DESCRIPTION_NAME, description);
        intent.putExtra(PRICE_NAME,price);
        UnityPlayer.currentActivity.startActivity(intent);

    }

    public static void initialize(String merchantId, String scheme, String host, int purchaseType)
    {
        _merchantId = merchantId;
        _scheme = scheme;
        _host = host;
        _purchaseType = purchaseType;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Together with setFinishOnTouchOutside(false), ignoring outside touches keeps the window
        // open when the game behind it is tapped.
        if(MotionEvent.ACTION_OUTSIDE == ev.getAction())
        {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);

        adjustActivitySize();

        Intent intent = getIntent();
        final String sku = intent.getStringExtra(SKU_NAME);
        final long amount = intent.getLongExtra(PRICE_NAME, 0);
        final Context activityContext = this;

        if(_purchaseType == 1)
        {
            String url = "https://zarinp.al/"+sku;
            showWebView(activityContext, url, sku, amount);
        }
        else
        {
            final String description = intent.getStringExtra(DESCRIPTION_NAME);
            // Instantiate the RequestQueue.
            _requestQueue = Volley.newRequestQueue(this);
            String url = gateway() + "/pg/rest/WebGate/PaymentRequest.json";
            final String requestBody = getPaymentRequestJson(amount, _merchantId,_scheme+"://"+_host,description);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Back may have been pressed while the request was in flight, so no UI
                            // work is done on a closing activity.
                            if(isFinishing())
                            {
                                return;
                            }

                            // Parsing also stores _authority, which the StartPay URL below needs.
                            // A body that cannot be parsed yields -1 and takes the error branch.
                            int paymentStatus = handlePaymentStartCallback(response);
                            if(paymentStatus == 100)
                            {
                                String redirect_url = gateway() + "/pg/StartPay/" + _authority;
                                showWebView(activityContext, redirect_url, sku, amount);
                            }
                            else
                            {
                                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "PaymentRequestError", sku);
                                finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "PaymentRequestError", sku);
                    finish();
                }
            }) {
                @Override
                public byte[] getBody() {
                    try {
                        // The body is null only when getPaymentRequestJson failed, and that
                        // failure was already reported to Unity.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "PaymentRequestError", uee.toString());
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            // Add the request to the RequestQueue.
            stringRequest.setTag(REQUEST_TAG);
            _requestQueue.add(stringRequest);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(_requestQueue != null)
            {
                // Cancelling by tag keeps the pending request's listeners from running after
                // finish.
                _requestQueue.cancelAll(REQUEST_TAG);
            }
            // Sent in every state. _authority is still empty if no response has arrived yet.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPurchaseCancel", _authority);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void adjustActivitySize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        setFinishOnTouchOutside(false);
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Example: a 1080x1920 display gives a 1026x1728 window, 95% of the width and 90% of the
        // height.
        getWindow().setLayout((int) (width * .95f), (int) (height * .9f));
        // Without this flag, ACTION_OUTSIDE events would not reach onTouchEvent.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    private void handlePaymentCallback(Uri uri, String sku, long amount)
    {
        // Any status other than OK is reported as a cancel, carrying the URL's Authority
        // parameter.
        String status = uri.getQueryParameter("Status");
        if(status.equals("OK"))
        {
            String authority = uri.getQueryParameter("Authority");
            // Example: sku "gem", authority "A1" and amount 5000 give
            // {"sku":"gem","authority":"A1","price":"5000"}, with the price as a string.
            String payload = String.format("{\"sku\":\"%1$s\",\"authority\":\"%2$s\",\"price\":\"%3$s\"}",
                    sku, authority, amount);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPurchaseSucceed", payload);
        }
        else
        {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPurchaseCancel", uri.getQueryParameter("Authority"));
        }
    }

    private int handlePaymentStartCallback(String content)
    {
        try {
            JSONObject jsonObject = new JSONObject(content);
            // Authority is read before Status, so it is stored even when the status is not 100. A
            // missing key throws and returns -1.
            _authority = jsonObject.getString("Authority");
            return jsonObject.getInt("Status");

        } catch (JSONException e)
        {
            return -1;
        }
    }

    private void showWebView(Context context, String redirect_url, final String sku, final long amount)
    {
        WebView webView = new WebView(context);
        // Replaces the web_page layout, making the WebView the activity's whole content.
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only a URL whose scheme and host both equal the initialize values counts as the
                // gateway's return. Any other URL loads normally.
                if(!uri.getScheme().equals(_scheme) || !uri.getHost().equals(_host))
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                handlePaymentCallback(uri, sku, amount);
                // The activity closes right after the result is sent, so the callback page itself
                // is never shown.
                finish();
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(redirect_url);
    }

    // The gateway's base address: the system property zarinpal.gateway, else ZarinPal's own.
    private static String gateway()
    {
        return System.getProperty("zarinpal.gateway", "https://www.zarinpal.com");
    }

    private String getPaymentRequestJson(long amount, String merchantId, String callbackUrl, String description)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MerchantID", merchantId);
            jsonObject.put("Amount", amount);
            jsonObject.put("CallbackURL", callbackUrl);
            jsonObject.put("Description", description);
            // Mobile and Email are sent as empty strings rather than left out.
            jsonObject.put("Mobile", "");
            jsonObject.put("Email", "");
            return jsonObject.toString();
        }
        catch (JSONException e)
        {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "PaymentRequestError", e.toString());
            return null;
        }
    }
}
