/*
 * Analytics event for the app being opened, carrying the posType string as given.
 */
package ru.welrozo.rkmobwaiter4.analytics

data class AppOpened(val posType: String) : AnalyticsEvent()
