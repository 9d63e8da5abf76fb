package com.calnovo.capacitor_background_geolocation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Configuração do plugin de localização (SharedPreferences): URL dos pings e
 * se a localização está ligada. Também faz o POST de JSON para o servidor.
 */
public final class LocationStore {

    private static final String PREFS = "bmais_localizacao";
    private static final String KEY_URL = "url";
    private static final String KEY_LIGADO = "ligado";

    private LocationStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** URL configurada dos pings (ex.: https://host/api/pings.php); null se não há. */
    public static String getUrl(Context context) {
        return prefs(context).getString(KEY_URL, null);
    }

    public static void setUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_URL, url).apply();
    }

    /** true se a localização está ligada. */
    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LIGADO, false);
    }

    public static void setEnabled(Context context, boolean ligado) {
        prefs(context).edit().putBoolean(KEY_LIGADO, ligado).apply();
    }

    /**
     * POST do JSON (UTF-8) na URL. Lança exceção em erro de conexão ou status fora de 2xx:
     * quem chama conta com isso para não dar o envio por feito.
     */
    public static void postRawUrl(Context context, String url, JSONObject body) throws Exception {
        byte[] dados = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setFixedLengthStreamingMode(dados.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(dados);
            }
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("Falha ao enviar (HTTP " + code + ").");
            try (InputStream in = con.getInputStream()) {
                while (in.read() >= 0) { }
            }
        } finally {
            con.disconnect();
        }
    }
}
