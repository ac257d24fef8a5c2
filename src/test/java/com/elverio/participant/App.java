/*
 * Builds and drives MainActivity under Robolectric the way the system and the loaded page would.
 * The constructor launches the activity, finds its WebView, client and JavaScript interface, and
 * reads the bridge token out of the served bootstrap script. Tests then call the bridge
 * reflectively through call or callAs. await pumps the main looper and records every script the
 * WebView evaluates into evaluated, which tests then search.
 */
package com.elverio.participant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Drives MainActivity as Android and the page would: starts it, reads its bridge token, calls the bridge. */
final class App {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final WebViewClient client;
  final Object bridge;
  final String token;
  /** Every script the activity evaluated, in order. */
  final List<String> evaluated = new ArrayList<>();

  App(String link) {
    // A null link gives a plain launcher start; any other value becomes a view intent carrying
    // that URI, as an opened join link would.
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // setClassName targets the activity explicitly, so the view intent needs no filter match;
    // setup takes the activity through create, start and resume and makes it visible.
    controller = Robolectric.buildActivity(MainActivity.class, intent.setClassName("com.elverio.participant", MainActivity.class.getName())).setup();
    activity = controller.get();
    // Assumes the WebView is the first child of the content frame, that is, it was set directly as
    // the content view.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    client = shadowOf(web).getWebViewClient();
    bridge = shadowOf(web).getJavascriptInterface("ElveRioNative");
    // The token is the first double-quoted value after token= in the bootstrap script; if there is
    // none, token stays null and call passes null as the token.
    java.util.regex.Matcher match = java.util.regex.Pattern.compile("token=\"([^\"]+)\"").matcher(body(serve("/participant-native.js")));
    token = match.find() ? match.group(1) : null;
  }

  /**
   * A fixed GET request with a gesture and no headers; only the URL and the main-frame flag vary.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Asks the client what the WebView would ask for a main-frame load under the app origin; null
   * means the client let the request through.
   */
  WebResourceResponse serve(String path) { return client.shouldInterceptRequest(web, request(MainActivityTest.ORIGIN + path, true)); }

  /**
   * Reads the whole body as UTF-8 and turns any read failure into an AssertionError, so tests need
   * not declare checked exceptions.
   */
  static String body(WebResourceResponse response) {
    try { return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8); } catch (Exception e) { throw new AssertionError(e); }
  }

  /** Calls a bridge method by name, with the given token first. */
  Object callAs(String given, String name, Object... args) {
    try {
      // Takes the first public method with the given name whatever its parameters, so overloads
      // are not told apart; a wrong argument count surfaces as an AssertionError from invoke.
      for (Method method : bridge.getClass().getMethods()) {
        if (!method.getName().equals(name)) continue;
        Object[] all = new Object[args.length + 1];
        all[0] = given;
        System.arraycopy(args, 0, all, 1, args.length);
        method.setAccessible(true);
        return method.invoke(bridge, all);
      }
    } catch (Exception e) { throw new AssertionError(e); }
    throw new AssertionError("no bridge method " + name);
  }

  Object call(String name, Object... args) { return callAs(token, name, args); }

  /** Runs the main looper until a script that passes the test is evaluated, or 10 s go by. */
  String await(Predicate<String> test) {
    // Polls instead of blocking: each pass checks the recorded scripts, then runs one queued
    // main-looper task, or sleeps 20 ms when the looper is idle so work from background threads
    // can arrive.
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      for (String script : evaluated) if (test.test(script)) return script;
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      else try { Thread.sleep(20); } catch (InterruptedException e) { break; }
      String last = shadowOf(web).getLastEvaluatedJavascript();
      // Only the latest evaluated script is visible, so it is recorded when it is a different
      // String object from the last one recorded; two scripts evaluated in one pass leave only the
      // second.
      if (last != null && (evaluated.isEmpty() || evaluated.get(evaluated.size() - 1) != last)) evaluated.add(last);
    }
    return null;
  }

  /** Starts a host in stubs/ on a free port given as PORT, stopped when the JVM ends. */
  static int startHost(String... command) {
    try {
      int port;
      // Port 0 lets the OS choose a free port, which is released again before the child binds it.
      try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { port = socket.getLocalPort(); }
      ProcessBuilder builder = new ProcessBuilder(command).directory(new File("stubs")).redirectErrorStream(true);
      builder.environment().put("PORT", String.valueOf(port));
      Process process = builder.start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      // Blocks until the child writes its first byte of output, which is taken as the sign that it
      // is listening.
      process.getInputStream().read();
      return port;
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /** Stand-in for the WebView provider's chooser result parsing, which Robolectric's host lacks: the picked file, or none. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ChooserResult {
    /**
     * A non-OK result, a missing data intent or an intent without data gives null; otherwise a
     * one-element array holding the picked URI.
     */
    @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }
}
