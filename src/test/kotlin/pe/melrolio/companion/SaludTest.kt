/*
 * Tests how SaludConnect reads Health Connect and how the bridge and SyncWorker use it, with
 * HealthConnectFalso holding the records inserted through the real HealthConnectClient. Each test
 * writes records as a watch app would, through reloj, and grants permissions through the package's
 * grant flags. It then reads with SaludConnect directly, or starts a sync and waits for the page
 * message or the WorkManager state. The app runs "melrolio-sync" at start, so tests that sync wait
 * for that first run to finish before acting.
 */
package pe.melrolio.companion

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Volume
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SaludTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter gives every record its own Metadata. insertRecords writes an id into each record's
     * metadata, so a shared instance would end up with a single id.
     */
    private val md get() = Metadata.manualEntry()

    /**
     * registros is a static list that outlives each test, so it is emptied under the same lock the
     * store uses.
     */
    @Before
    fun relojVacio() = synchronized(HealthConnectFalso.registros) { HealthConnectFalso.registros.clear() }

    /** Un instante a [hora] local de hace [diasAtras] dias. */
    private fun en(diasAtras: Long, hora: String): Instant =
        LocalDate.now().minusDays(diasAtras).atTime(LocalTime.parse(hora)).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * An ISO yyyy-MM-dd string, matching the "fecha" keys that leerDias produces.
     */
    private fun fecha(diasAtras: Long) = LocalDate.now().minusDays(diasAtras).toString()

    /** La app del reloj escribe en Health Connect; devuelve los ids asignados. */
    private fun reloj(vararg r: Record) = runBlocking { HealthConnectClient.getOrCreate(ctx).insertRecords(r.toList()).recordIdsList }

    /**
     * 72.456 kg and 24.5% body fat at the same instant. The readers later expect the weight
     * rounded to 72.46 with the fat merged into the same weigh-in.
     */
    private fun pesoDeHoy(ts: Instant) = arrayOf(WeightRecord(ts, null, Mass.kilograms(72.456), md),
        BodyFatRecord(ts, null, Percentage(24.5), md))

    /**
     * Polls up to 1000 times, sleeping 10 ms each time and idling the main looper so posted
     * callbacks run. It fails with que if the condition never holds.
     */
    private fun esperar(que: String, listo: () -> Boolean) {
        repeat(1000) { if (listo()) return; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        throw AssertionError(que)
    }

    /** Espera a que termine la primera vuelta de "melrolio-sync", que corre al arrancar. */
    private fun esperarSincronizacionDeFondo() {
        val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("melrolio-sync").get().single().id
        val dao = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao()
        // periodCount rises once the periodic job has finished a run. The Room query runs on
        // another thread because Room refuses queries on the main thread by default.
        esperar("melrolio-sync no corrio") { CompletableFuture.supplyAsync { dao.getWorkSpec(id.toString())!!.periodCount }.get() > 0 }
    }

    /**
     * The test account's weigh-ins on the server, keyed by a string ending in the local time, as
     * the lookups in the worker test show.
     */
    private fun pesosEnServidor() = ServidorMelroLio.cuentas["paciente@melrolio.pe"]!!.pesos

    @Test
    fun sincronizarRelojEnviaDiasPesosYEjerciciosYMuestraElResumen() {
        val actividad = arrancarApp().get()
        // The startup run happens before login, so it has no session. Waiting for it keeps it from
        // running alongside this scenario.
        esperarSincronizacionDeFondo()
        Api.login(actividad, "paciente@melrolio.pe", "clave-paciente")
        conceder(SaludConnect.PERMISOS)
        // The unusual seconds (00:00:07) make this weigh-in easy to find among others on the
        // server.
        val ts = en(0, "00:00:07")
        reloj(StepsRecord(ts, null, ts.plusSeconds(60), null, 120, md), *pesoDeHoy(ts),
            ExerciseSessionRecord(ts, null, ts.plusSeconds(1800), null, md, 79, null, exerciseRoute = null))
        puenteDe(actividad).sincronizarReloj()
        // One steps record, one weigh-in and one exercise give a summary of 1 day, 1 weigh-in and
        // 1 exercise.
        assertEquals("OK: 1 dias, 1 pesadas y 1 ejercicios nuevos", esperarAviso(webDe(actividad)) { "OK" in it })
        // The body-fat record arrives merged into the weigh-in as grasa_pct.
        assertEquals(24.5, pesosEnServidor().values.single { it.getString("ts").endsWith("T00:00:07") }.getDouble("grasa_pct"), 0.0)
        // A successful sync reloads the WebView so the portal shows the new data.
        assertTrue(shadowOf(webDe(actividad)).reloadInvocations > 0)
    }

    @Test
    fun sinPermisoLosPideYSegunLaRespuestaAvisaOSincroniza() {
        val actividad = arrancarApp().get()
        esperarSincronizacionDeFondo()
        val web = webDe(actividad)
        // Without permissions, the sync asks for them. containsAll allows more than
        // SaludConnect.PERMISOS to be requested.
        puenteDe(actividad).sincronizarReloj()
        ShadowLooper.idleMainLooper()
        assertTrue(responderPermisos(actividad, false).containsAll(SaludConnect.PERMISOS))
        assertEquals("Faltan permisos de salud", esperarAviso(web))

        // With permissions granted and nothing stored, the sync gives the message that the watch
        // has left no data yet.
        puenteDe(actividad).sincronizarReloj()
        ShadowLooper.idleMainLooper()
        responderPermisos(actividad, true)
        // Health Connect vacio: pide sincronizar el reloj primero
        assertTrue(esperarAviso(web) { "reloj aun" in it }.startsWith("El reloj aun no dejo datos en Health Connect"))
    }

    @Test
    fun diagnosticarCuentaLosRegistrosDeCadaTipoOSinPermiso() {
        val actividad = arrancarApp().get()
        // Every permission except exercise reading is granted. The diagnosis must still list the
        // other types and mark exercise "sin permiso".
        conceder(SaludConnect.PERMISOS - HealthPermission.getReadPermission(ExerciseSessionRecord::class))
        val ts = en(1, "09:00")
        // Two steps records count as 2 registros, because records are counted, not steps. With no
        // sleep records the count is 0.
        reloj(StepsRecord(ts, null, ts.plusSeconds(60), null, 100, md), StepsRecord(ts.plusSeconds(60), null, ts.plusSeconds(120), null, 80, md),
            WeightRecord(ts, null, Mass.kilograms(70.0), md))
        puenteDe(actividad).diagnosticar()
        val txt = esperarAviso(webDe(actividad)) { "Datos en tu celular" in it }
        assertTrue(txt, "- Pasos: 2 registros |" in txt && "- Peso: 1 registros |" in txt && "- Sueno: 0 registros |" in txt)
        assertTrue(txt, "- Ejercicio: sin permiso |" in txt)
    }

    @Test
    fun syncWorkerEnviaLoUltimoConSesionYNadaSinSesion() {
        // The records and permissions are in place before the app starts, but there is no login,
        // so the startup sync must send nothing.
        conceder(SaludConnect.PERMISOS)
        val ts = en(0, "00:00:11")
        reloj(*pesoDeHoy(ts))
        arrancarApp()
        esperarSincronizacionDeFondo()
        assertFalse(pesosEnServidor().keys.any { it.endsWith("T00:00:11") })

        Api.login(ctx, "paciente@melrolio.pe", "clave-paciente")
        // A one-off SyncWorker after login sends the same records. The test waits for SUCCEEDED
        // before checking the server.
        val pedido = OneTimeWorkRequest.from(SyncWorker::class.java)
        WorkManager.getInstance(ctx).enqueue(pedido)
        esperar("SyncWorker no termino") { WorkManager.getInstance(ctx).getWorkInfoById(pedido.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertTrue(pesosEnServidor().keys.any { it.endsWith("T00:00:11") })
    }

    @Test
    fun leerDiasAgrupaPorDiaConSusReglas() {
        conceder(SaludConnect.PERMISOS)
        // Builds a heart-rate record with one sample per minute, holding the given bpm values.
        fun hr(t: Instant, vararg bpm: Long) =
            HeartRateRecord(t, null, t.plusSeconds(60L * bpm.size), null, bpm.mapIndexed { i, b -> HeartRateRecord.Sample(t.plusSeconds(60L * i), b) }, md)
        val ayer = en(1, "10:00")
        val antier = en(2, "10:00")
        reloj(StepsRecord(ayer, null, ayer.plusSeconds(600), null, 4321, md),
            DistanceRecord(ayer, null, ayer.plusSeconds(600), null, Length.meters(1234.7), md),
            FloorsClimbedRecord(ayer, null, ayer.plusSeconds(600), null, 3.0, md),
            HydrationRecord(ayer, null, ayer.plusSeconds(60), null, Volume.milliliters(1500.0), md),
            hr(ayer, 52, 140), RestingHeartRateRecord(ayer, null, 58, md), hr(antier, 55, 90),
            TotalCaloriesBurnedRecord(ayer, null, ayer.plusSeconds(600), null, Energy.kilocalories(2100.0), md),
            ActiveCaloriesBurnedRecord(ayer, null, ayer.plusSeconds(600), null, Energy.kilocalories(500.0), md),
            ActiveCaloriesBurnedRecord(antier, null, antier.plusSeconds(600), null, Energy.kilocalories(450.0), md),
            OxygenSaturationRecord(ayer, null, Percentage(97.0), md), OxygenSaturationRecord(ayer, null, Percentage(98.0), md),
            OxygenSaturationRecord(ayer, null, Percentage(96.5), md),
            BloodGlucoseRecord(en(1, "20:00"), null, md, BloodGlucose.milligramsPerDeciliter(104.56)),
            BloodGlucoseRecord(en(1, "08:00"), null, md, BloodGlucose.milligramsPerDeciliter(130.0)),
            SleepSessionRecord(en(2, "23:00"), null, en(1, "06:30"), null, md),
            SleepSessionRecord(en(1, "14:00"), null, en(1, "14:00:59"), null, md),
            StepsRecord(en(13, "00:30"), null, en(13, "00:31"), null, 10, md),
            StepsRecord(en(14, "23:00"), null, en(14, "23:01"), null, 20, md))
        // Reads 14 days back from today.
        val dias = runBlocking { SaludConnect.leerDias(ctx, 14) }
        val porFecha = (0 until dias.length()).associate { dias.getJSONObject(it).let { d -> d.getString("fecha") to d } }
        // Only days with data appear, in date order. The record at 23:00 fourteen days ago is left
        // out and the one at 00:30 thirteen days ago is kept, so the window starts at the
        // beginning of the day 13 days ago.
        assertEquals(listOf(fecha(13), fecha(2), fecha(1)), porFecha.keys.toList())
        // The distance of 1234.7 becomes 1234 (truncated). Calorias takes the 2100 total rather
        // than the 500 active, and fc_max is 140 from the samples. Sleep from 23:00 to 06:30
        // counts 450 minutes on the day it ends, and the 59-second nap adds nothing. spo2 is
        // (97+98+96.5)/3 = 97.17, rounded to 97.2. Glucose is the later reading, 104.56, rounded
        // to 104.6, not the average.
        assertEquals("""{"fecha":"${fecha(1)}","pasos":4321,"distancia_m":1234,"calorias":2100,"pisos":3,"fc_reposo_bpm":58,""" +
            """"fc_max_bpm":140,"agua_ml":1500,"sueno_min":450,"spo2_pct":97.2,"glucosa_mgdl":104.6}""", porFecha[fecha(1)].toString())
        val antes = porFecha[fecha(2)]!!
        // Two days ago has only active calories, so calorias falls back to 450.
        assertEquals(450, antes.getInt("calorias"))
        // Two days ago has no resting-rate record, so the resting rate comes from the lowest
        // sample, 55 out of 55 and 90.
        assertEquals(55, antes.getInt("fc_reposo_bpm"))
    }

    @Test
    fun leerPesosYEjerciciosSiguenSusReglas() {
        conceder(SaludConnect.PERMISOS)
        // The extra 123 ms must disappear, because ts is expected to be truncated to whole
        // seconds.
        val t = en(1, "07:30:15").plusMillis(123)
        val otro = en(3, "08:00")
        fun ejercicio(inicio: Instant, segundos: Long, tipo: Int, titulo: String? = null) =
            ExerciseSessionRecord(inicio, null, inicio.plusSeconds(segundos), null, md, tipo, titulo, exerciseRoute = null)
        reloj(*pesoDeHoy(t), WeightRecord(otro, null, Mass.kilograms(80.0), md))
        val ids = reloj(ejercicio(t, 1800, 56), ejercicio(otro, 600, 79, "Paseo al parque"),
            ejercicio(en(2, "10:00"), 700 * 60L, 9999), ejercicio(en(2, "18:00"), 59, 56))
        val pesos = runBlocking { SaludConnect.leerPesos(ctx, 30) }
        // Only the weigh-in with a body-fat record at the same instant carries grasa_pct, and
        // 72.456 is rounded to 72.46.
        val conGrasa = (0 until pesos.length()).map { pesos.getJSONObject(it) }.single { it.has("grasa_pct") }
        assertEquals(JSONObject().put("ts", "${fecha(1)}T07:30:15").put("peso_kg", 72.46).put("grasa_pct", 24.5).toString(), conGrasa.toString())
        // The 80 kg weigh-in has no matching fat record, so there are two weigh-ins in all.
        assertEquals(2, pesos.length())

        val ej = runBlocking { SaludConnect.leerEjercicios(ctx, 30) }
        val porRef = (0 until ej.length()).associate { ej.getJSONObject(it).let { e -> e.getString("ref") to e } }
        // The ref values are the ids Health Connect assigned. The 59-second session (ids[3]) is
        // dropped, so sessions under a minute are skipped.
        assertEquals(setOf(ids[0], ids[1], ids[2]), porRef.keys)
        // 1800 s gives 30 minutes, and type 56 maps to "Correr".
        assertEquals("Correr" to 30, porRef[ids[0]]!!.let { it.getString("tipo") to it.getInt("minutos") })
        // A session title replaces the type name.
        assertEquals("Paseo al parque", porRef[ids[1]]!!.getString("tipo"))
        // An unknown type falls back to "Actividad", and 700 minutes is reported as 599, so
        // minutes are capped.
        assertEquals("Actividad" to 599, porRef[ids[2]]!!.let { it.getString("tipo") to it.getInt("minutos") })
        assertNull(porRef[ids[3]])
    }
}
