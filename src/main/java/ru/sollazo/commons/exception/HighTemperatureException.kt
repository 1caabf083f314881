package ru.sollazo.commons.exception

/**
 * PrinterException whose default message reports that the printer has overheated.
 */
class HighTemperatureException(message: String = "Перегрев принтера") : PrinterException(message)
