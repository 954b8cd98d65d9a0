// Stand-in for the WheelPicker view (com.aigestudio.wheelpicker.WheelPicker), not that library: a
// scrolling column of rows, one per data item by its toString(); the selected row is bold, and a
// tapped row becomes the selection and is reported to the OnItemSelectedListener.
package com.aigestudio.wheelpicker

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any, position: Int)
    }

    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var listener: OnItemSelectedListener? = null

    init {
        addView(rows, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    var data: List<*> = emptyList<Any>()
        set(value) {
            field = value
            showRows()
        }

    /** Kept only: rows of a tapped list do not wrap around. */
    var isCyclic: Boolean = false

    /** Clamped into the data's range; setting it does not call the listener. */
    var selectedItemPosition: Int = 0
        set(value) {
            field = value.coerceIn(0, maxOf(data.size - 1, 0))
            markSelected()
        }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    private fun showRows() {
        rows.removeAllViews()
        val padding = (12 * resources.displayMetrics.density).toInt()
        data.forEachIndexed { position, item ->
            rows.addView(TextView(context).apply {
                text = item?.toString() ?: ""
                textSize = 20f
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    selectedItemPosition = position
                    listener?.onItemSelected(this@WheelPicker, item ?: "", position)
                }
            })
        }
        selectedItemPosition = selectedItemPosition
    }

    private fun markSelected() {
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i) as TextView
            row.isSelected = i == selectedItemPosition
            row.setTypeface(null, if (row.isSelected) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
