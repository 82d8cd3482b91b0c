/*
 * Tests Api's login, session storage, sync and logout against ServidorMelroLio, which iniciar sets
 * up again before each test. Login returns null on success and the server's error text otherwise.
 * Sync returns a summary string. The steps in each test share one Context, so the session and
 * email stored by one call decide how the next behaves.
 */
package pe.melrolio.companion

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies a real Application, so Api can keep the session cookie, email and password
 * on the Context between calls.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val email = "paciente@melrolio.pe"

    /**
     * Runs before every test, so each one starts from the server state that iniciar sets up.
     */
    @Before
    fun servidor() = ServidorMelroLio.iniciar()

    @Test
    fun loginGuardaSesionYCredencialesOTraeElDetalleDelServidor() {
        // A wrong password gives back the server's message itself, and no session may be left
        // stored.
        assertEquals("Email o clave incorrectos", Api.login(ctx, email, "otra"))
        assertNull(Api.sesion(ctx))

        // null means success, and the stored session is the cookie in name=value form.
        assertNull(Api.login(ctx, email, "clave-paciente"))
        assertTrue(Api.sesion(ctx)!!.startsWith("melrolio_session="))
        // The remembered email is what lets Api log in again on its own when the session expires.
        assertEquals(email, Api.email(ctx))
    }

    @Test
    fun syncCuentaSoloLoNuevo() {
        Api.login(ctx, email, "clave-paciente")
        val dias = JSONArray().put(JSONObject().put("fecha", "2026-12-01").put("pasos", 5000))
            .put(JSONObject().put("fecha", "2026-12-02").put("pasos", 7000))
        val pesos = JSONArray().put(JSONObject().put("ts", "2026-12-02T07:30:00").put("peso_kg", 71.5))
        val ejercicios = JSONArray().put(JSONObject().put("ref", "sync-1").put("minutos", 30))
        // On the first sync every item is new, so the counts match the list sizes: 2 days, 1
        // weigh-in and 1 exercise.
        assertEquals("OK: 2 dias, 1 pesadas y 1 ejercicios nuevos", Api.sync(ctx, dias, pesos, ejercicios))
        // On the resend, days still count 2 while weigh-ins count only the added one and exercises
        // 0, so only weigh-ins and exercises are counted as new-only.
        pesos.put(JSONObject().put("ts", "2026-12-03T07:30:00").put("peso_kg", 71.2))
        assertEquals("OK: 2 dias, 1 pesadas y 0 ejercicios nuevos", Api.sync(ctx, dias, pesos, ejercicios))
    }

    @Test
    fun sesionCaducadaSeRenuevaConLaClaveGuardadaYSinClaveFalla() {
        Api.login(ctx, email, "clave-paciente")
        val vieja = Api.sesion(ctx)
        // The server forgets every session, so the stored cookie stops working.
        ServidorMelroLio.olvidarSesiones()
        val pesos = JSONArray().put(JSONObject().put("ts", "2026-11-20T08:00:00").put("peso_kg", 72.0))
        // The call still succeeds, which shows Api logged in again with the saved email and
        // password and retried. The exercise list is left out here.
        assertEquals("OK: 0 dias, 1 pesadas y 0 ejercicios nuevos", Api.sync(ctx, JSONArray(), pesos))
        // The renewed cookie replaced the stored one.
        assertNotEquals(vieja, Api.sesion(ctx))

        // After logout there are no saved credentials, so the stale cookie set by hand cannot be
        // renewed and the 401 comes back with its status.
        Api.cerrarSesion(ctx)
        Api.guardarCookie(ctx, "melrolio_session=caducada")
        assertTrue(Api.sync(ctx, JSONArray(), pesos).startsWith("Error 401:"))
    }

    @Test
    fun sinSesionNoSincronizaYCerrarSesionOlvidaTodo() {
        // With no stored cookie at all, sync returns this fixed message.
        assertEquals("Sin sesión: inicia sesión primero", Api.sync(ctx, JSONArray(), JSONArray()))
        Api.login(ctx, email, "clave-paciente")
        // Logout clears both the session and the email.
        Api.cerrarSesion(ctx)
        assertNull(Api.sesion(ctx))
        assertNull(Api.email(ctx))
        assertEquals("Sin sesión: inicia sesión primero", Api.sync(ctx, JSONArray(), JSONArray()))
    }
}
