package com.jalveno.unityzarinpaliap;

import static com.jalveno.unityzarinpaliap.UnityHost.open;
import static com.jalveno.unityzarinpaliap.UnityHost.page;
import static com.jalveno.unityzarinpaliap.UnityHost.received;
import static com.jalveno.unityzarinpaliap.UnityHost.startPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import gateway.PaymentGateway;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {
    private PaymentGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 takes any free port, so the real address is only known from address() after
        // start.
        gateway = PaymentGateway.start(0);
        // The property outlives a test, so resetting it here undoes any test that repointed it.
        System.setProperty("zarinpal.gateway", gateway.address());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private static WebPageActivity linkPurchase() throws Exception {
        return open(startPurchase("m-1", 1, "coins500", "500 coins", 5000));
    }

    /**
     * page returns null when the content view is not a WebView, so this needs a screen that has
     * loaded a page.
     */
    private static boolean follow(WebPageActivity screen, String url) {
        WebView page = page(screen);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void startPurchaseStartsThePaymentScreenWithTheItem() {
        Intent intent = startPurchase("m-1", 1, "coins500", "500 coins", 5000);
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("coins500", intent.getStringExtra("SKU"));
        assertEquals("500 coins", intent.getStringExtra("Description"));
        assertEquals(5000, intent.getLongExtra("Price", 0));
    }

    @Test
    public void paymentLinkPurchaseLoadsTheSkuPage() throws Exception {
        // A payment-link purchase puts the SKU on the link address and asks the gateway for
        // nothing.
        assertEquals("https://zarinp.al/coins500", shadowOf(page(linkPurchase())).getLastLoadedUrl());
    }

    @Test
    public void gatewayPurchaseRequestsPaymentAndLoadsStartPay() throws Exception {
        WebPageActivity screen = open(startPurchase("m-1", 0, "coins500", "500 coins", 5000));
        String url = shadowOf(page(screen)).getLastLoadedUrl();
        String prefix = gateway.address() + "/pg/StartPay/";
        assertTrue(url, url.startsWith(prefix));
        // The Authority is the part after StartPay/, and request returns the body that minted it,
        // so these checks read what the screen sent.
        JSONObject request = gateway.request(url.substring(prefix.length()));
        assertEquals("m-1", request.getString("MerchantID"));
        assertEquals(5000, request.getLong("Amount"));
        // Built from UnityHost's SCHEME and HOST.
        assertEquals("mygame://zarinpal", request.getString("CallbackURL"));
        assertEquals("500 coins", request.getString("Description"));
    }

    @Test
    public void refusedOrFailedPaymentRequestSendsErrorAndCloses() throws Exception {
        WebPageActivity refused = open(startPurchase("", 0, "coins500", "500 coins", 5000));
        assertTrue(refused.isFinishing());
        // Closing the socket frees its port with nothing listening there, so the next request
        // cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("zarinpal.gateway", "http://127.0.0.1:" + socket.getLocalPort());
        }
        WebPageActivity unreachable = open(startPurchase("m-1", 0, "gems", "gems", 100));
        assertTrue(unreachable.isFinishing());
        // With no Authority to report, each error carries the SKU.
        assertEquals(List.of("ZarinpalAndroid.PaymentRequestError(coins500)",
                "ZarinpalAndroid.PaymentRequestError(gems)"), received());
    }

    @Test
    public void paidCallbackSendsSucceedWithPayloadAndCloses() throws Exception {
        WebPageActivity screen = linkPurchase();
        // Status=OK at the callback address counts as paid; the payload carries the price as the
        // string "5000".
        follow(screen, "mygame://zarinpal?Authority=A123&Status=OK");
        assertEquals(List.of("ZarinpalAndroid.OnPurchaseSucceed({\"sku\":\"coins500\",\"authority\":\"A123\",\"price\":\"5000\"})"),
                received());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpaidCallbackCancelsAndOtherAddressesAreLeftToTheWebView() throws Exception {
        WebPageActivity screen = linkPurchase();
        // Neither address is the callback, one for its scheme, one for its host, so no message
        // goes out and the screen stays open.
        follow(screen, "https://zarinp.al/coins500?Status=OK");
        follow(screen, "mygame://elsewhere?Status=OK");
        assertTrue(received().isEmpty());
        assertFalse(screen.isFinishing());
        follow(screen, "mygame://zarinpal?Authority=A123&Status=NOK");
        assertEquals(List.of("ZarinpalAndroid.OnPurchaseCancel(A123)"), received());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backKeyCancelsWithTheGatewayAuthorityAndCloses() throws Exception {
        WebPageActivity screen = open(startPurchase("m-1", 0, "coins500", "500 coins", 5000));
        String url = shadowOf(page(screen)).getLastLoadedUrl();
        // The cancel names the Authority taken from the last path segment of the StartPay address.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("ZarinpalAndroid.OnPurchaseCancel(" + url.substring(url.lastIndexOf('/') + 1) + ")"), received());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void windowTakesMostOfTheDisplayAndIgnoresOutsideTouches() throws Exception {
        WebPageActivity screen = linkPurchase();
        DisplayMetrics display = new DisplayMetrics();
        screen.getWindowManager().getDefaultDisplay().getMetrics(display);
        WindowManager.LayoutParams window = screen.getWindow().getAttributes();
        // The cast truncates: a 480-pixel-wide display gives 480 * .95 = 456.0, so 456.
        assertEquals((int) (display.widthPixels * .95f), window.width);
        assertEquals((int) (display.heightPixels * .9f), window.height);
        // A touch outside the window returns false and leaves the screen open.
        assertFalse(screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)));
        assertFalse(screen.isFinishing());
    }
}
