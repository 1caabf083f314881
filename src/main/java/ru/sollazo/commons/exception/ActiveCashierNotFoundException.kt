/*
 * AqsiException with a fixed cashier-not-found message and no constructor arguments, so callers
 * cannot change the text.
 */
package ru.sollazo.commons.exception

class ActiveCashierNotFoundException : AqsiException("Кассир не найден")
