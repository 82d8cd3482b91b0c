package pe.melrolio.companion

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * API de MelroLio Companion (/api/pac/sync). Auth por cookie propia de la app:
 * se guarda la cookie melrolio_session del login por email+clave. Si el
 * servidor responde 401, se vuelve a loguear con la clave guardada y se
 * reintenta el envío.
 */
object Api {
    private const val BASE = "https://servidor.example"
    private const val PREFS = "melrolio"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun sesion(ctx: Context): String? = prefs(ctx).getString("cookie", null)

    fun email(ctx: Context): String? = prefs(ctx).getString("email", null)

    fun guardarCredenciales(ctx: Context, email: String, clave: String) =
        prefs(ctx).edit().putString("email", email).putString("clave", clave).apply()

    fun guardarCookie(ctx: Context, cookie: String) =
        prefs(ctx).edit().putString("cookie", cookie).apply()

    fun cerrarSesion(ctx: Context) =
        prefs(ctx).edit().remove("cookie").remove("clave").remove("email").apply()

    /** Petición JSON con cookie de sesión opcional. Devuelve (código HTTP, cuerpo). */
    private fun peticion(ruta: String, metodo: String, cuerpo: JSONObject?, cookie: String?): Pair<Int, String> {
        val conn = (URL(BASE + ruta).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            if (cookie != null) setRequestProperty("Cookie", cookie)
            if (cuerpo != null) {
                doOutput = true
                outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            val code = conn.responseCode
            val setCookie = conn.headerFields["Set-Cookie"]
                ?.firstOrNull { it.startsWith("melrolio_session=") }
            val flujo = if (code < 400) conn.inputStream else conn.errorStream
            val cuerpoR = flujo?.bufferedReader()?.readText().orEmpty()
            // Si llega la cookie de sesión, va delante del cuerpo como "COOKIE|cookie|cuerpo"
            return code to (if (setCookie != null) "COOKIE|${setCookie.substringBefore(";")}|$cuerpoR" else cuerpoR)
        } finally {
            conn.disconnect()
        }
    }

    /** Login por email+clave. Devuelve null si OK, o mensaje de error. */
    fun login(ctx: Context, email: String, clave: String): String? {
        val (code, cuerpo) = peticion("/api/login", "POST",
            JSONObject().put("email", email).put("password", clave), null)
        if (code != 200) {
            return try { JSONObject(cuerpo.substringAfterLast("|")).optString("detail", "Error $code") }
                   catch (e: Exception) { "Error $code" }
        }
        val cookie = cuerpo.split("|").getOrNull(1) ?: return "Sin cookie de sesión"
        prefs(ctx).edit().putString("cookie", cookie).apply()
        guardarCredenciales(ctx, email, clave)
        return null
    }

    /** Renueva la cookie con la clave guardada. */
    private fun relogin(ctx: Context): Boolean {
        val email = prefs(ctx).getString("email", null) ?: return false
        val clave = prefs(ctx).getString("clave", null) ?: return false
        return login(ctx, email, clave) == null
    }

    /**
     * Envía días, pesos y ejercicios al servidor. Si la cookie caducó se renueva
     * sola y se reintenta una vez. Devuelve un resumen humano o mensaje de error.
     */
    fun sync(ctx: Context, dias: JSONArray, pesos: JSONArray, ejercicios: JSONArray = JSONArray()): String {
        val cookie = sesion(ctx) ?: return "Sin sesión: inicia sesión primero"
        val payload = JSONObject().put("dias", dias).put("pesos", pesos).put("ejercicios", ejercicios)
        var (code, cuerpo) = peticion("/api/pac/sync", "POST", payload, cookie)
        if (code == 401 && relogin(ctx)) {
            val nueva = sesion(ctx)!!
            val r = peticion("/api/pac/sync", "POST", payload, nueva)
            code = r.first; cuerpo = r.second
        }
        return if (code == 200) {
            val j = JSONObject(cuerpo.substringAfterLast("|"))
            "OK: ${j.optInt("dias")} dias, ${j.optInt("pesos_nuevos")} pesadas y ${j.optInt("ejercicios_nuevos")} ejercicios nuevos"
        } else "Error $code: ${cuerpo.take(120)}"
    }
}
