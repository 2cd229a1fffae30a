/*
 * Bridge object exposed to page scripts as "Android". Each @JavascriptInterface method runs on a
 * WebView background thread and either forwards to MainActivity or Api, or does a small platform
 * action: a toast, a clipboard copy or a share chooser. Most methods cast the context to
 * MainActivity, so the object must be built with that activity.
 */
package com.meldalio.cyberkitchenapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class UiAppInterface {
    Context mContext;
    UiAppInterface(Context c) {
        mContext = c;
    }


    /**
     * Counts arrive as strings, and any value that fails to parse becomes -1: "7" gives 7, "abc"
     * gives -1. The call is forwarded only when the context is a MainActivity.
     */
    @JavascriptInterface
    public void loaded(boolean _isPro, String _days, String _logins) {

        int logins = -1;
        try {logins= Integer.parseInt(_logins);}catch(Exception e) { }

        int days = -1;
        try {days= Integer.parseInt(_days);}catch(Exception e) { }

        if(mContext instanceof MainActivity){
            ((MainActivity)mContext).UILoaded(_isPro, days, logins);
        }

    }

    @JavascriptInterface
    public void licence(String _code) {
        Api.SetStatus(_code);
    }

    @JavascriptInterface
    public void unlicenceAll(String _code) {
        Api.ResetStatus(_code);
    }

    @JavascriptInterface
    public void unlicence() {
        Api.UnsetStatus();
    }

    @JavascriptInterface
    public void purchase() {
        ((MainActivity)mContext).Purchase();
    }

    /**
     * Serves cached recipes longer than five characters, the same threshold UILoaded uses;
     * otherwise it asks Api to fetch them.
     */
    @JavascriptInterface
    public void requestRecipes() {
        SharedPreferences settings = ((MainActivity) mContext).getPreferences(Context.MODE_PRIVATE);
        String cachedata = settings.getString(MainActivity.FULLCONTENT_KEY, "");

        if (cachedata.length() > 5) {
            ((MainActivity) mContext).ApiGotRecipes(cachedata, true);

        } else {
            Api.GetRecipes();
        }
    }



    @JavascriptInterface
    public void showToast(String data) {

        Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores under key "data". apply writes asynchronously, unlike the commit used for recipes.
     */
    @JavascriptInterface
    public void saveData(String data) {
        SharedPreferences settings = ((MainActivity) mContext).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("data", data);
        editor.apply();
    }


    @JavascriptInterface
    public void copytoclipboard(String data) {

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label comes from a string resource.
        ClipData clip = ClipData.newPlainText(mContext.getResources().getString(R.string.isbn_clipboard_label), data);
        clipboard.setPrimaryClip(clip);

    }

    /**
     * Only the exact string "true" sets force. The toast is shown even when no reload happens.
     */
    @JavascriptInterface
    public void reload(String force) {
        if(mContext instanceof MainActivity){
            ((MainActivity)mContext).Reload("true".equals(force));
        }
        Toast.makeText(mContext, "reloading "+force, Toast.LENGTH_SHORT).show();
    }

    /**
     * title becomes the chooser title and the subject is fixed; path is not read.
     */
    @JavascriptInterface
    public void export(String title, String path, String cnt) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CYBER KITCHEN");
        sendIntent.putExtra(Intent.EXTRA_TEXT, cnt);
        mContext.startActivity(Intent.createChooser(sendIntent, title));

    }
}
