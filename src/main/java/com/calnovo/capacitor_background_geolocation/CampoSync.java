package com.calnovo.capacitor_background_geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Uma rodada da sincronização de campo, disparada pelo despertador do app:
 * manda um ping com a última localização conhecida (mais a telemetria) para a
 * URL configurada e sobe a fila de eventos do equipamento.
 */
public final class CampoSync {

    private CampoSync() {
    }

    /** Roda na thread principal; a rede fica em outra thread. Nunca lança exceção. */
    public static void executar(Context context) {
        try {
            if (LocationStore.isEnabled(context)) {
                if (!temPermissao(context)) {
                    TelemetriaCampo.avisarPermissaoNegada(context);
                } else {
                    enviarPing(context);
                }
            }
        } catch (Exception ignored) {
            // a sincronização nunca derruba o receiver
        }
        TelemetriaCampo.flushEventosApp(context);
    }

    /** true com ACCESS_FINE_LOCATION ou ACCESS_COARSE_LOCATION concedida. */
    public static boolean temPermissao(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    private static void enviarPing(Context context) throws Exception {
        final String url = LocationStore.getUrl(context);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (url == null || url.isEmpty() || lm == null) return;
        // GPS primeiro; sem leitura dele, a da rede.
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) return;
        final JSONObject ping = new JSONObject();
        ping.put("latitude", loc.getLatitude());
        ping.put("longitude", loc.getLongitude());
        ping.put("accuracy", loc.getAccuracy());
        ping.put("time", loc.getTime());
        TelemetriaCampo.anexar(context, ping);
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                LocationStore.postRawUrl(app, url, ping);
            } catch (Exception ignored) {
                // o próximo despertar manda um ping novo
            }
        }, "bmais-ping").start();
    }
}
