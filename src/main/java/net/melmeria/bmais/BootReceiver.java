package net.melmeria.bmais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Depois do boot: regrava as flags do equipamento e liga o despertador uma vez,
 * mesmo com a localização desligada, para subir o que ficou na fila (ex.: "desligou").
 */
public class BootReceiver extends BroadcastReceiver {

    /** true só durante o agendamento feito pelo boot. */
    private static volatile boolean ligando;

    /** Se o boot pede para ligar o relógio agora (consultado por SincronizarReceiver.agendar). */
    static boolean deveLigar(Context context) {
        return ligando;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        EquipamentoReceiver.sincronizarEstado(context.getApplicationContext());
        ligando = true;
        try {
            SincronizarReceiver.agendar(context);
        } finally {
            ligando = false;
        }
    }
}
