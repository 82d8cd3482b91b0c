package pe.melrolio.companion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Sincronización automática silenciosa vía WorkManager. Lee los datos de salud
 * y los envía al servidor sin que tengas que abrir la app. Si todavía no hay
 * sesión, el servicio no está disponible o faltan permisos, no hace nada.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        return try {
            if (Api.sesion(applicationContext) == null) return Result.success() // aún no logueado
            if (!SaludConnect.disponible(applicationContext)) return Result.success()
            if (!SaludConnect.tienePermisos(applicationContext)) return Result.success()

            val dias = SaludConnect.leerDias(applicationContext, 7)
            val pesos = SaludConnect.leerPesos(applicationContext, 14)
            val ejercicios = SaludConnect.leerEjercicios(applicationContext, 14)
            if (dias.length() > 0 || pesos.length() > 0 || ejercicios.length() > 0) {
                Api.sync(applicationContext, dias, pesos, ejercicios)
            }
            Result.success()
        } catch (e: Exception) {
            // Ante un fallo se pide reintentar.
            Result.retry()
        }
    }
}
