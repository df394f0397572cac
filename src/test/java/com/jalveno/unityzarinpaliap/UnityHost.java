package com.jalveno.unityzarinpaliap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import gateway.PaymentGateway;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays Unity's part in one purchase and prints what the screen loads and what the game receives.
// mvn -q test -Dtest=UnityHost -Dtype=1 -Dsku=coins500 -Dprice=5000 [-Dmerchant=.. -Ddescription=..]
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static final String SCHEME = "mygame";
    static final String HOST = "zarinpal";

    // Unity's calls from the game's activity; returns the Intent that startPurchase started.
    static Intent startPurchase(String merchantId, int type, String sku, String description, long price) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        WebPageActivity.initialize(merchantId, SCHEME, HOST, type);
        WebPageActivity.startPurchase(sku, description, price);
        return shadowOf(game).getNextStartedActivity();
    }

    // Opens the started screen, as Android would, and waits (at most 10 s) for a page or for it to close.
    static WebPageActivity open(Intent intent) throws InterruptedException {
        WebPageActivity screen = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && page(screen) == null && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    static WebView page(Activity screen) {
        View view = shadowOf(screen).getContentView();
        return view instanceof WebView ? (WebView) view : null;
    }

    // The messages the game received, in order.
    static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void play() throws Exception {
        int type = Integer.getInteger("type", 1);
        PaymentGateway gateway = type == 1 ? null : PaymentGateway.start(0);
        if (gateway != null) {
            System.setProperty("zarinpal.gateway", gateway.address());
        }
        WebPageActivity screen = open(startPurchase(System.getProperty("merchant", "sample-merchant"), type,
                System.getProperty("sku", "coins500"), System.getProperty("description", "500 coins"),
                Long.getLong("price", 5000)));
        WebView page = page(screen);
        if (page != null) {
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("Screen loaded: " + url);
            if (gateway != null) { // the browser's part: the payment page's answer goes to the WebViewClient
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
            }
        }
        for (String message : received()) {
            System.out.println("Game received: " + message);
        }
        System.out.println("Screen closed: " + screen.isFinishing());
        if (gateway != null) {
            gateway.stop();
        }
    }
}
