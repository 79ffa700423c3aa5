/*
 * Turns dates, durations and money amounts into display strings, and exposes the date patterns
 * both as constants and through getters.
 */
package com.ll100.leaf.common

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DisplayFormat {

  const val datePattern = "yyyy/MM/dd"
  const val chineseDatePattern = "yyyy年MM月dd日"
  const val dateTimePattern = "yyyy/MM/dd HH:mm"

  fun getDatePattern(): String {
    return datePattern
  }

  fun getChineseDatePattern(): String {
    return chineseDatePattern
  }


  fun getDateTimePattern(): String {
    return dateTimePattern
  }

  fun formatDate(date: Date, pattern: String): String {
    // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
    // threads.
    val sdf = SimpleDateFormat(pattern, Locale.CHINA)
    return sdf.format(date)
  }

  fun formatDateChina(date: Date, pattern: String): String {
    val sdf = SimpleDateFormat(pattern, Locale.CHINA)
    return sdf.format(date)
  }

  fun formatDuration(durationInSeconds: Long): String {
    val minutes = durationInSeconds / 60
    // For example, 125 gives minutes 2 and seconds 5, which prints as 2:05; minutes never wrap
    // into hours, so 3725 prints as 62:05.
    val seconds = durationInSeconds - minutes * 60

    return String.format("%d:%02d", minutes, seconds)
  }

  fun formatCurrency(bigDecimal: BigDecimal): String {
    // The pattern #.## keeps at most two decimals and drops trailing zeros, so 12.50 prints as ¥
    // 12.5.
    return "¥ " + DecimalFormat("#.##").format(bigDecimal)
  }


}
