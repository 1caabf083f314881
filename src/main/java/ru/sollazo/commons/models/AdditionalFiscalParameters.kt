/*
 * Holds an OFD server URL and port, with a mutable id defaulting to 0.
 */
package ru.sollazo.commons.models

data class AdditionalFiscalParameters(
    var id: Long = 0,
    val ofdUrl: String,
    val ofdPort: Int
    )
