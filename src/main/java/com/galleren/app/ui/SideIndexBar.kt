/*
 * Draws a vertical column of group labels and reports which label a finger is over. While touched,
 * it draws every label in equal slots. Each slot is capped at 60 px, and when capped the column is
 * centred vertically. When not touched, it draws only the selected label, in the middle. onDraw
 * and handleTouch each compute the same slot layout, so a change to one must be mirrored in the
 * other.
 */
package com.galleren.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.R

class SideIndexBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives the label and its position, and is called only from touches that land on a
     * different slot.
     */
    private var onIndexChangedListener: ((String, Int) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var letters = listOf<String>()
    private var itemHeight = 0f
    private var isTouching = false
    /**
     * -1 means nothing is selected; only in-range indexes are ever stored here.
     */
    private var selectedIndex = -1
    private val defaultTextColor: Int
    private val maxItemHeight = 60f

    init {
        val tv = TypedValue()
        context.theme.resolveAttribute(R.attr.colorOnSurface, tv, true)
        // Falls back to black when the theme attribute does not resolve to a resource.
        defaultTextColor = if (tv.resourceId != 0) ContextCompat.getColor(context, tv.resourceId) else Color.BLACK
        paint.textSize = 28f
        paint.textAlign = Paint.Align.CENTER
    }

    fun setIndexes(indexes: List<String>) {
        letters = indexes
        // selectedIndex is kept as is, so it may point past a shorter new list; both branches of
        // onDraw range-check it before drawing.
        requestLayout()
        invalidate()
    }

    fun setOnIndexChangedListener(listener: (String, Int) -> Unit) {
        onIndexChangedListener = listener
    }

    /**
     * 设置当前选中的索引
     * @param index 选中的索引位置
     */
    fun setCurrentSelection(index: Int) {
        // Unlike a touch, this does not call the listener; out-of-range and unchanged indexes are
        // ignored.
        if (index != selectedIndex && index >= 0 && index < letters.size) {
            selectedIndex = index
            invalidate()
        }
    }

    /**
     * 根据分组名称返回其在索引列表中的位置
     * @param group 分组名称
     * @return 该分组在索引中的位置，如果找不到则返回-1
     */
    fun getIndexForGroup(group: String): Int {
        return letters.indexOf(group)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (letters.isEmpty()) return

        if (isTouching) {
            // 正常显示完整的索引栏
            itemHeight = height.toFloat() / letters.size
            val totalHeight: Float
            val startY: Float

            // Example: a height of 600 with 5 labels gives 120, which is capped to 60; the column
            // then spans 300, so startY is 150.
            if (itemHeight > maxItemHeight) {
                itemHeight = maxItemHeight
                totalHeight = itemHeight * letters.size
                startY = (height - totalHeight) / 2
            } else {
                startY = 0f
            }

            for (i in letters.indices) {
                // 高亮显示当前选中的索引
                paint.color = if (i == selectedIndex) Color.BLUE else defaultTextColor
                paint.typeface = if (i == selectedIndex) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                val x = width / 2f
                // y is the text baseline, placed at the slot centre plus a third of the text size
                // so the glyphs sit roughly centred.
                val y = startY + i * itemHeight + itemHeight / 2 + paint.textSize / 3
                // Remove the ".X" suffix when displaying in the side index
                val letter = letters[i].replace(".X", "") 
                canvas.drawText(letter, x, y, paint)
            }
        } else {
            // 当未触摸时，只显示当前选中的字母
            if (selectedIndex >= 0 && selectedIndex < letters.size) {
                paint.color = Color.BLUE
                paint.typeface = Typeface.DEFAULT_BOLD
                val x = width / 2f
                val y = height / 2f + paint.textSize / 3
                // Remove the ".X" suffix when displaying in the side index
                val letter = letters[selectedIndex].replace(".X", "")
                canvas.drawText(letter, x, y, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouching = true
                // The view is raised while touched so the expanded column draws above overlapping
                // views.
                ViewCompat.setElevation(this, 100f)
                invalidate()
                handleTouch(event)
            }
            MotionEvent.ACTION_MOVE -> {
                handleTouch(event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                ViewCompat.setElevation(this, 0f)
                invalidate()
            }
        }
        // Every event is consumed, so after DOWN the view keeps receiving MOVE and UP.
        return true
    }

    private fun handleTouch(event: MotionEvent) {
        if (letters.isEmpty()) return
        val itemHeight = if (height.toFloat() / letters.size > maxItemHeight) maxItemHeight else height.toFloat() / letters.size
        val startY = if (height.toFloat() / letters.size > maxItemHeight) (height - itemHeight * letters.size) / 2 else 0f

        // With the layout from the example above, y = 250 gives (250 − 150) / 60 = 1.66, which
        // becomes 1. toInt truncates toward zero, so a y up to one slot above startY also yields
        // 0.
        val index = ((event.y - startY) / itemHeight).toInt()
        
        // Dragging within one slot fires the listener only once.
        if (index in letters.indices && index != selectedIndex) {
            selectedIndex = index
            onIndexChangedListener?.invoke(letters[index], index)
            invalidate()
        }
    }
}
