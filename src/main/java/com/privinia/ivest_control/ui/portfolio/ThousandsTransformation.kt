/*
 * Spaces the integer part of an entered number into groups of three for display only. It also
 * builds an offset map so the cursor moves correctly between the raw and the shown text.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// визуальная трансформация: разряды целой части по 3 цифры через пробел,
// дробная часть как есть. само число не меняется
object ThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val sep = raw.indexOfFirst { it == '.' || it == ',' }
        val intEnd = if (sep >= 0) sep else raw.length
        val sb = StringBuilder()
        // o2t[i] is where raw char i lands in the shown text, and the last slot holds the end.
        // Example: "1234.5" shows as "1 234.5" with o2t = 0,2,3,4,5,6,7.
        val o2t = IntArray(raw.length + 1)
        for (i in raw.indices) {
            // пробел внутри целой части перед каждой тройкой цифр: "1 234 567"
            if (i in 1 until intEnd && (intEnd - i) % 3 == 0 &&
                raw[i - 1].isDigit() && raw[i].isDigit()
            ) sb.append(' ')
            o2t[i] = sb.length
            sb.append(raw[i])
        }
        o2t[raw.length] = sb.length
        return TransformedText(
            AnnotatedString(sb.toString()),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) =
                    o2t[offset.coerceIn(0, raw.length)]

                // Takes the first raw offset whose shown position is at or past the given one.
                // With "1 234", shown offset 1 (before the space) maps to raw 1, before the '2'.
                override fun transformedToOriginal(offset: Int): Int =
                    (0..raw.length).firstOrNull { o2t[it] >= offset } ?: raw.length
            },
        )
    }
}
