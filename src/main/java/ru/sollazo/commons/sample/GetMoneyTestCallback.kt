/*
 * Shows the cash amount in the register. The returned string is read as a number and formatted
 * with a dot for decimals and a space between thousands.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.receivers.AqsiResultReceiver
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal class GetMoneyTestCallback(private val context: Context): AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context, "Ошибка при запросе количества денег в кассе: ${exception?.message}", Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        val df = DecimalFormat(
            "#,##0.00",
            DecimalFormatSymbols(Locale.US).apply {
                decimalSeparator = '.'
                groupingSeparator = ' '
            }
        )
        // The value is divided by 100 before formatting, so "123456" becomes 1234.56, shown as "1
        // 234.56". Null or non-numeric data becomes 0.0, shown as "0.00".
        val money = df.format((data?.toDoubleOrNull() ?: 0.0) / 100)
        Toast.makeText(context, "Денег в кассе: $money", Toast.LENGTH_LONG).show()
    }

}
