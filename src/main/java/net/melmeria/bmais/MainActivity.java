package net.melmeria.bmais;

import android.os.Bundle;

import com.calnovo.capacitor_background_geolocation.CampoSync;
import com.getcapacitor.BridgeActivity;

/** A tela do app: o WebView do Capacitor com os plugins do app registrados. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CompartilharPlugin.class);
        registerPlugin(PermissoesMidiaPlugin.class);
        registerPlugin(LocalizacaoPlugin.class);
        super.onCreate(savedInstanceState);
        EquipamentoReceiver.sincronizarEstado(this);
        SincronizarReceiver.agendar(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EquipamentoReceiver.checarPermissao(this, CampoSync.temPermissao(this));
    }
}
