package com.elverio.participant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String ORIGIN = "https://appassets.androidplatform.net";

  @Test public void launchLoadsThePageFromAssets() {
    App app = new App(null);
    assertEquals(ORIGIN + "/index.html", org.robolectric.Shadows.shadowOf(app.web).getLastLoadedUrl());
    WebResourceResponse page = app.serve("/");
    assertEquals("text/html", page.getMimeType());
    assertTrue(App.body(page).contains("/participant-native.js"));
    assertNotNull(app.token);
  }
}
