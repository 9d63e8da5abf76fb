package net.melmeria.bmais;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EquipamentoReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private void transmitir(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void aviao(boolean ligado) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, ligado ? 1 : 0);
        transmitir(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    private void gps(boolean ligado) {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, ligado);
        transmitir(LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    /** Os tipos na fila local (sem URL configurada, nada sobe). */
    private List<String> fila() throws Exception {
        JSONArray itens = new JSONArray(app.getSharedPreferences("bmais_eventos_equip", Context.MODE_PRIVATE)
            .getString("itens", "[]"));
        List<String> tipos = new ArrayList<>();
        for (int i = 0; i < itens.length(); i++) tipos.add(itens.getJSONObject(i).getString("tipo"));
        return tipos;
    }

    @Test
    public void broadcastsDoSistemaViramEventosNaFila() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        aviao(false);  // primeira leitura: só a referência
        gps(false);
        assertEquals(List.of(), fila());

        aviao(true);
        aviao(true);   // repetido: nada
        aviao(false);
        gps(true);
        gps(true);
        gps(false);
        transmitir(Intent.ACTION_SHUTDOWN);
        assertEquals(List.of("aviao_ligado", "aviao_desligado", "gps_ligado", "gps_desligado", "desligou"), fila());
    }
}
