package ru.sollazo.commons.exception

import java.io.IOException

/**
 * IOException subtype rather than an AqsiException, so IOException handlers catch it. Its message
 * may be null.
 */
class InternetException(message: String? = null) : IOException(message)
