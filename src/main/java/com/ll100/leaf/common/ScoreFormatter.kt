/*
 * Turns a score and its total into a result map with a percentage accuracy and a 10-point band. It
 * also formats an accuracy for display as either a letter grade or a percentage, chosen by
 * Standard. calcAccuracy returns a ratio to four decimals, and buildResult scales it to a percent.
 * letterGrade and scoreRange both compare against that percent scale. The format methods return
 * SpannableStringBuilders that superscript a trailing plus, or shrink the fraction and percent
 * sign.
 */
package com.ll100.leaf.common

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.ll100.leaf.model.Standard
import java.math.BigDecimal
import java.util.regex.Pattern

object ScoreFormatter {
    fun buildResult(score: BigDecimal, totalScore: BigDecimal): Map<String, Any> {
        // E.g. score 45 of 60 gives 0.7500, then 75.0000, then 75.00, which falls in band "[70,
        // 80)".
        val accuracy = calcAccuracy(score, totalScore).multiply(BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP)

        val range = scoreRange(accuracy)

        // The map is keyed by these exact Chinese strings, which readers of the result must use.
        return mutableMapOf("成绩" to score, "得分率" to accuracy, "总分" to totalScore, "得分段" to range)
    }

    /**
     * Bands are half-open on the percent scale. A negative value lands in "[0, 10)", and anything
     * at or above 100 lands in "[100]", including a score above the total.
     */
    private fun scoreRange(accuracy: BigDecimal): String {
        val range: String

        if (accuracy < BigDecimal(10)) {
            range = "[0, 10)"
        } else if (accuracy < BigDecimal(20)) {
            range = "[10, 20)"
        } else if (accuracy < BigDecimal(30)) {
            range = "[20, 30)"
        } else if (accuracy < BigDecimal(40)) {
            range = "[30, 40)"
        } else if (accuracy < BigDecimal(50)) {
            range = "[40, 50)"
        } else if (accuracy < BigDecimal(60)) {
            range = "[50, 60)"
        } else if (accuracy < BigDecimal(70)) {
            range = "[60, 70)"
        } else if (accuracy < BigDecimal(80)) {
            range = "[70, 80)"
        } else if (accuracy < BigDecimal(90)) {
            range = "[80, 90)"
        } else if (accuracy < BigDecimal(100)) {
            range = "[90, 100)"
        } else {
            range = "[100]"
        }

        return range
    }

    internal fun calcAccuracy(score: BigDecimal, totalScore: BigDecimal): BigDecimal {
        // compareTo treats 0, 0.0 and 0.00 as zero, where equals would not; this also keeps divide
        // from throwing on a zero total.
        if (totalScore.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO
        }

        // Four decimals with half-up rounding, e.g. 1 of 3 gives 0.3333.
        return score.divide(totalScore, 4, BigDecimal.ROUND_HALF_UP)
    }

    fun accuracyLabel(accuracy: BigDecimal, standard: Standard): Pair<String, String> {
        return when (standard) {
            Standard.rank -> letterGrade(accuracy)
            else -> Pair("正确率", accuracy.toString())
        }
    }

    internal fun letterGrade(accuracy: BigDecimal): Pair<String, String> {
        var score: String

        when {
            // First matching threshold wins: 84.99 gives "B+", 85 gives "A", and 95 or more gives
            // "A+".
            accuracy < BigDecimal(60) -> score = "D"
            accuracy < BigDecimal(70) -> score = "C"
            accuracy < BigDecimal(80) -> score = "B"
            accuracy < BigDecimal(85) -> score = "B+"
            accuracy < BigDecimal(95) -> score = "A"
            else -> score = "A+"
        }

        return Pair("评分", score)
    }

    fun formatValue(standard: Standard, value: String): SpannableStringBuilder {
        return when {
            standard == Standard.rank -> formatRank(value)
            else -> formatPercent(value)
        }
    }

    fun formatRank(value: String): SpannableStringBuilder {
        // Only the first match is used: "B+" splits into "B" plus a superscript "+". For "A",
        // group 2 is null, so an empty span is appended.
        var scoreMatcher = Pattern.compile("(\\w+)(\\+)?").matcher(value)

        if (scoreMatcher.find()) {
            var primary = SpannableStringBuilder(scoreMatcher.group(1) ?: "")

            var superscript = SpannableStringBuilder(scoreMatcher.group(2) ?: "")
            superscript.setSpan(SuperscriptSpan(), 0, superscript.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            return SpannableStringBuilder().append(primary).append(superscript)
        } else {
            return SpannableStringBuilder("")
        }
    }

    fun formatPercent(value: String): SpannableStringBuilder {
        // E.g. "75.25" becomes "75", then ".25" at half size, then "%" at a third size. A leading
        // minus sign is not matched and is dropped.
        var scoreMatcher = Pattern.compile("(\\d+)(\\.\\d+)?").matcher(value)

        if (scoreMatcher.find()) {
            var primary = SpannableStringBuilder(scoreMatcher.group(1) ?: "")

            var fraction = SpannableStringBuilder(scoreMatcher.group(2) ?: "")
            fraction.setSpan(RelativeSizeSpan(0.5f), 0, fraction.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            var suffix = SpannableStringBuilder("%")
            suffix.setSpan(RelativeSizeSpan(0.33f), 0, suffix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            return SpannableStringBuilder().append(primary).append(fraction).append(suffix)
        } else {
            // Text with no digits gives an empty builder.
            return SpannableStringBuilder("")
        }
    }
}
