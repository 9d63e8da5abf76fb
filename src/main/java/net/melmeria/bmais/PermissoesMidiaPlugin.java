package net.melmeria.bmais;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Solicita permissões nativas de câmera, microfone e fotos/armazenamento.
 *
 * Aliases = permissões reais (Capacitor as mapeia para o manifest).
 */
@CapacitorPlugin(
    name = "PermissoesMidia",
    permissions = {
        @Permission(alias = "camera", strings = { android.Manifest.permission.CAMERA }),
        @Permission(alias = "microphone", strings = { android.Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "photos", strings = { android.Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "storage", strings = { android.Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class PermissoesMidiaPlugin extends Plugin {

    /** Retorna o estado de cada permissão por alias. */
    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusJs());
    }

    /**
     * Um diálogo do sistema com as permissões de câmera, áudio e fotos
     * (ou armazenamento antes do Android 13).
     */
    @PluginMethod
    public void pedir(PluginCall call) {
        // Android 13 (TIRAMISU) uses READ_MEDIA_IMAGES for images instead of
        // READ_EXTERNAL_STORAGE, so each branch requests only the alias that applies to that
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(
                new String[]{ "camera", "microphone", "photos" },
                call,
                "depoisDePedir"
            );
        } else {
            requestPermissionForAliases(
                new String[]{ "camera", "microphone", "storage" },
                call,
                "depoisDePedir"
            );
        }
    }

    // The method name must match the string "depoisDePedir" passed to requestPermissionForAliases;
    // renaming one without the other breaks the reply to pedir.
    @PermissionCallback
    private void depoisDePedir(PluginCall call) {
        call.resolve(statusJs());
    }

    private JSObject statusJs() {
        JSObject o = new JSObject();
        o.put("camera", getPermissionState("camera").toString());
        o.put("microphone", getPermissionState("microphone").toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            o.put("photos", getPermissionState("photos").toString());
        } else {
            // Below Android 13 the storage state is returned under the "photos" key, so callers
            // always get the same three keys.
            o.put("photos", getPermissionState("storage").toString());
        }
        return o;
    }
}
