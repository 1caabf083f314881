/*
 * Analytics event for a shown error, holding its type and message text.
 */
package ru.welrozo.rkmobwaiter4.analytics

data class ErrorShowed(val type: String, val message: String) : AnalyticsEvent()
