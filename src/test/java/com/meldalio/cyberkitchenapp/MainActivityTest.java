/*
 * Drives MainActivity under Robolectric as its page and user would. Each test launches it with
 * start(), then calls the page's Android interface, the WebView clients or the key handlers. It
 * then settles the main looper and checks the request types LicenceServer received, the messages
 * printed for the page, preferences, toasts, the clipboard and started intents. Store state goes
 * into BillingClient.PRODUCTS and OWNED before start, and Host empties both after each test.
 */
package com.meldalio.cyberkitchenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the page or its user does, started the way the user starts it. */
public class MainActivityTest extends Host {
    /**
     * The store query returns only products whose sku the app asks for, so products and purchases
     * are added under this sku for the app to find them.
     */
    static final String SKU = "comtelekomcyberkitchenfull";
    static final String INDEX = "file:///android_asset/uiapp/index.html";

    @Test
    public void startShowsThePageKeepsTheClientIdAndAsksThePrice() throws Exception {
        start();
        String clientId = prefs().getString("client_id_key", "");
        assertTrue(clientId.length() > 0);
        assertEquals(INDEX, shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(page());
        assertEquals(View.GONE, activity.findViewById(R.id.customViewContainer).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A launch with no listed product sends the page nothing, not even a price.
        assertTrue(messages.isEmpty());

        BillingClient.PRODUCTS.add(new SkuDetails(SKU, "4,99 €"));
        // A second launch clears requests and messages again, so the list holds only this launch's
        // single price message, while the client id survives in the preferences.
        start();
        assertEquals(clientId, prefs().getString("client_id_key", ""));
        assertEquals(List.of("{action:\"gotprice\", val:\"4,99 €\"}"), messages);
    }

    @Test
    public void loadedGetsTheLicenceStatusShowsTheCacheAndChecksPurchases() throws Exception {
        BillingClient.PRODUCTS.add(new SkuDetails(SKU, "4,99 €"));
        BillingClient.OWNED.add(new Purchase(SKU, "{}", "signature"));
        start();
        // Written after start because prefs() needs the activity; loaded then sends this cache to
        // the page as setrecipes.
        prefs().edit().putString(MainActivity.FULLCONTENT_KEY, "cached recipes").commit();
        page().loaded(true, "5", "1");
        settle();
        // loaded asks for a token first, then for the licence status; the token request carries
        // the client id as its token.
        assertEquals(List.of("get-token", "get-status"), types());
        assertTrue(requests.get(0).startsWith("get-token " + prefs().getString("client_id_key", "") + " "));
        // One price message came at launch and a second after loaded, so the store is queried
        // again.
        assertEquals(2, Collections.frequency(messages, "{action:\"gotprice\", val:\"4,99 €\"}"));
        assertTrue(messages.containsAll(List.of("{action:\"setrecipes\", val:\"cached recipes\", val2:false}",
                "{action:\"incLoads\", val:1}", "{action:\"purchased\", val:true}")));
        // The status answer arrives after the other messages, so its three messages close the
        // list.
        assertEquals(List.of("{action:\"deletelicence\", val:false}", "{action:\"updateLicences\"}",
                "{action:\"loading\", val:false}"), messages.subList(messages.size() - 3, messages.size()));
    }

    @Test
    public void licenceSendsTheCodeCutToLettersAndDigits() throws Exception {
        start();
        // Everything but letters and digits is dropped and case is kept: "AB-12 c\"" becomes
        // AB12c.
        page().licence("AB-12 c\"");
        settle();
        assertEquals(List.of("set-status", "get-status"), types());
        assertTrue(requests.get(0).endsWith(" {\"data\":{\"attributes\":{\"code\":\"AB12c\"}}}"));
        // val2 0 is the anz count of 0 in LicenceServer's set-status answer.
        assertTrue(messages.contains("{action:\"updateDevicesWithCode\", val:false,val2:0}"));
    }

    @Test
    public void unlicenceReleasesThisDevice() throws Exception {
        start();
        page().unlicence();
        settle();
        assertEquals(List.of("unset-status", "get-status"), types());
    }

    @Test
    public void unlicenceAllReleasesEveryDeviceOfTheCode() throws Exception {
        start();
        page().unlicenceAll("AB-12");
        settle();
        assertEquals(List.of("reset-status", "get-status"), types());
        assertTrue(requests.get(0).endsWith("\"code\":\"AB12\"}}}"));
        assertTrue(messages.contains("{action:\"resetLicences\", val:false}"));
    }

    @Test
    public void purchaseSendsTheReceiptOfTheOwnedPurchase() throws Exception {
        BillingClient.PRODUCTS.add(new SkuDetails(SKU, "4,99 €"));
        start();
        // With the product listed but none owned, the store's flow ends as cancelled by the user
        // and the app sends no request.
        page().purchase();
        settle();
        assertTrue(requests.isEmpty());

        String original = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"" + SKU + "\"}";
        // Owning the sku makes the flow end as already owned, which leads the app to send the
        // purchase's receipt.
        BillingClient.OWNED.add(new Purchase(SKU, original, "~~~???"));
        page().purchase();
        settle();
        assertEquals(List.of("get-fullversion"), types());
        // The split is limited to three parts, so the JSON body stays whole even though it follows
        // the type and token after spaces.
        String receipt = new JSONObject(requests.get(0).split(" ", 3)[2])
                .getJSONObject("data").getJSONObject("attributes").getString("areceipt");
        // The receipt is Base64 of a JSON object holding the signature as given and, under data,
        // the original purchase JSON, itself in Base64.
        JSONObject sent = new JSONObject(new String(Base64.getDecoder().decode(receipt), StandardCharsets.UTF_8));
        assertEquals("~~~???", sent.getString("signature"));
        // The MIME decoder skips line breaks that the basic one rejects, so this holds whether or
        // not the app wraps its Base64.
        assertEquals(original, new String(Base64.getMimeDecoder().decode(sent.getString("data")), StandardCharsets.UTF_8));
        assertTrue(messages.containsAll(List.of("{action:\"purchased\", val:true}",
                "{action:\"setrecipes\", val:\"\", val2:false}")));
    }

    @Test
    public void requestRecipesUsesACacheOfMoreThanFiveCharactersElseAsksTheBackend() throws Exception {
        start();
        // Five characters count as no cache: the app asks the backend and stores the recipes of
        // its answer, empty here.
        prefs().edit().putString(MainActivity.FULLCONTENT_KEY, "12345").commit();
        page().requestRecipes();
        settle();
        assertEquals(List.of("get-recipes"), types());
        assertEquals("", prefs().getString(MainActivity.FULLCONTENT_KEY, null));
        assertTrue(messages.contains("{action:\"setrecipes\", val:\"\", val2:false}"));

        requests.clear();
        // Six characters are enough: the cache goes straight to the page and nothing is sent.
        prefs().edit().putString(MainActivity.FULLCONTENT_KEY, "123456").commit();
        page().requestRecipes();
        settle();
        assertTrue(requests.isEmpty());
        assertTrue(messages.contains("{action:\"setrecipes\", val:\"123456\", val2:false}"));
    }

    @Test
    public void showToast() throws Exception {
        start();
        page().showToast("Copied");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveDataKeepsThePagesData() throws Exception {
        start();
        page().saveData("{\"loads\":3}");
        assertEquals("{\"loads\":3}", prefs().getString("data", null));
    }

    @Test
    public void copytoclipboard() throws Exception {
        start();
        page().copytoclipboard("Pancakes");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("Pancakes", clip.getItemAt(0).getText().toString());
        // The clip's label comes from the app's string resource, not from the copied text.
        assertEquals(activity.getString(R.string.isbn_clipboard_label), clip.getDescription().getLabel().toString());
    }

    @Test
    public void reloadLoadsThePageAgain() throws Exception {
        start();
        // Loading another page first makes the check below prove that reload loaded the index; the
        // toast echoes the argument.
        webView().loadUrl("about:blank");
        page().reload("true");
        settle();
        assertEquals(INDEX, shadowOf(webView()).getLastLoadedUrl());
        assertEquals("reloading true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSharesTheText() throws Exception {
        start();
        // The chooser carries the title, and the wrapped send intent carries the text as plain
        // text under a fixed subject.
        page().export("Share", "recipes.txt", "Pancakes");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("CYBER KITCHEN", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Pancakes", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenMailTheBrowserOrThePage() throws Exception {
        start();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A mailto link becomes a send intent: the address goes to EMAIL, body to TEXT and cc to
        // CC, and true keeps the link out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "mailto:help@x.example?body=Hi&cc=cc@x.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"cc@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // Web links of any host open a view intent with the same URL.
        for (String url : List.of("https://www.amazon.de/dp/1", "https://other.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView(), url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        assertTrue(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/uiapp/help.html"));
        assertEquals("file:///android_asset/uiapp/help.html", shadowOf(webView()).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checks on, starting an intent no activity resolves throws
        // ActivityNotFoundException; the link must still be consumed without that error escaping
        // the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "https://other.example/"));
    }

    @Test
    public void backKeyShowsTheBarsElseGoesBack() throws Exception {
        start();
        View decor = activity.getWindow().getDecorView();
        int bars = decor.getSystemUiVisibility();
        // Showing a custom view changes the bars, and the first back restores the visibility saved
        // before it instead of going back.
        shadowOf(webView()).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(bars, decor.getSystemUiVisibility());
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());

        shadowOf(webView()).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        // On the first page back leaves the app, and a volume key is left to the system.
        shadowOf(webView()).setCanGoBack(false);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back goes through dispatchKeyEvent as a down then an up, the pair Android's default back
        // handling acts on; with no history it finishes the activity.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsInTheBlackContainer() throws Exception {
        start();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, webView().getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);

        // Hiding calls the callback given with the view, hides the container and shows the WebView
        // again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void readJsonPrintsTheBook() throws Exception {
        start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swaps Host's capturing stream for a buffer, so the printed lines reach neither the
        // message list nor the console.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            activity.readJson("{\"id\":\"b1\",\"language\":\"de\",\"edition\":\"2\",\"author\":\"Ann\",\"chapters\":[]}");
        } finally {
            // Restored in finally so Host captures later output again, even when readJson throws.
            System.setOut(out);
        }
        // Only id, language, edition and author are printed, one per line; an empty chapter list
        // adds nothing.
        assertEquals("b1\nde\n2\nAnn\n", printed.toString(StandardCharsets.UTF_8));
    }
}
