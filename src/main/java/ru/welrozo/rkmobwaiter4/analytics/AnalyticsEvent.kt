/*
 * Sealed root of analytics events, so a when-expression over them can cover each subtype
 * exhaustively.
 */
package ru.welrozo.rkmobwaiter4.analytics

sealed class AnalyticsEvent
