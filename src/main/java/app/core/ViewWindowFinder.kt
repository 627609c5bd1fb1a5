/*
 * Finds the Window owning a view by reading the root view's window field through WindowSpy's
 * lazily resolved reflective handles, returning null when a handle is unavailable or the root is
 * not a decor view.
 */
package app.core

import android.view.View
import android.view.Window
import io.sentry.android.replay.util.WindowSpy
import java.lang.reflect.Field

internal object ViewWindowFinder {
    fun getWindow(view: View): Window? {
        val decorView = view.rootView
        val decorViewClass = (WindowSpy.decorViewClass as Lazy<*>).value as Class<*>?
        if (decorViewClass != null && decorViewClass.isInstance(decorView)) {
            val windowField = (WindowSpy.windowField as Lazy<*>).value as Field?
            if (windowField != null) {
                return windowField.get(decorView) as Window
            }
        }
        return null
    }
}
