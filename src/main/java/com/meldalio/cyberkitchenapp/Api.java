/*
 * Sends the app's JSON POST requests to a backend over OkHttp and routes each reply back into
 * MainActivity. Public wrappers call SendRequest, which builds a body, has CreateRequest pick the
 * URL path and headers, and enqueues the call. The callback parses the data object, stores its
 * token for the next request's Token header, maps its type back to an Action and calls the
 * matching MainActivity method. State is static and shared: the activity set by SetContext, the
 * token, the client id, and an isLoading flag that allows one request in flight. Full-content and
 * recipe replies are cached in the activity's private preferences, which TryToLoadFullContent
 * reads first.
 */
package com.meldalio.cyberkitchenapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    /**
     * Becomes a path segment of the API URL built in the static block, giving a path such as
     * "/_014/api".
     */
    public static String APPVERSION = "_014";
    private static String apiurl ="http://backend.example/apidev";
    /**
     * Sent as the Clientid header, and used as the Token header until a reply supplies a token;
     * SetClientId replaces it.
     */
    private static String client_id = "android_instance01234560";
    /**
     * Empty until CreateRequest or SetClientId fills it with client_id; after that, each parsed
     * reply overwrites it with data.token.
     */
    private static String token="";

    private static String userAgent = "__ANDROID__";
        /**
         * Set by SetContext. Most callbacks check it for null, but GotPrice, TryToLoadFullContent
         * and the recipe reply use it directly, so it must be set before those run.
         */
        private static MainActivity CONTEXT;
    private static MediaType mediaType = MediaType.parse("application/json");

    /**
     * CreateRequest maps each kind to a URL path and Type header, and a reply's type string is
     * mapped back to it. _DEFAULT has no mapping, so it goes to the "debug" path with an empty
     * Type, and an unrecognised reply type leads to no callback.
     */
    static enum Action {
        GET_TOKEN,
        GET_STATUS,
        SET_STATUS,
        RESET_STATUS,
        UNSET_STATUS,
        GET_FULLVERSION,
        GET_RECIPES,
        _DEFAULT
    }



    /**
     * True from the moment SendRequest accepts a call until its callback finishes. It is volatile
     * because OkHttp callback threads clear it while other threads read it.
     */
    static volatile boolean isLoading = false;
    static OkHttpClient client = new OkHttpClient();
    public static String LastPrice = "";

    /**
     * Stores the price and forwards it to the UI as a message such as {action:"gotprice",
     * val:"1.99"}.
     */
    public static void GotPrice(String price) {
        LastPrice = price;
        CONTEXT.SendMessageToUI("{action:\"gotprice\", val:\"" + LastPrice + "\"}");
    }

    public static void SetContext(MainActivity c) {
        CONTEXT = c;
    }



    /**
     * Passes an empty value, which only matters for SET_STATUS, RESET_STATUS and GET_FULLVERSION.
     */
    public static void SendRequest(final Action action) { SendRequest(action, ""); }

    /**
     * The synchronized check of isLoading lets only one request be in flight. A call made while
     * one is pending returns at once and is not queued, so the caller gets no callback for it.
     */
    public static synchronized void SendRequest(final Action action, String val) {
        if (isLoading) return;
        isLoading = true;
        if (CONTEXT != null) CONTEXT.SendMessageToUI("{action:\"loading\", val:true}");

        // Default body for actions that send no value.
        String jsonValue = "{\"data\":{}}";
        // Anything but ASCII letters and digits (and Base64's +/= in a receipt) is removed, so the
        // value cannot end the JSON string early; for example "ab-12" is sent as "ab12".
        if ((action == Action.SET_STATUS) || (action == Action.RESET_STATUS))
            jsonValue = "{\"data\":{\"attributes\":{\"code\":\"" +val.replaceAll("[^A-Za-z0-9]", "") +"\"}}}";
        else if (action == Action.GET_FULLVERSION)
            jsonValue = "{\"data\":{\"attributes\":{\"areceipt\":\"" + val.replaceAll("[^A-Za-z0-9+/=]", "") + "\"}}}";


        RequestBody body = RequestBody.create(mediaType, jsonValue );
        Request request = CreateRequest(action,body);

        // enqueue returns immediately, and the callbacks run later on an OkHttp worker thread, so
        // the MainActivity methods below are called off the main thread.
        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, only the flag and the UI's loading indicator are reset; no
                // action-specific callback runs.
                e.printStackTrace();
                isLoading = false;
                if (CONTEXT != null) CONTEXT.SendMessageToUI("{action:\"loading\", val:false}");
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the response body on every path, including the
                // throw below.
                try (ResponseBody responseBody = response.body()) {
                    // A non-2xx status becomes an IOException, so the catch at the end resets the
                    // loading state just as it does for a parse error.
                    if (!response.isSuccessful()) {
                        isLoading = false;
                        throw new IOException("Unexpected code " + response);
                    }

                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    String json = responseBody.string();
                    JSONObject obj = new JSONObject(json);
                    obj = obj.getJSONObject("data");
                    // The token from every successful reply is stored and sent in the Token header
                    // of the next request.
                    token = obj.getString("token");
                    String type = obj.getString("type");
                    String content = obj.getJSONObject("attributes").getString("msg");

                    // anz is optional and stays "-1" when attributes has no anz string.
                    String anz = "-1";
                    try {
                        anz = obj.getJSONObject("attributes").getString("anz");
                    } catch (Exception e) {

                    }

                    // The reply's type, not the action that was sent, decides which callback runs.
                    // These strings match the ones CreateRequest puts in the Type header.
                    Action responseAction = Api.Action._DEFAULT;
                    if (type.equals("get-token")) responseAction = Api.Action.GET_TOKEN;
                    else if (type.equals("get-status")) responseAction = Api.Action.GET_STATUS;
                    else if (type.equals("set-status")) responseAction = Api.Action.SET_STATUS;
                    else if (type.equals("unset-status")) responseAction = Api.Action.UNSET_STATUS;
                    else if (type.equals("reset-status")) responseAction = Api.Action.RESET_STATUS;
                    else if (type.equals("get-fullversion")) responseAction = Api.Action.GET_FULLVERSION;
                    else if (type.equals("get-recipes")) responseAction = Action.GET_RECIPES;
                    // The flag is cleared before the callbacks below, so a callback may start a
                    // new request.
                    isLoading = false;
                    // result keeps -1000 when attributes.result is missing or not an integer, so
                    // every comparison with 1 or 2 below is false. For example, a boolean true
                    // result gives APIGotStatus(false).
                    int result = -1000;
                    try {
                        result = obj.getJSONObject("attributes").getInt("result");
                    } catch (JSONException e) {
                        try {
                            obj.getJSONObject("attributes").getBoolean("result");

                        } catch (JSONException e2) {

                        }
                    }

                    if (responseAction == Api.Action.GET_TOKEN) {
                        if (CONTEXT != null) CONTEXT.APIGotToken();
                    } else if (responseAction == Api.Action.GET_STATUS) {
                        // Status and content replies use 2 as the positive result, while set,
                        // unset and reset replies use 1.
                        if (CONTEXT != null) CONTEXT.APIGotStatus(result == 2);
                    } else if (responseAction == Api.Action.SET_STATUS) {
                        // A reply without anz reaches APISetStatus with -1.
                        int anzi = Integer.parseInt(anz);
                        if (CONTEXT != null) CONTEXT.APISetStatus(result == 1, anzi);
                    } else if (responseAction == Api.Action.UNSET_STATUS) {
                        if (CONTEXT != null) CONTEXT.APIUnsetStatus(result == 1);
                    } else if (responseAction == Api.Action.RESET_STATUS) {
                        if (CONTEXT != null) CONTEXT.APIResetStatus(result == 1);
                    } else if (responseAction == Action.GET_RECIPES) {
                        // A result of 2 caches the content under FULLCONTENT_KEY. Any other result
                        // stores an empty string, which TryToLoadFullContent then treats as no
                        // cache.
                        if (result ==2) {
                          SharedPreferences.Editor editor = CONTEXT.getPreferences(Context.MODE_PRIVATE).edit();
                            editor.putString(MainActivity.FULLCONTENT_KEY, content);
                            // commit writes synchronously, so the cache is stored before the
                            // activity callback runs.
                            editor.commit();
                            CONTEXT.ApiGotRecipes(content, true);
                        } else {
                            SharedPreferences.Editor editor = CONTEXT.getPreferences(Context.MODE_PRIVATE).edit();
                            editor.putString(MainActivity.FULLCONTENT_KEY, "");
                            editor.commit();
                            CONTEXT.ApiGotRecipes("", true);
                        }



                    } else if (responseAction == Api.Action.GET_FULLVERSION) {
                        if (CONTEXT != null) {
                             Log.d("API", responseAction + "\t" + result);

                            if (result ==2) {
                                SharedPreferences.Editor editor = CONTEXT.getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putString(MainActivity.FULLCONTENT_KEY, content);
                                editor.commit();
                                CONTEXT.ApiGotFullContent(result==2, content);
                            } else {
                                SharedPreferences.Editor editor = CONTEXT.getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putString(MainActivity.FULLCONTENT_KEY, "");
                                editor.commit();
                                CONTEXT.ApiGotFullContent(true, "");
                            }


                        }
                    }
                } catch (JSONException | IOException e) {
                    // Parse errors and the non-2xx exception both end here, and the loading
                    // message lets the UI clear its indicator.
                    e.printStackTrace();
                    isLoading = false;
                    if (CONTEXT != null) CONTEXT.SendMessageToUI("{action:\"loading\", val:false}");
                }
            }
        });
    }



    /**
     * A stored value of five characters or fewer, including the empty string written after a
     * failed reply, counts as no cache. In that case the receipt is sent, and the reply reaches
     * ApiGotFullContent through SendRequest's callback.
     */
    public static void TryToLoadFullContent(String signature, String signedData) {
        // use the cached full content if there is one
        String fullversionpw = CONTEXT.getPreferences(Context.MODE_PRIVATE).getString(MainActivity.FULLCONTENT_KEY, "");
        if (fullversionpw.length() > 5) {
            CONTEXT.ApiGotFullContent(true, fullversionpw);
            return;
        }

        //construct the google data
        String googleData = "";

        try {
            // The JSON is Base64 encoded before it is sent, and SendRequest then removes the line
            // breaks.
            googleData = "{\"signature\":\"" + signature + "\", \"data\":\"" + signedData + "\"}";
            byte[] data = googleData.getBytes("UTF-8");
            // Apart from line breaks, the encoded text contains only letters, digits, +, / and =,
            // so SendRequest's filter removes nothing else.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            SendRequest(Action.GET_FULLVERSION, base64); //call ApiGotFullContent if we got fullcontent when back
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



    }


    /**
     * Named entry points for each action. SetStatus and ResetStatus pass their code as the value.
     */
    public static void GetRecipes() {
        SendRequest(Action.GET_RECIPES);
    }
    public static void GetToken() {

        SendRequest(Action.GET_TOKEN);
    }
    public static void GetStatus() {
        SendRequest(Action.GET_STATUS);
    }
    public static void SetStatus(String code) {
        SendRequest(Action.SET_STATUS, code);
    }
    public static void UnsetStatus() {
        SendRequest(Action.UNSET_STATUS);
    }
    public static void ResetStatus(String code) {
        SendRequest(Action.RESET_STATUS, code);
    }

    private static Request CreateRequest(Action action, RequestBody body) {
        String method = "debug";
        String type = "";
        if (action == Action.GET_TOKEN) {
            method="token";
            type="get-token";
        }
        else if (action == Action.GET_STATUS) {
            method="clientStatus";
            type="get-status";
        }
        else if (action == Action.SET_STATUS) {
            method="clientStatus";
            type="set-status";
        }
        else if (action == Action.UNSET_STATUS) {
            method="clientStatus";
            type="unset-status";
        }
        else if (action == Action.RESET_STATUS) {
            method="clientStatus";
            type="reset-status";
        }
        else if (action == Action.GET_FULLVERSION) {
            method="clientStatus";
            type="get-fullversion";
        }
        else if (action == Action.GET_RECIPES) {
            method="clientStatus";
            type="get-recipes";
        }
        // Until the first reply supplies a token, the client id doubles as the token.
        if (token.equals("")) token = client_id;
        return new Request.Builder()
                .url(apiurl + "/" + method)
                .post(body)
                .addHeader("Content-Type","application/json")
                .addHeader("User-Agent",userAgent)
                .addHeader("Clientid",client_id)
                .addHeader("Token", token)
                .addHeader("Type",type)
                .addHeader("Cache-Control", "no-cache")
                .build();
    }

    /**
     * Only seeds the token if none is held yet; a token already received from the server stays in
     * use.
     */
    public static void SetClientId(String id) {
        client_id = id;
        if (token.equals("")) token = client_id;
    }

    static {
        apiurl = System.getProperty("cyberkitchen.api", "https://backend.example") + "/" + Api.APPVERSION + "/api";
        userAgent="Mozilla/5.0(Linux; Android X.X.X;wv)AppleWebKit/537.36(KHTML,like Gecko)Version/4.0Chrome/43.0.2357.65MobileSafari/537.36";
    }



}
