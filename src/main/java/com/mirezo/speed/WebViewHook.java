/*
 * Changes how fast time appears to pass inside the WebViews of the current top activity by
 * injecting JavaScript. setSpeed walks the activity's decor view tree and evaluates one script in
 * each WebView it finds. That script installs a time-scaling hook from getInitJS if the page lacks
 * one, then passes in the speed and enabled flag and returns the hook's state. The hook lives in
 * the page's window, so a newly loaded page has none until setSpeed runs again. Exceptions are
 * logged rather than passed to the caller.
 */
package com.mirezo.speed;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirezo.core.ToolkitInit;

public class WebViewHook {

    private static final String TAG = "WebViewHook";

    /**
     * Any float may be passed: the page-side __sg_setSpeed ignores non-finite or non-positive
     * values and keeps its previous speed, while the enabled flag is still applied.
     */
    public void setSpeed(float speed, boolean enabled) {
        try {
            // Without a top activity no WebView can be reached, so the call only logs and returns.
            Activity top = ToolkitInit.getTopActivity();
            if (top == null) {
                Log.w(TAG, "setSpeed skipped: top activity is null");
                return;
            }
            String js = buildSetSpeedJS(speed, enabled);
            // The decor view is the root of the whole window, so every WebView in the activity's
            // view hierarchy lies below it.
            View root = top.getWindow() != null ? top.getWindow().getDecorView() : null;
            if (root == null) {
                Log.w(TAG, "setSpeed skipped: decorView is null, activity=" + top.getClass().getName());
                return;
            }
            // The count is the number of WebViews the script was sent to, not the number where it
            // succeeded; script results arrive later in the evaluateJavascript callbacks.
            int injected = injectToViewTree(root, js);
            Log.i(TAG, "setSpeed done: speed=" + speed + ", enabled=" + enabled
                    + ", injectedWebViewCount=" + injected
                    + ", activity=" + top.getClass().getName());
        } catch (Exception e) {
            Log.e(TAG, "setSpeed failed: speed=" + speed + ", enabled=" + enabled, e);
        }
    }

    /**
     * Depth-first recursion that returns how many WebViews received the script. WebView is itself
     * a ViewGroup, so after injecting into one, its own children are also visited.
     */
    private int injectToViewTree(View view, String js) {
        int count = 0;
        if (view instanceof WebView) {
            WebView wv = (WebView) view;
            try {
                Log.d(TAG, "inject JS into WebView@" + Integer.toHexString(System.identityHashCode(wv))
                        + ", url=" + wv.getUrl());
                // The callback value is the script's return value as encoded by WebView, so the
                // JSON state string arrives quoted a second time.
                wv.evaluateJavascript(js, value -> Log.v(TAG, "evaluateJavascript callback from WebView@"
                        + Integer.toHexString(System.identityHashCode(wv)) + ", result=" + value));
                // Counted only when evaluateJavascript returned without throwing.
                count++;
            } catch (Exception e) {
                Log.e(TAG, "inject JS failed for WebView@" + Integer.toHexString(System.identityHashCode(wv))
                        + ", url=" + wv.getUrl(), e);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                count += injectToViewTree(vg.getChildAt(i), js);
            }
        }
        return count;
    }

    /**
     * Wraps everything in one self-invoking function so the page sees a single script. The typeof
     * guard embeds the installer only for pages without the hook, and the installer has the same
     * guard itself. For speed 2.0 and enabled true the body calls __sg_setSpeed(2.0) and
     * __sg_setEnable(true).
     */
    private static String buildSetSpeedJS(float speed, boolean enabled) {
        StringBuilder sb = new StringBuilder();
        sb.append("(function(){");
        sb.append("if(typeof window.__sg_setSpeed!=='function'){");
        sb.append(getInitJS());
        sb.append("}");
        // Java's float formatting gives text JavaScript also parses: 0.5f becomes 0.5 and 1.0E10f
        // becomes 1.0E10, while NaN and Infinity reach __sg_setSpeed as non-finite values and are
        // rejected there.
        sb.append("window.__sg_setSpeed(").append(speed).append(");");
        sb.append("window.__sg_setEnable(").append(enabled ? "true" : "false").append(");");
        // If __sg_getState is missing the result is "{}", and a failure while building the state
        // comes back as a 'state_err:' string instead of an exception.
        sb.append("try{return JSON.stringify(window.__sg_getState?window.__sg_getState():{});}catch(e){return 'state_err:'+String(e);}");
        sb.append("})()");
        return sb.toString();
    }
    /**
     * Public and static, so the installer can be used on its own without setSpeed. Time is
     * virtual: each read of _virtNow or _perfVirtNow adds the real time since the last read,
     * multiplied by _speed when enabled, to a virtual clock and moves the real base forward. A
     * change of rate therefore never makes the clock jump. __sg_setSpeed and __sg_setEnable read
     * both clocks first, so time already passed is counted at the old rate. For example, at speed
     * 2, 100 real milliseconds advance Date.now and performance.now by 200.
     */
    public static String getInitJS() {
        // The Date constructor hook is off, so new Date() still reads real time. Only Date.now,
        // performance.now, requestAnimationFrame timestamps and timer delays are changed.
        // _safeDelay turns non-numeric or negative delays into 0. When the hook is enabled it
        // divides delays of at least 16 ms by the speed, then raises anything below 4 ms to 4. At
        // speed 2 a 1000 ms timeout becomes 500 ms; at speed 0.5 it becomes 2000 ms; a 10 ms delay
        // stays unscaled. Intervals keep the delay set when created. Callback errors are logged
        // and thrown again, so the page still sees them.
        return "(function(){"
                + "try{"
                + "if(typeof window.__sg_setSpeed==='function'){console.log('[Toolkit] JS hook already installed');return;}"
                + "console.log('[Toolkit] JS hook install begin');"
                + "var _RealDate=Date;"
                + "var _realDateNow=Date.now.bind(Date);"
                + "var _realPerf=(window.performance&&typeof window.performance.now==='function') "
                + " ?window.performance.now.bind(window.performance):null;"
                + "var _realRAF=window.requestAnimationFrame?window.requestAnimationFrame.bind(window):null;"
                + "var _realST=window.setTimeout.bind(window);"
                + "var _realSI=window.setInterval.bind(window);"
                + "var _hookDateCtor=false;"
                + "var _hookDateNow=true;"
                + "var _hookTimer=true;"
                + "var _timerScaleThreshold=16;"
                + "var _timerMinDelay=4;"
                + "var _speed=1.0;"
                + "var _enabled=false;"
                + "var _baseReal=_realDateNow();"
                + "var _baseVirt=_baseReal;"
                + "var _perfBaseReal=_realPerf?_realPerf():0;"
                + "var _perfBaseVirt=_perfBaseReal;"
                + "window.addEventListener('error',function(ev){"
                + "  try{console.log('[Toolkit][onerror]',ev&&ev.message,ev&&ev.filename,ev&&ev.lineno,ev&&ev.colno);}catch(_e){}"
                + "});"
                + "window.addEventListener('unhandledrejection',function(ev){"
                + "  try{"
                + "    var reason=(ev&&ev.reason);"
                + "    var text=(reason&&reason.stack)?reason.stack:String(reason);"
                + "    console.log('[Toolkit][unhandledrejection]',text);"
                + "  }catch(_e){}"
                + "});"
                + "function _virtNow(){"
                + "  var r=_realDateNow();"
                + "  if(!_enabled){_baseVirt+=r-_baseReal;_baseReal=r;return _baseVirt;}"
                + "  var delta=(r-_baseReal)*_speed;_baseReal=r;_baseVirt+=delta;return _baseVirt;"
                + "}"
                + "function _perfVirtNow(){"
                + "  if(!_realPerf)return 0;"
                + "  var r=_realPerf();"
                + "  if(!_enabled){_perfBaseVirt+=r-_perfBaseReal;_perfBaseReal=r;return _perfBaseVirt;}"
                + "  var delta=(r-_perfBaseReal)*_speed;_perfBaseReal=r;_perfBaseVirt+=delta;return _perfBaseVirt;"
                + "}"
                + "function FakeDate(y,mo,d,h,mi,s,ms){"
                + "  if(!(this instanceof FakeDate))return new _RealDate(_virtNow()).toString();"
                + "  switch(arguments.length){"
                + "    case 0:return new _RealDate(_virtNow());"
                + "    case 1:return new _RealDate(y);"
                + "    case 2:return new _RealDate(y,mo);"
                + "    case 3:return new _RealDate(y,mo,d);"
                + "    case 4:return new _RealDate(y,mo,d,h);"
                + "    case 5:return new _RealDate(y,mo,d,h,mi);"
                + "    case 6:return new _RealDate(y,mo,d,h,mi,s);"
                + "    default:return new _RealDate(y,mo,d,h,mi,s,ms);"
                + "  }"
                + "}"
                + "FakeDate.prototype=_RealDate.prototype;"
                + "FakeDate.now=function(){return _virtNow();};"
                + "FakeDate.parse=_RealDate.parse;"
                + "FakeDate.UTC=_RealDate.UTC;"
                + "if(_hookDateCtor){"
                + "  try{Date=FakeDate;console.log('[Toolkit] Date hook ok');}catch(e){console.log('[Toolkit] Date hook fail',String(e));}"
                + "}else{"
                + "  console.log('[Toolkit] Date ctor hook disabled for compatibility');"
                + "}"
                + "if(_hookDateNow){"
                + "  try{Date.now=function(){return _virtNow();};console.log('[Toolkit] Date.now hook ok');}catch(e){console.log('[Toolkit] Date.now hook fail',String(e));}"
                + "}else{"
                + "  console.log('[Toolkit] Date.now hook disabled');"
                + "}"
                + "if(_realPerf){try{window.performance.now=function(){return _perfVirtNow();};console.log('[Toolkit] performance.now hook ok');}catch(e){console.log('[Toolkit] performance.now hook fail',String(e));}}"
                + "if(_realRAF){"
                + "  window.requestAnimationFrame=function(cb){"
                + "    return _realRAF(function(){"
                + "      try{cb(_perfVirtNow());}catch(e){console.log('[Toolkit] RAF callback error',String(e));throw e;}"
                + "    });"
                + "  };"
                + "  console.log('[Toolkit] requestAnimationFrame hook ok');"
                + "}"
                + "function _safeDelay(delay){"
                + "  var d=Number(delay);"
                + "  if(!isFinite(d)||d<0)d=0;"
                + "  if(_enabled&&_speed>0&&d>=_timerScaleThreshold)d=d/_speed;"
                + "  if(d<_timerMinDelay)d=_timerMinDelay;"
                + "  return d;"
                + "}"
                + "if(_hookTimer){"
                + "  window.setTimeout=function(fn,delay){"
                + "    var args=Array.prototype.slice.call(arguments,2);"
                + "    var d=_safeDelay(delay);"
                + "    if(typeof fn==='function'){"
                + "      var wrapped=function(){"
                + "        try{return fn.apply(this,args);}catch(e){console.log('[Toolkit] setTimeout callback error',String(e));throw e;}"
                + "      };"
                + "      return _realST.call(window,wrapped,d);"
                + "    }"
                + "    return _realST.apply(window,[fn,d].concat(args));"
                + "  };"
                + "  window.setInterval=function(fn,delay){"
                + "    var args=Array.prototype.slice.call(arguments,2);"
                + "    var d=_safeDelay(delay);"
                + "    if(typeof fn==='function'){"
                + "      var wrapped=function(){"
                + "        try{return fn.apply(this,args);}catch(e){console.log('[Toolkit] setInterval callback error',String(e));throw e;}"
                + "      };"
                + "      return _realSI.call(window,wrapped,d);"
                + "    }"
                + "    return _realSI.apply(window,[fn,d].concat(args));"
                + "  };"
                + "  console.log('[Toolkit] timer hook enabled');"
                + "}else{"
                + "  console.log('[Toolkit] timer hook disabled for compatibility');"
                + "}"
                + "window.__sg_setSpeed=function(s){"
                + "  try{"
                + "    var ns=Number(s);"
                + "    if(!isFinite(ns)||ns<=0){console.log('[Toolkit] invalid speed',s);return;}"
                + "    _virtNow();_perfVirtNow();_speed=ns;"
                + "    console.log('[Toolkit] setSpeed',ns);"
                + "  }catch(e){console.log('[Toolkit] setSpeed error',String(e));}"
                + "};"
                + "window.__sg_setEnable=function(e){"
                + "  try{_virtNow();_perfVirtNow();_enabled=!!e;console.log('[Toolkit] setEnable',_enabled);}"
                + "catch(ex){console.log('[Toolkit] setEnable error',String(ex));}"
                + "};"
                + "window.__sg_getState=function(){"
                + "  return {"
                + "    speed:_speed,"
                + "    enabled:_enabled,"
                + "    hookDateCtor:_hookDateCtor,"
                + "    hookDateNow:_hookDateNow,"
                + "    hookTimer:_hookTimer,"
                + "    timerScaleThreshold:_timerScaleThreshold,"
                + "    timerMinDelay:_timerMinDelay,"
                + "    href:(location&&location.href)||''"
                + "  };"
                + "};"
                + "console.log('[Toolkit] JS hook installed');"
                + "}catch(__e){console.log('[Toolkit] JS hook install crash',String(__e));}"
                + "})()";
    }
}
