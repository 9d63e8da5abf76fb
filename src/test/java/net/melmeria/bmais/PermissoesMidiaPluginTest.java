package net.melmeria.bmais;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissoesMidiaPluginTest {

    private static JSONObject dados(String resposta) throws Exception {
        String json = resposta.substring(resposta.indexOf('(') + 1, resposta.lastIndexOf(')'));
        return new JSONObject(json).getJSONObject("data");
    }

    @Test
    public void statusSegueOQueFoiConcedido() throws Exception {
        try (Ponte ponte = new Ponte()) {
            shadowOf(ponte.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            JSONObject s = dados(ponte.chamar("PermissoesMidia", "status", "{}"));
            assertEquals("granted", s.getString("camera"));
            assertEquals("prompt", s.getString("microphone"));
            assertEquals("prompt", s.getString("photos"));
        }
    }

    @Test
    public void pedirFazUmPedidoAoSistemaEDevolveOsEstados() throws Exception {
        try (Ponte ponte = new Ponte()) {
            String id = ponte.enviar("PermissoesMidia", "pedir", "{}");
            PermissionsRequest pedido = null;
            for (int i = 0; i < 500 && pedido == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                pedido = shadowOf(ponte.activity).getLastRequestedPermission();
            }
            String[] perms = {
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES };
            assertEquals(Set.of(perms), Set.of(pedido.requestedPermissions));

            shadowOf(ponte.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
            ponte.activity.onRequestPermissionsResult(pedido.requestCode, perms, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
            JSONObject s = dados(ponte.resposta(id));
            assertEquals("granted", s.getString("camera"));
            assertEquals("denied", s.getString("microphone"));
            assertEquals("granted", s.getString("photos"));
        }
    }
}
