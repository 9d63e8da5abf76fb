package net.melmeria.bmais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calnovo.capacitor_background_geolocation.LocationStore;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Sincronização de campo e fila de eventos, de ponta a ponta, com o servidor do app no loopback. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacaoCampoTest {

    private static final String[] LOCALIZACAO = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private final MockWebServer servidor = new MockWebServer();
    /** Status que o servidor devolve aos próximos lotes de eventos (vazio: 200). */
    private final ConcurrentLinkedQueue<Integer> statusEventos = new ConcurrentLinkedQueue<>();
    /** Cada lote de eventos que chegou, com o status que recebeu. */
    private final List<JSONObject> lotes = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> pings = Collections.synchronizedList(new ArrayList<>());
    /** Enquanto não liberado, o servidor segura (até 10 s) a resposta dos lotes de eventos. */
    private volatile CountDownLatch segurar;
    private Application app;
    private ShadowAlarmManager alarmes;
    private String urlPings;

    @Before
    public void subirServidor() throws Exception {
        servidor.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                try {
                    JSONObject corpo = new JSONObject(r.getBody().readUtf8());
                    if (r.getPath().equals("/api/pings.php")) {
                        pings.add(corpo);
                        return new MockResponse();
                    }
                    Integer proximo = statusEventos.poll();
                    int status = proximo == null ? 200 : proximo;
                    corpo.put("status", status);
                    if (r.getPath().equals("/api/eventos-equipamento.php")) lotes.add(corpo);
                    if (segurar != null) segurar.await(10, TimeUnit.SECONDS);
                    return new MockResponse().setResponseCode(status);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        servidor.start();
        urlPings = "http://127.0.0.1:" + servidor.getPort() + "/api/pings.php";
        app = RuntimeEnvironment.getApplication();
        alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void pararServidor() throws Exception {
        servidor.shutdown();
    }

    private String ligar(Ponte ponte, String url) throws Exception {
        return ponte.chamar("Localizacao", "ligar", new JSONObject().put("url", url).toString());
    }

    /** Dispara o despertador armado, como o sistema faria. */
    private void dispararAlarme() {
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera (até 10 s) o servidor receber o que a condição pede. */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < limite) Thread.sleep(20);
    }

    /** Os tipos dos eventos aceitos pelo servidor, em ordem, esperando chegarem n. */
    private List<String> eventosAceitos(int n) throws InterruptedException {
        esperar(() -> aceitos().size() >= n);
        return aceitos();
    }

    private List<String> aceitos() {
        List<String> tipos = new ArrayList<>();
        synchronized (lotes) {
            for (JSONObject lote : lotes) {
                if (lote.optInt("status") != 200) continue;
                JSONArray eventos = lote.optJSONArray("eventos");
                for (int i = 0; i < eventos.length(); i++) tipos.add(eventos.optJSONObject(i).optString("tipo"));
            }
        }
        return tipos;
    }

    /** O aparelho desliga e o envio do evento falha: "desligou" fica na fila. */
    private void desligouSemSubir() throws Exception {
        statusEventos.add(500);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        esperar(() -> !lotes.isEmpty());
    }

    @Test
    public void ligarGravaAUrlEArmaODespertadorEDesligarDesliga() throws Exception {
        try (Ponte ponte = new Ponte()) {
            assertTrue(ligar(ponte, "").contains("\"success\":false"));
            assertFalse(LocationStore.isEnabled(app));
            assertTrue(alarmes.getScheduledAlarms().isEmpty());

            assertTrue(ligar(ponte, urlPings).contains("\"success\":true"));
            assertEquals(urlPings, LocationStore.getUrl(app));
            assertTrue(LocationStore.isEnabled(app));
            assertEquals(1, alarmes.getScheduledAlarms().size());

            assertTrue(ponte.chamar("Localizacao", "desligar", "{}").contains("\"success\":true"));
            assertFalse(LocationStore.isEnabled(app));
        }
    }

    @Test
    public void despertadorSoRodaComLocalizacaoLigadaESeReagenda() throws Exception {
        try (Ponte ponte = new Ponte()) {
            SincronizarReceiver.agendar(app);
            assertTrue(alarmes.getScheduledAlarms().isEmpty());

            ligar(ponte, urlPings);
            ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarme.getType());
            assertTrue(alarme.isAllowWhileIdle());
            ZonedDateTime sp = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
            boolean expediente = sp.getDayOfWeek() != DayOfWeek.SUNDAY && sp.getHour() >= 7 && sp.getHour() < 19;
            assertEquals(expediente ? 150_000L : 600_000L, alarme.getTriggerAtMs() - SystemClock.elapsedRealtime());
            Intent it = shadowOf(alarme.operation).getSavedIntent();
            assertEquals(SincronizarReceiver.class.getName(), it.getComponent().getClassName());

            dispararAlarme();
            assertEquals(1, alarmes.getScheduledAlarms().size());

            ponte.chamar("Localizacao", "desligar", "{}");
            dispararAlarme();
            assertTrue(alarmes.getScheduledAlarms().isEmpty());
        }
    }

    @Test
    public void rodadaMandaOPingComTelemetriaEAFila() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(-23.55);
        loc.setLongitude(-46.63);
        loc.setAccuracy(12f);
        loc.setTime(1_700_000_000_000L);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        try (Ponte ponte = new Ponte()) {
            ligar(ponte, urlPings);
            desligouSemSubir();
            dispararAlarme();

            assertEquals(List.of("desligou"), eventosAceitos(1));
            esperar(() -> !pings.isEmpty());
            JSONObject ping = pings.get(0);
            assertEquals(-23.55, ping.getDouble("latitude"), 1e-9);
            assertEquals(-46.63, ping.getDouble("longitude"), 1e-9);
            assertEquals(12.0, ping.getDouble("accuracy"), 1e-6);
            assertEquals(1_700_000_000_000L, ping.getLong("time"));
            assertTrue(ping.has("carregando"));
            assertTrue(ping.has("versao_code"));
        }
    }

    @Test
    public void filaSobeEmOrdemEmLotesDe20EGuardaORestoQuandoOEnvioFalha() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        try (Ponte ponte = new Ponte()) {
            List<String> esperados = new ArrayList<>();
            for (int i = 0; i < 45; i++) {
                EquipamentoEventStore.enfileirar(app, "evento_" + i);
                esperados.add("evento_" + i);
            }
            statusEventos.add(200);
            statusEventos.add(500);
            ligar(ponte, urlPings);
            EquipamentoEventStore.flushAsync(app);
            esperar(() -> lotes.size() >= 2);
            EquipamentoEventStore.flushAsync(app);

            assertEquals(esperados, eventosAceitos(45));
            List<Integer> tamanhos = new ArrayList<>();
            for (JSONObject lote : lotes) tamanhos.add(lote.getJSONArray("eventos").length());
            assertEquals(List.of(20, 20, 20, 5), tamanhos);
            // O lote recusado (500) fica na fila e é o próximo a subir.
            assertEquals(500, lotes.get(1).getInt("status"));
            assertEquals(lotes.get(1).getJSONArray("eventos").toString(), lotes.get(2).getJSONArray("eventos").toString());
            JSONObject evento = lotes.get(0).getJSONArray("eventos").getJSONObject(0);
            for (String campo : new String[] { "tipo", "cliente_id", "time", "carregando", "versao_code" }) {
                assertTrue(campo, evento.has(campo));
            }
        }
    }

    @Test
    public void filaGuardaOs200MaisRecentes() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        try (Ponte ponte = new Ponte()) {
            for (int i = 0; i < 201; i++) EquipamentoEventStore.enfileirar(app, "evento_" + i);
            ligar(ponte, urlPings);
            EquipamentoEventStore.flushAsync(app);
            List<String> tipos = eventosAceitos(200);
            assertEquals(200, tipos.size());
            assertEquals("evento_1", tipos.get(0));
            assertEquals("evento_200", tipos.get(199));
        }
    }

    @Test
    public void enfileirarNaoEsperaOEnvioEmCursoENadaSePerde() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        try (Ponte ponte = new Ponte()) {
            ligar(ponte, urlPings);
            segurar = new CountDownLatch(1);
            EquipamentoEventStore.enfileirar(app, "antes");
            esperar(() -> !lotes.isEmpty());
            long inicio = System.currentTimeMillis();
            EquipamentoEventStore.enfileirar(app, "durante");
            long espera = System.currentTimeMillis() - inicio;
            segurar.countDown();
            assertTrue("enfileirar esperou " + espera + " ms", espera < 2000);
            assertEquals(List.of("antes", "durante"), eventosAceitos(2));
        }
    }

    @Test
    public void permissaoNegadaNaRodadaEOkAoVoltarParaOApp() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        try (Ponte ponte = new Ponte()) {
            ligar(ponte, urlPings);
            shadowOf(app).denyPermissions(LOCALIZACAO);
            dispararAlarme();
            dispararAlarme();

            shadowOf(app).grantPermissions(LOCALIZACAO);
            ponte.controller.pause().resume();
            assertEquals(List.of("permissao_negada", "permissao_ok"), eventosAceitos(2));
            assertTrue(pings.isEmpty());
        }
    }

    @Test
    public void bootArmaODespertadorUmaVezESobeOQueFicouNaFila() throws Exception {
        shadowOf(app).grantPermissions(LOCALIZACAO);
        try (Ponte ponte = new Ponte()) {
            ligar(ponte, urlPings);
            ponte.chamar("Localizacao", "desligar", "{}");
            while (alarmes.getNextScheduledAlarm() != null) { }  // o reboot apaga os alarmes
            desligouSemSubir();
        }
        assertEquals(List.of(), eventosAceitos(0));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmes.getScheduledAlarms().size());

        dispararAlarme();
        assertEquals(List.of("desligou"), eventosAceitos(1));
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }
}
