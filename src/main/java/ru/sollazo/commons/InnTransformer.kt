package ru.sollazo.commons

class InnTransformer(private val inn: String?) {

    // Pads the INN with trailing spaces up to 12 characters
    fun get(): String? {
        return if (this.inn == null) {
            null
        } else {
            // Over 12 characters makes this negative, and repeat then throws.
            val emptySymbols = 12 - inn.length
            inn + " ".repeat(emptySymbols)
        }
    }
}
