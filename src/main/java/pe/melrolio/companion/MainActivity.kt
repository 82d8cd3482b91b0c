package pe.melrolio.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contenedor web: carga la app del paciente y le expone un "puente" MelroLioNativo
 * para acciones nativas: sincronizar el reloj, diagnosticar Health Connect y capturar una pesada por BLE.
 * Cada accion pide el permiso justo cuando se usa (no todos de golpe).
 */
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private val INICIO = "https://portal.example/paciente"
    private var callbackArchivos: ValueCallback<Array<Uri>>? = null
    private var uriFoto: Uri? = null

    // 1) permisos de Health Connect -> sincroniza reloj + pesos
    val pedirHC = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { otorgados ->
        if (otorgados.containsAll(SaludConnect.PERMISOS)) {
            avisarWeb("Permisos de salud concedidos. Sincronizando...")
            sincronizarSalud()
        } else {
            avisarWeb("Faltan permisos de salud")
        }
    }

    // 2) permisos de Bluetooth -> captura pesada
    private val pedirBLE = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { otorgados ->
        if (otorgados.isNotEmpty() && otorgados.values.all { it }) escucharBalanza()
        else avisarWeb("Faltan permisos de Bluetooth")
    }

    // 3) selector de archivos del <input type="file"> (incluye camara para fotos)
    private val elegirArchivo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val uris: Array<Uri>? = when {
            res.resultCode != Activity.RESULT_OK -> null
            res.data?.data != null -> arrayOf(res.data!!.data!!)
            uriFoto != null -> arrayOf(uriFoto!!)   // foto tomada con la camara
            else -> null
        }
        callbackArchivos?.onReceiveValue(uris)
        callbackArchivos = null
        uriFoto = null
    }

    /** Abre el selector de <input type=file>: ofrece camara (foto) + explorador. */
    private fun abrirSelector(cb: ValueCallback<Array<Uri>>?, aceptar: Array<String>) {
        callbackArchivos?.onReceiveValue(null)
        callbackArchivos = cb
        val extras = ArrayList<Intent>()
        try {
            val dir = File(cacheDir, "fotos").apply { mkdirs() }
            val f = File(dir, "melrolio_" + System.currentTimeMillis() + ".jpg")
            uriFoto = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            extras.add(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uriFoto)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            )
        } catch (e: Exception) { uriFoto = null }  // si no hay FileProvider, sigue con archivos
        val tipo = if (aceptar.size == 1 && aceptar[0].contains("image")) "image/*" else "*/*"
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(tipo)
        val chooser = Intent.createChooser(pick, "Tomar foto o elegir archivo")
        if (extras.isNotEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
        try {
            elegirArchivo.launch(chooser)
        } catch (e: Exception) {
            // cualquier fallo abriendo el selector NO debe matar la app
            callbackArchivos?.onReceiveValue(null)
            callbackArchivos = null
            avisarWeb("No se pudo abrir la camara o el explorador: " + e.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = object : WebChromeClient() {
                // Permite subir archivos en los <input type="file">
                override fun onShowFileChooser(
                    vista: WebView?,
                    cb: ValueCallback<Array<Uri>>?,
                    params: FileChooserParams?,
                ): Boolean {
                    abrirSelector(cb, params?.acceptTypes ?: arrayOf("*/*"))
                    return true
                }
            }
            addJavascriptInterface(Puente(), "MelroLioNativo")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(v: WebView?, url: String?) {
                    // Atrapa la cookie de sesion de cualquier dominio y la guarda para la app nativa
                    val cm = CookieManager.getInstance()
                    val c = cm.getCookie(url ?: INICIO)
                    if (c != null) {
                        val sesion = c.split(";").map { it.trim() }
                            .firstOrNull { it.startsWith("melrolio_session=") }
                        if (sesion != null) Api.guardarCookie(this@MainActivity, sesion)
                    }
                    cm.flush()
                }
            }
        }
        // Cookies del WebView habilitadas y persistentes (la sesion sobrevive a cerrar la app)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // Inyecta la sesion guardada como cookie nativa del dominio
        Api.sesion(this)?.let {
            CookieManager.getInstance().setCookie("https://portal.example", "$it; path=/")
            CookieManager.getInstance().flush()
        }
        setContentView(web)

        web.loadUrl(INICIO)

        // Atras del celular = vuelve atras en el historial de la web (no cierra la app de un tiron).
        // Solo cierra si ya no hay historial que retroceder.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        programarWorker()
    }

    /** Indica si la pagina cargada en el WebView pertenece al portal de inicio. */
    private fun paginaDelPortal(): Boolean {
        val actual = Uri.parse(web.url ?: return false)
        val inicio = Uri.parse(INICIO)
        return actual.scheme == inicio.scheme && actual.host == inicio.host
    }

    /** Manda un aviso de vuelta al frontend. */
    fun avisarWeb(mensaje: String) {
        runOnUiThread {
            val seguro = mensaje.replace("\\", "\\\\").replace("\"", "").replace("\n", "\\n").replace("\r", "\\r")
            web.evaluateJavascript("window.melrolioNativoAviso && window.melrolioNativoAviso(\"$seguro\")", null)
        }
    }

    /** Lee el reloj (dias, pesos, ejercicios) y lo manda al servidor. */
    fun sincronizarSalud() {
        avisarWeb("Leyendo tu reloj...")
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                try {
                    val dias = SaludConnect.leerDias(this@MainActivity, 14)
                    val pesos = SaludConnect.leerPesos(this@MainActivity, 30)
                    val ej = SaludConnect.leerEjercicios(this@MainActivity, 30)
                    if (dias.length() == 0 && pesos.length() == 0 && ej.length() == 0) {
                        "El reloj aun no dejo datos en Health Connect. Abre la app del reloj y sincroniza."
                    } else {
                        Api.sync(this@MainActivity, dias, pesos, ej)
                    }
                } catch (e: Exception) {
                    "Error: " + e.message
                }
            }
            avisarWeb(r)
            runOnUiThread { web.reload() } // refresca el dashboard
        }
    }

    /** Escucha la balanza, toma una pesada estable y la manda al servidor. */
    private fun escucharBalanza() {
        avisarWeb("Escuchando la balanza 90 s - subete descalzo...")
        Balanza.escuchar(
            this, 90,
            { m -> if (!m.estabilizada) avisarWeb("midiendo: ${m.pesoKg} kg...") },
            { final ->
                if (final == null) {
                    avisarWeb("No se capto la balanza. Esta cerca y encendida?")
                } else {
                    avisarWeb("Pesada estable: ${final.pesoKg} kg - guardando...")
                    lifecycleScope.launch {
                        val r = withContext(Dispatchers.IO) {
                            try {
                                val pesos = JSONArray().put(
                                    JSONObject()
                                        .put("ts", LocalDateTime.now().withNano(0).toString())
                                        .put("peso_kg", final.pesoKg)
                                )
                                Api.sync(this@MainActivity, JSONArray(), pesos, JSONArray())
                            } catch (e: Exception) {
                                "Error: " + e.message
                            }
                        }
                        avisarWeb(r)
                        runOnUiThread { web.reload() }
                    }
                }
            }
        )
    }

    /** El puente expuesto a JavaScript. */
    inner class Puente {
        @JavascriptInterface fun disponible(): Boolean = true

        @JavascriptInterface
        fun sincronizarReloj() {
            runOnUiThread {
                if (!paginaDelPortal()) return@runOnUiThread
                if (!SaludConnect.disponible(this@MainActivity)) {
                    avisarWeb("Health Connect no esta disponible en este telefono."); return@runOnUiThread
                }
                lifecycleScope.launch {
                    val ya = runCatching { SaludConnect.tienePermisos(this@MainActivity) }.getOrDefault(false)
                    if (ya) sincronizarSalud() else pedirHC.launch(SaludConnect.PERMISOS)
                }
            }
        }

        /** Diagnostico: inventario crudo de Health Connect (que tipos trajo y cuantos). */
        @JavascriptInterface
        fun diagnosticar() {
            runOnUiThread {
                if (!paginaDelPortal()) return@runOnUiThread
                if (!SaludConnect.disponible(this@MainActivity)) {
                    avisarWeb("Health Connect no esta instalado en este telefono."); return@runOnUiThread
                }
                lifecycleScope.launch {
                    val txt = withContext(Dispatchers.IO) {
                        try {
                            SaludConnect.inventario(this@MainActivity, 30)
                        } catch (e: Exception) {
                            "Error: ${e.message}"
                        }
                    }
                    avisarWeb(txt.replace("\n", " | "))
                }
            }
        }

        @JavascriptInterface
        fun capturarPesada() {
            runOnUiThread {
                if (!paginaDelPortal()) return@runOnUiThread
                val permisos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                pedirBLE.launch(permisos)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush() // persiste la cookie de sesion
    }

    /** Worker en segundo plano (cada 30 minutos). */
    private fun programarWorker() {
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "melrolio-sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 30, TimeUnit.MINUTES).build()
        )
    }
}
