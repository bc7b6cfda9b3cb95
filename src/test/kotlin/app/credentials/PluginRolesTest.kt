/*
 * Checks three roles that CredentialManagerPlugin plays outside credentials: log settings given to
 * its constructor, a worker thread driven by start, a and b, and the content sensitivity of a view
 * picked by id from the activity in primary. Each role gives the same primary, secondary and
 * number fields its own meaning.
 */
package app.credentials

import android.os.Build
import android.os.Process
import android.util.Log
import android.view.View
import c1.z
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PluginRolesTest {
    @Test
    fun logTagAndPrefix() {
        // The two extra strings become the prefix "[a,b] ", including the trailing space; with
        // none, the prefix is empty.
        val log = CredentialManagerPlugin("Tag", "a", "b")
        assertEquals("[a,b] ", log.secondary)
        assertEquals("Tag", log.primary)
        assertEquals(Log.INFO, log.number)
        assertEquals("", CredentialManagerPlugin("Tag").secondary)
        // 24 characters exceeds the 23-character limit, so construction must throw with this exact
        // message.
        val tag = "x".repeat(24)
        val e = assertThrows(IllegalArgumentException::class.java) { CredentialManagerPlugin(tag) }
        assertEquals("tag \"$tag\" is longer than the 23 character maximum", e.message)
    }

    @Test
    fun sqfliteWorkerRunsTasksOnItsThread() {
        val worker = CredentialManagerPlugin()
        // Calling b before start is expected not to throw.
        worker.b()
        worker.number = Process.THREAD_PRIORITY_BACKGROUND
        worker.start()
        val ran = ArrayBlockingQueue<String>(1)
        worker.a(t3.f_2 { ran.add(Thread.currentThread().name) })
        // poll gives null if nothing arrives within five seconds, which fails the comparison.
        assertEquals("Sqflite", ran.poll(5, TimeUnit.SECONDS))
        worker.b()
        assertNull(worker.primary)
    }

    @Test
    fun contentSensitivity() {
        val activity = Robolectric.buildActivity(z::class.java).setup().get()
        activity.setContentView(View(activity).apply { id = 7 })
        // number 7 is the id of the content view set just above.
        val plugin = CredentialManagerPlugin().apply { primary = activity; number = 7 }
        plugin.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, plugin.getContentSensitivity())
        // No view has id 8, so the lookup is expected to throw IllegalArgumentException.
        plugin.number = 8
        assertThrows(IllegalArgumentException::class.java) { plugin.getContentSensitivity() }
    }

    @Test
    fun contentSensitivityBelowSdk35() {
        // At SDK level 34, get answers NOT_SENSITIVE with no activity set, and set throws
        // IllegalStateException.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 34)
        val plugin = CredentialManagerPlugin()
        assertEquals(View.CONTENT_SENSITIVITY_NOT_SENSITIVE, plugin.getContentSensitivity())
        assertThrows(IllegalStateException::class.java) { plugin.setContentSensitivity(1) }
    }
}
