/*
 * Analytics event for a successful fiscal print, carrying its message text.
 */
package ru.welrozo.rkmobwaiter4.analytics

data class FiscPrintOk(val message: String) : AnalyticsEvent()
