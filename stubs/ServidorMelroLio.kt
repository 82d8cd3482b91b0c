/*
 * Stand-in del servidor de MelroLio (https://servidor.example), que aqui no se puede tener.
 * Hace lo que Api espera: POST /api/login (cuentas de stubs/cuentas.txt, cookie melrolio_session)
 * y POST /api/pac/sync (401 sin sesion valida; guarda dias por fecha, pesos nuevos por ts y
 * ejercicios nuevos por ref). Las sesiones viven en memoria: al reiniciarlo caducan.
 * HTTP y TLS los hace MockWebServer, en el puerto 443, con el certificado de target/servidor.p12;
 * stubs/hosts apunta servidor.example a esta maquina.
 */
package pe.melrolio.companion

import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object ServidorMelroLio {
    class Cuenta(val clave: String) {
        val dias = HashMap<String, JSONObject>()
        val pesos = HashMap<String, JSONObject>()
        val ejercicios = HashMap<String, JSONObject>()
    }

    val cuentas = HashMap<String, Cuenta>()
    private val sesiones = HashMap<String, String>() // cookie -> email
    private var servidor: MockWebServer? = null

    @Synchronized
    fun iniciar() {
        if (servidor != null) return
        File("stubs/cuentas.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { val (email, clave) = it.trim().split(" "); cuentas[email] = Cuenta(clave) }
        val almacen = KeyStore.getInstance("PKCS12")
        File("target/servidor.p12").inputStream().use { almacen.load(it, "melrolio".toCharArray()) }
        val llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        llaves.init(almacen, "melrolio".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(llaves.keyManagers, null, null) }
        servidor = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = atender(request)
            }
            start(443)
        }
    }

    /** Como un servidor caido o sin red: deja de escuchar hasta el proximo iniciar(). */
    @Synchronized
    fun detener() { servidor?.shutdown(); servidor = null }

    /** Como reiniciar el servidor: todas las sesiones caducan. */
    @Synchronized
    fun olvidarSesiones() = sesiones.clear()

    private fun json(codigo: Int, cuerpo: JSONObject) =
        MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(cuerpo.toString())

    @Synchronized
    private fun atender(req: RecordedRequest): MockResponse {
        val cuerpo = try { JSONObject(req.body.readUtf8()) } catch (e: Exception) { JSONObject() }
        return when (req.method to req.path) {
            "POST" to "/api/login" -> {
                val email = cuerpo.optString("email")
                if (cuentas[email]?.clave != cuerpo.optString("password"))
                    return json(401, JSONObject().put("detail", "Email o clave incorrectos"))
                val cookie = UUID.randomUUID().toString()
                sesiones[cookie] = email
                json(200, JSONObject().put("email", email))
                    .addHeader("Set-Cookie", "melrolio_session=$cookie; Path=/; HttpOnly; Secure")
            }
            "POST" to "/api/pac/sync" -> {
                val cookie = req.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
                    .firstOrNull { it.startsWith("melrolio_session=") }?.substringAfter("=")
                val cuenta = sesiones[cookie]?.let { cuentas[it] }
                    ?: return json(401, JSONObject().put("detail", "Sesion no valida o caducada"))
                val dias = cuerpo.optJSONArray("dias")
                val pesos = cuerpo.optJSONArray("pesos")
                val ejercicios = cuerpo.optJSONArray("ejercicios")
                var pesosNuevos = 0
                var ejerciciosNuevos = 0
                for (i in 0 until (dias?.length() ?: 0)) dias!!.getJSONObject(i).let { cuenta.dias[it.getString("fecha")] = it }
                for (i in 0 until (pesos?.length() ?: 0)) pesos!!.getJSONObject(i).let {
                    if (cuenta.pesos.put(it.getString("ts"), it) == null) pesosNuevos++
                }
                for (i in 0 until (ejercicios?.length() ?: 0)) ejercicios!!.getJSONObject(i).let {
                    if (cuenta.ejercicios.put(it.getString("ref"), it) == null) ejerciciosNuevos++
                }
                json(200, JSONObject().put("dias", dias?.length() ?: 0)
                    .put("pesos_nuevos", pesosNuevos).put("ejercicios_nuevos", ejerciciosNuevos))
            }
            else -> json(404, JSONObject().put("detail", "No existe"))
        }
    }
}
