/*
 * Shared result codes and Bundle keys that the receivers in this package read.
 */
package ru.sollazo.commons.receivers

object RESULT_OBJECT {
    @JvmStatic
    val RESULT_CODE_OK = 1100

    @JvmStatic
    val RESULT_CODE_ERROR = 666

    @JvmStatic
    val PARAM_EXCEPTION = "exception"

    @JvmStatic
    val PARAM_RESULT = "result"

    @JvmStatic
    val ERRORS_LIST = "error_list"
}
