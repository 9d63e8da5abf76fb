package net.melmeria.bmais;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** O app aberto sob o Robolectric, e a página chamando os plugins pela ponte do Capacitor. */
final class Ponte implements AutoCloseable {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private int callbackId;

    Ponte() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** Manda a mensagem que a página manda e espera a resposta que ela recebe. */
    String chamar(String plugin, String metodo, String opcoes) throws Exception {
        return resposta(enviar(plugin, metodo, opcoes));
    }

    /** Manda a mensagem que a página manda; devolve o callback id. */
    String enviar(String plugin, String metodo, String opcoes) {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + metodo + "\",\"options\":" + opcoes + ",\"type\":\"message\"}");
        return id;
    }

    /** A resposta ao callback id, esperando as threads do plugin e a thread principal. */
    String resposta(String id) throws Exception {
        long limite = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("sem resposta ao callback " + id);
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
