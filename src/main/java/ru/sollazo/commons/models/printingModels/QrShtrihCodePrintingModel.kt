/*
 * A print model for a QR or barcode string with optional left text; the type defaults to QR_CODE,
 * and construction checks EAN values.
 */
package ru.sollazo.commons.models.printingModels

import java.util.regex.Pattern

import ru.sollazo.commons.rmk.enums.QrShtrihCodeType

class QrShtrihCodePrintingModel(
    val qrString: String,
    val textLeft: String? = null,
    val qrStrihCodeType: QrShtrihCodeType? = QrShtrihCodeType.QR_CODE
) : BasePrintingModel() {
    init {
        // EAN codes may contain only digits
        if (qrStrihCodeType == QrShtrihCodeType.EAN_8 || qrStrihCodeType == QrShtrihCodeType.EAN_13) {
            // For EAN_8 or EAN_13, a value such as "12a4" or an empty string fails the full-match
            // digit check and throws IllegalArgumentException with no message; the length is not
            // checked.
            if (!digitsCheck(qrString)) {
                throw IllegalArgumentException()
            }
        }
    }

    companion object {
        private const val DIGITS_TEMPLATE = "[0-9]+"

        fun digitsCheck(string: String) = Pattern.compile(DIGITS_TEMPLATE).matcher(string).matches()
    }
}
