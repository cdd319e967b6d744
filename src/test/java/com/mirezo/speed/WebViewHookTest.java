/*
 * Calls WebViewHook.setSpeed with a resumed Robolectric activity and reads back the script each
 * WebView got from its shadow. The first tests check that every WebView in the tree is reached,
 * that nothing runs when no activity is on top, and that a throwing WebView is not counted. The
 * last test runs that script in a Rhino scope built from FAKE_PAGE, moves the fake real clock, and
 * checks the page's scaled clock and timer delays.
 */
package com.mirezo.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The activity on top reaches WebViewHook through the app's own start of the toolkit. */
@RunWith(RobolectricTestRunner.class)
public class WebViewHookTest {

    /** The smallest page the script needs: a clock the test moves and timers that record delays. */
    private static final String FAKE_PAGE = "var window=this;var realNow=1000,realPerf=50,delays=[];"
            + "Date.now=function(){return realNow;};"
            + "var performance={now:function(){return realPerf;}};"
            + "function setTimeout(fn,d){delays.push(d);}"
            + "function setInterval(fn,d){delays.push(d);}"
            + "function requestAnimationFrame(cb){cb(realPerf);}"
            + "function addEventListener(){}"
            + "var location={href:'http://localhost/game'};"
            + "var console={log:function(){}};";

    /**
     * JUnit creates a new test instance for each method, so each test gets its own activity
     * controller.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);

    /** Resumes the activity with one WebView at the top of its layout and one nested deeper. */
    private WebView[] showWebViews() {
        // setup() creates, starts and resumes the activity, which makes it the top activity before
        // any setSpeed call.
        Activity activity = controller.setup().get();
        WebView[] webViews = {new WebView(activity), new WebView(activity)};
        LinearLayout root = new LinearLayout(activity);
        FrameLayout nested = new FrameLayout(activity);
        root.addView(webViews[0]);
        root.addView(nested);
        nested.addView(webViews[1]);
        // The views are attached after the resume, so the tests expect setSpeed to walk the view
        // tree when it is called.
        activity.setContentView(root);
        return webViews;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("WebViewHook").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void setSpeedReachesEveryWebViewUnderTheTopActivity() {
        WebView[] webViews = showWebViews();

        new WebViewHook().setSpeed(2f, true);

        for (WebView webView : webViews) {
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                    .contains("window.__sg_setSpeed(2.0);window.__sg_setEnable(true);"));
        }
        assertTrue(logged("injectedWebViewCount=2"));
    }

    @Test
    public void setSpeedSkipsWhenTheTopActivityIsDestroyed() {
        WebView[] webViews = showWebViews();
        // Destroying the activity that is on top clears ToolkitInit's reference, so setSpeed finds
        // no activity.
        controller.pause().stop().destroy();

        new WebViewHook().setSpeed(2f, true);

        for (WebView webView : webViews) {
            assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        }
        assertTrue(logged("setSpeed skipped: top activity is null"));
    }

    @Test
    public void setSpeedLogsAWebViewThatFails() {
        Activity activity = controller.setup().get();
        activity.setContentView(new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                throw new IllegalStateException("renderer gone");
            }
        });

        new WebViewHook().setSpeed(2f, true);

        assertTrue(logged("inject JS failed"));
        assertTrue(logged("injectedWebViewCount=0"));
    }

    @Test
    public void injectedScriptRunsThePageClockAtTheSpeed() {
        WebView webView = showWebViews()[0];
        WebViewHook hook = new WebViewHook();
        Context cx = Context.enter();
        try {
            // Level -1 runs Rhino in interpreted mode, with no class generation.
            cx.setOptimizationLevel(-1);
            Scriptable page = cx.initStandardObjects();
            cx.evaluateString(page, FAKE_PAGE, "page", 1, null);

            hook.setSpeed(2f, true);
            // The script's result is a JSON string that reports the applied speed and enabled
            // state.
            assertTrue(run(cx, page, webView).startsWith("{\"speed\":2,\"enabled\":true,"));
            eval(cx, page, "realNow+=100;realPerf+=100;");
            // At speed 2, each real millisecond counts twice from the install point:
            // 1000+100*2=1200 and 50+100*2=250.
            assertEquals(1200.0, eval(cx, page, "Date.now()"));
            assertEquals(250.0, eval(cx, page, "performance.now()"));
            eval(cx, page, "realPerf+=50;var frameTime;requestAnimationFrame(function(t){frameTime=t;});");
            // The frame callback gets the scaled time too: 250+50*2=350.
            assertEquals(350.0, eval(cx, page, "frameTime"));

            // A second script keeps the installed hook and its virtual clock.
            hook.setSpeed(4f, true);
            run(cx, page, webView);
            // No real time has passed since the last reading, so the clock still shows 1200 after
            // the speed change.
            assertEquals(1200.0, eval(cx, page, "Date.now()"));
            eval(cx, page, "setTimeout(function(){},1000);setTimeout(function(){},10);setInterval(function(){},-5);");
            // At speed 4, the 1000 ms timer reaches the page as 250, while the 10 and -5 delays
            // are expected as 10 and 4.
            assertEquals("250,10,4", eval(cx, page, "delays.join()"));

            hook.setSpeed(Float.NaN, true);
            // A NaN speed leaves the previous speed of 4 in place.
            assertTrue(run(cx, page, webView).contains("\"speed\":4,"));

            hook.setSpeed(4f, false);
            run(cx, page, webView);
            eval(cx, page, "realNow+=100;");
            // Once disabled, the clock runs at the real rate from the virtual 1200, giving 1300
            // rather than the real 1200.
            assertEquals(1300.0, eval(cx, page, "Date.now()"));
        } finally {
            Context.exit();
        }
    }

    private static String run(Context cx, Scriptable page, WebView webView) {
        // Runs in the page whatever script setSpeed last handed this WebView; the script's
        // completion value is the status string.
        return (String) eval(cx, page, shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static Object eval(Context cx, Scriptable page, String js) {
        // jsToJava turns JavaScript numbers into Double, which is why the clock checks compare
        // against values like 1200.0.
        return Context.jsToJava(cx.evaluateString(page, js, "page", 1, null), Object.class);
    }
}
