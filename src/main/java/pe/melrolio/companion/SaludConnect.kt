/*
 * Reads health data from Health Connect on the phone and turns it into JSON or text for local use.
 * It produces four things: one summary row per day, weight readings with their exact timestamps,
 * exercise sessions, and a text list of record counts per type. Each read method gets its client
 * from cliente and builds its own time window. leerDias uses local midnight of the first day up to
 * now, while the other methods go back a fixed dias×24h from Instant.now. Read failures are caught
 * one metric at a time, so one failing type leaves the others in place. Failures from cliente
 * itself escape leerDias and inventario, but leerPesos and leerEjercicios turn them into an empty
 * array.
 */
package pe.melrolio.companion

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Volume
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lee la salud del celular vía Health Connect y la agrega por día en local.
 */
object SaludConnect {

    /** Permisos de LECTURA que pedimos. */
    val PERMISOS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(FloorsClimbedRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(BloodPressureRecord::class),
        HealthPermission.getReadPermission(BloodGlucoseRecord::class),
        HealthPermission.getReadPermission(HydrationRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    /**
     * Any status other than SDK_AVAILABLE yields false.
     */
    fun disponible(ctx: Context): Boolean =
        HealthConnectClient.getSdkStatus(ctx) == HealthConnectClient.SDK_AVAILABLE

    /**
     * A client is requested from getOrCreate on every call; nothing is cached in this object.
     */
    fun cliente(ctx: Context) = HealthConnectClient.getOrCreate(ctx)

    suspend fun tienePermisos(ctx: Context): Boolean {
        val otorgados = cliente(ctx).permissionController.getGrantedPermissions()
        // Only the steps read permission is checked, so this returns true even if the other
        // permissions in PERMISOS were denied; the readers skip those metrics through their own
        // catches.
        return otorgados.contains(HealthPermission.getReadPermission(StepsRecord::class))
    }

    /**
     * Lee los últimos [dias] días y devuelve un JSON array (uno por día) con
     * objetos normalizados.
     * Si faltan permisos para alguna métrica, esa métrica se omite sin tronar.
     */
    suspend fun leerDias(ctx: Context, dias: Long = 14): JSONArray {
        val client = cliente(ctx)
        val zona = ZoneId.systemDefault()
        // Counts calendar days including today. With dias = 14 and today being day 20, the window
        // starts at 00:00 on day 7; with dias = 1 it covers only today since midnight.
        val inicio = java.time.LocalDate.now(zona).minusDays(dias - 1)
            .atStartOfDay()
        // Both ends are LocalDateTime, so the range and the daily buckets below follow local
        // wall-clock days.
        val rango = TimeRangeFilter.between(inicio, java.time.LocalDateTime.now(zona))

        // acumulador por fecha ISO
        val filasPorFecha = HashMap<String, JSONObject>()
        // A row is created, with its "fecha", on the first value for that date. Dates with no data
        // at all produce no row, so the output can have gaps.
        fun filaDelDia(fecha: String) = filasPorFecha.getOrPut(fecha) { JSONObject().put("fecha", fecha) }

        // 1) agregados diarios por período de 1 día
        suspend fun agregar(metrica: AggregateMetric<*>, volcar: (JSONObject, Double) -> Unit) {
            // Each metric gets its own request, so an exception such as a missing permission drops
            // only that metric.
            try {
                val res = client.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(metrica),
                        timeRangeFilter = rango,
                        timeRangeSlicer = Period.ofDays(1),
                    )
                )
                for (bucket in res) {
                    // The result type depends on the metric: counts and BPM come as Long, distance
                    // in meters, energy in kcal, volume in ml. A bucket with no value, or an
                    // unhandled type, is skipped.
                    val valor = when (val v = bucket.result[metrica]) {
                        is Long -> v.toDouble()
                        is Double -> v
                        is Length -> v.inMeters
                        is Energy -> v.inKilocalories
                        is Volume -> v.inMilliliters
                        else -> null
                    } ?: continue
                    // Bucket start is a LocalDateTime here, so its date is the local day of that
                    // slice.
                    val fecha = bucket.startTime.toLocalDate().toString()
                    volcar(filaDelDia(fecha), valor)
                }
            } catch (_: Exception) { /* sin permiso o sin datos: se omite */ }
        }

        // Values are truncated, not rounded: 1234.9 becomes 1234.
        agregar(StepsRecord.COUNT_TOTAL) { r, v -> r.put("pasos", v.toInt()) }
        agregar(DistanceRecord.DISTANCE_TOTAL) { r, v -> r.put("distancia_m", v.toInt()) }
        agregar(TotalCaloriesBurnedRecord.ENERGY_TOTAL) { r, v -> r.put("calorias", v.toInt()) }
        // On days that already have total calories, the total is kept; active calories only fill
        // days that have no total.
        agregar(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) { r, v ->
            if (!r.has("calorias")) r.put("calorias", v.toInt())
        }
        agregar(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL) { r, v -> r.put("pisos", v.toInt()) }
        // The daily BPM minimum is a fallback for "fc_reposo_bpm". The resting heart rate block
        // below runs later and overwrites it on days with explicit readings.
        agregar(HeartRateRecord.BPM_MIN) { r, v -> r.put("fc_reposo_bpm", v.toInt()) }
        agregar(HeartRateRecord.BPM_MAX) { r, v -> r.put("fc_max_bpm", v.toInt()) }
        agregar(HydrationRecord.VOLUME_TOTAL) { r, v -> r.put("agua_ml", v.toInt()) }

        // 2) registros puntuales: FC en reposo explícita, SpO2, presión,
        //    glucosa y sueño (último valor / promedio / suma por día).
        try {
            for (r in client.readRecords(ReadRecordsRequest(RestingHeartRateRecord::class, rango)).records) {
                val fecha = r.time.atZone(zona).toLocalDate().toString()
                // With several resting readings on one day, whichever comes last in the returned
                // list wins.
                filaDelDia(fecha).put("fc_reposo_bpm", r.beatsPerMinute.toInt())
            }
        } catch (_: Exception) {}

        try {
            // Sueño: duración por cada sesión se atribuye al día en que TERMINA
            // (el día en que se despierta). Se acumulan los minutos.
            for (s in client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, rango)).records) {
                // A session from 23:00 on day 5 to 07:00 on day 6 adds 480 minutes to day 6.
                // Several sessions on the same end date are summed.
                val fecha = s.endTime.atZone(zona).toLocalDate().toString()
                val row = filaDelDia(fecha)
                val actual = row.optInt("sueno_min", 0)
                // toMinutes truncates, so 89 seconds counts as 1 minute.
                val min = java.time.Duration.between(s.startTime, s.endTime).toMinutes().toInt()
                row.put("sueno_min", actual + min)
            }
        } catch (_: Exception) {}

        try {
            // SpO2: promedio diario, redondeado a un decimal
            val porDia = HashMap<String, MutableList<Double>>()
            // Readings are grouped by local date before averaging, so each day gets one value.
            for (r in client.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class, rango)).records) {
                val fecha = r.time.atZone(zona).toLocalDate().toString()
                porDia.getOrPut(fecha) { mutableListOf() }.add(r.percentage.value)
            }
            // Readings of 97, 98 and 98 average 97.666…; times 10 that rounds to 977, so the
            // stored value is 97.7.
            for ((fecha, vs) in porDia) filaDelDia(fecha).put("spo2_pct",
                Math.round(vs.average() * 10) / 10.0)
        } catch (_: Exception) {}

        try {
            // Presión arterial: ordenada por hora, así la más reciente del día
            // queda como valor final.
            for (r in client.readRecords(ReadRecordsRequest(BloodPressureRecord::class, rango)).records
                    .sortedBy { it.time }) {
                // Thanks to the time sort, each later reading overwrites the earlier ones.
                // Systolic and diastolic always come from the same record.
                val row = filaDelDia(r.time.atZone(zona).toLocalDate().toString())
                row.put("presion_sis", r.systolic.inMillimetersOfMercury.toInt())
                row.put("presion_dia", r.diastolic.inMillimetersOfMercury.toInt())
            }
        } catch (_: Exception) {}

        try {
            for (r in client.readRecords(ReadRecordsRequest(BloodGlucoseRecord::class, rango)).records
                    .sortedBy { it.time }) {
                val row = filaDelDia(r.time.atZone(zona).toLocalDate().toString())
                // Rounded to one decimal: 105.46 becomes 105.5. Through the sort, the day's last
                // reading is kept.
                row.put("glucosa_mgdl",
                    Math.round(r.level.inMilligramsPerDeciliter * 10) / 10.0)
            }
        } catch (_: Exception) {}

        val arr = JSONArray()
        // ISO yyyy-MM-dd strings sort alphabetically in date order, so the array runs from oldest
        // to newest day.
        filasPorFecha.values.sortedBy { it.getString("fecha") }.forEach { arr.put(it) }
        return arr
    }

    /** Mediciones corporales recientes (peso/grasa), cada una con su
     *  marca de tiempo exacta (ISO local). A diferencia de leerDias(), esto SÍ
     *  conserva la hora. */
    suspend fun leerPesos(ctx: Context, dias: Long = 30): JSONArray {
        val arr = JSONArray()
        val zona = ZoneId.systemDefault()
        // Any failure to get the client gives an empty result instead of an exception.
        val client = try { cliente(ctx) } catch (e: Exception) { return arr }
        val rango = try {
            TimeRangeFilter.between(
                Instant.now().minus(java.time.Duration.ofDays(dias)), Instant.now())
        } catch (e: Exception) { return arr }

        // grasa corporal por fecha
        val grasaPorDia = HashMap<String, Double>()
        try {
            // Keyed by local date, so several body-fat readings on one day leave only the last one
            // in the list.
            for (f in client.readRecords(ReadRecordsRequest(BodyFatRecord::class, rango)).records) {
                grasaPorDia[f.time.atZone(zona).toLocalDate().toString()] = f.percentage.value
            }
        } catch (_: Exception) {}

        // If weights cannot be read, the result is empty even when body fat was read. Body fat
        // only appears attached to a weight.
        val pesos = try {
            client.readRecords(ReadRecordsRequest(WeightRecord::class, rango)).records
        } catch (e: Exception) { return arr /* sin permiso / sin datos */ }

        try {
            for (p in pesos) {
                // Nanoseconds are cleared. LocalDateTime then omits zero seconds, so 07:30:00
                // prints as 07:30 while 07:30:15 keeps its seconds.
                val ts = p.time.atZone(zona).toLocalDateTime().withNano(0).toString()
                val row = JSONObject().put("ts", ts)
                    .put("peso_kg", Math.round(p.weight.inKilograms * 100) / 100.0)
                // Body fat is matched by calendar day, not by time. A weight with no body-fat
                // reading that day has no "grasa_pct" key.
                grasaPorDia[p.time.atZone(zona).toLocalDate().toString()]
                    ?.let { row.put("grasa_pct", it) }
                arr.put(row)
            }
        } catch (_: Exception) {}
        return arr
    }

    /**
     * Inventario local: QUÉ datos hay en este celular (sin subir nada), con la
     * cantidad de registros por tipo o si falta el permiso.
     */
    suspend fun inventario(ctx: Context, dias: Long = 30): String {
        val client = cliente(ctx)
        val rango = TimeRangeFilter.between(
            Instant.now().minus(java.time.Duration.ofDays(dias)), Instant.now())
        // If the permission query fails, the set is empty and every type is reported as "sin
        // permiso".
        val otorgados = try { client.permissionController.getGrantedPermissions() }
            catch (_: Exception) { emptySet<String>() }

        val sb = StringBuilder("Datos en tu celular (ultimos $dias dias):\n")

        suspend fun contar(nombre: String, kc: kotlin.reflect.KClass<out Record>) {
            // The permission check comes before any read, so types without permission are never
            // queried.
            if (HealthPermission.getReadPermission(kc) !in otorgados) {
                sb.append("- $nombre: sin permiso\n"); return
            }
            val n = try {
                // Each page holds up to 1000 records; the page token leads to the next one.
                var total = 0
                var pagina: String? = null
                // Pages are read until the token comes back null, adding up their sizes to count
                // the whole window.
                do {
                    val res = client.readRecords(ReadRecordsRequest(kc, rango, pageToken = pagina))
                    total += res.records.size
                    pagina = res.pageToken
                } while (pagina != null)
                total
            } catch (_: Exception) { -1 }
            sb.append("- $nombre: " +
                (if (n < 0) "error al leer" else "$n registros") + "\n")
        }

        // Only these nine types are counted; distance, calories, floors, hydration and body fat
        // from PERMISOS are not listed.
        contar("Pasos", StepsRecord::class)
        contar("Frecuencia cardiaca", HeartRateRecord::class)
        contar("FC en reposo", RestingHeartRateRecord::class)
        contar("Sueno", SleepSessionRecord::class)
        contar("PRESION ARTERIAL", BloodPressureRecord::class)
        contar("Saturacion SpO2", OxygenSaturationRecord::class)
        contar("Glucosa", BloodGlucoseRecord::class)
        contar("Peso", WeightRecord::class)
        contar("Ejercicio", ExerciseSessionRecord::class)
        return sb.toString()
    }

    // Tipos de ejercicio de Health Connect (constantes int) a nombre legible.
    private val TIPOS_EJERCICIO = mapOf(
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "Caminata",
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "Correr",
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "Ciclismo",
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "Natación",
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "Fuerza",
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "Trekking",
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "Yoga",
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "Elíptica")

    /**
     * Sesiones de ejercicio nativas de Health Connect (Caminata, Correr…). Cada
     * una lleva su `metadata.id` (hasta 70 caracteres) como `ref`. Se omiten las
     * de menos de 1 minuto y los minutos se topan en 599.
     */
    suspend fun leerEjercicios(ctx: Context, dias: Long = 30): JSONArray {
        val arr = JSONArray()
        val zona = ZoneId.systemDefault()
        // Getting the client, building the range and reading all share one catch, so any failure
        // returns an empty array.
        val records = try {
            val client = cliente(ctx)
            val rango = TimeRangeFilter.between(
                Instant.now().minus(java.time.Duration.ofDays(dias)), Instant.now())
            client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, rango)).records
        } catch (e: Exception) { return arr /* sin permiso / sin datos */ }
        try {
            for (r in records) {
                val min = java.time.Duration.between(r.startTime, r.endTime).toMinutes().toInt()
                if (min < 1) continue
                // The date comes from the start time, so a session that crosses midnight goes on
                // the day it started, unlike sleep, which goes on the day it ends.
                arr.put(JSONObject()
                    .put("fecha", r.startTime.atZone(zona).toLocalDate().toString())
                    .put("tipo", r.title
                        ?: TIPOS_EJERCICIO[r.exerciseType] ?: "Actividad")
                    .put("minutos", Math.min(min, 599))
                    .put("ref", r.metadata.id.take(70)))
            }
        } catch (_: Exception) {}
        return arr
    }
}
