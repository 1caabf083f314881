/*
 * Carries payment agent and transfer operator details as a serializable record mapped to FsTable
 * 1223, with each tagged property annotated on its getter by id, length and name. The operator INN
 * property carries no tag of its own; transformOperatorInn instead supplies tag 1016 by passing
 * the stored value through InnTransformer.
 */
package ru.sollazo.commons.models

import java.io.Serializable

import ru.sollazo.commons.InnTransformer
import ru.sollazo.commons.reflect.FsTable
import ru.sollazo.commons.reflect.FsTag
import ru.sollazo.commons.reflect.InnValidator

/**
 * The three phone lists default to null so callers may omit them, and every property is var, so
 * values can change after construction.
 */
@FsTable(id = 1223)
class AgentInfo(
    @get:FsTag(id = 1044, length = 24, name = "Операция платежного агента")
    var paymentAgentOperation: String?,
    @get:FsTag(id = 1026, length = 64, name = "Наименование оператора перевода")
    var paymentOperatorName: String?,
    @get:FsTag(id = 1005, length = 256, name = "Адрес оператора перевода")
    var paymentOperatorAddress: String?,
    var paymentOperatorINN: String?,
    @get:FsTag(id = 1075, length = 19, name = "Телефон оператора перевода")
    var paymentTransferOperatorPhoneNumbers: List<String>? = null,
    @get:FsTag(id = 1073, length = 19, name = "Телефон платежного агента")
    var paymentAgentPhoneNumbers: List<String>? = null,
    @get:FsTag(id = 1074, length = 19, name = "Телефон оператора по приему платежей")
    var paymentOperatorPhoneNumbers: List<String>? = null,
) : Serializable {

    /**
     * The fixed size of 12 and InnValidator are declared for this method's result, not for the raw
     * paymentOperatorINN.
     */
    @FsTag(id = 1016, length = 12, name = "ИНН оператора перевода", fixedSize = true, validator = InnValidator::class)
    fun transformOperatorInn(): String? =
        InnTransformer(paymentOperatorINN).get()

}
