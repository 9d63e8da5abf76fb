/*
 * Downloads an image from an allowed https host using the WebView session's cookies, then either
 * opens the Android share sheet with it attached or saves it to the gallery. Both plugin methods
 * check the URL and clean the file name on the calling thread, then do all network and file work
 * on a new background thread. Both pass their destination stream to baixar, which only accepts
 * HTTP 200 and stops past 15 MB. Sharing writes into a cache subfolder exposed through
 * FileProvider, while saving inserts a MediaStore row and deletes it again on failure.
 */
package net.melmeria.bmais;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Compartilhar a FOTO de um lançamento com o cliente, direto do app.
 *
 * O app baixa o arquivo autenticado com a sessão do WebView e o entrega como
 * anexo via Intent nativo.
 *
 * Duas vias:
 *   arquivo  — baixa pro cache do app → abre o compartilhar do Android já com a
 *              foto anexada.
 *   salvar   — grava direto na Galeria (Pictures/Bmais) pelo MediaStore.
 *
 * Os cookies de sessão do WebView moram no CookieManager; repassamos o Cookie na
 * requisição via HttpURLConnection.
 */
@CapacitorPlugin(name = "Compartilhar")
public class CompartilharPlugin extends Plugin {

    /** Tamanho máximo aceito no download (15 MB). */
    private static final long MAX_BYTES = 15L * 1024 * 1024;

    @PluginMethod
    public void arquivo(PluginCall call) {
        String url = call.getString("url");
        String nome = nomeSeguro(call.getString("nome", "foto.jpg"));
        String mime = call.getString("mime", "image/jpeg");
        String texto = call.getString("texto", "");
        // The URL is checked before any thread starts, so a disallowed address is rejected at once
        // and no connection is opened.
        if (!urlPermitida(url)) { call.reject("Endereço não permitido."); return; }

        new Thread(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "compartilhar");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("Sem espaço no aparelho.");
                // A file with the same name is overwritten, because FileOutputStream truncates an
                // existing file.
                File dest = new File(dir, nome);
                // The try-with-resources closes the file before the URI is built, so the shared
                // file is complete.
                try (OutputStream os = new FileOutputStream(dest)) {
                    baixar(url, os);
                }
                // The authority is the package name plus ".fileprovider". If getUriForFile throws,
                // the outer catch rejects the call.
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", dest);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                if (texto != null && !texto.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, texto);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, "Enviar para o cliente");
                // The read grant is set on both the send intent and the chooser, so the app the
                // user picks can open the content URI.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The activity is started on the UI thread. The call resolves only once the
                // chooser has opened.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(chooser);
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("Nenhum app para compartilhar.", e);
                    }
                });
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Falha ao baixar a foto.", e);
            }
        }).start();
    }

    @PluginMethod
    public void salvar(PluginCall call) {
        String url = call.getString("url");
        String nome = nomeSeguro(call.getString("nome", "foto.jpg"));
        String mime = call.getString("mime", "image/jpeg");
        if (!urlPermitida(url)) { call.reject("Endereço não permitido."); return; }
        // RELATIVE_PATH in MediaStore needs Android Q (API 29), so older versions are rejected
        // before any work is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Android antigo: use o download.");
            return;
        }
        new Thread(() -> {
            Uri item = null;
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, nome);
                cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Bmais");
                item = getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (item == null) throw new Exception("Galeria indisponível.");
                try (OutputStream os = getContext().getContentResolver().openOutputStream(item)) {
                    if (os == null) throw new Exception("Galeria indisponível.");
                    baixar(url, os);
                }
                call.resolve();
            } catch (Exception e) {
                // Removes the row that was already inserted, so a failed or oversized download
                // leaves no broken entry in the gallery.
                if (item != null) {
                    try { getContext().getContentResolver().delete(item, null, null); } catch (Exception ignore) {}
                }
                call.reject(e.getMessage() != null ? e.getMessage() : "Falha ao salvar a foto.", e);
            }
        }).start();
    }

    /** Só https do próprio domínio (não baixar URL de terceiro). */
    private static boolean urlPermitida(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost() != null ? u.getHost().toLowerCase(Locale.ROOT) : "";
            // The dot in endsWith means "xexemplo.example" fails while "a.exemplo.example" passes.
            // The scheme is compared exactly as parsed, so "HTTPS" is refused.
            return "https".equals(u.getScheme())
                && (host.equals("exemplo.example") || host.endsWith(".exemplo.example"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Sanitiza o nome pro cache/Galeria. */
    private static String nomeSeguro(String nome) {
        String limpo = nome == null ? "" : nome.replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: "../a b.jpg" becomes ".._a_b.jpg", which starts with a dot, so it falls back to
        // "foto.jpg".
        if (limpo.isEmpty() || limpo.startsWith(".")) limpo = "foto.jpg";
        // Keeps the last 100 characters, so the extension survives. A 130-character name keeps its
        // characters 30 to 129.
        if (limpo.length() > 100) limpo = limpo.substring(limpo.length() - 100);
        return limpo;
    }

    /** Baixa a URL pra qualquer OutputStream repassando o Cookie (sessão do WebView). */
    private static void baixar(String url, OutputStream os) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            // Because redirects are followed, the status checked below is that of the final
            // response.
            con.setInstanceFollowRedirects(true);
            // The Cookie header carries the WebView session, so an authenticated download needs a
            // login in the WebView first.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) con.setRequestProperty("Cookie", cookie);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 403 gets its own message. Any other non-200 code is reported with its number.
                throw new Exception(code == HttpURLConnection.HTTP_FORBIDDEN
                    ? "Link vencido — abra o produto de novo."
                    : "Falha ao baixar (HTTP " + code + ").");
            }
            byte[] buf = new byte[16384];
            long total = 0;
            try (InputStream in = con.getInputStream()) {
                int n;
                // read returns -1 at end of stream, and the loop stops there.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The limit is checked before writing, so at most 15,728,640 bytes reach the
                    // output stream.
                    if (total > MAX_BYTES) throw new Exception("Arquivo grande demais.");
                    os.write(buf, 0, n);
                }
            }
        } finally {
            // Disconnects in finally, so the connection is released on both success and error.
            con.disconnect();
        }
    }
}
