/*
 * Launches the app under Robolectric as a runnable entry point and replays page messages given on
 * the command line. It prints the loaded URL and each reply.
 */
package com.melvotia.staff;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the plain test run: launches MainActivity in its host, prints the URL the
 * bridge loaded, then sends each page message of -Dmessages (a JSON array) through androidBridge
 * and prints the bridge's reply to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Page page = new Page();
        System.out.println("loaded " + shadowOf(page.webView).getLastLoadedUrl());
        // With no property the array is empty, and the run only loads the page. Each message needs
        // a callbackId, or send throws.
        JSONArray messages = new JSONArray(System.getProperty("messages", "[]"));
        for (int i = 0; i < messages.length(); i++) {
            System.out.println("reply " + page.send(messages.get(i).toString()));
        }
    }
}
