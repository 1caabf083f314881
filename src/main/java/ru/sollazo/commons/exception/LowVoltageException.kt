package ru.sollazo.commons.exception

/**
 * PrinterException whose default message reports insufficient printer power and advises restarting
 * the cash register.
 */
class LowVoltageException(message: String = "Недостаточное питание принтера, перезагрузите кассу") : PrinterException(message)
