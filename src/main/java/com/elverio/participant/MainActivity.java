/*
 * Runs a participant web app inside a WebView, served from a virtual https origin backed by APK
 * assets, and gives the page a token-gated native bridge. Requests to that origin are answered
 * from assets, from a generated bootstrap script, or by fetching cover images from the saved host.
 * Other navigations either open in an external app or are cancelled. The bootstrap script gives
 * the page the random per-launch capability string, and every bridge method compares it before
 * acting. Asynchronous work (HTTP requests, clipboard reads, socket events) reports back by
 * calling global JavaScript callbacks through evaluateJavascript on the UI thread.
 */
package com.elverio.participant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView web;
  /**
   * Pending WebView file chooser callback. It is held until onActivityResult or onDestroy answers
   * it, and a new chooser request answers the old one with null first.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Active Socket.IO client. socketConnect replaces it and socketDisconnect clears it, and event
   * handlers compare against it so events from a replaced socket are dropped. The bridge thread and
   * onDestroy change it only while holding the activity's lock.
   */
  private Socket participantSocket;
  /**
   * These codes tell the chooser and export results apart in onActivityResult. The QR scanner uses
   * the integrator's own code, which parseActivityResult recognises.
   */
  private static final int FILE_CHOOSER_REQUEST = 4101;
  private static final int PLAYLIST_EXPORT_REQUEST = 4102;
  private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
  /**
   * Random per-instance token that is written only into the bootstrap script. Bridge methods
   * reject any call whose first argument differs, so script that never received it cannot use
   * them.
   */
  private final String capability = UUID.randomUUID().toString();
  /**
   * Session value from the last valid join link. It is reset to empty when first delivered, so it
   * reaches the page once.
   */
  private String invitation = "";
  /**
   * Playlist JSON waiting for the user to pick a destination document. While it is non-null an
   * export picker is open, and further export calls are ignored.
   */
  private String pendingPlaylistExport;
  private SharedPreferences hostPreferences;
  /**
   * Three worker threads keep HTTP requests and export writes off the UI thread; onDestroy shuts
   * them down.
   */
  private final ExecutorService requests = Executors.newFixedThreadPool(3);

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Holds the normalized host under "host", which is read by the cover proxy, the request bridge
    // and the socket connection.
    hostPreferences = getSharedPreferences("participant_connection", MODE_PRIVATE);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportZoom(false);
    // The bootstrap script reads the bridge under this name; the methods themselves still demand
    // the capability token.
    web.addJavascriptInterface(new PlaylistStorage(), "ElveRioNative");
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Settle any earlier chooser with null before replacing it, so the page is not left
        // waiting on it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params.getAcceptTypes();
        // Only the first accept type is examined. One containing "json" (e.g. "application/json")
        // selects JSON documents; anything else, including an empty list, falls back to images.
        intent.setType(types.length > 0 && types[0].contains("json") ? "application/json" : "image/*");
        Intent chooser = Intent.createChooser(intent, "Pilih gambar folder");
        try { startActivityForResult(chooser, FILE_CHOOSER_REQUEST); }
        catch (ActivityNotFoundException e) { filePathCallback = null; callback.onReceiveValue(null); }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning null lets requests for any other origin go to the network unchanged.
        if (!APP_ORIGIN.equals(url.getScheme() + "://" + url.getHost())) return null;
        // Cover paths are proxied to the host, so they are checked before the asset lookup.
        if (isHostCoverPath(url.getPath())) return hostCoverResponse(url);
        // Drop the leading slash to form an asset path: "/css/app.css" becomes "css/app.css", and
        // "/" becomes empty, which maps to index.html.
        String path = url.getPath().substring(1);
        if (path.equals("participant-native.js")) return nativeBootstrap();
        if (path.isEmpty()) path = "index.html";
        // Only letters, digits, underscore, dot, slash and hyphen are accepted, and ".." is
        // refused, so a path cannot step into a parent directory.
        if (!path.matches("[a-zA-Z0-9_./-]+") || path.contains("..")) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        try {
          // The MIME type comes from the extension; unknown extensions are served as octet-stream,
          // and a missing asset raises IOException, which becomes a 404.
          String type = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".html") ? "text/html" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
          return new WebResourceResponse(type, "UTF-8", getAssets().open(path));
        } catch (IOException e) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Navigation within the app origin stays in the WebView.
        if (APP_ORIGIN.equals(url.getScheme() + "://" + url.getHost())) return false;
        // Subframes may load https or about: URLs in place.
        if (!request.isForMainFrame() && ("https".equals(url.getScheme()) || "about".equals(url.getScheme()))) return false;
        // Top-level https links open in another app through ACTION_VIEW. Every non-false path ends
        // by returning true, which cancels the load in the WebView.
        if (request.isForMainFrame() && "https".equals(url.getScheme()))
          try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {}
        return true;
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Delivery waits for a page on the app origin to finish loading. The field is cleared
        // before the call so reloads do not repeat it, and JSONObject.quote turns the value into a
        // JS string literal.
        if (!invitation.isEmpty() && url.startsWith(APP_ORIGIN + "/")) {
          String value = invitation;
          invitation = "";
          view.evaluateJavascript("window.elverioJoinInvitation&&window.elverioJoinInvitation(" + JSONObject.quote(value) + ")", null);
        }
      }
    });
    web.setBackgroundColor(0xff0d0c14);
    setContentView(web);
    loadParticipantUrl(getIntent());
  }

  /**
   * Accepts exactly two path shapes whose ids are 36 characters of hex digits and hyphens; a null
   * path is refused.
   */
  private static boolean isHostCoverPath(String path) {
    return path != null && (
      path.matches("/api/local-media/[a-fA-F0-9-]{36}/thumbnail") ||
      path.matches("/api/sessions/[a-fA-F0-9-]{36}/host-playlist/folders/[a-fA-F0-9-]{36}/cover")
    );
  }

  private WebResourceResponse hostCoverResponse(Uri url) {
    HttpURLConnection connection = null;
    try {
      // Every failure (no saved host, bad path or version, non-200 status, wrong type, oversize
      // body) is thrown and becomes a 404 in the catch.
      String host = hostPreferences.getString("host", "");
      if (host.isEmpty() || !isHostCoverPath(url.getPath())) throw new IOException();
      String version = url.getQueryParameter("v");
      // The optional v parameter must be exactly 16 hex digits, and it is the only query part
      // forwarded.
      if (version != null && !version.matches("[a-fA-F0-9]{16}")) throw new IOException();
      // The URL is the saved host plus the same path, so these requests reach only the configured
      // host.
      connection = (HttpURLConnection) new URL(host + url.getPath() + (version != null ? "?v=" + version : "")).openConnection();
      // Redirects are not followed, so a 3xx response fails the 200 check and becomes a 404.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(7000);
      if (connection.getResponseCode() != 200) throw new IOException();
      String header = connection.getContentType();
      if (header == null) throw new IOException();
      // Parameters after ";" are dropped, e.g. "image/jpeg; charset=binary" gives "image/jpeg";
      // only JPEG and SVG pass.
      String type = header.split(";")[0].trim();
      if (!type.equalsIgnoreCase("image/jpeg") && !type.equalsIgnoreCase("image/svg+xml")) throw new IOException();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // The body is buffered in memory, with a 2,000,000-byte cap checked before each write.
          if (data.size() + read > 2_000_000) throw new IOException();
          data.write(chunk, 0, read);
        }
      }
      // No encoding is given because the image bytes are passed through unchanged.
      return new WebResourceResponse(type, null, new ByteArrayInputStream(data.toByteArray()));
    } catch (Exception ignored) {
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
    } finally {
      // Runs on every exit once a connection exists, including the thrown checks.
      if (connection != null) connection.disconnect();
    }
  }

  private String normalizeHost(String value) {
    try {
      Uri parsed = Uri.parse(value.trim());
      String scheme = parsed.getScheme();
      String host = parsed.getHost();
      if (host == null || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getFragment() != null || (!"".equals(parsed.getPath()) && !"/".equals(parsed.getPath()))) return null;
      // Plain http is only accepted for private LAN addresses.
      boolean reserved = host.matches("192\\.168\\.[0-9]{1,3}\\.[0-9]{1,3}")
        || host.matches("10\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")
        || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.[0-9]{1,3}\\.[0-9]{1,3}");
      if (reserved) for (String part : host.split("\\.")) if (Integer.parseInt(part) > 255) reserved = false;
      if (!("https".equals(scheme) || ("http".equals(scheme) && reserved))) return null;
      // getPort returns -1 when no port is written, so the port is omitted in that case.
      return scheme + "://" + host + (parsed.getPort() > 0 ? ":" + parsed.getPort() : "");
    } catch (Exception ignored) { return null; }
  }

  // Exposes the native bridge to the top-level page only, bound to this session's capability token.
  private WebResourceResponse nativeBootstrap() {
    String token = JSONObject.quote(capability);
    // The token is quoted into a JS literal held in a closure, and each ElveRioDevice wrapper
    // inserts it as the first argument. Page code calls e.g. ElveRioDevice.get(key) without
    // ever handling the token.
    String script = "(()=>{if(window.top!==window)return;const token=" + token + ",native=window.ElveRioNative;" +
      "window.ElveRioDevice={readClipboard:id=>native.readClipboard(token,id),scanQr:()=>native.scanQr(token),getDeviceId:()=>native.getDeviceId(token),exportPlaylist:v=>native.exportPlaylist(token,v),get:k=>native.get(token,k),set:(k,v)=>native.set(token,k,v),getHost:()=>native.getHost(token),setHost:h=>native.setHost(token,h),getVersionName:()=>native.getVersionName(token),getVersionCode:()=>native.getVersionCode(token),socketConnect:()=>native.socketConnect(token),socketEmit:(event,args)=>native.socketEmit(token,event,args),socketDisconnect:()=>native.socketDisconnect(token),request:(id,target,path,method,body)=>native.request(token,id,target,path,method,body)};})();";
    return new WebResourceResponse("application/javascript", "UTF-8", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
  }

  private void loadParticipantUrl(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data != null && "elverio".equalsIgnoreCase(data.getScheme()) && "join".equalsIgnoreCase(data.getHost())) {
      String parsedHost = normalizeHost(data.getQueryParameter("host") == null ? "" : data.getQueryParameter("host"));
      if (parsedHost != null) {
        // commit writes before returning, so the host is stored before the page loads and asks for
        // it.
        hostPreferences.edit().putString("host", parsedHost).commit();
        invitation = data.getQueryParameter("session") == null ? "" : data.getQueryParameter("session");
      }
    }
    // The page reloads on every call, including for new intents without a link.
    web.loadUrl(APP_ORIGIN + "/index.html");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDestroy() {
    // The pending chooser is answered before the WebView goes away.
    if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
    // shutdownNow interrupts running workers; their UI callbacks check web for null because it is
    // cleared below.
    requests.shutdownNow();
    // Handlers are removed before disconnecting so no further events are posted to the page.
    synchronized (this) { if (participantSocket != null) { participantSocket.off(); participantSocket.disconnect(); participantSocket = null; } }
    if (web != null) { web.removeJavascriptInterface("ElveRioNative"); web.destroy(); web = null; }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Store the new intent so getIntent returns the latest link.
    setIntent(intent);
    loadParticipantUrl(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PLAYLIST_EXPORT_REQUEST) {
      // The pending content is cleared in every case, so a cancelled picker allows a new export.
      String value = pendingPlaylistExport;
      pendingPlaylistExport = null;
      if (resultCode == RESULT_OK && data != null && data.getData() != null && value != null) {
        Uri uri = data.getData();
        // The document is written on the worker pool, and the result toast is shown on the UI
        // thread.
        requests.execute(() -> {
          boolean saved = false;
          try (OutputStream output = getContentResolver().openOutputStream(uri)) {
            if (output != null) {
              output.write(value.getBytes(StandardCharsets.UTF_8));
              output.flush();
              saved = true;
            }
          } catch (Exception ignored) {}
          // Copied to an effectively final variable so the lambda can capture it.
          boolean outcome = saved;
          runOnUiThread(() -> Toast.makeText(MainActivity.this, outcome ? "Playlist backup saved" : "Playlist backup could not be saved", Toast.LENGTH_LONG).show());
        });
      }
      return;
    }
    // parseActivityResult returns null for other request codes, so it runs after the export check
    // and before the chooser check. A cancelled scan has null contents and is passed on as an
    // empty string.
    IntentResult barcode = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (barcode != null) {
      if (web != null) {
        web.evaluateJavascript("window.elverioQrResult&&window.elverioQrResult(" +
          JSONObject.quote(barcode.getContents() == null ? "" : barcode.getContents()) + ")", null);
      }
      return;
    }
    if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
      ValueCallback<Uri[]> callback = filePathCallback;
      filePathCallback = null;
      // parseResult gives null for a cancelled or empty result, which the page treats as no files.
      callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
    }
  }

  @Override
  public void onBackPressed() {
    // Walk back through WebView history before leaving the activity.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  /**
   * WebView calls these methods on a background thread, so work that needs the UI thread is posted
   * with runOnUiThread.
   */
  private final class PlaylistStorage {
    /**
     * A separate preferences file from the host connection data.
     */
    private final SharedPreferences preferences = getSharedPreferences("participant_playlist", MODE_PRIVATE);

    @JavascriptInterface
    public synchronized String getDeviceId(String token) {
      if (!capability.equals(token)) return null;
      String deviceId = preferences.getString("participant_device_id", null);
      if (deviceId == null || deviceId.isEmpty()) {
        deviceId = UUID.randomUUID().toString();
        preferences.edit().putString("participant_device_id", deviceId).commit();
      }
      return deviceId;
    }

    @JavascriptInterface
    public String get(String token, String key) {
      if (!capability.equals(token)) return null;
      // Only the allowlisted playlist keys can be read or written.
      if (!isPlaylistKey(key)) return null;
      return preferences.getString(key, null);
    }

    @JavascriptInterface
    public boolean set(String token, String key, String value) {
      if (!capability.equals(token)) return false;
      // Null values and values over 5,000,000 characters are refused; otherwise commit's result is
      // returned.
      if (!isPlaylistKey(key) || value == null || value.length() > 5_000_000) return false;
      return preferences.edit().putString(key, value).commit();
    }

    @JavascriptInterface
    public void readClipboard(String token, String id) {
      // Calls with a bad token or an id that is not 1 to 16 digits get no response at all.
      if (!capability.equals(token) || id == null || !id.matches("[0-9]{1,16}")) return;
      runOnUiThread(() -> {
        if (web == null || isFinishing() || isDestroyed()) return;
        int status = 200;
        String body;
        try {
          Uri origin = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
          // The clipboard is read only while the WebView has window focus and shows a page on the
          // app origin. Otherwise, and for errors or text over 16,384 characters, the page gets
          // status 0 with CLIPBOARD_UNAVAILABLE.
          if (!web.hasWindowFocus() || !APP_ORIGIN.equals(origin.getScheme() + "://" + origin.getHost())) throw new SecurityException();
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clip = manager == null ? null : manager.getPrimaryClip();
          CharSequence item = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
          String text = item == null ? "" : item.toString();
          if (text.length() > 16_384) throw new IllegalArgumentException();
          body = new JSONObject().put("text", text).toString();
        } catch (Exception ignored) {
          status = 0;
          body = "CLIPBOARD_UNAVAILABLE";
        }
        // Same callback as request: status 200 with {"text": ...} on success.
        web.evaluateJavascript("window.elverioNativeResponse&&window.elverioNativeResponse(" + JSONObject.quote(id) + "," + status + "," + JSONObject.quote(body) + ")", null);
      });
    }

    @JavascriptInterface
    public void exportPlaylist(String token, String content) {
      if (!capability.equals(token) || content == null || content.length() > 5_000_000) return;
      runOnUiThread(() -> {
        // Checked on the UI thread, where onActivityResult also clears it.
        if (pendingPlaylistExport != null) return;
        pendingPlaylistExport = content;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "ElveRio-My-Playlist.json");
        try { startActivityForResult(intent, PLAYLIST_EXPORT_REQUEST); }
        catch (Exception error) { pendingPlaylistExport = null; Toast.makeText(MainActivity.this, "Unable to open file picker", Toast.LENGTH_LONG).show(); }
      });
    }

    @JavascriptInterface
    public void scanQr(String token) {
      if (!capability.equals(token)) return;
      // The scan result comes back through onActivityResult and elverioQrResult.
      runOnUiThread(() -> new IntentIntegrator(MainActivity.this).setDesiredBarcodeFormats("QR_CODE")
        .setPrompt("Scan QR ElveRio").setBeepEnabled(false).setOrientationLocked(false).initiateScan());
    }

    /**
     * A bad token returns the same empty string as an unset host.
     */
    @JavascriptInterface public String getHost(String token) { return capability.equals(token) ? hostPreferences.getString("host", "") : ""; }
    @JavascriptInterface public boolean setHost(String token, String value) {
      if (!capability.equals(token)) return false;
      String parsed = normalizeHost(value);
      if (parsed == null) return false;
      // The existing socket is closed before the host changes; the page must call socketConnect
      // again to reach the new host.
      socketDisconnect(token);
      hostPreferences.edit().putString("host", parsed).commit();
      return true;
    }
    @JavascriptInterface public String getVersionName(String token) {
      if (!capability.equals(token)) return "";
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { return ""; }
    }
    @JavascriptInterface public int getVersionCode(String token) {
      if (!capability.equals(token)) return 0;
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) { return 0; }
    }

    @JavascriptInterface
    public void request(String token, String id, String target, String path, String method, String body) {
      // The id must be 1 to 9 digits and the body present and at most 1,000,000 characters, where
      // an empty body means none. Rejected calls get no callback.
      if (!capability.equals(token) || id == null || !id.matches("[0-9]{1,9}") || body == null || body.length() > 1_000_000) return;
      requests.execute(() -> {
        HttpURLConnection connection = null;
        int status = 0;
        String response;
        try {
          String endpoint;
          if ("host".equals(target)) {
            String base = getHost(token);
            if (base.isEmpty()) throw new IOException("HOST_NOT_CONFIGURED");
            // Host requests must target a path starting with "/api/" that has no ".." or "#",
            // appended to the saved host.
            if (!path.startsWith("/api/") || path.contains("..") || path.contains("#")) throw new IOException("INVALID_REQUEST");
            endpoint = base + path;
          } else if ("release".equals(target)) endpoint = BuildConfig.RELEASE_URL;
          else if ("search".equals(target)) endpoint = BuildConfig.PERSONAL_SEARCH_URL;
          else throw new IOException("INVALID_REQUEST");
          if (endpoint.isEmpty()) throw new IOException("search".equals(target) ? "SEARCH_NOT_CONFIGURED" : "RELEASE_NOT_CONFIGURED");
          // Targets other than host must use https.
          if (!"host".equals(target) && !endpoint.startsWith("https://")) throw new IOException("INVALID_ENDPOINT");
          // Only four methods are accepted; a null method also fails here.
          if (!Arrays.asList("GET", "POST", "PATCH", "DELETE").contains(method)) throw new IOException("INVALID_REQUEST");
          connection = (HttpURLConnection) new URL(endpoint).openConnection();
          connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000); connection.setReadTimeout(7000);
          connection.setRequestMethod(method); connection.setRequestProperty("Content-Type", "application/json");
          // The body is sent only when it is non-empty, so a GET passes "".
          if (!body.isEmpty()) { connection.setDoOutput(true); try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); } }
          status = connection.getResponseCode();
          // For status 400 and above the error body is returned together with that status;
          // getErrorStream may be null, which leaves the response empty.
          InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          // Same 2,000,000-byte cap as the cover proxy, failing with RESPONSE_TOO_LARGE.
          if (input != null) try (InputStream source = input) { byte[] chunk = new byte[8192]; int read; while ((read = source.read(chunk)) != -1) { if (data.size() + read > 2_000_000) throw new IOException("RESPONSE_TOO_LARGE"); data.write(chunk, 0, read); } }
          response = data.toString("UTF-8");
        } catch (Exception error) {
          status = 0;
          // Failures report status 0 with a short code: CERTIFICATE_ERROR for TLS errors,
          // otherwise the exception message (e.g. HOST_NOT_CONFIGURED, INVALID_REQUEST), or
          // REQUEST_FAILED when there is none.
          response = error instanceof SSLException ? "CERTIFICATE_ERROR" : error.getMessage() == null ? "REQUEST_FAILED" : error.getMessage();
        } finally {
          if (connection != null) connection.disconnect();
        }
        // Copied to final locals for the UI-thread lambda.
        int finalStatus = status;
        String finalResponse = response;
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.elverioNativeResponse&&window.elverioNativeResponse(" + JSONObject.quote(id) + "," + finalStatus + "," + JSONObject.quote(finalResponse) + ")", null); });
      });
    }

    @JavascriptInterface public void socketConnect(String token) {
      if (!capability.equals(token)) return;
      // No socket is opened once the activity is destroyed, as onDestroy has already closed it.
      synchronized (MainActivity.this) { if (isDestroyed()) return; try {
        // Any earlier socket is closed first, so at most one is active.
        socketDisconnect(token);
        String base = getHost(token);
        if (base.isEmpty()) return;
        // Automatic reconnection is on, with a 5000 ms connection timeout.
        IO.Options options = new IO.Options(); options.reconnection = true; options.timeout = 5000;
        Socket created = IO.socket(base, options);
        participantSocket = created;
        // Only these events are forwarded to the page.
        for (String eventName : new String[]{"connect", "disconnect", "queue:changed", "player:now-playing", "queue:completed", "queue:skipped", "participant:joined", "session:announcement", "session:status"}) {
          created.on(eventName, args -> {
            // Events from a socket that has since been replaced or cleared are ignored.
            if (participantSocket != created) return;
            JSONArray payload = new JSONArray();
            for (Object argument : args) payload.put(argument);
            String encoded = payload.toString();
            // The event name is quoted, and the arguments go in as a JSON array literal.
            runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.elverioNativeSocketEvent&&window.elverioNativeSocketEvent(" + JSONObject.quote(eventName) + "," + encoded + ")", null); });
          });
        }
        created.connect();
      } catch (Exception ignored) {} }
    }

    @JavascriptInterface public void socketEmit(String token, String event, String argumentsJson) {
      // Only three event names may be sent, and only while a socket exists.
      synchronized (MainActivity.this) {
      if (!capability.equals(token) || participantSocket == null || !Arrays.asList("session:join", "presence:state", "presence:heartbeat").contains(event)) return;
      try {
        JSONArray input = new JSONArray(argumentsJson);
        // At most three arguments, parsed from a JSON array; invalid JSON is silently ignored.
        if (input.length() > 3) return;
        Object[] values = new Object[input.length()];
        for (int index = 0; index < values.length; index += 1) values[index] = input.get(index);
        participantSocket.emit(event, values);
      } catch (Exception ignored) {} }
    }

    @JavascriptInterface public void socketDisconnect(String token) {
      if (!capability.equals(token)) return;
      // The field is cleared before off and disconnect, so handlers on the closing socket see the
      // mismatch.
      synchronized (MainActivity.this) { if (participantSocket != null) { Socket closing = participantSocket; participantSocket = null; closing.off(); closing.disconnect(); } }
    }

    private boolean isPlaylistKey(String key) {
      if (key == null) return false;
      // Each key also has a ".recovery" form, e.g. "elverio.personalPlaylist.recovery" is
      // accepted as the playlist key.
      if (key.endsWith(".recovery")) key = key.substring(0, key.length() - ".recovery".length());
      return "elverio.personalPlaylist".equals(key) || "elverio.personalLibrary".equals(key)
        || "elverio.personalFolders".equals(key) || "elverio.personalFolderCovers".equals(key);
    }
  }
}
