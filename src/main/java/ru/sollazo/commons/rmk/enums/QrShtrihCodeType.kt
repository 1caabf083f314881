/*
 * Enumerates code formats: a QR code and two EAN barcode lengths.
 */
package ru.sollazo.commons.rmk.enums

enum class QrShtrihCodeType {
    QR_CODE,
    EAN_8,
    EAN_13,
}
