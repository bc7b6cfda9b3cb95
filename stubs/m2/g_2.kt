// Stand-in for the outside credential library's credential manager interface (package m2).
package m2

import android.content.Context

/** b clears the sign-in state, c creates, d gets, g prepares a get and e resolves a prepared one. */
interface g_2 {
    suspend fun b(request: k0.a_2)

    suspend fun c(context: Context, request: k0.b_2): k0.c_2

    suspend fun d(context: Context, request: k0.u_2): k0.GetResponse

    suspend fun g(request: k0.u_2): k0.d0_2

    suspend fun e(context: Context, handle: k0.PendingHandle): k0.GetResponse
}
