package com.meldalio.cyberkitchenapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import backend.LicenceServer;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Android's part for the tests and the start: MainActivity launched as Android launches it, Api
 * pointed at the backend stand-in on this machine, the requests it got ("Type Token body") and
 * the messages the app sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String MESSAGE = "chromium SendMessageToUI ";
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** A test's own answer to the next request, in place of the stand-in's. */
    static volatile HttpHandler answer;

    static {
        try {
            HttpHandler standIn = new LicenceServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestHeaders().getFirst("Type") + " "
                        + exchange.getRequestHeaders().getFirst("Token") + " " + body);
                HttpHandler handler = answer != null ? answer : standIn;
                answer = null;
                handler.handle(exchange);
            });
            server.start();
            System.setProperty("cyberkitchen.api", "http://127.0.0.1:" + server.getAddress().getPort());
            PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public void write(int b) {
                    out.write(b);
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    String text = line.toString(StandardCharsets.UTF_8);
                    if (text.startsWith(MESSAGE)) messages.add(text.substring(MESSAGE.length()));
                    line.reset();
                }
            }, true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    MainActivity activity;

    void start() throws Exception {
        // Api's state outlives an activity; each launch here makes a new client id, which sends
        // itself as the token until the first answer.
        java.lang.reflect.Field token = Api.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, "");
        Api.isLoading = false;
        requests.clear();
        messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    UiAppInterface page() {
        return (UiAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    /** Runs the main looper until every request has been answered and handled. */
    static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Api.client.dispatcher().runningCallsCount() == 0) break;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> types() {
        List<String> types = new ArrayList<>();
        for (String request : new ArrayList<>(requests)) types.add(request.split(" ")[0]);
        return types;
    }

    SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @After
    public void emptyStore() {
        BillingClient.PRODUCTS.clear();
        BillingClient.OWNED.clear();
    }
}
