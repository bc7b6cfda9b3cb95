// A short example that does the Flutter engine's part, with Robolectric as the Android host: it creates
// CredentialManagerPlugin for each role, calls every job once and prints what each gave back.
// Start it with: mvn -B test -Dtest=Example
package example

import android.os.Process
import android.view.View
import app.credentials.CredentialManagerPlugin
import c1.z
import credentialmanager.MemoryCredentialManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import messages.CreateCredentialMessage
import messages.CredentialError
import messages.CredentialType
import messages.GetCredentialMessage
import messages.PasswordOptionMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs as a JUnit test under Robolectric, so the Android classes below have a working host.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Runs one suspend job to completion on the test thread and prints its result. A
     * CredentialError becomes a line with its code and message; any other exception escapes and
     * fails the run.
     */
    private fun job(name: String, call: suspend () -> Any?) {
        val result = try {
            runBlocking { call() }
        } catch (e: CredentialError) {
            "CredentialError ${e.code}: ${e.message}"
        }
        println("$name: $result")
    }

    @Test
    fun run() {
        // setup() takes the activity through its lifecycle, so it can serve as the context and
        // hold the content view below.
        val activity = Robolectric.buildActivity(z::class.java).setup().get()
        // Id 42 must match the number given to the view role further down.
        activity.setContentView(View(activity).apply { id = 42 })

        // PluginRolesTest expects these arguments to give the prefix "[credentials,demo] " and a
        // lowest level of Log.INFO.
        val log = CredentialManagerPlugin("Example", "credentials", "demo")
        job("1 log tag and prefix") { "tag ${log.primary}, prefix \"${log.secondary}\", lowest level ${log.number}" }

        val worker = CredentialManagerPlugin().apply { number = Process.THREAD_PRIORITY_BACKGROUND }
        worker.start()
        // Capacity one is enough for the single task. The poll below waits at most five seconds
        // and prints null if the task never ran.
        val ran = ArrayBlockingQueue<String>(1)
        worker.a(t3.f_2 { ran.add("task ran on thread ${Thread.currentThread().name}") })
        job("2 Sqflite worker") { ran.poll(5, TimeUnit.SECONDS) }
        worker.b()

        val bridge = CredentialManagerPlugin().apply { primary = MemoryCredentialManager() }
        val ada = CreateCredentialMessage(CredentialType.PASSWORD, id = "ada", password = "secret")
        job("3 create credential") { bridge.createCredential(activity, ada) }
        val get = GetCredentialMessage(PasswordOptionMessage(listOf("ada")))
        // Asks only for the passwords of user ada, which the create job has just saved.
        job("4 get credential") { bridge.getCredential(activity, get) }
        job("5 prepare get credential") { bridge.prepareGetCredential(get) }
        // Needs the prepare job just before it; without that, the tests expect a
        // NO_PREPARED_CREDENTIAL error here.
        job("6 get prepared credential") { bridge.getPreparedCredential(activity) }
        // The job prints a fixed word instead of the call's return value.
        job("7 clear credential state") { bridge.clearCredentialState().let { "cleared" } }

        val view = CredentialManagerPlugin().apply { primary = activity; number = 42 }
        job("8 content sensitivity") {
            view.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
            "set ${View.CONTENT_SENSITIVITY_SENSITIVE}, get ${view.getContentSensitivity()}"
        }
    }
}
