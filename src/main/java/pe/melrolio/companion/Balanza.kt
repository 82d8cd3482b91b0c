package pe.melrolio.companion

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

/**
 * Lectura BLE de la balanza: anuncios del servicio 0x181B con service-data
 * de 13 bytes.
 */
object Balanza {

    data class Medicion(val pesoKg: Double, val impedancia: Int, val estabilizada: Boolean)

    private val UUID_181B: ParcelUuid =
        ParcelUuid.fromString("0000181b-0000-1000-8000-00805f9b34fb")

    /**
     * Escucha la balanza durante [segundos]. Llama [alMedir] por cada anuncio que
     * decodifica (para mostrar progreso en vivo) y [alTerminar] con la última
     * medición ESTABILIZADA (o null si se acabó el tiempo sin estabilizar).
     */
    fun escuchar(
        ctx: Context,
        segundos: Long = 90,
        alMedir: (Medicion) -> Unit,
        alTerminar: (Medicion?) -> Unit,
    ) {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) { alTerminar(null); return }

        var ultimaEstable: Medicion? = null
        val cb = object : ScanCallback() {
            override fun onScanResult(tipo: Int, r: ScanResult) {
                val rec = r.scanRecord ?: return
                val p = rec.getServiceData(UUID_181B) ?: return
                if (p.size != 13) return
                val b0 = p[0].toInt() and 0xFF
                val b1 = p[1].toInt() and 0xFF
                val raw = ((p[12].toInt() and 0xFF) shl 8) or (p[11].toInt() and 0xFF)
                var kg = raw * 0.005
                if ((b0 and 0x10) != 0) kg = raw * 0.01 / 2.0
                if (kg < 20 || kg > 400) return // descarta lecturas fuera de rango
                val imp = ((p[10].toInt() and 0xFF) shl 8) or (p[9].toInt() and 0xFF)
                val estable = (b1 and 0x20) != 0
                val m = Medicion(Math.round(kg * 100) / 100.0, imp, estable)
                if (estable) ultimaEstable = m
                alMedir(m)
            }
        }
        // Filtro por service-data del servicio 0x181B y escaneo de baja latencia.
        val filtro = ScanFilter.Builder().setServiceData(UUID_181B, null).build()
        val ajustes = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filtro), ajustes, cb)
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try { scanner.stopScan(cb) } catch (_: Exception) {}
            alTerminar(ultimaEstable)
        }, segundos * 1000)
    }
}
