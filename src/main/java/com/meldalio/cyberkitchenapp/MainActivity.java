/*
 * Hosts a web UI bundled in the app's assets inside a WebView and connects it to native code. Page
 * scripts call Java through UiAppInterface, which is registered as "Android". Java replies by
 * running App.FromNative(...) with an object literal. onCreate prepares the WebView and a stored
 * random client id for Api, then opens a Play Billing connection that looks up the in-app product
 * and its price. When the page reports it has loaded, UILoaded starts token and status requests,
 * shows cached recipes, and checks owned purchases, whose signed data goes to
 * Api.TryToLoadFullContent. Full-screen video replaces the WebView with a container and hides the
 * system bars.
 */
package com.meldalio.cyberkitchenapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {


    /**
     * Holds the raw body of the last response read by GetClass.makeHttpRequest. The field is
     * static, so every instance shares it.
     */
    public static String json = "";

    /**
     * Preferences key under which ApiGotRecipes stores the recipes string. UILoaded and
     * UiAppInterface.requestRecipes read it back as a cache.
     */
    public static String FULLCONTENT_KEY="fulldata_20181008";

    private WebView mWebView;
    private CustomWebViewClient mWebViewClient;
    private CustomWebChromeClient mWebChromeClient;

    /**
     * Holds the page's full-screen view while the WebView is hidden. mCustomView is non-null only
     * while such a view is shown.
     */
    private FrameLayout customViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Values the page reports through UILoaded; APIGotStatus reads them.
     */
    class AppState { public boolean isPro=false; public int days=0; public int logins=0;}
    private AppState appState = new AppState();

    /**
     * Entry page of the bundled UI, loaded in onCreate and again by Reload.
     */
    private String __url="file:///android_asset/uiapp/index.html";


    /**
     * Decor-view system UI flags captured in onCreate. showSystemUI restores them, and onKeyDown
     * compares against them to tell whether the bars are currently hidden.
     */
    private int systemUiVisible = 0;


    /**
     * When non-empty, Purchase buys this SKU instead of the one found by the billing query.
     */
    String testsku = "";


    /**
     * Background task whose doInBackground does nothing. makeHttpRequest blocks on network I/O, so
     * it has to be called off the main thread.
     */
    private class GetClass extends AsyncTask<String, Void, Void> {
        private final Context context;
        public GetClass(Context ctx) { context = ctx; }

        @Override protected void onPreExecute() {  }

        @Override protected Void doInBackground(String... params)
        {
            return null;
        }

        /**
         * q comes from an empty Uri.Builder, so it stays "" unless getEncodedQuery returns
         * something. A GET then requests url + "?", and any other method writes q as a JSON-typed
         * body. Response lines are joined with "\n", stored in json and parsed. Any exception is
         * logged and null is returned, so callers must check for null.
         */
        public JSONObject makeHttpRequest(String url, String method) {
            try {
                Uri.Builder builder = new Uri.Builder();
                String q  = "";
                if (builder.build().getEncodedQuery() != null) q = builder.build().getEncodedQuery();
                HttpURLConnection urlConnection;

                if ("GET".equals(method)) {
                    url = url + "?" + q;
                    URL obj = new URL(url);
                    urlConnection = (HttpURLConnection) obj.openConnection();
                    urlConnection.setRequestMethod(method);
                } else {
                    URL obj = new URL(url);
                    urlConnection = (HttpURLConnection) obj.openConnection();
                    urlConnection.setRequestMethod(method);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(q.getBytes().length));
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(q.getBytes());
                }

                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String tmp;
                while ((tmp = r.readLine()) != null) {
                    response.append(tmp + "\n");
                }
                in.close();
                // Stored before parsing, so json keeps the text even when it is not valid JSON.
                json = response.toString();
                return new JSONObject(json);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (Exception e) {
                Log.e("Exception", "Error parsing data " + e.toString());
            }
            return null;
        }
    }

    /**
     * Prints four string fields and fetches the chapters array. A missing field or a parse error
     * is swallowed by the empty catch, which skips every print after the failing one.
     */
    public void readJson(String j) {
        try {
            JSONObject jobj = new JSONObject(j);
            String id = jobj.getString("id");
            System.out.println(id);
            String l = jobj.getString("language");
            System.out.println(l);
            String ed = jobj.getString("edition");
            System.out.println(ed);
            String ath = jobj.getString("author");
            System.out.println(ath);

            JSONArray chapters_jobj = (JSONArray) jobj.get("chapters");

        } catch (Exception e) {

        }
    }



    /**
     * Posts to the WebView's thread so it can be called from the JavaScript bridge thread. force
     * is not read; the entry page is always reloaded.
     */
    public void Reload(boolean force) {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl(__url);
            }
        });

    }

    /**
     * _msg is inserted unquoted as a JavaScript expression, so callers pass an object literal such
     * as {action:"loading", val:false}. Posting keeps loadUrl on the UI thread, because some
     * callers are reached from the bridge thread through UILoaded.
     */
    public void SendMessageToUI(final String _msg) {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                System.out.println("chromium SendMessageToUI "+_msg);
                String cmd = "javascript:App.FromNative(" + _msg + ");";
                mWebView.loadUrl(cmd);
            }
        });
    }


    /**
     * Swaps the WebView for the page's full-screen view and back. Landscape is forced while the
     * view is shown and portrait afterwards.
     */
    class CustomWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Delegates to the two-argument form, which always forces landscape, so
            // requestedOrientation is ignored.
            onShowCustomView(view,callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one custom view may be shown at a time; a second request is declined by
            // reporting it hidden at once.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);


            // These Window colour setters exist only from API level 21.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            customViewContainer.setBackgroundResource(R.color.black);


            // Kept so onHideCustomView can tell the WebView the view was dismissed.
            customViewCallback = callback;
            hideSystemUI();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on first use and reused for later video loads.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        private Bitmap mDefaultVideoPoster;

        @Override
        public void onHideCustomView() {
            // Bars and portrait orientation are restored before the null check, so this happens
            // even when no custom view is tracked.
            showSystemUI();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            super.onHideCustomView();
            if (mCustomView == null)
                return;

            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // Notifies the WebView before mCustomView is cleared. The next onShowCustomView is
            // accepted only once the field is null again.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }

    /**
     * Keeps default URL handling. onCreate installs it and then replaces it with an anonymous
     * client.
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();

        setContentView(R.layout.activity_main);




        // Captured before any flags change, so it is the baseline for showSystemUI and onKeyDown.
        systemUiVisible = getWindow().getDecorView().getSystemUiVisibility();
        showSystemUI();





        // The id is a random UUID joined to the device model. The random default is used only when
        // nothing is stored, and writing it back keeps the id stable across launches.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        String client_id = settings.getString("client_id_key", UUID.randomUUID().toString()+"_"+Build.MODEL);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("client_id_key", client_id);
        editor.commit();

        // Api receives the context and client id before the page is loaded, since page calls are
        // forwarded to Api.
        Api.SetContext(this);
        Api.SetClientId(client_id);

        customViewContainer = findViewById(R.id.customViewContainer);
        customViewContainer.setVisibility(View.GONE);
        mWebView = findViewById(R.id.webView);

        mWebViewClient = new CustomWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        // Clears cache and history on every start, so the bundled page is loaded afresh.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        mWebChromeClient = new CustomWebChromeClient();

        mWebView.setWebChromeClient(mWebChromeClient);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Exposes UiAppInterface to page scripts as window.Android; scripts can call only its
        // @JavascriptInterface methods.
        mWebView.addJavascriptInterface(new UiAppInterface(this), "Android");

        mWebView.loadUrl(__url);



        // Replaces mWebViewClient, so this client handles all navigation. mailto links open an
        // email intent and reload the page, and two https prefixes go to an external viewer. Pages
        // under the bundled uiapp folder stay in the WebView, and any other URL also opens
        // externally. Every branch returns true, so the WebView never navigates on its own.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(view.getContext(), mt.getTo(), "Cyber kitchen App Hilfe", mt.getBody(), mt.getCc());
                    view.getContext().startActivity(i);
                    view.reload();
                    return true;
                } else if (url != null && (url.startsWith("https://www.telekom") || url.startsWith("https://www.amazon"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url != null && url.startsWith("file:///android_asset/uiapp/")) {
                    // Loaded explicitly because returning true suppresses the WebView's own
                    // navigation.
                    view.loadUrl(url);
                } else if (url != null) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // A URL that no installed app can handle is only logged.
                        Log.e("WebView", "No activity for " + url);
                    }
                }
                return true;
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Starts the asynchronous billing connection that fills iapProduct and reports the price.
        connectToPlayStore();
    }


    /**
     * Builds an ACTION_SEND intent typed message/rfc822, so email apps offer to handle it. The
     * address and cc go into one-element arrays because those extras take String arrays; a null cc
     * leaves EXTRA_CC null.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
         String[] addresses = new String[1];
        addresses[0]=address;
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");

        return intent;
    }




    /**
     * Follows a received token with a status request.
     */
    public void APIGotToken() {
        Log.d("Main.APIGotStatusToken","");
        Api.GetStatus();
    }

    /**
     * Sends three messages in order: set or delete the licence according to licensed, then
     * updateLicences, then loading:false to end the page's loading state.
     */
    public void APIGotStatus(boolean licensed) {
        Log.d("Main.APIGotStatus",""+licensed);

        if (!licensed && appState.isPro && appState.days>3 && appState.logins<=50) {
            licensed = false;
        }

        if (licensed) {
            SendMessageToUI("{action:\"setlicence\", val:"+licensed+"}");
        } else {
            SendMessageToUI("{action:\"deletelicence\", val:"+licensed+"}");
        }

        SendMessageToUI("{action:\"updateLicences\"}");

        SendMessageToUI("{action:\"loading\", val:false}");

    }

    /**
     * On success, recipes are also requested. The page always gets ok as val and anz as val2, and
     * status is refreshed either way.
     */
    public void APISetStatus(boolean ok,int anz) {
        Log.d("Main.APISetStatus", ok+" anz:"+anz);
        if(ok) {
            Api.GetRecipes();
        }
        SendMessageToUI("{action:\"updateDevicesWithCode\", val:"+ok+",val2:"+anz +"}");
        Api.GetStatus();
    }

    public void APIUnsetStatus(boolean ok) {
        Log.d("Main.APIUnsetStatus", ""+ok );
        Api.GetStatus();
    }

    /**
     * Tells the page the reset result, then refreshes the status.
     */
    public void APIResetStatus(boolean ok) {
        Log.d("Main.APIResetStatus",""+ok);
        SendMessageToUI("{action:\"resetLicences\", val:"+ok+"}");
        Api.GetStatus();
    }

    /**
     * Marks the purchase active in the page, then stores and forwards the recipes. ok is passed as
     * partial, so ok=true yields val2:false.
     */
    public void ApiGotFullContent(boolean ok, String recipes) {

        //not partial anymore
        SendMessageToUI("{action:\"purchased\", val:true}");

        ApiGotRecipes(recipes, ok);

    }

    /**
     * Caches recipes under FULLCONTENT_KEY and sends them inside a double-quoted JavaScript
     * string, so the text must not hold unescaped quotes or line breaks. val2 inverts partial:
     * partial=true sends val2:false.
     */
    public void ApiGotRecipes(String recipes, boolean partial) {

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);


        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FULLCONTENT_KEY,recipes);
        // commit writes synchronously, so the cache is saved before the page is told.
        editor.commit();
        SendMessageToUI("{action:\"setrecipes\", val:\""+recipes+"\", val2:"+(partial?"false":"true")+"}");

    }


    /**
     * Called through UiAppInterface.loaded. It records the page state and starts token and status
     * requests. Cached recipes are shown without waiting, the page's load counter is incremented,
     * and a price Api already holds is passed back to Api.GotPrice. Finally it checks for existing
     * purchases.
     */
    public void UILoaded(boolean isPro, int days, int loginstatus) {
        Log.d("UILoaded",isPro+" "+days+" "+loginstatus);

        appState.isPro = isPro;
        appState.days = days;
        appState.logins = loginstatus;

        Api.GetToken();
        Api.GetStatus();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // Defaults to "". The length check below treats that, and any value of five characters or
        // fewer, as no cache.
        String cachedata = settings.getString(FULLCONTENT_KEY,"" );

        // show cached recipes right away
        if(cachedata.length()>5) {
            ApiGotRecipes(cachedata, true);
        }

        SendMessageToUI("{action:\"incLoads\", val:1}");


        if(Api.LastPrice.length()>0) {
            Api.GotPrice(Api.LastPrice);
        }

        checkIfAlreadyPurchased();
    }



    /**
     * Immersive mode with status and navigation bars hidden and a stable layout, used while a
     * full-screen view is shown.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

    }

    /**
     * Restores the flags captured in onCreate rather than clearing them.
     */
    private void showSystemUI() {

        getWindow().getDecorView().setSystemUiVisibility(systemUiVisible);
    }

    /**
     * While the flags differ from the baseline, any key restores the bars and is consumed.
     * Otherwise Back walks WebView history first and falls back to default handling only when
     * there is no history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int uiv = getWindow().getDecorView().getSystemUiVisibility();
        if (uiv != systemUiVisible) {
            showSystemUI();
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

    }




    /**
     * Needs either testsku or the iapProduct found by the billing query. Without testsku, calls
     * made before that query answers do nothing. The result arrives in onPurchasesUpdated.
     */
    public void Purchase() {

        if (testsku.length() == 0 && iapProduct == null) return;
        String sku = testsku.length() > 0 ? testsku : iapProduct.getSku();

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(this, flowParams);
    }


    /**
     * Set in connectToPlayStore when the product details arrive; null until then.
     */
    private SkuDetails iapProduct;

    /**
     * Rebuilt by both connectToPlayStore and checkIfAlreadyPurchased. The callbacks read this
     * field, so they use whichever client was assigned last.
     */
    private BillingClient mBillingClient;

    /**
     * Connects asynchronously. Once setup returns OK, it queries the one in-app product. On a
     * match, the formatted price goes to Api.GotPrice and the details are kept for Purchase. A
     * disconnect has no handling.
     */
    void connectToPlayStore() {

        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {

                    List<String> skuList = new ArrayList<> ();
                    skuList.add("comtelekomcyberkitchenfull");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                                {
                                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {



                                        for (SkuDetails sku : skuDetailsList) {
                                            // Exceptions are swallowed per item, so one bad entry
                                            // does not stop the loop.
                                            try {
                                                String p_sku = sku.getSku();
                                                String price = sku.getPrice();
                                                if ("comtelekomcyberkitchenfull".equals(p_sku)) {
                                                    Api.GotPrice(price);
                                                    iapProduct=sku;
                                                }
                                            } catch (Exception e) {

                                            }
                                        }

                                    }
                                }
                            });
                }



            }
            @Override
            public void onBillingServiceDisconnected() {


            }
        });
    }


    /**
     * Builds a fresh client and queries the product details after setup. The response code and
     * list are not read; the callback then lists owned in-app purchases from the client. For the
     * product's purchase, it passes the signature and the Base64 of the UTF-8 original JSON to
     * Api.TryToLoadFullContent.
     */
    void checkIfAlreadyPurchased() {

        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {

                    List<String> skuList = new ArrayList<> ();
                    skuList.add("comtelekomcyberkitchenfull");


                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);


                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                                {

                                    Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                    List<Purchase> pls = purchases.getPurchasesList();

                                    if (pls != null) {
                                        for (Purchase purch : pls) {
                                            try {
                                                if (purch.getSku().equals("comtelekomcyberkitchenfull")) {

                                                    // Base64.DEFAULT inserts line breaks, so data can
                                                    // span several lines.
                                                    String data = Base64.encodeToString(purch.getOriginalJson().getBytes("UTF-8"), Base64.DEFAULT);

                                                    String signatur = purch.getSignature();
                                                    Api.TryToLoadFullContent(signatur, data);
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                            }
                    });


                }



            }
            @Override
            public void onBillingServiceDisconnected() {


            }
        });
    }


    /**
     * A successful purchase and an already-owned response both lead to checkIfAlreadyPurchased,
     * which reloads the full content from the purchase list. Any other response code is ignored.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                }

                checkIfAlreadyPurchased();
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                checkIfAlreadyPurchased();
            }

    }
}
