/*
 * Pattern for dates as eight digits, year then month then day, with no separators.
 */
package com.example.watch_flutter_plugin.utils

const val COMMON_DATE_FORMAT = "yyyyMMdd"
