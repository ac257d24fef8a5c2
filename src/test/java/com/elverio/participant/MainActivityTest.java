/*
 * Exercises MainActivity end to end through App, covering asset serving and interception, the
 * token-guarded bridge, join links, host rules, covers, navigation, the file chooser, storage,
 * clipboard, export, QR scan, bridge HTTP requests and the socket. servers runs once before all
 * tests and starts three hosts: the helper script in stubs over https (stub), an in-process
 * plain-http server whose answer depends only on the request path (local), and an https host whose
 * certificate the trust store lacks (untrusted). Asynchronous bridge answers are found among the
 * scripts App.await records, often compared against response, which rebuilds the exact callback
 * script expected.
 */
package com.elverio.participant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.ChooserResult.class)
public class MainActivityTest {
  /**
   * The https origin the WebView loads the bundled page from; App.serve builds every asset URL on
   * it.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * A 36-character id; the cover tests shorten it or overwrite its start to get other ids of the
   * needed length.
   */
  static final String ID = "0123456789abcdef0123456789abcdef0123";
  static String stub;
  static String local;
  static String untrusted;

  @BeforeClass public static void servers() throws Exception {
    // Reached by name over https, so requests to it depend on the certificate it presents being
    // accepted, unlike the one at untrusted.
    stub = "https://localhost:" + App.startHost("node", "server.js");
    // A plain http host for the cover and size rules the stand-in has no reason to break.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets a 10-byte body, except paths containing big, which get 2,000,001 bytes; text
    // switches the type to text/plain and redirect answers 302 to /, so a test picks the server's
    // behaviour through the id or path alone.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] data = new byte[path.contains("big") ? 2_000_001 : 10];
      if (path.contains("redirect")) exchange.getResponseHeaders().add("Location", "/");
      exchange.getResponseHeaders().add("Content-Type", path.contains("text") ? "text/plain" : "image/jpeg");
      exchange.sendResponseHeaders(path.contains("redirect") ? 302 : 200, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
    server.start();
    local = "http://127.0.0.1:" + server.getAddress().getPort();
    // An https host whose certificate the trust store does not hold.
    untrusted = "https://localhost:" + App.startHost("node", "-e", "require('https').createServer({pfx: require('fs').readFileSync('../target/untrusted.p12'), passphrase: 'elverio'}, (q, s) => s.end())"
      + ".listen(process.env.PORT, 'localhost', () => console.log('up'))");
  }

  /**
   * Path of a media thumbnail under the app origin, which the activity answers from the saved
   * host.
   */
  static String mediaPath(String id) { return "/api/local-media/" + id + "/thumbnail"; }
  /**
   * Rebuilds the exact callback the activity evaluates for a bridge answer: id and body
   * JSON-quoted, status as a bare number, and the call guarded so it is skipped when the page
   * defines no handler.
   */
  static String response(String id, int status, String body) { return "window.elverioNativeResponse&&window.elverioNativeResponse(" + JSONObject.quote(id) + "," + status + "," + JSONObject.quote(body) + ")"; }
  /**
   * Creates a session on the saved host with request id 1 and reads the new session's id out of
   * the 201 answer.
   */
  static String sessionId(App app) throws Exception {
    app.call("request", "1", "host", "/api/sessions", "POST", "");
    String script = app.await(s -> s.contains("elverioNativeResponse(\"1\",201"));
    // Cuts the argument list from the opening quote of "1" up to the final parenthesis, wraps it
    // in brackets and parses it as a JSON array; for ("1",201,"{...}") that gives
    // ["1",201,"{...}"], and element 2 is the body, itself JSON with an id.
    return new JSONObject(new org.json.JSONArray("[" + script.substring(script.indexOf("(\"1\"") + 1, script.length() - 1) + "]").getString(2)).getString("id");
  }

  @Test public void launchLoadsThePageFromAssets() {
    App app = new App(null);
    // A launcher start loads index.html from the asset origin, not from any remote host.
    assertEquals(ORIGIN + "/index.html", shadowOf(app.web).getLastLoadedUrl());
    WebResourceResponse page = app.serve("/");
    assertEquals("text/html", page.getMimeType());
    assertTrue(App.body(page).contains("/participant-native.js"));
  }

  @Test public void assetsOutsideTheFilterOrMissingAre404AndOtherOriginsPassThrough() {
    App app = new App(null);
    // A missing file, a percent-encoded name and a dot segment are each answered 404, not
    // resolved.
    assertEquals(404, app.serve("/missing.css").getStatusCode());
    assertEquals(404, app.serve("/a%20b.html").getStatusCode());
    assertEquals(404, app.serve("/x/../index.html").getStatusCode());
    // null means the client does not intercept, so the WebView fetches other origins itself.
    assertNull(app.client.shouldInterceptRequest(app.web, App.request("https://example.org/index.html", true)));
  }

  @Test public void bootstrapGivesTheTokenToTheTopWindowOnly() {
    App app = new App(null);
    WebResourceResponse script = app.serve("/participant-native.js");
    assertEquals("application/javascript", script.getMimeType());
    // The bootstrap returns early in any frame other than the top window, so embedded frames never
    // see the token.
    assertTrue(App.body(script).startsWith("(()=>{if(window.top!==window)return;const token=\"" + app.token + "\""));
    assertEquals(36, app.token.length());
  }

  @Test public void bridgeRefusesAWrongToken() {
    App app = new App(null);
    // The real token works first, so the refusals below come from the wrong token alone.
    assertTrue((Boolean) app.call("set", "elverio.personalPlaylist", "[]"));
    // Each getter answers a wrong token with its empty value: null, false, an empty string or 0.
    assertNull(app.callAs("x", "get", "elverio.personalPlaylist"));
    assertFalse((Boolean) app.callAs("x", "set", "elverio.personalPlaylist", "[1]"));
    assertNull(app.callAs("x", "getDeviceId"));
    assertFalse((Boolean) app.callAs("x", "setHost", stub));
    assertEquals("", app.callAs("x", "getHost"));
    assertEquals("", app.callAs("x", "getVersionName"));
    assertEquals(0, app.callAs("x", "getVersionCode"));
    // Calls with side effects must do nothing with a wrong token: no answer script appears and no
    // activity starts.
    app.callAs("x", "exportPlaylist", "[]");
    app.callAs("x", "scanQr");
    app.callAs("x", "request", "2", "host", "/api/sessions", "GET", "");
    app.callAs("x", "readClipboard", "3");
    // Nothing matches here, so this await runs the full 10 seconds.
    assertNull(app.await(s -> s.contains("elverioNativeResponse")));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test public void joinLinkSavesTheHostAndHandsTheInvitationOnceAndANewLinkReloads() {
    App app = new App("elverio://join?host=" + stub + "/&session=abc");
    // The link's host ends in a slash but is saved without it.
    assertEquals(stub, app.call("getHost"));
    // The first app-origin page finish evaluates the invitation.
    app.client.onPageFinished(app.web, ORIGIN + "/index.html");
    assertEquals("window.elverioJoinInvitation&&window.elverioJoinInvitation(\"abc\")", shadowOf(app.web).getLastEvaluatedJavascript());
    // A marker script shows that the second finish evaluates nothing, so the invitation is handed
    // over once.
    app.web.evaluateJavascript("marker", null);
    app.client.onPageFinished(app.web, ORIGIN + "/index.html");
    assertEquals("marker", shadowOf(app.web).getLastEvaluatedJavascript());
    // A new join link replaces the saved host and holds a new invitation.
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elverio://join?host=https://other.example&session=def")));
    assertEquals("https://other.example", app.call("getHost"));
    // A finish on another origin does not deliver it; the next app-origin finish does.
    app.client.onPageFinished(app.web, "https://other.example/");
    assertEquals("marker", shadowOf(app.web).getLastEvaluatedJavascript());
    app.client.onPageFinished(app.web, ORIGIN + "/");
    assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("(\"def\")"));
  }

  @Test public void hostRules() {
    // Plain http to a public address is refused, so the link saves no host and no invitation is
    // evaluated.
    App app = new App("elverio://join?host=http://8.8.8.8&session=abc");
    assertEquals("", app.call("getHost"));
    app.client.onPageFinished(app.web, ORIGIN + "/index.html");
    assertNull(shadowOf(app.web).getLastEvaluatedJavascript());
    // Accepted: https with any name and port, and plain http only for 10/8, 172.16 to 172.31 and
    // 192.168/16 addresses.
    for (String host : new String[]{"https://h.example:8443", "http://10.1.2.3", "http://172.16.0.1:80", "http://172.31.255.255", "http://192.168.0.255"})
      assertTrue(host, (Boolean) app.call("setHost", host));
    // Refused: plain http to a name, addresses outside those ranges or malformed ones, user info,
    // query, fragment, path, other schemes and a bare name.
    for (String host : new String[]{"http://h.example", "http://172.15.0.1", "http://172.32.0.1", "http://192.168.0.256", "http://10.1.2.3.4",
        "https://u@h.example", "https://h.example?q", "https://h.example#f", "https://h.example/p", "ftp://h.example", "h.example"})
      assertFalse(host, (Boolean) app.call("setHost", host));
    // Refused values leave the last accepted host saved.
    assertEquals("http://192.168.0.255", app.call("getHost"));
  }

  @Test public void coversComeFromTheSavedHost() {
    App app = new App("elverio://join?host=" + stub);
    // A v value of 16 hex characters is accepted; the image is fetched from the stub host and is
    // longer than 100 bytes.
    WebResourceResponse jpeg = app.serve(mediaPath(ID) + "?v=0123456789abcdef");
    assertEquals("image/jpeg", jpeg.getMimeType());
    assertTrue(App.body(jpeg).length() > 100);
    // A folder cover path under the app origin is answered 404 here, unlike the thumbnail.
    assertEquals(404, app.serve("/api/sessions/" + ID + "/host-playlist/folders/" + ID + "/cover").getStatusCode());
  }

  @Test public void coverRefusals() {
    App app = new App(null);
    // With no saved host the thumbnail is 404.
    assertEquals(404, app.serve(mediaPath(ID)).getStatusCode());
    // Writes the host straight into the preferences file, skipping setHost's rules, so the
    // plain-http loopback server can be used.
    app.activity.getSharedPreferences("participant_connection", Context.MODE_PRIVATE).edit().putString("host", local).commit();
    assertEquals("image/jpeg", app.serve(mediaPath(ID)).getMimeType());
    // A four-character v value is refused.
    assertEquals(404, app.serve(mediaPath(ID) + "?v=0123").getStatusCode());
    // A 35-character id is refused.
    assertEquals(404, app.serve(mediaPath(ID.substring(1))).getStatusCode());
    // The ids below keep 36 characters, but their prefix makes the local server answer text/plain,
    // a 302 or a 2,000,001-byte body; each is answered 404.
    assertEquals(404, app.serve(mediaPath("text" + ID.substring(4))).getStatusCode());
    assertEquals(404, app.serve(mediaPath("redirect" + ID.substring(8))).getStatusCode());
    assertEquals(404, app.serve(mediaPath("big" + ID.substring(3))).getStatusCode());
  }

  @Test public void navigationStaysOnTheAppOriginAndHandsHttpsOut() {
    App app = new App(null);
    // false lets the WebView load: a same-origin page, an https subframe and about:blank.
    assertFalse(app.client.shouldOverrideUrlLoading(app.web, App.request(ORIGIN + "/other.html", true)));
    assertFalse(app.client.shouldOverrideUrlLoading(app.web, App.request("https://frame.example/", false)));
    assertFalse(app.client.shouldOverrideUrlLoading(app.web, App.request("about:blank", false)));
    // true blocks the load: a plain-http subframe and an intent: URI, and neither of them starts
    // an activity.
    assertTrue(app.client.shouldOverrideUrlLoading(app.web, App.request("http://frame.example/", false)));
    assertTrue(app.client.shouldOverrideUrlLoading(app.web, App.request("intent://x", true)));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
    // A top-level https link outside the app is blocked in the WebView and handed to an outside
    // viewer.
    assertTrue(app.client.shouldOverrideUrlLoading(app.web, App.request("https://out.example/", true)));
    Intent out = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://out.example/", out.getDataString());
  }

  /**
   * Fixed chooser parameters where only the accept types vary; createIntent returns null, so the
   * picker intent checked below is built by the activity.
   */
  static WebChromeClient.FileChooserParams accepting(String... types) {
    return new WebChromeClient.FileChooserParams() {
      public String[] getAcceptTypes() { return types; }
      public int getMode() { return MODE_OPEN; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test public void fileChooserPicksTheTypeAndHandsBackTheResult() {
    App app = new App(null);
    // Both start as empty arrays, so a later null proves the callback was called with null.
    AtomicReference<Uri[]> json = new AtomicReference<>(new Uri[0]), image = new AtomicReference<>(new Uri[0]);
    WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
    assertTrue(chrome.onShowFileChooser(app.web, json::set, accepting("application/json")));
    ShadowActivity.IntentForResult first = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals("application/json", ((Intent) first.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    chrome.onShowFileChooser(app.web, image::set, accepting());
    assertNull(json.get());
    ShadowActivity.IntentForResult second = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals("image/*", ((Intent) second.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    // ChooserResult turns this OK result into a one-element array.
    shadowOf(app.activity).receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/cover.png")));
    assertEquals(Uri.parse("content://files/cover.png"), image.get()[0]);
    chrome.onShowFileChooser(app.web, json::set, accepting("application/json"));
    // A cancelled pick answers null.
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(json.get());
  }

  @Test public void storageKeepsTheAllowedKeysAndTheDeviceId() {
    App app = new App(null);
    assertTrue((Boolean) app.call("set", "elverio.personalPlaylist", "[1]"));
    assertTrue((Boolean) app.call("set", "elverio.personalFolderCovers.recovery", "{}"));
    // Only the listed keys are stored; other keys, a null value and a 5,000,001-character value
    // are refused.
    assertFalse((Boolean) app.call("set", "elverio.other", "[]"));
    assertFalse((Boolean) app.call("set", "elverio.personalLibrary", null));
    assertFalse((Boolean) app.call("set", "elverio.personalLibrary", "x".repeat(5_000_001)));
    String id = (String) app.call("getDeviceId");
    // A second activity instance reads the same values and device id, so both outlive the first
    // instance.
    App again = new App(null);
    assertEquals("[1]", again.call("get", "elverio.personalPlaylist"));
    assertEquals("{}", again.call("get", "elverio.personalFolderCovers.recovery"));
    assertNull(again.call("get", "elverio.other"));
    assertNull(again.call("get", "elverio.personalLibrary"));
    assertEquals(id, again.call("getDeviceId"));
  }

  @Test public void clipboardIsReadOnlyWithFocusOnTheAppOrigin() throws Exception {
    App app = new App(null);
    ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("link", "elverio://join?session=abc"));
    app.call("readClipboard", "1");
    // Without window focus the read is refused.
    assertNotNull(app.await(response("1", 0, "CLIPBOARD_UNAVAILABLE")::equals));
    app.controller.windowFocusChanged(true);
    app.call("readClipboard", "2");
    assertNotNull(app.await(response("2", 200, new JSONObject().put("text", "elverio://join?session=abc").toString())::equals));
    // A 16,385-character clip is refused even with focus.
    clipboard.setPrimaryClip(ClipData.newPlainText("link", "x".repeat(16_385)));
    app.call("readClipboard", "3");
    assertNotNull(app.await(response("3", 0, "CLIPBOARD_UNAVAILABLE")::equals));
    // Once the WebView has loaded another origin, reads are refused.
    app.web.loadUrl("https://other.example/");
    app.call("readClipboard", "4");
    app.call("readClipboard", "x");
    assertNotNull(app.await(response("4", 0, "CLIPBOARD_UNAVAILABLE")::equals));
  }

  @Test public void exportSavesThroughTheDocumentPicker() throws Exception {
    App app = new App(null);
    app.call("exportPlaylist", "[\"a\"]");
    // The picker only shows up after the main looper runs.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("ElveRio-My-Playlist.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A second export while the picker is open starts no new picker; the file written later holds
    // the first playlist.
    app.call("exportPlaylist", "[\"b\"]");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    File file = File.createTempFile("playlist", ".json");
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The toast arrives asynchronously, so this polls for up to about four seconds while draining
    // the looper.
    for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    assertEquals("Playlist backup saved", ShadowToast.getTextOfLatestToast());
    assertEquals("[\"a\"]", Files.readString(file.toPath()));
    app.call("exportPlaylist", "[\"c\"]");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    picker = shadowOf(app.activity).getNextStartedActivityForResult();
    // Cancelling clears the pending export, so the next export opens a picker again.
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    app.call("exportPlaylist", "[\"d\"]");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(app.activity).getNextStartedActivityForResult());
  }

  @Test public void scanQrHandsTheResultOrEmptyToThePage() {
    App app = new App(null);
    app.call("scanQr");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
    shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "elverio://join?session=q"));
    // The scan text reaches the page as a JSON string with its slashes escaped.
    assertEquals("window.elverioQrResult&&window.elverioQrResult(\"elverio:\\/\\/join?session=q\")", shadowOf(app.web).getLastEvaluatedJavascript());
    shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
    // A cancelled scan hands the page an empty string.
    assertEquals("window.elverioQrResult&&window.elverioQrResult(\"\")", shadowOf(app.web).getLastEvaluatedJavascript());
  }

  @Test public void versionComesFromThePackage() {
    App app = new App(null);
    assertEquals("1.0.69", app.call("getVersionName"));
    assertEquals(17, app.call("getVersionCode"));
  }

  @Test public void requestReachesTheHostAndAnswersWithItsBody() throws Exception {
    App app = new App("elverio://join?host=" + stub);
    String session = sessionId(app);
    app.call("request", "2", "host", "/api/sessions/" + session + "/queue", "POST", "{\"title\":\"Song\"}");
    // Only the request id, the 201 status and the title are checked in the answer.
    assertNotNull(app.await(s -> s.startsWith("window.elverioNativeResponse&&window.elverioNativeResponse(\"2\",201,") && s.contains("Song")));
    app.call("request", "3", "host", "/api/sessions/none", "GET", "");
    assertNotNull(app.await(response("3", 404, "{\"error\":\"SESSION_NOT_FOUND\"}")::equals));
  }

  @Test public void requestErrorCodes() {
    App app = new App(null);
    // All four requests go out before any await; their answers may come in any order, since each
    // await scans every recorded script.
    app.call("request", "1", "host", "/api/sessions", "GET", "");
    app.call("request", "2", "search", "", "GET", "");
    app.call("request", "3", "other", "", "GET", "");
    app.call("request", "4", "release", "", "GET", "");
    assertNotNull(app.await(response("1", 0, "HOST_NOT_CONFIGURED")::equals));
    assertNotNull(app.await(response("2", 0, "SEARCH_NOT_CONFIGURED")::equals));
    assertNotNull(app.await(response("3", 0, "INVALID_REQUEST")::equals));
    // The release kind answers status 0 with a body that names a release address.
    assertNotNull(app.await(s -> s.startsWith("window.elverioNativeResponse&&window.elverioNativeResponse(\"4\",0,") && s.contains("releases.example")));
    // The untrusted host passes setHost, so its certificate is refused only when a request is
    // made.
    app.call("setHost", untrusted);
    app.call("request", "5", "host", "/api/sessions", "POST", "");
    // A dot segment in the path and the PUT method are both answered as invalid.
    app.call("request", "6", "host", "/api/../x", "GET", "");
    app.call("request", "7", "host", "/api/sessions", "PUT", "");
    assertNotNull(app.await(response("5", 0, "CERTIFICATE_ERROR")::equals));
    assertNotNull(app.await(response("6", 0, "INVALID_REQUEST")::equals));
    assertNotNull(app.await(response("7", 0, "INVALID_REQUEST")::equals));
    app.activity.getSharedPreferences("participant_connection", Context.MODE_PRIVATE).edit().putString("host", local).commit();
    // The local server sends 2,000,001 bytes for paths containing big, which is answered as too
    // large.
    app.call("request", "8", "host", "/api/big", "GET", "");
    assertNotNull(app.await(response("8", 0, "RESPONSE_TOO_LARGE")::equals));
  }

  @Test public void socketJoinsTheSessionAndForwardsTheHostEvents() throws Exception {
    App app = new App("elverio://join?host=" + stub);
    String session = sessionId(app);
    app.call("socketConnect");
    assertNotNull(app.await("window.elverioNativeSocketEvent&&window.elverioNativeSocketEvent(\"connect\",[])"::equals));
    // The first join carries extra arguments and is then left; the second join carries the device
    // id, and only one participant:joined event may follow, as checked below.
    app.call("socketEmit", "session:join", "[\"" + session + "\",{},{},{}]");
    app.call("socketEmit", "session:leave", "[\"" + session + "\"]");
    app.call("socketEmit", "session:join", "[\"" + session + "\",{\"deviceId\":\"" + app.call("getDeviceId") + "\"}]");
    app.call("socketEmit", "presence:state", "[\"away\"]");
    assertNotNull(app.await(s -> s.contains("(\"participant:joined\",[{") && s.contains(app.call("getDeviceId").toString())));
    assertNotNull(app.await(s -> s.contains("(\"session:status\",[{") && s.contains("away")));
    app.call("request", "2", "host", "/api/sessions/" + session + "/queue", "POST", "{\"title\":\"Song\"}");
    // Queueing through a plain bridge request makes the host push a now-playing event over the
    // socket.
    assertNotNull(app.await(s -> s.contains("(\"player:now-playing\",[{") && s.contains("Song")));
    app.call("request", "3", "host", "/api/sessions/" + session + "/skip", "POST", "");
    assertNotNull(app.await(s -> s.contains("(\"queue:completed\"")));
    assertEquals(1, app.evaluated.stream().filter(s -> s.contains("participant:joined")).count());
    app.call("socketDisconnect");
    app.call("request", "4", "host", "/api/sessions/" + session + "/queue", "POST", "{\"title\":\"Late\"}");
    assertNotNull(app.await(s -> s.contains("(\"4\",201")));
    // After disconnect, no socket event mentions the late song and no disconnect event reaches the
    // page.
    assertFalse(app.evaluated.stream().anyMatch(s -> s.contains("Late\"") && s.contains("SocketEvent") || s.contains("(\"disconnect\"")));
    // A connect that reaches the bridge while the activity is being destroyed leaves no socket behind.
    app.controller.destroy();
    app.call("socketConnect");
    // Reads the private field reflectively, since the socket is not visible any other way.
    java.lang.reflect.Field socket = MainActivity.class.getDeclaredField("participantSocket");
    socket.setAccessible(true);
    assertNull(socket.get(app.activity));
  }

  @Test public void backWalksTheHistoryAndDestroyAnswersAPendingChooser() {
    App app = new App(null);
    shadowOf(app.web).pushEntryToHistory(ORIGIN + "/index.html");
    shadowOf(app.web).pushEntryToHistory(ORIGIN + "/second.html");
    // Back steps to the previous history entry instead of finishing the activity.
    app.activity.onBackPressed();
    assertEquals(ORIGIN + "/index.html", app.web.getUrl());
    assertFalse(app.activity.isFinishing());
    AtomicReference<Uri[]> files = new AtomicReference<>(new Uri[0]);
    shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, files::set, accepting("image/*"));
    // Destroy answers the open chooser with null and removes the page's JavaScript interface.
    app.controller.destroy();
    assertNull(files.get());
    assertNull(shadowOf(app.web).getJavascriptInterface("ElveRioNative"));
  }
}
