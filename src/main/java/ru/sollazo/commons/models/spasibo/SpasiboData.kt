/*
 * Pairs an optional credit and debit transaction, and either may be null.
 */
package ru.sollazo.commons.models.spasibo

import java.io.Serializable

data class SpasiboData(
    val credit: SpasiboTransaction? = null,
    val debit: SpasiboTransaction? = null
) : Serializable
