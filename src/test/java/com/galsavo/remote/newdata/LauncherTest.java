/*
 * Checks on a Robolectric host that the package's launch intent resolves to
 * NewWebProContentActivity, that the built activity holds the web view and welcome cover, that its
 * page bridge completes a clearCache call once the main looper runs, and that the page it loads is
 * the HTTPS login address.
 */
package com.galsavo.remote.newdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.dornemex.cloudapp.R;
import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wendu.dsbridge.CompletionHandler;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launchIntentStartsPortalWithBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application Robolectric creates from the manifest must be the very object
        // App.getInstance returns.
        assertSame(app, App.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NewWebProContentActivity.class.getName(), launch.getComponent().getClassName());

        NewWebProContentActivity activity =
                Robolectric.buildActivity(NewWebProContentActivity.class, launch).setup().get();
        JsWebView web = activity.findViewById(R.id.webview);
        assertNotNull(activity.findViewById(R.id.lay_welcome_conver));
        // The bridge answers the page: clearCache completes its handler.
        final boolean[] done = new boolean[1];
        // The call passes a null argument; both complete overloads set the flag, so the test
        // passes whether the bridge answers with a value or without one.
        web.callFromPage("clearCache", null, new CompletionHandler<Object>() {
            public void complete(Object retValue) { done[0] = true; }
            public void complete() { done[0] = true; }
            public void setProgressData(Object value) { }
        });
        // The handler may be posted to the main looper rather than run inline, so pending tasks
        // are drained before the flag is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(true, done[0]);
    }

    @Test
    public void portalPageWithItsBridgeIsLoadedOverHttps() {
        // Built without the launch intent, the activity still loads the same login address.
        NewWebProContentActivity activity = Robolectric.buildActivity(NewWebProContentActivity.class).setup().get();
        JsWebView web = activity.findViewById(R.id.webview);
        assertEquals("https://web.vendor.example/app/#Login", web.getUrl());
    }
}
