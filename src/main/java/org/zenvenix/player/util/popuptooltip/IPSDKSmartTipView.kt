/*
 * Builder gathers the anchor, content, parent and behaviour flags. build() wraps the content in a
 * LinearLayout with an optional Arrow on the side facing the anchor, wires dismissal on the tip
 * and the parent, and adds the tip to the parent at its wrapped size. The anchor's bounds are
 * measured once in the parent's coordinates, and place() moves the tip beside them after every
 * layout, because the tip's own size is only known then. dismiss() clears the parent's touch
 * listener and detaches both the tip and its content.
 */
package org.zenvenix.player.util.popuptooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A tooltip that build() places inside its parent view beside the anchor: left (0), top (1),
 * right (2) or bottom (3) of it, with an arrow that points at the anchor. dismiss() removes it.
 */
@SuppressLint("ViewConstructor")
class IPSDKSmartTipView private constructor(context: Context, private val parentView: ViewGroup) : LinearLayout(context) {

    interface OnDismissListener {
        fun onDismiss()
    }

    /** The arrow's width and height in px, and the tip's colour. */
    class TipConfig(val arrowWidth: Int, val arrowHeight: Int, val color: Int)

    fun dismiss() {
        /**
         * This clears whatever touch listener the parent holds, including the one build() sets for
         * outside touches or modality.
         */
        parentView.setOnTouchListener(null)
        // Frees the content view, so that a later tooltip can show it again.
        removeAllViews()
        parentView.removeView(this)
    }

    /** Keeps the tip beside the anchor whatever its size. */
    private fun place(anchor: Rect, position: Int) {
        // Example: an anchor spanning x 100 to 200 and a tip 80 wide give x 20 on the left (0) and
        // 110 when centred above or below. Any position other than 0 to 3 centres on both axes,
        // over the anchor.
        x = when (position) {
            0 -> anchor.left - width
            2 -> anchor.right
            else -> anchor.centerX() - width / 2
        }.toFloat()
        y = when (position) {
            1 -> anchor.top - height
            3 -> anchor.bottom
            else -> anchor.centerY() - height / 2
        }.toFloat()
    }

    /** A triangle that points from the tip at the anchor. */
    private class Arrow(context: Context, private val position: Int, config: TipConfig) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = config.color }
        private val path = Path()

        init {
            // Left and right arrows are turned, so width and height swap: TipConfig(20, 10, c)
            // gives a 10 by 20 view beside the content and a 20 by 10 one above or below it.
            layoutParams = if (position == 0 || position == 2) LayoutParams(config.arrowHeight, config.arrowWidth)
            else LayoutParams(config.arrowWidth, config.arrowHeight)
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            when (position) {
                // Each triangle's base lies on the edge that touches the content, and its apex is
                // the midpoint of the opposite edge; for position 0 the arrow comes after the
                // content and points right, at the anchor.
                0 -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }
                1 -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) }
                2 -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }
                else -> { path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h) }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    class Builder(private val context: Context) {
        private var anchorView: View? = null
        private var position = 1
        private var contentView: View? = null
        private var parentView: ViewGroup? = null
        private var modal = false
        private var dismissOnClick = false
        private var arrowEnabled = false
        private var animated = false
        private var dismissOnTouchOutside = false
        /**
         * Without setTipConfig the arrow has zero size.
         */
        private var tipConfig = TipConfig(0, 0, -1)

        fun setAnchorView(view: View, position: Int) = apply { anchorView = view; this.position = position }
        fun setContentView(view: View) = apply { contentView = view }
        fun setParentView(viewGroup: ViewGroup) = apply { parentView = viewGroup }
        /** A modal tip keeps touches outside it from the views beneath. */
        fun setModal(modal: Boolean) = apply { this.modal = modal }
        fun setDismissOnClick(dismiss: Boolean) = apply { dismissOnClick = dismiss }
        fun setArrowEnabled(enabled: Boolean) = apply { arrowEnabled = enabled }
        fun setAnimated(animated: Boolean) = apply { this.animated = animated }
        fun setDismissOnTouchOutside(dismiss: Boolean) = apply { dismissOnTouchOutside = dismiss }
        fun setTipConfig(config: TipConfig) = apply { tipConfig = config }

        fun build(): IPSDKSmartTipView {
            // A missing parent or content throws IllegalArgumentException; the anchor is required
            // too, at the rectIn call.
            val parent = requireNotNull(parentView)
            val content = requireNotNull(contentView)
            val tip = IPSDKSmartTipView(context, parent)
            tip.orientation = if (position == 0 || position == 2) HORIZONTAL else VERTICAL
            tip.gravity = Gravity.CENTER
            tip.elevation = 8 * context.resources.displayMetrics.density
            (content.parent as? ViewGroup)?.removeView(content)
            // The content was detached from any earlier parent just above, since a view can have
            // only one parent; its background takes the tip's colour so that it matches the arrow.
            content.setBackgroundColor(tipConfig.color)
            val arrow = if (arrowEnabled) Arrow(context, position, tipConfig) else null
            // The arrow goes on the side that faces the anchor.
            if (position == 2 || position == 3) arrow?.let { tip.addView(it) }
            tip.addView(content)
            if (position == 0 || position == 1) arrow?.let { tip.addView(it) }
            if (dismissOnClick) tip.setOnClickListener { tip.dismiss() }
            if (dismissOnTouchOutside || modal) {
                // Touches that reach the parent missed the tip.
                parent.setOnTouchListener { _, event ->
                    if (dismissOnTouchOutside && event.action == MotionEvent.ACTION_DOWN) tip.dismiss()
                    // Only ACTION_DOWN dismisses, so one gesture dismisses once rather than on
                    // each move; returning true when modal consumes the gesture at the parent.
                    modal
                }
            }
            // The bounds are taken once here, so the tip does not follow an anchor that moves
            // later.
            val anchor = rectIn(requireNotNull(anchorView), parent)
            tip.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> tip.place(anchor, position) }
            parent.addView(tip, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (animated) {
                tip.alpha = 0f
                tip.animate().alpha(1f)
            }
            return tip
        }

        /** The anchor's bounds in the parent, from its laid-out or its asked-for size. */
        private fun rectIn(anchor: View, parent: ViewGroup): Rect {
            val origin = IntArray(2)
            parent.getLocationInWindow(origin)
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            val left = location[0] - origin[0]
            // The window positions of both views are subtracted: a parent at (0, 100) and an
            // anchor at (40, 300) give an anchor origin of (40, 200).
            val top = location[1] - origin[1]
            // An anchor not yet laid out falls back to its requested layout size, or to 0 without
            // layout params.
            val width = if (anchor.width > 0) anchor.width else anchor.layoutParams?.width ?: 0
            val height = if (anchor.height > 0) anchor.height else anchor.layoutParams?.height ?: 0
            return Rect(left, top, left + width, top + height)
        }
    }
}
