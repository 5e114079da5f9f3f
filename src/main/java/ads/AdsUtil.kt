/*
 * For a 360 dp wide screen, 15% is 54 dp, already between 50 and 90, so the result is 54 dp in
 * pixels. A 200 dp screen gives 30, which is raised to 50.
 */
package ads

import android.content.res.Resources
import kotlin.math.roundToInt

/** Banner size arithmetic. */
object AdsUtil {

    /**
     * Uses the system resources' density, so 50 dp at density 3 gives 150 px.
     */
    fun toPixels(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * Pixel height of the anchored adaptive banner for a screen [screenWidthDp] wide: 15% of the
     * width, kept between 50 and 90 dp (the ad stand-in's rule in AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize).
     */
    fun getBannerHeight(screenWidthDp: Int): Float =
        toPixels((screenWidthDp * 0.15f).roundToInt().coerceIn(50, 90).toFloat())
}
