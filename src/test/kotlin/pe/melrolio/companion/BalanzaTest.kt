/*
 * Drives weigh-in capture from start to end. The page bridge asks for Bluetooth permissions,
 * Balanza listens to LE scan results, and BalanzaFalsa injects frames into the active scans. The
 * page's progress and result messages are read back through esperarAviso. Advancing the main
 * looper 90 seconds ends the listening window, and the last stable reading is then sent with Api
 * sync. The last test calls Balanza.escuchar directly to check how frames are decoded and
 * filtered.
 */
package pe.melrolio.companion

import android.Manifest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BalanzaTest {
    /**
     * Turns the Robolectric adapter on before each test, so the app has a powered radio to scan
     * with.
     */
    @Before
    fun bluetooth() { BalanzaFalsa.encender() }

    /**
     * Shared setup: starts the app and logs in, so the sync at the end has a session, then asks
     * for a capture and answers the permission request. The assertion fixes which permissions are
     * asked for and in what order.
     */
    private fun capturar(concede: Boolean = true): MainActivity {
        val actividad = arrancarApp().get()
        Api.login(actividad, "paciente@melrolio.pe", "clave-paciente")
        puenteDe(actividad).capturarPesada()
        // Lets the work started by capturarPesada run on the main thread, so the permission
        // request has been issued before it is answered.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            responderPermisos(actividad, concede))
        // Lets the scan start after the permission answer. anunciar only reaches scans that are
        // already active, so a frame sent earlier would be lost.
        ShadowLooper.idleMainLooper()
        return actividad
    }

    @Test
    fun capturarPesadaEnviaLaUltimaLecturaEstable() {
        val actividad = capturar()
        val web = webDe(actividad)
        // An unstable reading is only shown as progress text.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(71.3, estable = false))
        assertEquals("midiendo: 71.3 kg...", esperarAviso(web))
        // The stable 71.85 kg reading is the one expected on the server, even though an unstable
        // 72.1 arrives after it.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(71.85, estable = true, impedancia = 480))
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(72.1, estable = false))
        // Jumping 90 seconds closes the listening window, which triggers the sync of the stable
        // reading.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        assertEquals("OK: 0 dias, 1 pesadas y 0 ejercicios nuevos", esperarAviso(web) { "OK" in it })
        // The uploaded weigh-in carries only ts and peso_kg, so the impedance of 480 is not sent.
        val enviada = ServidorMelroLio.cuentas["paciente@melrolio.pe"]!!.pesos.values.last { it.getDouble("peso_kg") == 71.85 }
        assertEquals(setOf("ts", "peso_kg"), enviada.keys().asSequence().toSet())
    }

    @Test
    fun sinLecturaEstableAvisaQueNoSeCapto() {
        val web = webDe(capturar())
        // Only unstable frames arrive, so the window closes without a result.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(71.3, estable = false))
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        assertEquals("No se capto la balanza. Esta cerca y encendida?", esperarAviso(web))
    }

    @Test
    fun sinRedLaPesadaEstableAvisaElError() {
        val web = webDe(capturar())
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(71.85, estable = true))
        // The server stops after a stable reading, so the sync at the end of the window fails and
        // the page gets a message starting with "Error: ".
        ServidorMelroLio.detener()
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        assertTrue(esperarAviso(web) { it.startsWith("Error") }.startsWith("Error: "))
    }

    @Test
    fun permisoDeBluetoothNegadoNoEscucha() {
        // When permissions are refused, the page is told and no LE scan is left running.
        val actividad = capturar(concede = false)
        assertEquals("Faltan permisos de Bluetooth", esperarAviso(webDe(actividad)))
        assertTrue(shadowOf(BalanzaFalsa.adaptador.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun decodificaPesoImpedanciaYEstabilidadEIgnoraLoInvalido() {
        val medidas = mutableListOf<Balanza.Medicion>()
        var final: Balanza.Medicion? = null
        // Opens a 90-second window. The first callback gets each valid reading, and the second
        // gets the final one.
        Balanza.escuchar(RuntimeEnvironment.getApplication(), 90, { medidas.add(it) }, { final = it })
        // A 12-byte frame is shorter than the 13 bytes expected, so it yields no reading.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(70.0, estable = true).copyOf(12))
        // The 19.9 kg frame is dropped while the 20.0 kg frame below is kept, which puts the lower
        // limit at 20 kg.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(19.9, estable = true))
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(20.0, estable = false, impedancia = 512))
        // The raw weight is round(85.55*200)=17110, which decodes back to 85.55 even with the
        // half-kilo bit set in byte 0.
        BalanzaFalsa.anunciar(BalanzaFalsa.trama(85.55, estable = true, impedancia = 431, medioKilo = true))
        assertEquals(listOf(Balanza.Medicion(20.0, 512, false), Balanza.Medicion(85.55, 431, true)), medidas)
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        // The final result is the last stable reading, not the last reading received.
        assertEquals(Balanza.Medicion(85.55, 431, true), final)
    }
}
