/*
 * Holds one device settings profile as a flat data class covering receipt, payment, shift,
 * acquiring, operating-mode and application options. It also implements SchemaVersion, so every
 * instance reports a single fixed version string.
 */
package ru.sollazo.commons.models

import ru.sollazo.commons.push.SchemaVersion

/**
 * Most properties are var and can be changed after construction, while the profile name, tax
 * system and the BSO, QR-code and SBP QR payment flags are fixed. The generated equals, hashCode
 * and copy use every constructor property, including the mutable ones, so changing a var on an
 * instance stored in a hash-based collection changes its hash.
 */
data class SettingsProfile(
    val deviceSettingsProfileName: String?,
    val receiptTaxSystem: Int,
    var receiptMode: String,
    var receiptCashPayment: Boolean,
    var receiptCardPayment: Boolean,
    var receiptAvansPayment: Boolean,
    var receiptCreditPayment: Boolean,
    var receiptCashlessPayment: Boolean,
    val receiptBSOPayment: Boolean,
    val receiptQRCodePayment: Boolean,
    val receiptSbpQRPayment: Boolean,
    var receiptMaxCountPositions: Int?,
    var receiptCheckCashBeforeChange: Boolean,
    var receiptCompactCheck: Boolean,
    var receiptHeaderAd1: String?,
    var receiptHeaderAd2: String?,
    var receiptHeaderAd3: String?,
    var receiptFooterAd1: String?,
    var receiptFooterAd2: String?,
    var receiptFooterAd3: String?,
    var shiftOpeningConfirmation: Boolean,
    var shiftRequireClosingAfterTime: Boolean,
    var shiftCloseShiftTime: String?,
    var shiftPrintSumsInZReport: Boolean,
    var shiftClearCashRegisterAfterShiftClose: Boolean,
    var shiftAutoOpenClose: Boolean,
    var acquiringSlipsCount: Int,
    var acquiringPrintRejectionReceipt: Boolean,
    var acquiringCancelUntilEndDay: Boolean,
    var acquiringLockFn: Boolean,
    var acquiringCloseShiftTime: String?,
    var modeSimpleEnable: Boolean,
    var modeSimpleWithoutChange: Boolean,
    var modeSimpleCashOnly: Boolean,
    var modeSimpleTax: Int,
    var modeTransportEnable: Boolean,
    var modeTransportWithoutChange: Boolean,
    var modeTransportVehicleType: String?,
    var modeTransportVehicleNumber: String?,
    var modeAcquiringTerminalEnable: Boolean,
    var applicationReceiveUpdatesByMobileNetwork: Boolean,
    var applicationAutorun: String?,
    var shiftReconciliationOnClose: Boolean,
    var isAutoUpdateEnabled: Boolean,
    var shiftReloadWorkKeysOnClose: Boolean
) : SchemaVersion {
    // The version is a literal, so it does not depend on any field value.
    override fun getVersion(): String {
        return "1.3"
    }
}
