/*
 * Shows one single-character edit box per position and fills each box from the stored answer text.
 * Each typed character is reported as the whole joined string, and focus then moves to the next
 * box. After the last box, onReturn fires instead.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.EditText

class CharBoxInput(context: Context): CharInputView(context) {
    override fun setupEditText(editText: EditText, position: Int) {
        // With no stored answer this is empty, so every box starts blank. For example, the answer
        // "ab" fills positions 0 and 1, and position 2 gets "".
        val answer = presenter.answerMap[input.id]?.answerText ?: ""
        val characters = answer.toCharArray()
        if (position < characters.size) {
            editText.setText(characters[position].toString())
        } else {
            editText.setText("")
        }
        editText.isCursorVisible = false
        val minWidth = computeWidth("xxs") // this is character box, character box' min width is xxs
        editText.width = minWidth
    }

    override fun fillFocusedEditText(text: String) {
        val focusedIndex = editTexts.indexOfFirst { it.hasFocus() }
        editTexts[focusedIndex].setText(text)
        notifyUserInput(text, focusedIndex)
    }

    override fun notifyUserInput(text: String, position: Int) {
        // If a box holds more than one character, only the last one is kept and the cursor goes
        // after it. Nothing is reported on this pass.
        if (text.length > 1) {
            val editText = editTexts[position]
            editText.setText(text.last().toString())
            editText.setSelection(1)
            return
        }

        // 空白的输入框以空格代替
        val result = editTexts.joinToString("") { if (it.text.isNullOrBlank()) " " else it.text }
        onUserInput?.invoke(result)
        // Focus moves forward, and the last box ends input through onReturn.
        if (position + 1 < editTexts.size) {
            editTexts[position + 1].requestFocus()
        } else {
            onReturn?.invoke()
        }
    }
}
