/*
 * Runs the app for a person at the console. After one launch, each line read from standard input
 * names a page call on the Android interface, and its remaining words become the arguments. Once
 * the call settles, the run prints any toast, a new clip and every started intent. It ends when
 * input ends.
 */
package com.meldalio.cyberkitchenapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): MainActivity with the backend stand-in, and each line typed on standard
 * input one call of the page on the Android interface, e.g. "loaded false 5 1".
 */
public class Start extends Host {

    @Test
    public void run() throws Exception {
        start();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Type a call of the page, e.g. loaded false 5 1");
        for (String line; (line = in.readLine()) != null; ) {
            String name = line.trim().split(" ")[0];
            Method call = null;
            // For an overloaded name, the last method found is the one called.
            for (Method m : UiAppInterface.class.getMethods()) if (m.getName().equals(name)) call = m;
            if (call == null) {
                System.out.println("no such call: " + name);
                continue;
            }
            Class<?>[] types = call.getParameterTypes();
            // The split limit lets the last parameter take the rest of the line, spaces and all;
            // missing words give empty strings.
            String[] words = line.trim().split(" ", types.length + 1);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i + 1 < words.length ? words[i + 1] : "";
                // Only boolean parameters are converted, by parseBoolean, so any word but true
                // gives false; for example "loaded false 5 1" calls loaded(false, "5", "1").
                args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
            }
            ClipData clip = clipboard.getPrimaryClip();
            call.invoke(page(), args);
            settle();
            if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the next line prints only a toast of its own.
            ShadowToast.reset();
            if (clipboard.getPrimaryClip() != clip) System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started: " + i + " " + i.getExtras() + (inner == null ? "" : " " + inner.getExtras()));
            }
        }
    }
}
