/*
 * Works out the session replay recording size from the window's pixel size, the screen density and
 * the replay quality's size scale. Each side is snapped to a multiple of 16, and the result is
 * returned as a ScreenshotRecorderConfig. The config also carries the pixel scale factors, the
 * frame rate and the bit rate.
 */
package app.core

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import io.sentry.SentryReplayOptions
import io.sentry.android.replay.ScreenshotRecorderConfig
import kotlin.math.roundToInt

object ReplaySizeCalculator {

    fun computeRecordingSize(context: Context, replayOptions: SentryReplayOptions): ScreenshotRecorderConfig {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On API 30 and later the bounds come from the current window metrics; older releases use
        // the display's real size as a rectangle at the origin.
        val windowSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Newer versions of android
            val metrics = windowManager.currentWindowMetrics
            metrics.bounds
        } else {
            val size = Point()
            windowManager
                .defaultDisplay.getRealSize(size)
            Rect(0, 0, size.x, size.y)
        }
        val dim = context.getResources().getDisplayMetrics()
        // Dividing by density converts pixels to density-independent units before the quality's
        // size scale is applied.
        val heightConstrained =
            (windowSize.height() / dim.density * replayOptions.quality.sizeScale).roundToInt()
        // Snap to the nearest multiple of 16
        val heightRemainder = heightConstrained % 16
        // A remainder of 8 or less rounds down and anything larger rounds up, for example 1000
        // gives remainder 8 and becomes 992, while 1020 gives remainder 12 and becomes 1024.
        val height = if (heightRemainder <= 8) {
            heightConstrained - heightRemainder
        } else {
            heightConstrained + (16 - heightRemainder)
        }
        val widthConstrained =
            (windowSize.width() / dim.density * replayOptions.quality.sizeScale).roundToInt()
        val widthRemainder = widthConstrained % 16
        val width = if (widthRemainder <= 8) {
            widthConstrained - widthRemainder
        } else {
            widthConstrained + (16 - widthRemainder)
        }
        // Ratios of the snapped size to the real window pixels, for example a width of 352 over a
        // 1080 pixel window gives about 0.326.
        val scaleX = width.toFloat() / windowSize.width()
        val scaleY = height.toFloat() / windowSize.height()
        return ScreenshotRecorderConfig(
            width,
            height,
            scaleX,
            scaleY,
            replayOptions.frameRate,
            replayOptions.quality.bitRate
        )
    }
}
