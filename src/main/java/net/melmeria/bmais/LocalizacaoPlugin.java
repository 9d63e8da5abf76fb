package net.melmeria.bmais;

import com.calnovo.capacitor_background_geolocation.LocationStore;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Liga e desliga a sincronização de campo a partir da página.
 *   ligar({url})  — grava a URL dos pings, liga a localização e arma o despertador.
 *   desligar()    — desliga; o próximo despertar não se reagenda.
 */
@CapacitorPlugin(name = "Localizacao")
public class LocalizacaoPlugin extends Plugin {

    @PluginMethod
    public void ligar(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("Informe a URL dos pings.");
            return;
        }
        LocationStore.setUrl(getContext(), url.trim());
        LocationStore.setEnabled(getContext(), true);
        SincronizarReceiver.agendar(getContext());
        call.resolve();
    }

    @PluginMethod
    public void desligar(PluginCall call) {
        LocationStore.setEnabled(getContext(), false);
        call.resolve();
    }
}
