package net.melmeria.bmais;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calnovo.capacitor_background_geolocation.CampoSync;
import com.calnovo.capacitor_background_geolocation.LocationStore;

/**
 * Despertador que o próprio app agenda para rodar a sincronização em segundo plano.
 * AlarmManager com setAndAllowWhileIdle acorda a CPU mesmo em Doze.
 *
 * ── Intervalo ──
 *  - Expediente (Seg–Sáb 07–19h SP): 150s = 2,5 min.
 *  - Fora do expediente / domingo: 600s = 10 min.
 */
public class SincronizarReceiver extends BroadcastReceiver {

    static final String ACTION = "net.melmeria.bmais.SINCRONIZAR";
    /**
     * The request code, together with the same component and action, identifies the PendingIntent.
     * Rescheduling therefore replaces the pending alarm instead of adding another. Changing it
     * would leave any alarm already set under the old code still firing.
     */
    private static final int REQ = 83;
    /**
     * 2 × 60 000 + 30 000 = 150 000 ms.
     */
    private static final long INTERVALO_EXPEDIENTE_MS = 2 * 60_000L + 30_000L; // 2,5 min
    private static final long INTERVALO_FORA_MS = 10 * 60_000L;                 // 10 min

    /** Agenda o próximo despertar. Idempotente: reagendar só substitui o anterior. */
    public static void agendar(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // Só mantém o relógio rodando se a localização estiver ativa ou o boot pedir para ligar.
        if (!LocationStore.isEnabled(app) && !BootReceiver.deveLigar(app)) return;
        try {
            Intent it = new Intent(app, SincronizarReceiver.class);
            it.setAction(ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(app, REQ, it, flags);
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            long espera = noExpediente() ? INTERVALO_EXPEDIENTE_MS : INTERVALO_FORA_MS;
            // The elapsed-realtime clock ignores wall-clock and time-zone changes and matches
            // ELAPSED_REALTIME_WAKEUP below.
            long quando = SystemClock.elapsedRealtime() + espera;
            // Allow-while-idle: dispara mesmo com a tela desligada e o
            // celular em Doze. Não precisa de permissão extra.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, pi);
        } catch (Exception ignored) {
            // Nunca derruba o app por causa do agendamento.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Despertou pra sincronizar (action == ACTION) → roda e reagenda.
        // Qualquer outro gatilho só religa o relógio, sem forçar sync agora.
        if (intent == null || !ACTION.equals(intent.getAction())) {
            agendar(context);
            return;
        }
        // Every goAsync must be paired with finish, which is why finish sits in the finally block
        // after rescheduling.
        final BroadcastReceiver.PendingResult pr = goAsync();
        try {
            CampoSync.executar(context.getApplicationContext());
        } catch (Exception ignored) {
        } finally {
            agendar(context); // mantém o relógio vivo mesmo se o sync falhar
            pr.finish();
        }
    }

    /** Seg–Sáb dentro de 07h–19h (horário de São Paulo). Domingo = livre. */
    private static boolean noExpediente() {
        // The hour is read in São Paulo time whatever the device's own zone is.
        java.util.Calendar cal = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("America/Sao_Paulo")
        );
        int dow = cal.get(java.util.Calendar.DAY_OF_WEEK); // Calendar.SUNDAY = 1
        if (dow == java.util.Calendar.SUNDAY) return false;
        int h = cal.get(java.util.Calendar.HOUR_OF_DAY);
        // Examples: 06:59 and 19:00 fall outside the expediente, while 07:00 and 18:59 fall inside
        // it.
        return h >= 7 && h < 19;
    }
}
