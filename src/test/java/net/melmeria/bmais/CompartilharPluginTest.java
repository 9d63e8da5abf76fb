package net.melmeria.bmais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Compartilhar e salvar a foto, chamados pela página, com o domínio do app servido no loopback (HTTPS). */
@RunWith(RobolectricTestRunner.class)
public class CompartilharPluginTest {

    private static final byte[] FOTO = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4 };

    private final MockWebServer servidor = new MockWebServer();
    private SSLSocketFactory fabricaPadrao;
    private Ponte ponte;

    @Before
    public void subir() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("exemplo.example").build();
        servidor.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        servidor.start();
        fabricaPadrao = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        ponte = new Ponte();
    }

    @After
    public void parar() throws Exception {
        ponte.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(fabricaPadrao);
        servidor.shutdown();
    }

    private String url(String caminho) {
        return "https://exemplo.example:" + servidor.getPort() + caminho;
    }

    private String opcoes(String url, String nome) throws Exception {
        return new JSONObject().put("url", url).put("nome", nome).put("mime", "image/jpeg")
            .put("texto", "Sua foto").toString();
    }

    @Test
    public void arquivoBaixaComOCookieEAbreOCompartilhar() throws Exception {
        String url = url("/fotos/1.jpg");
        CookieManager.getInstance().setCookie(url, "sessao=abc123");
        servidor.enqueue(new MockResponse().setBody(new Buffer().write(FOTO)));

        String r = ponte.chamar("Compartilhar", "arquivo", opcoes(url, "foto 1.jpg"));
        assertTrue(r, r.contains("\"success\":true"));
        assertTrue(servidor.takeRequest().getHeader("Cookie").contains("sessao=abc123"));
        File baixado = new File(ponte.activity.getCacheDir(), "compartilhar/foto_1.jpg");
        assertArrayEquals(FOTO, Files.readAllBytes(baixado.toPath()));

        Intent chooser = shadowOf(ponte.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/jpeg", envio.getType());
        assertEquals("Sua foto", envio.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://net.melmeria.bmais.fileprovider/compartilhar/foto_1.jpg"),
            envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void arquivoRecusaEnderecoDeForaLinkVencidoEArquivoGrande() throws Exception {
        String http = "http://exemplo.example:" + servidor.getPort() + "/fotos/1.jpg";
        assertTrue(ponte.chamar("Compartilhar", "arquivo", opcoes(http, "a.jpg")).contains("Endereço não permitido."));
        String outro = "https://xexemplo.example:" + servidor.getPort() + "/fotos/1.jpg";
        assertTrue(ponte.chamar("Compartilhar", "arquivo", opcoes(outro, "a.jpg")).contains("Endereço não permitido."));
        assertEquals(0, servidor.getRequestCount());

        servidor.enqueue(new MockResponse().setResponseCode(403));
        assertTrue(ponte.chamar("Compartilhar", "arquivo", opcoes(url("/fotos/2.jpg"), "a.jpg"))
            .contains("Link vencido — abra o produto de novo."));

        servidor.enqueue(new MockResponse().setBody(new Buffer().write(new byte[15 * 1024 * 1024 + 1])));
        assertTrue(ponte.chamar("Compartilhar", "arquivo", opcoes(url("/fotos/3.jpg"), "a.jpg"))
            .contains("Arquivo grande demais."));
    }

    @Test
    public void salvarGravaNaGaleriaEApagaALinhaQuandoOBaixarFalha() throws Exception {
        servidor.enqueue(new MockResponse().setBody(new Buffer().write(FOTO)));
        String r = ponte.chamar("Compartilhar", "salvar", opcoes(url("/fotos/1.jpg"), "foto 1.jpg"));
        assertTrue(r, r.contains("\"success\":true"));
        try (Cursor c = galeria("foto_1.jpg")) {
            assertTrue(c.moveToFirst());
            assertEquals("Pictures/Bmais", c.getString(1));
            Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (InputStream in = ponte.activity.getContentResolver().openInputStream(item)) {
                assertArrayEquals(FOTO, in.readAllBytes());
            }
        }

        servidor.enqueue(new MockResponse().setResponseCode(403));
        r = ponte.chamar("Compartilhar", "salvar", opcoes(url("/fotos/2.jpg"), "foto 2.jpg"));
        assertTrue(r, r.contains("Link vencido"));
        try (Cursor c = galeria("foto_2.jpg")) {
            assertEquals(0, c.getCount());
        }
    }

    private Cursor galeria(String nome) {
        return ponte.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH },
            MediaStore.Images.Media.DISPLAY_NAME + " = ?", new String[] { nome }, null);
    }
}
