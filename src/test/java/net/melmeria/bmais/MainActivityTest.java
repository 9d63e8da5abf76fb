package net.melmeria.bmais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreAPaginaDoAppComOsPlugins() throws Exception {
        try (Ponte app = new Ponte()) {
            assertNotNull(app.bridge.getPlugin("Compartilhar"));
            assertNotNull(app.bridge.getPlugin("PermissoesMidia"));
            assertNotNull(app.bridge.getPlugin("Localizacao"));
            assertEquals("https://localhost", shadowOf(app.bridge.getWebView()).getLastLoadedUrl());
            // A página servida ao WebView é a do app, com a ponte do Capacitor injetada.
            WebResourceResponse r = app.bridge.getLocalServer().shouldInterceptRequest(pedido("https://localhost/"));
            String html = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<h1>Bmais</h1>"));
            assertTrue(html.contains("androidBridge"));
        }
    }

    private static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
