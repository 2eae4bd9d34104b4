/*
 * Three choices of time span: MONTH, LAST_30D and ALL.
 */
package com.example.androidemptyproject.data

enum class HarvestRange {
    MONTH, LAST_30D, ALL
}
