/*
 * Stand-in de la balanza BLE, un aparato que aqui no se puede tener. La radio del telefono es la
 * de Robolectric: se enciende como la tendria el telefono, y cada pesada de la balanza llega a los
 * escaneos en curso como un anuncio del servicio 0x181B con 13 bytes de service-data, codificados
 * como los lee Balanza (peso en 0.005 kg en los bytes 11-12, impedancia en 9-10, estable en 0x20
 * del byte 1).
 */
package pe.melrolio.companion

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object BalanzaFalsa {
    val adaptador get() =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Bluetooth encendido, como en un telefono listo para escanear. */
    fun encender() = shadowOf(adaptador).apply { setEnabled(true); setState(android.bluetooth.BluetoothAdapter.STATE_ON) }

    /** Los 13 bytes que la balanza anuncia para una pesada. */
    fun trama(kg: Double, estable: Boolean, impedancia: Int = 0, medioKilo: Boolean = false): ByteArray {
        val crudo = Math.round(kg * 200).toInt()
        return ByteArray(13).also {
            it[0] = (0x02 or if (medioKilo) 0x10 else 0).toByte()
            it[1] = ((if (estable) 0x20 else 0) or 0x02).toByte()
            it[9] = impedancia.toByte(); it[10] = (impedancia shr 8).toByte()
            it[11] = crudo.toByte(); it[12] = (crudo shr 8).toByte()
        }
    }

    /** Emite [datos] como service-data 0x181B; la radio lo entrega a cada escaneo en curso. */
    fun anunciar(datos: ByteArray) {
        val anuncio = byteArrayOf((datos.size + 3).toByte(), 0x16, 0x1B, 0x18) + datos
        val resultado = ScanResult(adaptador.getRemoteDevice("C8:47:8C:00:00:01"),
            ScanRecord.parseFromBytes(anuncio), -60, SystemClock.elapsedRealtimeNanos())
        for (escaneo in shadowOf(adaptador.bluetoothLeScanner).activeScans)
            escaneo.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultado)
    }
}
