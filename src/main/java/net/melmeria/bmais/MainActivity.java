package net.melmeria.bmais;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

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
        boolean concedida = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        EquipamentoReceiver.checarPermissao(this, concedida);
    }
}
