/*
 * Acquiring error whose default message says acquiring is not activated and tells the user to
 * apply in the personal account.
 */
package ru.sollazo.commons.exception

class AcquiringNotSupportedException(
    msg : String = "Эквайринг не активирован. Подайте заявку в Личном кабинете"
) : AcquiringException(msg)
