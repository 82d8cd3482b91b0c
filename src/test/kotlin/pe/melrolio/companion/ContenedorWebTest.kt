/*
 * Checks MainActivity as the container for the patient portal. It loads the portal in a WebView
 * with JavaScript and the MelroLioNativo bridge, and schedules the periodic "melrolio-sync" job.
 * The tests also cover keeping the portal's session cookie across launches, ignoring bridge calls
 * from other origins, handling the back button and answering file uploads. Each test starts the
 * app with arrancarApp and inspects the WebView through Robolectric shadows.
 */
package pe.melrolio.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ContenedorWebTest {

    @Test
    fun inicioCargaElPortalConElPuenteYProgramaLaSincronizacion() {
        val actividad = arrancarApp().get()
        val web = webDe(actividad)
        // This is the start URL, and the bridge only acts while the WebView is on this portal.
        assertEquals("https://portal.example/paciente", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(puenteDe(actividad).disponible())
        val trabajos = WorkManager.getInstance(actividad).getWorkInfosForUniqueWork("melrolio-sync").get()
        // Exactly one periodic job runs under the unique name, repeating every 30*60*1000 =
        // 1,800,000 ms.
        assertEquals(1, trabajos.size)
        assertEquals(30 * 60 * 1000L, trabajos[0].periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun laSesionDelPortalSeGuardaYVuelveAlWebViewAlReabrir() {
        val actividad = arrancarApp().get()
        val cookies = CookieManager.getInstance()
        // An unrelated cookie is set first to show that only melrolio_session is taken out of the
        // cookie string.
        cookies.setCookie("https://portal.example", "otra=1")
        cookies.setCookie("https://portal.example", "melrolio_session=abc123")
        // Robolectric does not load pages, so onPageFinished is called by hand. That is where the
        // portal session is copied into Api's storage.
        shadowOf(webDe(actividad)).webViewClient.onPageFinished(webDe(actividad), "https://portal.example/paciente")
        assertEquals("melrolio_session=abc123", Api.sesion(actividad))

        // Wiping CookieManager imitates a fresh WebView. Starting again must write the stored
        // session back into it.
        cookies.removeAllCookies(null)
        arrancarApp()
        assertTrue(cookies.getCookie("https://portal.example").contains("melrolio_session=abc123"))
    }

    @Test
    fun fueraDelPortalElPuenteNoHaceNada() {
        val actividad = arrancarApp().get()
        val web = webDe(actividad)
        // After moving to another origin, none of the three bridge calls may run JavaScript or
        // start an activity.
        web.loadUrl("https://otro.example/paciente")
        puenteDe(actividad).run { sincronizarReloj(); diagnosticar(); capturarPesada() }
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        assertNull(shadowOf(actividad).nextStartedActivityForResult)
    }

    @Test
    fun atrasRetrocedeEnLaWebYCierraSinHistorial() {
        val actividad = arrancarApp().get()
        val web = shadowOf(webDe(actividad))
        // With history, back calls goBack once and the activity stays open. Without history, back
        // finishes the activity.
        web.setCanGoBack(true)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(actividad.isFinishing)
        web.setCanGoBack(false)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun subirArchivoOfreceCamaraYExploradorYDevuelveLoElegido() {
        val actividad = arrancarApp().get()
        val web = webDe(actividad)
        val recibido = mutableListOf<Array<Uri>?>()
        // Minimal chooser parameters that accept only images. The assertions below expect the
        // chooser's inner intent type to come from getAcceptTypes.
        val soloImagenes = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Each call opens a new chooser and returns the intent the activity started for a result,
        // so the test can feed an answer back to it.
        fun elegir(): Intent {
            shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { recibido.add(it) }, soloImagenes)
            return shadowOf(actividad).nextStartedActivityForResult.intent
        }

        // Cada intento ofrece la camara (foto bajo cache/fotos por el FileProvider) y el explorador.
        val selector = elegir()
        // EXTRA_INTENT is the file explorer limited to images. The camera capture is the first of
        // EXTRA_INITIAL_INTENTS.
        assertEquals("image/*", selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val camara = selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.action)
        // The photo target is a content Uri of the app's own FileProvider authority.
        val foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("pe.melrolio.companion.fileprovider", foto.authority)
        assertTrue(foto.path!!.startsWith("/fotos/"))
        val archivo = Uri.parse("content://docs/informe.jpg")
        // A result with data returns the chosen document as a one-element array.
        shadowOf(actividad).receiveResult(selector, Activity.RESULT_OK, Intent().setData(archivo))
        assertEquals(archivo, recibido.last()!!.single())

        val conCamara = elegir()
        // RESULT_OK without data means the camera was used, so the callback gets the prepared
        // photo Uri, whose name starts with melrolio_.
        shadowOf(actividad).receiveResult(conCamara, Activity.RESULT_OK, null)
        assertTrue(recibido.last()!!.single().path!!.startsWith("/fotos/melrolio_"))

        // A cancelled chooser must still answer, with null, which is how a WebView file request is
        // cancelled.
        shadowOf(actividad).receiveResult(elegir(), Activity.RESULT_CANCELED, null)
        assertNull(recibido.last())
    }
}
