// Stand-in for sentry-android-replay's private change handler of a persistable value (old value,
// new value, property name): invoked once the value changed.
package A4

class d_2(@JvmField val old: Any?, @JvmField val value: Any?, @JvmField val name: String) : () -> Unit {
    override fun invoke() {
    }
}
