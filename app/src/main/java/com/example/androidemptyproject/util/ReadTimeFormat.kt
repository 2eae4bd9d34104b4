/*
 * Formats an epoch-millisecond time as "yyyy-MM-dd HH:mm" text in the default time zone, using a
 * new formatter on each call.
 */
package com.example.androidemptyproject.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 阅读时间的展示格式 */
object ReadTimeFormat {
    fun formatReadAt(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
}
