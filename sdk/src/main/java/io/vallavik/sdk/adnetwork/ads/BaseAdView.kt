/*
 * Draws a placeholder for an ad slot: a centred status title over a grey or red background with a
 * one-pixel border. The view is sized from `AdSize` in dp. Unit ID and size come from XML
 * attributes or the property setters. Each of those paths reruns `applyDefaults`, which picks the
 * title and colours before the next draw. Subclasses supply the actual loading through `loadAd`.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import io.vallavik.sdk.R

abstract class BaseAdView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    var unitId: Int? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    var size: AdSize? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    /**
     * Always assigned by `applyDefaults`, which `init` calls, so it is set before `onDraw` reads
     * it.
     */
    private lateinit var title: String

    private val borderPaint: Paint = Paint().apply {
        color = 0xFF000000.toInt()
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt()
        textSize = 12 * 4f
    }

    var type: AdType = AdType.BANNER

    private val titleRect = Rect()

    init {
        val ta = context.obtainStyledAttributes(attributeSet,
            R.styleable.BaseAdView, 0, 0
        )
        unitId = ta.getInteger(R.styleable.BaseAdView_acAdUnitId, -1)
        // The attribute holds an enum ordinal; -1 means it was absent, and the size then stays
        // null.
        ta.getInt(R.styleable.BaseAdView_acAdSize, -1).takeIf { it > -1 }?.let {
            size = AdSize.values()[it]
        }
        ta.recycle()

        applyDefaults()
    }

    private fun applyDefaults() {
        title = "Ads by Aicactus"
        // Checks run in order, so a missing size overrides the unit message; with unit -1 and no
        // size the title is "Missing Ad Size".
        unitId.let { unit ->
            if (unit == null || unit < 0) title = "Missing Unit Ad ID"
        }
        if (size == null) title = "Missing Ad Size"

        // Red warning styling appears only in the layout editor when unit or size is missing; at
        // runtime the view is always grey with black text.
        if (isInEditMode && ((unitId ?: -1) < 0 || size == null)) {
            textPaint.color = 0xFFFFFFFF.toInt()
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
        } else {
            textPaint.color = 0xFF000000.toInt()
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Bounds are measured relative to the baseline, so subtracting their centre centres the
        // glyphs. For example, with width 320 and a bounds centre X of 100, text starts at x = 60.
        textPaint.getTextBounds(title, 0, title.length, titleRect)
        canvas.drawText(
            title,
            width / 2 - titleRect.exactCenterX(),
            height / 2 - titleRect.exactCenterY(),
            textPaint
        )
        // Inset by one pixel so the right and bottom stroke edges stay inside the view.
        canvas.drawRect(0f, 0f, width - 1f, height - 1f, borderPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val density = resources.displayMetrics.density
        // The default is 320x50 dp, which becomes 640x100 px at density 2.
        var width = (MINIMUM_WIDTH * density).toInt()
        var height = (MINIMUM_HEIGHT * density).toInt()

        size?.let {
            val maxWidth = resources.displayMetrics.widthPixels
            // Only width is capped to the screen. A 728 dp width at density 2 gives 1456 px, which
            // is cut to 1080 on a 1080-px-wide screen.
            width = (it.width * density).toInt().coerceAtMost(maxWidth)
            height = (it.height * density).toInt()
        }

        setMeasuredDimension(width, height)

        // Every child is forced to exactly this view's measured size.
        this.children.forEach { child ->
            val widthMS =
                MeasureSpec.makeMeasureSpec(this.measuredWidth, MeasureSpec.EXACTLY)
            val heightMS =
                MeasureSpec.makeMeasureSpec(this.measuredHeight, MeasureSpec.EXACTLY)
            child.measure(widthMS, heightMS)
        }
    }

    abstract fun loadAd(adRequest: AdRequest)

    companion object {
        const val MINIMUM_WIDTH = 320
        const val MINIMUM_HEIGHT = 50
    }
}
