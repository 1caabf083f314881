/*
 * Analytics event for a sign-in; the LoginInfo is nullable, so the event may carry none.
 */
package ru.welrozo.rkmobwaiter4.analytics

import ru.welrozo.rkmobwaiter4.models.LoginInfo

data class SignIn(val info: LoginInfo?) : AnalyticsEvent()
