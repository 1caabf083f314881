package ru.sollazo.commons.exception

/**
 * Not-found AqsiException whose default message embeds id. If id is null and msg is omitted, the
 * text reads "null".
 */
open class DocumentNotFoundException(id: String?, msg: String = "Документ с номером $id не найден") : AqsiException(msg)
