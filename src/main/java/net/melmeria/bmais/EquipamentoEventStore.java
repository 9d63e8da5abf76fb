package net.melmeria.bmais;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.pm.PackageInfoCompat;

import com.calnovo.capacitor_background_geolocation.LocationStore;
import com.getcapacitor.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fila local de eventos do equipamento (GPS, modo avião, desligamento,
 * permissão) com telemetria de bateria e versão.
 *
 * <p>Os eventos ficam numa FILA LOCAL (SharedPreferences, até 200, FIFO) e saem
 * pelo FLUSH ASSÍNCRONO — handler DEDICADO (HandlerThread criado sob demanda)
 * que drena a fila na ORDEM, em lotes, para /api/eventos-equipamento.php via
 * LocationStore.postRawUrl().</p>
 */
public final class EquipamentoEventStore {

    private static final String PREFS = "bmais_eventos_equip";
    private static final String KEY_ITENS = "itens";
    private static final int MAX = 200;

    private EquipamentoEventStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void enfileirar(Context context, String evento) {
        enfileirar(context, evento, null);
    }

    /**
     * Limita a fila (descarta o mais antigo ao exceder {@link #MAX}) e agenda o
     * flush.
     */
    public static synchronized void enfileirar(Context context, String tipo, JSONObject detalhes) {
        if (context == null || tipo == null || tipo.isEmpty()) return;
        // Only the application context is kept, since it is captured by handler posts that outlive
        // the caller.
        context = context.getApplicationContext();
        try {
            JSONObject evento = base(context, tipo);
            if (detalhes != null) evento.put("detalhes", detalhes);
            List<JSONObject> arr = ler(context);
            arr.add(evento);
            while (arr.size() > MAX) arr.remove(0);
            gravar(context, arr);
        } catch (Exception e) {
            Logger.debug("EquipamentoEventStore: não enfileirei (" + e.getMessage() + ")");
        }
        // Runs even if enqueueing failed, so what was already queued still gets a send attempt.
        agendarFlush(context);
    }

    /** Sobe a fila pendente assincronamente. */
    public static void flushAsync(Context context) {
        if (context == null) return;
        agendarFlush(context.getApplicationContext());
    }

    // ---- thread DEDICADA de rede (criada sob demanda) ----

    private static HandlerThread worker;
    private static Handler handler;

    /**
     * Synchronized so two first callers cannot both start a worker. The thread is never quit and
     * serves every later flush.
     */
    private static synchronized void garantirWorker() {
        if (worker != null) return;
        worker = new HandlerThread("bmais-eventos-equip");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    private static void agendarFlush(final Context context) {
        garantirWorker();
        // Flushes run one at a time, in post order, on the single worker looper.
        handler.post(() -> {
            try { flushSync(context); }
            catch (Exception e) { Logger.debug("EquipamentoEventStore: flush falhou (" + e.getMessage() + ")"); }
        });
    }

    // ---- flush síncrono (roda na thread dedicada; NÃO chamar da UI) ----

    /** Deriva a URL de eventos da URL configurada e drena a fila em lotes. */
    private static void flushSync(final Context context) throws Exception {
        // Not locked during the post, so an enqueue never waits on the network. Each rewrite
        // re-reads the queue under the class lock and drops only the events just sent.
        final String urlCfg = LocationStore.getUrl(context);
        if (urlCfg == null || urlCfg.isEmpty()) return; // sem URL configurada ainda
        // Example: ".../api/pings.php" becomes ".../api/eventos-equipamento.php".
        String url = urlCfg.replace("/api/pings.php", "/api/eventos-equipamento.php");
        if (url.equals(urlCfg) || !url.contains("eventos-equipamento")) {
            // Fallback: mesmo diretório do endpoint de pings.
            int barra = urlCfg.lastIndexOf('/');
            url = (barra > 0 ? urlCfg.substring(0, barra) : urlCfg) + "/eventos-equipamento.php";
        }

        List<JSONObject> arr = ler(context);
        if (arr.isEmpty()) return;

        // Drena a fila INTEIRA na ordem: lotes de 20, regravando a fila após
        // cada lote enviado. Uma exceção no envio interrompe e mantém o restante.
        int tamanhoLote = 20;
        while (!arr.isEmpty()) {
            int n = Math.min(tamanhoLote, arr.size());
            List<JSONObject> lote = new ArrayList<>(arr.subList(0, n));
            JSONObject envelope = new JSONObject();
            JSONArray eventos = new JSONArray();
            for (JSONObject ev : lote) eventos.put(ev);
            envelope.put("eventos", eventos);
            // a fila só avança depois do envio do lote
            LocationStore.postRawUrl(context, url, envelope);
            synchronized (EquipamentoEventStore.class) {
                arr = ler(context);
                for (JSONObject ev : lote) {
                    String id = ev.optString("cliente_id");
                    arr.removeIf(atual -> id.equals(atual.optString("cliente_id")));
                }
                gravar(context, arr);
            }
        }
    }

    // ---- evento base (bateria e versão entram aqui) ----

    private static JSONObject base(Context context, String evento) throws Exception {
        JSONObject o = new JSONObject();
        o.put("tipo", evento);
        // The id is fixed at enqueue time, so a resent event carries the same cliente_id.
        o.put("cliente_id", UUID.randomUUID().toString());
        o.put("time", System.currentTimeMillis());
        o.put("ocorrido_em", System.currentTimeMillis());
        int[] bat = bateria(context);
        if (bat[0] >= 0) o.put("bateria_pct", bat[0]);
        o.put("carregando", bat[1] == 1);
        String[] versao = versao(context);
        if (versao[0] != null && !versao[0].isEmpty()) o.put("versao_app", versao[0]);
        // versao never returns null. A lookup failure yields "0", so versao_code 0 is sent.
        if (versao[1] != null) o.put("versao_code", Integer.parseInt(versao[1]));
        return o;
    }

    /** [nivel 0-100 ou -1, 1=carregando|0]. -1 = leitura indisponível. */
    public static int[] bateria(Context context) {
        int nivel = -1;
        int carregando = 0;
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) nivel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                carregando = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
                if (nivel < 0) {
                    int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int escala = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if (raw >= 0 && escala > 0) nivel = Math.round(raw * 100f / escala);
                }
            }
        } catch (Exception ignored) {
        }
        return new int[] { nivel, carregando };
    }

    /** [versionName, versionCode] do app instalado. */
    public static String[] versao(Context context) {
        try {
            String pkg = context.getPackageName();
            PackageInfo pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = context.getPackageManager().getPackageInfo(
                    pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = context.getPackageManager().getPackageInfo(pkg, 0);
            }
            return new String[] {
                pi.versionName != null ? pi.versionName : "",
                String.valueOf((int) PackageInfoCompat.getLongVersionCode(pi))
            };
        } catch (Exception e) {
            return new String[] { "", "0" };
        }
    }

    // ---- fila em SharedPreferences (JSONArray) ----

    private static List<JSONObject> ler(Context context) {
        List<JSONObject> arr = new ArrayList<>();
        try {
            // Unparseable stored JSON yields an empty list, or the items read before the bad one.
            // The next gravar then overwrites the stored value.
            String raw = prefs(context).getString(KEY_ITENS, "[]");
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) arr.add(a.getJSONObject(i));
        } catch (Exception ignored) {
        }
        return arr;
    }

    private static void gravar(Context context, List<JSONObject> arr) {
        JSONArray a = new JSONArray();
        for (JSONObject evento : arr) a.put(evento);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next ler already sees it.
        prefs(context).edit().putString(KEY_ITENS, a.toString()).apply();
    }
}
