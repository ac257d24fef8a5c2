package com.elverio.participant;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The README's start command: MainActivity from the launcher, or from the join link in -Dlink, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.ChooserResult.class)
public class Start {
  @Test public void start() throws Exception {
    String link = System.getProperty("link");
    App app = new App(link);
    System.out.println("loaded " + app.web.getUrl());
    for (String path : new String[] {"/", "/participant-native.js"}) System.out.println(path + " served as " + app.serve(path).getMimeType());
    if (link == null) return;
    // What the page does with the link: takes the invitation, joins over the socket, asks the host.
    app.client.onPageFinished(app.web, app.web.getUrl());
    String session = Uri.parse(link).getQueryParameter("session");
    app.call("socketConnect");
    app.await(script -> script.contains("(\"connect\""));
    app.call("socketEmit", "session:join", new JSONArray().put(session).put(new JSONObject().put("deviceId", app.call("getDeviceId"))).toString());
    app.call("socketEmit", "presence:state", "[\"active\"]");
    app.call("request", "1", "host", "/api/sessions/" + session + "/queue", "POST", "{\"title\":\"Start\"}");
    System.out.println("cover served as " + app.serve("/api/sessions/" + session + "/host-playlist/folders/" + MainActivityTest.ID + "/cover").getMimeType());
    app.await(script -> false);
    app.evaluated.forEach(System.out::println);
  }
}
