// Replacement for QBadgeView's Badge interface: the badge settings that the callers use.
package q.rorbin.badgeview

import android.view.View

/**
 * Holds only a few of the library's Badge methods.
 */
interface Badge {
    fun setBadgeNumber(badgeNumber: Int): Badge

    fun setBadgeGravity(gravity: Int): Badge

    fun setExactMode(isExact: Boolean): Badge

    fun setShowShadow(showShadow: Boolean): Badge

    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge

    fun setBadgeTextSize(size: Float, isSpValue: Boolean): Badge

    fun setBadgePadding(padding: Float, isDpValue: Boolean): Badge

    fun bindTarget(view: View): Badge
}
