// Stand-in for the outside database worker types (package t3).
package t3

/** A worker that runs tasks: start() starts it, a(task) runs one, b() quits it. */
interface h_2 {
    fun a(task: f_2)

    fun b()

    fun start()
}

/** A task; b is what runs. */
class f_2(@JvmField val b: Runnable)
