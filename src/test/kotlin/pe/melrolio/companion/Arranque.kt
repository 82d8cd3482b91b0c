package pe.melrolio.companion

import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Arranca la app en Robolectric como lo haria Android: levanta los stand-ins (stubs/), crea los
 * content providers del proceso (WorkManager via androidx.startup, que Robolectric no crea solo)
 * y abre la actividad del launcher.
 */
fun arrancarApp(): ActivityController<MainActivity> {
    ServidorMelroLio.iniciar()
    // Cada prueba es un proceso nuevo: WorkManager se crea otra vez para esta aplicacion.
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "pe.melrolio.companion.androidx-startup")
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    val lanzador = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, lanzador).setup()
}

/** El WebView que MainActivity pone como contenido. */
fun webDe(actividad: MainActivity) =
    actividad.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView

/** El puente que la pagina ve como MelroLioNativo. */
fun puenteDe(actividad: MainActivity) =
    shadowOf(webDe(actividad)).getJavascriptInterface("MelroLioNativo") as MainActivity.Puente

/** Concede permisos como lo hace el sistema (quedan marcados en el PackageInfo de la app). */
fun conceder(permisos: Collection<String>) {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    permisos.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, android.os.Process.myUserHandle()) }
}

/** El usuario responde al ultimo pedido de permisos de la actividad; devuelve los pedidos. */
fun responderPermisos(actividad: MainActivity, concede: Boolean): List<String> {
    val pedido = shadowOf(actividad).nextStartedActivityForResult.intent
    val nombres = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (concede) conceder(nombres.toList())
    val estado = if (concede) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(actividad).receiveResult(pedido, android.app.Activity.RESULT_OK, android.content.Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(nombres.size) { estado }))
    return nombres.toList()
}

/**
 * Deja correr el hilo principal hasta que la pagina reciba en melrolioNativoAviso un texto que
 * cumpla [hasta]; devuelve el ultimo texto recibido.
 */
fun esperarAviso(web: android.webkit.WebView, hasta: (String) -> Boolean = { true }): String {
    fun aviso() = shadowOf(web).lastEvaluatedJavascript?.substringAfter("melrolioNativoAviso(\"")?.removeSuffix("\")")
    repeat(500) {
        ShadowLooper.idleMainLooper()
        aviso()?.let { if (hasta(it)) return it }
        Thread.sleep(10)
    }
    return aviso().orEmpty()
}

/** `mvn -q test -Dtest=Arranque`: inicia la app y muestra lo que carga y lo que programa. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun iniciar() {
        val actividad = arrancarApp().get()
        val web = webDe(actividad)
        println("MelroLio Companion iniciado")
        println("URL cargada: " + shadowOf(web).lastLoadedUrl)
        println("Puente: MelroLioNativo = " + shadowOf(web).getJavascriptInterface("MelroLioNativo"))
        for (w in WorkManager.getInstance(actividad).getWorkInfosForUniqueWork("melrolio-sync").get())
            println("Trabajo melrolio-sync: ${w.state}, cada ${w.periodicityInfo!!.repeatIntervalMillis / 60000} min")
    }
}
