/*
 * Starts explicitly addressed services in two other apps. installApp sends an install action with
 * an APK path and a result receiver, and reports launch failures to the callback; turnUpdates
 * sends an on/off flag.
 */
package ru.sollazo.commons.market

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

object AqsiMarket {
    // region Market app install
    const val ACTION_INSTALL_PACKAGE = "ru.sollazo.market.action.INSTALL_PACKAGE"
    /**
     * Extra keys that carry the APK path and the result receiver inside the install intent.
     */
    const val PATH_TO_APK_EXTRA = "PATH_TO_APK"
    const val RECEIVER_EXTRA = "RECEIVER"

    @JvmStatic
    fun installApp(context: Context, pathToApk: String, callback: AqsiDataResultReceiver.AqsiCallback<Boolean>) {
        try {
            val marketIntent = Intent()
            marketIntent.component = ComponentName(
                    "ru.sollazo.market",
                    "ru.sollazo.market.install.InstallerService"
            )
            marketIntent.action = ACTION_INSTALL_PACKAGE
            marketIntent.putExtra(PATH_TO_APK_EXTRA, pathToApk)
            // The receiver is built on a Handler bound to the context's main looper, and the
            // caller's callback is wrapped inside it.
            marketIntent.putExtra(RECEIVER_EXTRA, AqsiDataResultReceiver(Handler(context.mainLooper), callback))
            context.startService(marketIntent)
        } catch (failure: Exception) {
            // Errors from startService are passed to the callback instead of being thrown to the
            // caller.
            callback.onError(failure)
        }
    }
    // endregion

    // region Market updates switch
    const val UPDATES_SWITCH: String = "ru.sollazo.cashierworkplace.ACTION.UPDATES_SWITCH"
    const val ARG_UPDATES_SWITCH_ON: String = "ru.sollazo.cashierworkplace.ARG_UPDATES_SWITCH_ON"

    fun turnUpdates(context: Context, on: Boolean) {
        val marketIntent = Intent()
        marketIntent.component = ComponentName(
                "ru.sollazo.cashierworkplace",
                "ru.sollazo.cashierworkplace.service.ExternalCashOperationsIntentService"
        )
        marketIntent.action = UPDATES_SWITCH
        marketIntent.putExtra(ARG_UPDATES_SWITCH_ON, on)
        // There is no try/catch here, so unlike installApp, a startService failure propagates to
        // the caller.
        context.startService(marketIntent)
    }
    // endregion
}
