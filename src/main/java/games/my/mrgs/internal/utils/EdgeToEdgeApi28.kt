/*
 * On API 28 and later, replaces the cutout hook inherited from EdgeToEdgeApi26 so the window's
 * layout params request the short-edges display cutout mode.
 */
package games.my.mrgs.internal.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.P)
internal open class EdgeToEdgeApi28 : EdgeToEdgeApi26() {

    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        val attributes = window.attributes
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

}
