/*
 * Runs CredentialManagerPlugin's credential jobs against the in-memory manager set as primary, and
 * checks both the results and the code and details of each CredentialError. JUnit builds a fresh
 * instance for every test, so the saved credentials, last answer and prepared handles start empty
 * each time. The failure tests swap primary for managers that delegate to the memory one but throw
 * or interfere in chosen calls. These tests show how manager exceptions are expected to map to
 * error codes. Order matters: get needs a created credential, and getPreparedCredential needs a
 * prior prepare.
 */
package app.credentials

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.PrepareGetCredentialResponse.PendingGetCredentialHandle
import androidx.credentials.exceptions.ClearCredentialCustomException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import credentialmanager.MemoryCredentialManager
import kotlinx.coroutines.runBlocking
import messages.CreateCredentialMessage
import messages.CredentialError
import messages.CredentialErrorDetails
import messages.CredentialType
import messages.GetCredentialMessage
import messages.PasswordOptionMessage
import messages.PrepareGetCredentialResult
import messages.PublicKeyOptionMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CredentialJobsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = MemoryCredentialManager()
    private val plugin = CredentialManagerPlugin().apply { primary = manager }

    /**
     * The password is "pw-" plus the id, so "bob" gives "pw-bob", as the first test checks.
     */
    private fun password(id: String) = CreateCredentialMessage(CredentialType.PASSWORD, id = id, password = "pw-$id")

    /**
     * With no ids the allowed list is empty, which the memory manager reads as any user.
     */
    private fun passwords(vararg ids: String) = GetCredentialMessage(PasswordOptionMessage(ids.toList()))

    /**
     * Wraps the job in runBlocking and returns the thrown CredentialError, so callers can check
     * its code or details.
     */
    private fun error(job: suspend () -> Any?) =
        assertThrows(CredentialError::class.java) { runBlocking { job() } }

    @Test
    fun createAndGetPassword() = runBlocking {
        plugin.createCredential(activity, password("alice"))
        assertEquals(CredentialType.PASSWORD, plugin.createCredential(activity, password("bob")).type)
        // Bob is found by his id even though alice was saved first.
        val got = plugin.getCredential(activity, passwords("bob"))
        assertEquals(listOf(CredentialType.PASSWORD, "bob", "pw-bob"), listOf(got.type, got.id, got.password))
    }

    @Test
    fun createAndGetPasskey() = runBlocking {
        // The memory manager keeps rp.id as the passkey's rpId; the challenge c1 is not kept.
        val rp = """{"rp":{"id":"example.org"},"user":{"name":"ada"},"challenge":"c1"}"""
        val created = plugin.createCredential(activity, CreateCredentialMessage(CredentialType.PUBLIC_KEY, requestJson = rp))
        val id = JSONObject(created.publicKeyResponseJson!!).getString("id")
        // The rpId matches the saved passkey, so the answer should carry the id from create and
        // echo the new challenge c2.
        val option = PublicKeyOptionMessage("""{"rpId":"example.org","challenge":"c2"}""")
        val got = JSONObject(plugin.getCredential(activity, GetCredentialMessage(publicKeyOptions = listOf(option))).publicKeyResponseJson!!)
        assertEquals(listOf(id, "c2"), listOf(got.getString("id"), got.getString("challenge")))
    }

    @Test
    fun prepareThenGetPreparedOnce() = runBlocking {
        plugin.createCredential(activity, password("alice"))
        // One saved password gives true for passwords and false for the other three.
        assertEquals(PrepareGetCredentialResult(true, false, false, false), plugin.prepareGetCredential(passwords()))
        assertEquals("alice", plugin.getPreparedCredential(activity).id)
        // A second call fails, so a prepared response can be used only once.
        assertEquals("NO_PREPARED_CREDENTIAL", error { plugin.getPreparedCredential(activity) }.code)
    }

    @Test
    fun clearEndsTheSignInAndDropsThePreparedResponse() = runBlocking {
        plugin.createCredential(activity, password("alice"))
        plugin.createCredential(activity, password("bob"))
        plugin.getCredential(activity, passwords("bob"))
        // The memory manager answers with its last answer first, so bob comes back even with no
        // ids allowed.
        assertEquals("bob", plugin.getCredential(activity, passwords()).id)
        plugin.prepareGetCredential(passwords())
        plugin.clearCredentialState()
        // Clearing drops that last answer, so the first saved credential, alice, is answered
        // again.
        assertEquals("alice", plugin.getCredential(activity, passwords()).id)
        assertEquals("NO_PREPARED_CREDENTIAL", error { plugin.getPreparedCredential(activity) }.code)
    }

    @Test
    fun requestErrors() {
        // A null activity is expected to fail with NO_ACTIVITY before any request is checked.
        assertEquals("NO_ACTIVITY", error { plugin.createCredential(null, password("a")) }.code)
        assertEquals("NO_ACTIVITY", error { plugin.getCredential(null, passwords()) }.code)
        assertEquals("NO_ACTIVITY", error { plugin.getPreparedCredential(null) }.code)
        for (request in listOf(
            CreateCredentialMessage(CredentialType.PASSWORD, password = "pw"),
            CreateCredentialMessage(CredentialType.PASSWORD, id = "a"),
            CreateCredentialMessage(CredentialType.PUBLIC_KEY),
            CreateCredentialMessage(CredentialType.UNKNOWN),
        )) {
            assertEquals("INVALID_REQUEST", error { plugin.createCredential(activity, request) }.code)
        }
        assertEquals("INVALID_REQUEST", error { plugin.getCredential(activity, GetCredentialMessage()) }.code)
        // The id filter is empty, but nothing has been saved, so the manager's
        // NoCredentialException should come back as NO_CREDENTIAL.
        assertEquals("NO_CREDENTIAL", error { plugin.getCredential(activity, passwords()) }.code)
        assertEquals("NO_PREPARED_CREDENTIAL", error { plugin.getPreparedCredential(activity) }.code)
        // This step comes last so that every check above runs at the default SDK level; at 33,
        // both prepare jobs are expected to answer UNSUPPORTED.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        assertEquals("UNSUPPORTED", error { plugin.prepareGetCredential(passwords()) }.code)
        assertEquals("UNSUPPORTED", error { plugin.getPreparedCredential(activity) }.code)
    }

    /** A manager whose every call throws [failure]. */
    private class Failing(val failure: Exception, manager: CredentialManager) : CredentialManager by manager {
        /**
         * Only the suspend calls are overridden. Every other member goes to the wrapped manager
         * through delegation.
         */
        override suspend fun clearCredentialState(request: ClearCredentialStateRequest) = throw failure
        override suspend fun createCredential(context: Context, request: CreateCredentialRequest) = throw failure
        override suspend fun getCredential(context: Context, request: GetCredentialRequest) = throw failure
        override suspend fun prepareGetCredential(request: GetCredentialRequest) = throw failure
        override suspend fun getCredential(context: Context, pendingGetCredentialHandle: PendingGetCredentialHandle) = throw failure
    }

    /**
     * Installs the failing manager on the shared plugin, then returns the error's code and details
     * for one comparison.
     */
    private fun failed(failure: Exception, job: suspend () -> Any?): List<Any?> {
        plugin.primary = Failing(failure, manager)
        return error(job).let { listOf(it.code, it.details) }
    }

    @Test
    fun managerFailures() {
        val canceled = CredentialErrorDetails(null)
        val create = suspend { plugin.createCredential(activity, password("a")) }
        val get = suspend { plugin.getCredential(activity, passwords()) }
        assertEquals(listOf("CREATE_CREDENTIAL_CANCELED", canceled), failed(CreateCredentialCancellationException(), create))
        assertEquals(listOf("GET_CREDENTIAL_CANCELED", canceled), failed(GetCredentialCancellationException(), get))
        // For a custom exception built with type "t" and message "m", the tests expect details to
        // be the type string.
        assertEquals(listOf("CREATE_CREDENTIAL_FAILED", "t"), failed(CreateCredentialCustomException("t", "m"), create))
        assertEquals(listOf("GET_CREDENTIAL_FAILED", "t"), failed(GetCredentialCustomException("t", "m"), get))
        // A get-type exception thrown during prepare is expected under its own PREPARE code, not
        // the GET code.
        assertEquals(listOf("PREPARE_GET_CREDENTIAL_FAILED", "t"), failed(GetCredentialCustomException("t", "m")) { plugin.prepareGetCredential(passwords()) })
        assertEquals(listOf("CLEAR_CREDENTIAL_STATE_FAILED", "t"), failed(ClearCredentialCustomException("t", "m")) { plugin.clearCredentialState() })
    }

    @Test
    fun prepareOvertakenByClearIsCanceled() {
        // Clears the state after prepare succeeds but before the plugin gets the response. The
        // tests expect that prepare to be reported as canceled and nothing to be kept for
        // getPreparedCredential.
        plugin.primary = object : CredentialManager by manager {
            override suspend fun prepareGetCredential(request: GetCredentialRequest) =
                manager.prepareGetCredential(request).also { plugin.clearCredentialState() }
        }
        assertEquals("PREPARE_GET_CREDENTIAL_CANCELED", error { plugin.prepareGetCredential(passwords()) }.code)
        assertEquals("NO_PREPARED_CREDENTIAL", error { plugin.getPreparedCredential(activity) }.code)
    }
}
