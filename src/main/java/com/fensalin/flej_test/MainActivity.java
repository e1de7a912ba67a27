/*
 * Hosts a full-screen WebView that loads the page named by the testUrl string resource and links
 * it to native code. onCreate builds and shows the WebView, then on Android 6.0 and later asks for
 * whichever storage, camera, microphone and phone permissions are not yet granted. Permission
 * prompts raised by the page are granted only when their origin matches the start URL's scheme,
 * host and effective port. The page can call native.loaded() to show the WebView again, and the
 * back key is sent to the page's PopPage() function instead of closing the activity.
 */
package com.fensalin.flej_test;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    private MainActivity mMainActivity;

    private WebView mwebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMainActivity = this;
        // init calls setContentView(mwebview), so the layout set just above is replaced before the
        // action bar is hidden.
        init(this);
        initPermissions();
        getSupportActionBar().hide();
    }

    private void initPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionsList = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ,Manifest.permission.CAMERA
                    ,Manifest.permission.RECORD_AUDIO
                    ,Manifest.permission.CALL_PHONE

            };
            String permissions = "";
            for (final String permission : permissionsList) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (permissions.length() > 0) permissions += ",";
                    permissions += permission;
                }
            }
            // Only ask when something is still missing
            if (permissions.length() > 0) {
                requestPermissions(permissions.split(","), 0);
            }
        }
    }


    private class JS {
        @JavascriptInterface
        public void loaded() {
            // Bridge calls arrive on a WebView background thread, so the view change is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setContentView(mwebview);
                }
            });
        }
    }

    private void init(final MainActivity mainActivity) {
        mwebview = new WebView(mainActivity);

        WebSettings webSettings = mwebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);


        webSettings.setDatabaseEnabled(true);
        // The database and the app cache share one folder inside the app's private files
        // directory.
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setAppCacheEnabled(true);

        mwebview.loadUrl(getString(R.string.testUrl));
        mwebview.addJavascriptInterface(new JS(), "native");
        setContentView(mwebview);
        mwebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView instead of an external browser; returning
                // true marks the navigation as handled.
                view.loadUrl(url);
                return true;
            }
        });

        mwebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable(){
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        Uri origin = request.getOrigin();
                        Uri home = Uri.parse(getString(R.string.testUrl));
                        // Compares the origin to the start URL by scheme, host and port, so a
                        // request from an https page without an explicit port matches a start URL
                        // that uses port 443.
                        if (origin != null && isSameOrigin(origin, home)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of zero ignores auto-repeat events while the key is held, so one press
        // pops one page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            callJs("PopPage()");
            // Consuming the key means back never finishes the activity through this path.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    private static boolean isSameOrigin(Uri a, Uri b) {
        String schemeA = a.getScheme();
        String hostA = a.getHost();
        // URIs without a scheme or host never match; a null scheme or host on b also fails,
        // because equalsIgnoreCase returns false for null.
        if (schemeA == null || hostA == null) return false;
        return schemeA.equalsIgnoreCase(b.getScheme())
                && hostA.equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    /**
     * An explicit port wins; otherwise http maps to 80 and https to 443, while any other scheme
     * gives -1 on both sides.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) return port;
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme)) return 443;
        if ("http".equalsIgnoreCase(scheme)) return 80;
        return -1;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void callJs(String script) {
        // The null callback discards whatever value the script returns.
        mwebview.evaluateJavascript(script, null);
    }

}
