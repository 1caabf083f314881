/*
 * Operation mode flags with distinct power-of-two values, combinable by bitwise OR:
 * DATA_ENCRYPTION | AUTOMATIC_MODE = 5.
 */
package ru.sollazo.commons.rmk.enums

enum class OperationModeValues(
        val sName: String,
        val value: Int) {
    DATA_ENCRYPTION("DataEncryption", 1),
    OFFLINE_MODE("OfflineMode", 2),
    AUTOMATIC_MODE("AutomaticMode", 4),
    SERVICE_SIGN("ServiceSign", 8),
    BSO_SIGN("BSOSing", 16),
    CALC_ONLINE_SIGN("CalcOnlineSign", 32);
}
