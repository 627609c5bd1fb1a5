// Stand-in for an R8-merged sentry-android-replay Runnable (kind 27: runs a change handler).
package D1

class n_2(@JvmField val kind: Int, @JvmField val block: () -> Unit) : Runnable {
    override fun run() {
        block()
    }
}
