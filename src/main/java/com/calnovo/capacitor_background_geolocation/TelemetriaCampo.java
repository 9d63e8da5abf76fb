package com.calnovo.capacitor_background_geolocation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

/**
 * Anexa telemetria do aparelho (bateria_pct, carregando, versao_app,
 * versao_code) a um ping e faz as pontes, via reflexão, para as classes do app.
 *
 * <p>Todo o trabalho fica dentro de try/catch que engole qualquer erro:
 * telemetria nunca pode quebrar a gravação do ponto.</p>
 */
final class TelemetriaCampo {

    private TelemetriaCampo() {
    }

    /**
     * Coloca {@code bateria_pct, carregando, versao_app, versao_code} no ping.
     */
    static void anexar(Context context, JSONObject ping) {
        // Without a context or a ping there is nothing to read or fill, so the ping is left
        // untouched.
        if (context == null || ping == null) return;
        try {
            int[] bat = bateria(context);
            // A level of -1 means no reading, so bateria_pct is left out rather than sent as -1.
            // carregando is always written, and is false when the status is unknown.
            if (bat[0] >= 0) ping.put("bateria_pct", bat[0]);
            ping.put("carregando", bat[1] == 1);
            String[] versao = versao(context);
            if (versao[0] != null && !versao[0].isEmpty()) ping.put("versao_app", versao[0]);
            // On a lookup failure versao returns "0", which is not empty, so versao_code is sent
            // as 0.
            if (versao[1] != null && !versao[1].isEmpty()) ping.put("versao_code", Integer.parseInt(versao[1]));
        } catch (Exception ignored) {
            // telemetria é bônus: nunca pode impedir a gravação do ponto
        }
    }

    /** Pede ao app que suba a fila de eventos pendente (EquipamentoEventStore.flushAsync). */
    static void flushEventosApp(Context context) {
        try {
            // The class is looked up by name at call time. If the app lacks it,
            // ClassNotFoundException ends in the catch and nothing happens.
            Class.forName("net.melmeria.bmais.EquipamentoEventStore")
                .getMethod("flushAsync", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            // classe ausente ou falha na chamada: ignora
        }
    }

    /**
     * Avisa que a permissão de localização foi negada, via
     * EquipamentoReceiver.checarPermissao(context, false).
     */
    static void avisarPermissaoNegada(Context context) {
        try {
            // Via reflexão: o pacote do plugin não conhece as classes do app.
            Class.forName("net.melmeria.bmais.EquipamentoReceiver")
                .getMethod("checarPermissao", Context.class, boolean.class)
                .invoke(null, context, false);
        } catch (Exception ignored) {
            // classe ausente ou falha na chamada: ignora
        }
    }

    /** [nivel 0-100 ou -1, 1=carregando|0]. -1 = leitura indisponível. */
    static int[] bateria(Context context) {
        int nivel = -1;
        int carregando = 0;
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) nivel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent. Nothing
            // is registered, so nothing needs unregistering.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                carregando = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
                // A negative capacity falls back to the broadcast extras. Example: level 45 on
                // scale 50 gives round(4500 / 50) = 90.
                if (nivel < 0) {
                    int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int escala = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if (raw >= 0 && escala > 0) nivel = Math.round(raw * 100f / escala);
                }
            }
        } catch (Exception ignored) {
        }
        return new int[] { nivel, carregando };
    }

    /** [versionName, versionCode] do app instalado. */
    static String[] versao(Context context) {
        try {
            String pkg = context.getPackageName();
            PackageInfo pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = context.getPackageManager().getPackageInfo(
                    pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = context.getPackageManager().getPackageInfo(pkg, 0);
            }
            // The long version code is narrowed to int so anexar can read it back with
            // Integer.parseInt.
            return new String[] {
                pi.versionName != null ? pi.versionName : "",
                String.valueOf((int) PackageInfoCompat.getLongVersionCode(pi))
            };
        } catch (Exception e) {
            return new String[] { "", "0" };
        }
    }
}
