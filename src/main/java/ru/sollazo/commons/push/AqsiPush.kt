/*
 * Sends messages by starting a service in another app through explicit Intents. Each method fills
 * extras keyed by the constants below and then starts that service. On API 26+ it uses
 * startForegroundService, and below that plain startService. send takes a PushMessage, and the
 * older overloads take loose arguments. Headers travel as one Gson JSON string, while the
 * byte-array overload uses its own action and extra.
 */
package ru.sollazo.commons.push

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.gson.Gson
import ru.sollazo.commons.models.Header

object AqsiPush {

    /**
     * This action and extra pair is used only by the ByteArray overload of startActionSendMessage,
     * so the receiver can tell binary payloads from string ones.
     */
    const val ACTION_SEND_MESSAGE_BYTE_ARRAY = "ru.sollazo.pushservice.action.SEND_MESSAGE_BYTE_ARRAY"
    const val EXTRA_PARAM_MESSAGE_BYTE_ARRAY = "ru.sollazo.pushservice.extra.PARAM_MESSAGE_BYTE_ARRAY"
    const val ACTION_SEND_MESSAGE = "ru.sollazo.pushservice.action.SEND_MESSAGE"
    const val EXTRA_PARAM_MESSAGE = "ru.sollazo.pushservice.extra.PARAM_MESSAGE"
    const val EXTRA_PARAM_HEADERS = "ru.sollazo.pushservice.extra.PARAM_HEADERS"
    const val EXTRA_PARAM_CONTENT = "ru.sollazo.pushservice.extra.PARAM_CONTENT"
    const val EXTRA_PARAM_QUEUE_NAME = "ru.sollazo.pushservice.extra.QUEUE_NAME"
    const val EXTRA_PARAM_CORRELATION_ID = "ru.sollazo.pushservice.extra.CORRELATION_ID"
    const val EXTRA_PARAM_REPLY_TO = "ru.sollazo.pushservice.extra.REPLY_TO"
    const val EXTRA_CONTENT = "extraContent"

    @JvmStatic
    fun send(context: Context, message: PushMessage) {
        val intent = Intent()
        // The explicit package and class name make the intent reach exactly that service, since
        // the target lives in another application package.
        intent.component = ComponentName("ru.sollazo.pushservice", "ru.sollazo.pushservice.services.RabbitService")
        intent.action = ACTION_SEND_MESSAGE
        intent.putExtra(EXTRA_PARAM_MESSAGE, message.body)
        // The whole header list becomes one JSON string; a null list is written by Gson as the
        // text null rather than leaving the extra out.
        intent.putExtra(EXTRA_PARAM_HEADERS, Gson().toJson(message.headers))
        // Optional fields are added only when non-null, so the receiver sees a missing extra
        // instead of an explicit null value.
        message.extraContent?.let { intent.putExtra(EXTRA_PARAM_CONTENT, it) }
        message.queueName?.let { intent.putExtra(EXTRA_PARAM_QUEUE_NAME, it) }
        message.correlationId?.let { intent.putExtra(EXTRA_PARAM_CORRELATION_ID, it) }
        message.replyTo?.let { intent.putExtra(EXTRA_PARAM_REPLY_TO, it) }

        // From Android O, startForegroundService lets the service run even when the caller is in
        // the background. The started service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            // On older releases no try/catch wraps the call, so exceptions from startService reach
            // the caller.
            context.startService(intent)
        }
    }

    @Deprecated("Use send(Context, PushMessage) instead")
    @JvmStatic
    @JvmOverloads
    fun startActionSendMessage(context: Context,
                               message: String,
                               extraContent: String? = null,
                               queueName: String? = null,
                               correlationId: String? = null,
                               headers: List<Header>? = null) {
        val intent = Intent()
        intent.component = ComponentName("ru.sollazo.pushservice", "ru.sollazo.pushservice.services.RabbitService")
        intent.action = ACTION_SEND_MESSAGE
        intent.putExtra(EXTRA_PARAM_MESSAGE, message)
        intent.putExtra(EXTRA_PARAM_HEADERS, Gson().toJson(headers))
        extraContent?.let { intent.putExtra(EXTRA_PARAM_CONTENT, it) }
        queueName?.let { intent.putExtra(EXTRA_PARAM_QUEUE_NAME, it) }
        correlationId?.let { intent.putExtra(EXTRA_PARAM_CORRELATION_ID, it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            context.startService(intent)
        }
    }

    /**
     * No headers extra is set. Unlike send, exceptions from starting the service propagate to the
     * caller.
     */
    @JvmStatic
    fun startActionSendMessageExtra(context: Context, message: String, extraContent: String) {
        val intent = Intent()
        intent.component = ComponentName("ru.sollazo.pushservice", "ru.sollazo.pushservice.services.RabbitService")
        intent.action = ACTION_SEND_MESSAGE
        intent.putExtra(EXTRA_PARAM_MESSAGE, message)
        intent.putExtra(EXTRA_PARAM_CONTENT, extraContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * The raw bytes go under the byte-array action with no headers or routing extras.
     */
    @JvmStatic
    fun startActionSendMessage(context: Context, message: ByteArray) {
        val intent = Intent()
        intent.component = ComponentName("ru.sollazo.pushservice", "ru.sollazo.pushservice.services.RabbitService")
        intent.action = ACTION_SEND_MESSAGE_BYTE_ARRAY
        intent.putExtra(EXTRA_PARAM_MESSAGE_BYTE_ARRAY, message)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
