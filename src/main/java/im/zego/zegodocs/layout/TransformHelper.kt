package im.zego.zegodocs.layout

import android.graphics.Matrix
import android.view.MotionEvent
import im.zego.zegodocs.ZegoDocsViewImpl
import kotlin.math.max
import kotlin.math.min

/**
 * The scale-and-offset transform that the docs view draws its child under. A scale is set about
 * a point in view pixels and is kept within 1..LayoutHelper.maxScaleFactor, with the content
 * still covering the view.
 */
class TransformHelper(private val view: ZegoDocsViewImpl) {

    private val drawMatrix = Matrix()
    private val touchMatrix = Matrix()
    private var scale = 1f
    private var translateX = 0f
    private var translateY = 0f
    private var viewWidth = 0
    private var viewHeight = 0

    /** Focus and spacing of the last pinch, and the last point of a one-finger pan. */
    private var lastSpan = 0f
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var pointerCount = 0

    fun getDrawMatrix(): Matrix = drawMatrix

    fun getTouchMatrix(): Matrix = touchMatrix

    fun getScale(): Float = scale

    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        apply(scale, translateX, translateY)
    }

    fun updateTransform(scale: Float, x: Float, y: Float) {
        // max(maxScaleFactor, 1) keeps the range from being empty if the factor is set below 1.
        val newScale = min(max(scale, 1f), max(LayoutHelper.maxScaleFactor, 1f))
        // A translation of x(1 - s) keeps point x fixed, since x*s + x(1 - s) = x; scale 2 about
        // (100, 50) gives (-100, -50).
        apply(newScale, x * (1 - newScale), y * (1 - newScale))
    }

    private fun apply(newScale: Float, tx: Float, ty: Float) {
        scale = newScale
        // The translation is held within [size(1 - s), 0] so the scaled content still covers the
        // view; at scale 2 and width 1000, tx runs -1000..0.
        translateX = min(0f, max(tx, viewWidth * (1 - newScale)))
        translateY = min(0f, max(ty, viewHeight * (1 - newScale)))
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate(translateX, translateY)
        // The inverse maps view touch points back onto the unscaled content.
        drawMatrix.invert(touchMatrix)
        view.invalidate()
    }

    /**
     * Two fingers pinch the scale about their focus; one finger pans while scaled. Both go
     * through the view's scaleDocsView, as a scale the app asks for does.
     */
    fun transformTouch(ev: MotionEvent) {
        val count = ev.pointerCount
        val up = ev.actionMasked == MotionEvent.ACTION_POINTER_UP
        var sumX = 0f
        var sumY = 0f
        for (i in 0 until count) {
            // On ACTION_POINTER_UP the lifting finger is left out, so focus and span are those of
            // the fingers that stay and the next move does not jump.
            if (up && i == ev.actionIndex) continue
            sumX += ev.getX(i)
            sumY += ev.getY(i)
        }
        val fingers = if (up) count - 1 else count
        val focusX = sumX / fingers
        val focusY = sumY / fingers
        var span = 0f
        for (i in 0 until count) {
            if (up && i == ev.actionIndex) continue
            span += Math.hypot((ev.getX(i) - focusX).toDouble(), (ev.getY(i) - focusY).toDouble()).toFloat()
        }
        span /= fingers
        // Only a move with the same finger count as the last event acts; a change of fingers just
        // resets the reference point.
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && fingers == pointerCount) {
            if (fingers >= 2 && lastSpan > 0f) {
                val newScale = min(max(scale * span / lastSpan, 1f), max(LayoutHelper.maxScaleFactor, 1f))
                // The content point under the last focus, (lastFocus - t) / scale, is put under
                // the new focus at the new scale.
                val tx = focusX - (lastFocusX - translateX) * newScale / scale
                val ty = focusY - (lastFocusY - translateY) * newScale / scale
                scaleTo(newScale, tx, ty)
            } else if (fingers == 1 && scale > 1f) {
                scaleTo(scale, translateX + focusX - lastFocusX, translateY + focusY - lastFocusY)
            }
        }
        // Up and cancel reset the count, so the first move of the next gesture is not measured
        // against the old one.
        pointerCount = if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) 0 else fingers
        lastSpan = span
        lastFocusX = focusX
        lastFocusY = focusY
    }

    /** Asks the view for the scale whose pivot gives the translation (tx, ty). */
    private fun scaleTo(newScale: Float, tx: Float, ty: Float) {
        // At scale 1 any pivot gives no translation; the origin is used, and this avoids dividing
        // by 1 - 1 = 0.
        if (newScale <= 1f) {
            view.scaleDocsView(1f, 0f, 0f)
        } else {
            // The inverse of updateTransform: pivot = t / (1 - s); for example, s = 2 and tx =
            // -100 give pivot x = 100.
            view.scaleDocsView(newScale, tx / (1 - newScale), ty / (1 - newScale))
        }
    }
}
