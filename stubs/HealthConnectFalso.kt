/*
 * Stand-in del servicio Health Connect del telefono, que Robolectric no trae (no publica
 * "healthconnect"). No lo reconstruye: HealthConnectClient sigue usando el HealthConnectManager
 * del framework, y estas sombras (listadas en robolectric.properties) publican el servicio y
 * guardan en memoria los registros que una app de reloj inserta. Responde solo lo que
 * SaludConnect pide: leer por tipo y rango, y los agregados diarios de leerDias, calculados de lo
 * guardado; niega un tipo cuyo permiso de lectura la app no tiene.
 */
package pe.melrolio.companion

import android.app.SystemServiceRegistry
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.FloorsClimbedRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.HydrationRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Volume
import android.os.OutcomeReceiver
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Publica el servicio "healthconnect" como lo hace el sistema. */
@Implements(value = HealthServicesInitializer::class, isInAndroidSdk = false)
class ServiciosSaludFalsos {
    companion object {
        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            // The manager is built on IHealthConnectService.Default(), whose calls do nothing,
            // unlike the system binder. Only the methods shadowed below give answers.
            SystemServiceRegistry.registerContextAwareService("healthconnect", HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { ctx ->
                    ReflectionHelpers.callConstructor(HealthConnectManager::class.java,
                        ClassParameter.from(Context::class.java, ctx),
                        ClassParameter.from(IHealthConnectService::class.java, IHealthConnectService.Default()))
                })
        }
    }
}

/** El almacen de Health Connect: registros en memoria. */
@Implements(value = HealthConnectManager::class, isInAndroidSdk = false)
class HealthConnectFalso {
    companion object {
        val registros = mutableListOf<Record>()

        /** Agregados diarios que pide leerDias: tipo de registro y calculo sobre los del periodo. */
        private val AGREGADOS: Map<AggregationType<*>, Pair<Class<out Record>, (List<Record>) -> Any>> = mapOf(
            StepsRecord.STEPS_COUNT_TOTAL to (StepsRecord::class.java to { rs -> rs.sumOf { (it as StepsRecord).count } }),
            DistanceRecord.DISTANCE_TOTAL to (DistanceRecord::class.java to { rs ->
                Length.fromMeters(rs.sumOf { (it as DistanceRecord).distance.inMeters }) }),
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to (TotalCaloriesBurnedRecord::class.java to { rs ->
                Energy.fromCalories(rs.sumOf { (it as TotalCaloriesBurnedRecord).energy.inCalories }) }),
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to (ActiveCaloriesBurnedRecord::class.java to { rs ->
                Energy.fromCalories(rs.sumOf { (it as ActiveCaloriesBurnedRecord).energy.inCalories }) }),
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL to (FloorsClimbedRecord::class.java to { rs ->
                rs.sumOf { (it as FloorsClimbedRecord).floors } }),
            HeartRateRecord.BPM_MIN to (HeartRateRecord::class.java to { rs ->
                rs.flatMap { (it as HeartRateRecord).samples }.minOf { it.beatsPerMinute } }),
            HeartRateRecord.BPM_MAX to (HeartRateRecord::class.java to { rs ->
                rs.flatMap { (it as HeartRateRecord).samples }.maxOf { it.beatsPerMinute } }),
            HydrationRecord.VOLUME_TOTAL to (HydrationRecord::class.java to { rs ->
                Volume.fromLiters(rs.sumOf { (it as HydrationRecord).volume.inLiters }) }),
        )

        /** android.permission.health.READ_STEPS, ..._SLEEP, ..._EXERCISE, segun la clase. */
        private fun permisoDeLectura(tipo: Class<out Record>) = "android.permission.health.READ_" +
            tipo.simpleName.removeSuffix("Record").replace(Regex("(?<=.)(?=[A-Z])"), "_").uppercase()
                .removeSuffix("_SESSION")

        /** Lo que la app tiene concedido, como lo ve el sistema (las marcas de su PackageInfo). */
        private fun permitido(tipo: Class<out Record>): Boolean {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            val i = info.requestedPermissions?.indexOf(permisoDeLectura(tipo)) ?: -1
            return i >= 0 && (info.requestedPermissionsFlags!![i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
        }

        private fun momento(r: Record) = if (r is InstantRecord) r.time else (r as IntervalRecord).startTime

        private fun dentro(filtro: TimeRangeFilter, r: Record): Boolean = when (filtro) {
            is TimeInstantRangeFilter -> momento(r).let { !it.isBefore(filtro.startTime) && it.isBefore(filtro.endTime) }
            is LocalTimeRangeFilter -> LocalDateTime.ofInstant(momento(r), ZoneId.systemDefault())
                .let { !it.isBefore(filtro.startTime) && it.isBefore(filtro.endTime) }
            else -> false
        }

        private fun sinPermiso(tipo: Class<out Record>) =
            HealthConnectException(HealthConnectException.ERROR_SECURITY, "Sin permiso de lectura para ${tipo.simpleName}")
    }

    @Implementation
    fun insertRecords(nuevos: List<Record>, ejecutor: Executor,
                      receptor: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        nuevos.forEach { it.metadata.id = UUID.randomUUID().toString() }
        synchronized(registros) { registros.addAll(nuevos) }
        ejecutor.execute {
            receptor.onResult(ReflectionHelpers.callConstructor(InsertRecordsResponse::class.java,
                ClassParameter.from(List::class.java, nuevos)))
        }
    }

    @Implementation
    fun <T : Record> readRecords(pedido: ReadRecordsRequest<T>, ejecutor: Executor,
                                 receptor: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val tipo = pedido.recordType
        if (!permitido(tipo)) { ejecutor.execute { receptor.onError(sinPermiso(tipo)) }; return }
        // Only the record type and time range are used. Page size, data origins and order are
        // ignored, and every match comes back in one response with no next page (-1). The
        // framework's readRecords applies those request settings.
        val filtro = (pedido as ReadRecordsRequestUsingFilters<T>).timeRangeFilter!!
        val hallados = synchronized(registros) { registros.filter { tipo.isInstance(it) && dentro(filtro, it) } }
        ejecutor.execute {
            @Suppress("UNCHECKED_CAST")
            receptor.onResult(ReflectionHelpers.callConstructor(ReadRecordsResponse::class.java,
                ClassParameter.from(List::class.java, hallados),
                ClassParameter.from(Long::class.javaPrimitiveType, -1L)) as ReadRecordsResponse<T>)
        }
    }

    @Implementation
    fun <T> aggregateGroupByPeriod(
        pedido: AggregateRecordsRequest<T>, periodo: Period, ejecutor: Executor,
        receptor: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
    ) {
        val filtro = pedido.timeRangeFilter as LocalTimeRangeFilter
        // Only the eight aggregation types in AGREGADOS are known here, and any other makes
        // getValue throw, whereas HealthConnectManager supports more types.
        pedido.aggregationTypes.firstOrNull { !permitido(AGREGADOS.getValue(it).first) }?.let {
            ejecutor.execute { receptor.onError(sinPermiso(AGREGADOS.getValue(it).first)) }; return
        }
        val grupos = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
        var inicio = filtro.startTime!!
        while (inicio.isBefore(filtro.endTime)) {
            val fin = minOf(inicio.plus(periodo), filtro.endTime!!)
            val resultados = HashMap<Int, AggregateResult<*>>()
            val periodoFiltro = LocalTimeRangeFilter.Builder().setStartTime(inicio).setEndTime(fin).build()
            for (tipo in pedido.aggregationTypes) {
                val (clase, calcular) = AGREGADOS.getValue(tipo)
                val enPeriodo = synchronized(registros) { registros.filter { clase.isInstance(it) && dentro(periodoFiltro, it) } }
                if (enPeriodo.isNotEmpty()) resultados[tipo.aggregationTypeIdentifier] = AggregateResult(calcular(enPeriodo))
            }
            grupos.add(AggregateRecordsGroupedByPeriodResponse(inicio, fin, resultados))
            inicio = fin
        }
        ejecutor.execute { receptor.onResult(grupos) }
    }
}
