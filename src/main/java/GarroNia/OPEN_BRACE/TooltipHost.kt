package GarroNia.OPEN_BRACE

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import org.zenvenix.player.accessibilityService.EventData

/**
 * The host's activity in front and its views, as the smart tips and the tutorial guide use them.
 */
class TooltipHost {

    fun getActivity(): Activity = PlayerAppState.currentActivity

    fun getCurrentActivity(): Activity = getActivity()

    /** The activity's whole window. */
    fun getRootView(): ViewGroup? = getActivity().window?.decorView as? ViewGroup

    /** The activity's content view, where the smart-tip icons and tooltips are added. */
    fun getRootLayout(): ViewGroup? = getActivity().findViewById(android.R.id.content)

    /** The view under rootLayout whose content description is the step's. */
    fun findTargetView(activity: Activity, rootLayout: ViewGroup?, eventData: EventData): View? {
        val description = eventData.contentDescription ?: return null
        val found = ArrayList<View>()
        (rootLayout ?: activity.window.decorView).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.firstOrNull { it.contentDescription?.toString() == description }
    }

    fun isVisibleOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /** The view's bounds in the root layout's coordinates. */
    fun getViewRect(view: View): Rect {
        val origin = IntArray(2)
        getRootLayout()?.getLocationInWindow(origin)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val left = location[0] - origin[0]
        val top = location[1] - origin[1]
        return Rect(left, top, left + view.width, top + view.height)
    }
}
