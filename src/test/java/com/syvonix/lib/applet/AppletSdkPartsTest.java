/*
 * Exercises two SDK pieces kept in this repo under Robolectric, calling them the way the SDK does.
 * For B1, EventReporter events are routed to the FinAppletContainer of a FinAppHomeActivity built
 * from an applet intent, and each test inspects that container's reported-event list. For B2, a
 * TouchInterceptWebView wired to a WebViewTouchController is fed synthetic MotionEvents: it checks
 * that touches inside a native area switch web-view touch off, that the controller's override flag
 * forces interception until an UP, and that scroll changes reach the listener.
 */
package com.syvonix.lib.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletContainer;
import com.syvonix.lib.applet.report.AppletLaunchEvent;
import com.syvonix.lib.applet.report.ElementClickEvent;
import com.syvonix.lib.applet.report.EventReporter;
import com.syvonix.lib.applet.webview.TouchInterceptWebView;
import com.syvonix.lib.applet.webview.WebViewTouchController;
import com.syvonix.uniplugins_mopsdk.MopSdkModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The applet SDK's parts in this repo, B1 and B2, called as the SDK calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppletSdkPartsTest {
    /**
     * JUnit builds a fresh instance per test method, so each test gets its own reporter.
     */
    private final EventReporter reporter = new EventReporter();

    /** Creates the activity of an applet the way Android does from the SDK's intent. */
    private static FinAppletContainer appletActivity(String appId) {
        // Only create() is run, so the activity is not resumed. The container it returns takes
        // events sent for this appId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra(FinAppHomeActivity.EXTRA_APP_ID, appId);
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get().getAppletContainer();
    }

    private void click(String appletId) {
        // Every argument except the applet id is fixed, so each test steers routing only through
        // the id and the container's own state.
        reporter.reportElementClick(appletId, "1.0", 1, false, "3.0", "org", "https://api.test", 42L);
    }

    @Test
    public void b1AppletOpenedByPlugInReportsLaunch() {
        MopSdkModule module = new MopSdkModule();
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        // All three callbacks are null here, and this open path runs without calling them.
        module.openApplet(JSONObject.parseObject("{appId:'a1',apiServer:'https://api.test',sequence:4}"), null, null, null);
        // openApplet only records the activity start. Building the activity from that intent is
        // what creates the container, whose first reported event is the launch record.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FinAppletContainer container = Robolectric.buildActivity(FinAppHomeActivity.class, started).create().get().getAppletContainer();
        assertEquals("recordAppletLaunchEvent", container.getReportedEvents().get(0).getFirst());
        AppletLaunchEvent launch = (AppletLaunchEvent) container.getReportedEvents().get(0).getSecond();
        assertEquals("a1", launch.getAppId());
        assertEquals("a1", launch.getAppletId());
        assertEquals(4, launch.getSequence());
        assertEquals("https://api.test", launch.getApiUrl());
        // FinAppClient.INSTANCE is process-wide, so running applets are finished to keep them from
        // reaching later tests.
        FinAppClient.INSTANCE.getAppletApiManager().finishAllRunningApplets();
    }

    @Test
    public void b1DropsEventsWithoutActivityOrFromNonReleaseOrOffline() {
        FinAppletContainer container = appletActivity("r1");
        // The ghost id has no activity, then r1 is sent while its app type is trial, then while
        // its store config is offline.
        click("ghost");
        container.getFinAppInfo().setAppType("trial");
        click("r1");
        container.getFinAppInfo().setAppType("release");
        container.getFinAppInfo().getFinStoreConfig().setOffline(true);
        click("r1");
        // After those three clicks, only one event is on record. The click sent as a release type
        // with the store online lands at index 1.
        assertEquals(1, container.getReportedEvents().size());
        container.getFinAppInfo().getFinStoreConfig().setOffline(false);
        click("r1");
        assertEquals("recordElementClickEvent", container.getReportedEvents().get(1).getFirst());
    }

    @Test
    public void b1BlankIdFallsBackToContainerAppId() {
        // With both the container's appId and the click's id blank, nothing is kept. Once the
        // container's appId is abc, a blank-id click is recorded under appId abc, its appletId
        // stays blank, and it is the only event.
        FinAppletContainer container = appletActivity("");
        click("");
        container.getFinAppInfo().setAppId("abc");
        click("");
        assertEquals(1, container.getReportedEvents().size());
        ElementClickEvent event = (ElementClickEvent) container.getReportedEvents().get(0).getSecond();
        assertEquals("abc", event.getAppId());
        assertEquals("", event.getAppletId());
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0, which is enough for the view's
        // dispatch and intercept checks.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void b2NativeAreasTakeTouchAndScrollingIsPassedOn() {
        WebViewTouchController controller = new WebViewTouchController();
        // Native area covering 0,0 to 100,100 in view coordinates. (50,50) falls inside it and
        // (150,150) outside.
        controller.getNativeAreas().add(new Rect(0, 0, 100, 100));
        List<String> scrolls = new ArrayList<>();
        controller.setOnScrollListener((l, t, oldl, oldt) -> scrolls.add(l + "," + t + "," + oldl + "," + oldt));
        TouchInterceptWebView view = new TouchInterceptWebView(new WebViewTouchController.TouchListener.TouchWebViewHolder(
                new WebViewTouchController.TouchListener(controller)), RuntimeEnvironment.getApplication());

        // A DOWN inside the native area is not consumed and turns web-view touch off. The next
        // DOWN outside turns it back on.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        assertTrue(WebViewTouchController.Companion.isTouchDisabled(controller));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        assertFalse(WebViewTouchController.Companion.isTouchDisabled(controller));

        // The flag forces interception even for a MOVE inside the native area. An UP clears it,
        // and after that a DOWN outside is not intercepted.
        controller.setWebViewShouldBeTouched(true);
        assertTrue(view.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50)));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 150));
        assertFalse(controller.isWebViewShouldBeTouched());
        assertFalse(view.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150)));

        // The listener gets new then old positions, l,t,oldl,oldt, so scrolling from 0,0 to 0,40
        // gives 0,40,0,0.
        view.scrollTo(0, 40);
        assertEquals(List.of("0,40,0,0"), scrolls);
    }
}
