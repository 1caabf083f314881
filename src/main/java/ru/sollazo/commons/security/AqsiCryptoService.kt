/*
 * Starts operations in external crypto services by sending explicit intents and routes each answer
 * back to the caller's callback. Every method that builds an intent follows the same path: it
 * wraps the callback in an AqsiResultReceiver bound to the main looper, builds an intent with a
 * fixed component, one action constant and, for string operations, the input under EXTRA_STRING,
 * then starts the service. A null return from the start call means the target service was not
 * found and is reported through onError instead of a thrown exception. The deprecated methods only
 * forward to their replacements.
 */
package ru.sollazo.commons.security

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler

import ru.sollazo.commons.receivers.AqsiResultReceiver

/**
 * Holds no state between calls; each call builds its own receiver and intent, so separate calls
 * share nothing.
 */
object AqsiCryptoService {

    /**
     * Compared only against the literal "kkt" in getCassPublicKey to choose which component
     * receives the public key request.
     */
    const val GOOGLE_PLAY = "google_play"

    /*
     * Constants (Actions)
     */
    const val ACTION_GET_PUBLIC_KEY = "ru.sollazo.cryptoservice.action.GET_PUBLIC_KEY"
    const val ACTION_SIGN_STRING = "ru.sollazo.cryptoservice.action.SIGN_STRING"
    const val ACTION_CHECK_KEYS_EXISTENCE = "ru.sollazo.cryptoservice.action.KEYS_EXISTENCE"
    const val ACTION_DECRYPT_STRING = "ru.sollazo.cryptoservice.action.DECRYPT_STRING"
    const val ACTION_VERIFY_STRING = "ru.sollazo.cryptoservice.action.VERIFY_STRING"

    /*
     * Constants (Intent)
     */
    const val EXTRA_STRING = "ru.sollazo.cryptoservice.extra.STRING_TO_SIGN"
    /**
     * EXTRA_STRING carries the input for signing, decryption and verification alike, and this key
     * carries the receiver the service answers through; the service must read these exact strings.
     */
    const val EXTRA_RESULT_RECEIVER = "ru.sollazo.cryptoservice.extra.RESULT_RECEIVER"


    /**
     * This method is used to check existence of the keys in AqsiCryptoService.
     * The result is delivered to the callback; onError is called if the
     * CryptoService could not be started.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun startActionCheckKeysExistence(context: Context,
                                      aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        // The Handler on the context's main looper is passed to the receiver so that results can
        // be posted on the main thread.
        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)
        val intent = Intent().apply {
                // An explicit component is required because implicit intents cannot start services
                // on current Android versions; this names a class in a separate installed package.
                component = ComponentName(
                "ru.sollazo.cryptoservice",
                "ru.sollazo.cryptoservice.CryptoService"
                )
            action = ACTION_CHECK_KEYS_EXISTENCE
            // The receiver travels inside the intent so the service in the other process can send
            // its result back.
            putExtra(EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        // On Android 8.0 (API 26) and later startForegroundService is used, and the started
        // service is then expected to call startForeground; both calls return the started
        // ComponentName, or null if the service does not exist.
        val aqsiCryptoServiceClassName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }

        if (aqsiCryptoServiceClassName == null) {
            // The exception is handed to onError and the method returns normally; nothing is
            // thrown here.
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }

    @Deprecated("Use startActionSignString instead", ReplaceWith("AqsiCryptoService.signWithCassPrivateKey(context, stringToSign, aqsiResultReceiverCallback)"))
    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun startActionSignString(context: Context, stringToSign: String,
                              aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        // Forwards the same arguments to signWithCassPrivateKey.
        signWithCassPrivateKey(context, stringToSign, aqsiResultReceiverCallback)
    }

    /**
     * Follows the same path as startActionCheckKeysExistence, adding stringToDecrypt under
     * EXTRA_STRING; the service's answer arrives only through the callback.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun decryptStringWithCassPrivateKey(context: Context, stringToDecrypt: String,
                                        aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)

        val intent = Intent().apply {
            component = ComponentName("ru.sollazo.cryptoservice",
                    "ru.sollazo.cryptoservice.CryptoService")
            // The qualified references resolve to the same constants used unqualified in the other
            // methods.
            action = AqsiCryptoService.ACTION_DECRYPT_STRING
            putExtra(AqsiCryptoService.EXTRA_STRING, stringToDecrypt)
            putExtra(AqsiCryptoService.EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        val aqsiCryptoServiceClassName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

        if (aqsiCryptoServiceClassName == null) {
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }

    @Deprecated("Use getCassPublicKey instead", ReplaceWith("AqsiCryptoService.getCassPublicKey(context, aqsiResultReceiverCallback)"))
    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun startActionGetPublicKey(context: Context,
                                aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        // Forwards unchanged to getCassPublicKey.
        getCassPublicKey(context, aqsiResultReceiverCallback)
    }

    fun getCassPublicKey(context: Context,
                                aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {

        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)

        val intent = Intent().apply {
            // "kkt" is the build flavor of this library
            if ("kkt" == GOOGLE_PLAY) {
                component = ComponentName(context.applicationContext,
                        "ru.sollazo.cryptoservice.CryptoService")
            } else {
                component = ComponentName("ru.sollazo.cryptoservice",
                        "ru.sollazo.cryptoservice.CryptoService")
            }
            action = ACTION_GET_PUBLIC_KEY
            putExtra(EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        val aqsiCryptoServiceClassName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

        if (aqsiCryptoServiceClassName == null) {
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }

    /**
     * Sends stringToSign with ACTION_SIGN_STRING to the CryptoService package; the service's reply
     * comes back only through the callback.
     */
    fun signWithCassPrivateKey(context: Context, stringToSign: String,
                              aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {

        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)

        val intent = Intent().apply {
            component = ComponentName("ru.sollazo.cryptoservice",
                    "ru.sollazo.cryptoservice.CryptoService")
            action = ACTION_SIGN_STRING
            putExtra(EXTRA_STRING, stringToSign)
            putExtra(EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        val aqsiCryptoServiceClassName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

        if (aqsiCryptoServiceClassName == null) {
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }

    /**
     * Uses the same action and extras as signWithCassPrivateKey but targets CaCryptoService in the
     * push service package, so a different service handles the request.
     */
    fun signWithPrivateKey(context: Context, stringToSign: String,
                           aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {

        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)

        val intent = Intent().apply {
            component = ComponentName(
                    "ru.sollazo.pushservice",
                    "ru.sollazo.pushservice.services.CaCryptoService"
            )
            action = ACTION_SIGN_STRING
            putExtra(EXTRA_STRING, stringToSign)
            putExtra(EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        val aqsiCryptoServiceClassName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

        if (aqsiCryptoServiceClassName == null) {
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }

    /**
     * Sends data under EXTRA_STRING with ACTION_VERIFY_STRING to the same CaCryptoService that
     * signWithPrivateKey uses; the outcome of the check is reported only through the callback.
     */
    fun verifyDataWithServerPublicKey(context: Context, data: String,
                           aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {

        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)

        val intent = Intent().apply {
            component = ComponentName(
                    "ru.sollazo.pushservice",
                    "ru.sollazo.pushservice.services.CaCryptoService"
            )
            action = ACTION_VERIFY_STRING
            putExtra(EXTRA_STRING, data)
            putExtra(EXTRA_RESULT_RECEIVER, aqsiResultReceiver)
        }

        val aqsiCryptoServiceClassName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

        // A missing service leads to a single onError call; when the service does start, the
        // callback is later driven by the receiver instead.
        if (aqsiCryptoServiceClassName == null) {
            aqsiResultReceiverCallback.onError(PackageManager.NameNotFoundException("aQsi CryptoService application was not found"))
        }
    }
}
