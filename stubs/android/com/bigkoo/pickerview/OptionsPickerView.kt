// Replacement for Android-PickerView's OptionsPickerView: up to three option wheels in a dialog, reporting the picked indexes.
package com.bigkoo.pickerview

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnDismissListener

class OptionsPickerView<T>(private val builder: Builder) {
    private var options: List<List<T>> = emptyList()
    private var dismissListener: OnDismissListener? = null

    fun setNPicker(options1: List<T>?, options2: List<T>?, options3: List<T>?) {
        options = listOfNotNull(options1, options2, options3)
    }

    fun setOnDismissListener(listener: OnDismissListener): OptionsPickerView<T> {
        dismissListener = listener
        return this
    }

    /**
     * The wheels are NumberPickers in an AlertDialog, whereas Android-PickerView draws its own
     * wheel views in a panel at the bottom of the window.
     */
    fun show() {
        val row = LinearLayout(builder.context)
        val wheels = options.mapIndexed { i, items ->
            NumberPicker(builder.context).apply {
                minValue = 0
                maxValue = items.size - 1
                displayedValues = items.map { it.toString() }.toTypedArray()
                value = builder.selectOptions[i].coerceIn(0, maxValue)
                wrapSelectorWheel = builder.cyclic[i]
                row.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        val dialog = AlertDialog.Builder(builder.context)
            .setView(row)
            .setPositiveButton(builder.submitText) { _, _ ->
                builder.listener.onOptionsSelect(wheels.getOrNull(0)?.value ?: 0, wheels.getOrNull(1)?.value ?: 0, wheels.getOrNull(2)?.value ?: 0, row)
            }
            .setNegativeButton(builder.cancelText, null)
            .setOnDismissListener { dismissListener?.onDismiss(this) }
            .create()
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable)
        dialog.show()
        builder.submitColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(it) }
        builder.cancelColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(it) }
    }

    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
    }

    class Builder(internal val context: Context, internal val listener: OnOptionsSelectListener) {
        internal var cyclic = booleanArrayOf(false, false, false)
        internal var selectOptions = intArrayOf(0, 0, 0)
        internal var outSideCancelable = true
        internal var submitText = "确定"
        internal var cancelText = "取消"
        internal var submitColor: Int? = null
        internal var cancelColor: Int? = null

        fun setCyclic(cyclic1: Boolean, cyclic2: Boolean, cyclic3: Boolean) = apply { cyclic = booleanArrayOf(cyclic1, cyclic2, cyclic3) }

        fun setOutSideCancelable(cancelable: Boolean) = apply { outSideCancelable = cancelable }

        fun setSubmitText(text: String) = apply { submitText = text }

        fun setCancelText(text: String) = apply { cancelText = text }

        fun setSubmitColor(color: Int) = apply { submitColor = color }

        fun setCancelColor(color: Int) = apply { cancelColor = color }

        fun setSelectOptions(option1: Int) = apply { selectOptions[0] = option1 }

        fun setSelectOptions(option1: Int, option2: Int) = apply {
            selectOptions[0] = option1
            selectOptions[1] = option2
        }
    }
}
