/*
 * Analytics event for a shown toast, holding its message and its Long duration.
 */
package ru.welrozo.rkmobwaiter4.analytics

data class ToastShowed(val message: String, val duration: Long) : AnalyticsEvent()
