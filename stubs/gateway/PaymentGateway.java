// Stand-in for the ZarinPal payment gateway, a billing service that is not rebuilt: a small server on
// 127.0.0.1 for PaymentRequest.json and StartPay. Its payment page answers unpaid, always.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentGateway {
    private static final AtomicLong counter = new AtomicLong();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    // Starts the stand-in on this port of 127.0.0.1 (0 = any free one).
    public static PaymentGateway start(int port) throws IOException {
        return new PaymentGateway(port);
    }

    private PaymentGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pg/rest/WebGate/PaymentRequest.json", this::paymentRequest);
        server.createContext("/pg/StartPay/", this::startPay);
        server.start();
    }

    // The base address to point the setting zarinpal.gateway at.
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The PaymentRequest that minted this Authority, or null.
    public JSONObject request(String authority) {
        return requests.get(authority);
    }

    public void stop() {
        server.stop(0);
    }

    private void paymentRequest(HttpExchange exchange) throws IOException {
        int status = -1;
        String authority = "";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!request.optString("MerchantID").isEmpty() && !request.optString("CallbackURL").isEmpty()
                    && request.optLong("Amount") > 0) {
                authority = String.format("A%019d%016d", System.currentTimeMillis(), counter.incrementAndGet());
                requests.put(authority, request);
                status = 100;
            }
        } catch (JSONException e) {
            // an unreadable request is refused: Status -1
        }
        byte[] body = String.format("{\"Status\":%d,\"Authority\":\"%s\"}", status, authority).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void startPay(HttpExchange exchange) throws IOException {
        String authority = exchange.getRequestURI().getPath().substring("/pg/StartPay/".length());
        JSONObject request = requests.get(authority);
        if (request == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Location",
                    request.optString("CallbackURL") + "?Authority=" + authority + "&Status=NOK");
            exchange.sendResponseHeaders(302, -1);
        }
        exchange.close();
    }
}
