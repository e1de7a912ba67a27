/*
 * Robolectric tests for MainActivity, which hosts a WebView. The helper start grants the given
 * runtime permissions, builds and sets up the activity, and returns the first child of its content
 * root as the WebView. The helper requested reads back the last runtime permission request. The
 * helper ask feeds a fake web permission request to the WebView's chrome client and captures the
 * answer. The tests cover the loaded URL and settings, permission prompts, the JavaScript bridge,
 * link handling, the origin rule and back key handling.
 */
package com.fensalin.flej_test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * assertArrayEquals compares order, so this array must list the permissions in the same order
     * the activity requests them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE};

    private MainActivity activity;

    /**
     * Permissions are granted before building because setup() runs onCreate, which checks them;
     * the cast fails if the content root's first child is not a WebView.
     */
    private WebView start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebView) content();
    }

    private Object content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns an empty array when no request was made, so tests can assert a length of zero
     * instead of handling null.
     */
    private String[] requested() {
        var request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? new String[0] : request.requestedPermissions;
    }

    @Test
    public void startShowsTestUrlInWebView() {
        WebView web = start();
        var settings = web.getSettings();
        assertEquals("http://localhost/", shadowOf(web).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void startAsksOnlyForMissingPermissions() {
        start();
        assertArrayEquals(PERMISSIONS, requested());
        start(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // With CAMERA and CALL_PHONE granted, indexes 0 and 2 remain: storage and audio.
        assertArrayEquals(new String[] {PERMISSIONS[0], PERMISSIONS[2]}, requested());
        start(PERMISSIONS);
        assertEquals(0, requested().length);
    }

    @Test
    public void loadedFromPageShowsWebViewOnUiThread() throws Exception {
        WebView web = start();
        // The content is swapped for the layout so the test can watch loaded() put the WebView
        // back.
        activity.setContentView(R.layout.activity_main);
        Object bridge = shadowOf(web).getJavascriptInterface("native");
        Method loaded = bridge.getClass().getMethod("loaded");
        loaded.setAccessible(true);
        FutureTask<Object> page = new FutureTask<>(() -> loaded.invoke(bridge));
        new Thread(page).start();
        // Waits for the background call to finish; the WebView appears only after the main looper
        // runs, so loaded() must post its work to the UI thread.
        page.get();
        assertNotSame(web, content());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(web, content());
    }

    @Test
    public void followedLinkLoadsInSameWebView() {
        WebView web = start();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next"));
        assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
    }

    private static String[] ask(WebView web, String origin) {
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // A one-element array lets the anonymous request record its answer; it stays null if the
        // client neither grants nor denies.
        String[][] answer = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
            @Override public String[] getResources() { return asked; }
            @Override public void grant(String[] resources) { answer[0] = resources; }
            @Override public void deny() { answer[0] = new String[0]; }
        });
        return answer[0];
    }

    @Test
    public void pageFromTestUrlGetsCameraAndMicrophone() {
        assertEquals(2, ask(start(), "http://localhost/").length);
    }

    @Test
    public void permissionOriginRule() {
        WebView web = start();
        // An uppercase scheme and host with the explicit default port 80 still match the test
        // origin, so both resources are granted.
        assertEquals(2, ask(web, "HTTP://LOCALHOST:80").length);
        for (String other : new String[] {"http://example.com/", "http://localhost:8080/", "https://localhost/",
                "//localhost/", "http:localhost", null}) {
            // The origin is the failure message, so an assertion failure names the rejected
            // origin, including null.
            assertEquals(other, 0, ask(web, other).length);
        }
    }

    @Test
    public void backCallsPopPage() {
        WebView web = start();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("PopPage()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void heldBackAndOtherKeysSkipPopPage() {
        WebView web = start();
        // A repeat count of 1 marks the back key as held down, so it should not trigger PopPage.
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Null means neither key event evaluated any JavaScript.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }
}
