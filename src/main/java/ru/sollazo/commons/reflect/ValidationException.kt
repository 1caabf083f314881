/*
 * This exception carries a reason string and is raised through the AqsiException hierarchy.
 */
package ru.sollazo.commons.reflect

import ru.sollazo.commons.exception.AqsiException

class ValidationException(reason: String): AqsiException(reason)
