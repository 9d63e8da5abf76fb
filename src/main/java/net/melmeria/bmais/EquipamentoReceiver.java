package net.melmeria.bmais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Recebe broadcasts do sistema e grava um evento na FILA LOCAL do
 * EquipamentoEventStore:
 *   - ACTION_SHUTDOWN / REBOOT ................ "desligou"
 *   - PROVIDERS_CHANGED / PROVIDER_CHANGED .... gps_ligado / gps_desligado
 *   - AIRPLANE_MODE ........................... aviao_ligado / aviao_desligado
 *
 * Cada estado é deduplicado contra o último valor gravado; a primeira leitura
 * só grava o estado, sem evento.
 */
public class EquipamentoReceiver extends BroadcastReceiver {

    private static final String PREFS = "bmais_equip_estado";
    private static final String KEY_AVIAO = "aviao_on";
    private static final String KEY_GPS = "gps_on";
    private static final String KEY_PERM = "perm_ok";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;
        // The application context is passed on because the event store keeps it beyond this
        // broadcast.
        Context app = context.getApplicationContext();
        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)
                || Intent.ACTION_REBOOT.equals(action)) {
            // Shutdown and reboot always enqueue, with no dedupe.
            EquipamentoEventStore.enfileirar(app, "desligou");
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
                || Intent.ACTION_PROVIDER_CHANGED.equals(action)) {
            checarGps(app);
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            checarAviao(app);
        }
    }

    /** true se algum provedor de localização está ligado (GPS ou rede). */
    private static boolean gpsLigado(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // Either provider counts, so turning GPS off while network location stays on produces
            // no gps_desligado.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /** true se o modo avião está ligado. */
    private static boolean aviaoLigado(Context context) {
        try {
            return Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sincroniza as duas flags com o SO SEM enfileirar nada. */
    static void sincronizarEstado(Context context) {
        // Sets the baseline, so the next broadcast compares against the current state instead of
        // reporting a change that happened earlier.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_GPS, gpsLigado(context))
            .putBoolean(KEY_AVIAO, aviaoLigado(context))
            .apply();
    }

    /** GPS ligado/desligado; dedupe contra o último estado gravado.
     *  Na PRIMEIRA leitura (sem flag) só grava o estado, sem evento. */
    static void checarGps(Context context) {
        boolean ligado = gpsLigado(context);
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no stored flag, the first reading only sets the baseline. Otherwise an event would
        // come from a default value rather than a real change.
        if (!p.contains(KEY_GPS)) {
            p.edit().putBoolean(KEY_GPS, ligado).apply();
            return;
        }
        // The default true is never used, because contains was checked above.
        if (p.getBoolean(KEY_GPS, true) == ligado) return;
        p.edit().putBoolean(KEY_GPS, ligado).apply();
        EquipamentoEventStore.enfileirar(context, ligado ? "gps_ligado" : "gps_desligado");
    }

    /** Modo avião ligado/desligado; dedupe contra o último estado gravado.
     *  Na PRIMEIRA leitura (sem flag) só grava o estado, sem evento. */
    static void checarAviao(Context context) {
        boolean ligado = aviaoLigado(context);
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.contains(KEY_AVIAO)) {
            p.edit().putBoolean(KEY_AVIAO, ligado).apply();
            return;
        }
        if (p.getBoolean(KEY_AVIAO, false) == ligado) return;
        p.edit().putBoolean(KEY_AVIAO, ligado).apply();
        EquipamentoEventStore.enfileirar(context, ligado ? "aviao_ligado" : "aviao_desligado");
    }

    // ---- permissão de localização ----

    /**
     * Dedupe + enfileira a transição OK↔NEGADA da permissão de localização.
     * Na primeira leitura grava o estado e, se negada, já enfileira
     * "permissao_negada".
     */
    public static void checarPermissao(Context context, boolean concedida) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.contains(KEY_PERM)) {
            p.edit().putBoolean(KEY_PERM, concedida).apply();
            // Unlike GPS and airplane mode, a first reading of denied is reported at once.
            if (!concedida) EquipamentoEventStore.enfileirar(context, "permissao_negada");
            return;
        }
        // Repeated calls with the same value enqueue nothing. Only a change flips the flag and
        // enqueues.
        if (p.getBoolean(KEY_PERM, true) == concedida) return;
        p.edit().putBoolean(KEY_PERM, concedida).apply();
        EquipamentoEventStore.enfileirar(context, concedida ? "permissao_ok" : "permissao_negada");
    }
}
