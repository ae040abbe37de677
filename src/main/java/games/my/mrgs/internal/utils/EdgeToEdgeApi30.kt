/*
 * On API 30 and later, extends EdgeToEdgeApi29 and replaces the cutout hook so the window's layout
 * params request LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, which covers cutouts on every edge.
 */
package games.my.mrgs.internal.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.R)
internal class EdgeToEdgeApi30 : EdgeToEdgeApi29() {

    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        val attributes = window.attributes
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }

}
