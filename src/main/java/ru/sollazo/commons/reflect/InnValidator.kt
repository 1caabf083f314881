/*
 * Checks a trimmed string by weighted digit sums. A ten-digit value carries one check digit at the
 * end, and a twelve-digit value carries two. Any other length, or any non-digit character, fails.
 */
package ru.sollazo.commons.reflect

class InnValidator {
    @Validator("Неверное значение ИНН")
    fun isValidInn(value: String): Boolean {
        val inn = value.trim()
        // An empty string passes this test but then falls through to the length check and returns
        // false.
        if (!inn.all { Character.isDigit(it) }) return false
        if (inn.length == 10) {
            val coef = intArrayOf(2, 4, 10, 3, 5, 9, 4, 6, 8)
            val n11 = coef.foldIndexed(0) { index, acc: Int, i: Int ->
                acc + Integer.parseInt(inn[index].toString()) * i
            }
            // A remainder of 10 maps to check digit 0. For example, a sum of 120 gives 120 % 11 =
            // 10, then 10 % 10 = 0.
            if (n11 % 11 % 10 != Integer.parseInt(inn[9].toString())) return false
        } else if (inn.length == 12) {
            val coef1 = intArrayOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8)
            // coef2 is coef1 with 3 prepended, so it weights eleven digits, including the first
            // check digit at index 10.
            val coef2 = intArrayOf(3) + coef1
            val n11 = coef1.foldIndexed(0) { index, acc: Int, i: Int ->
                acc + Integer.parseInt(inn[index].toString()) * i
            }
            val n12 = coef2.foldIndexed(0) { index, acc: Int, i: Int ->
                acc + Integer.parseInt(inn[index].toString()) * i
            }
            if (n11 % 11 % 10 != Integer.parseInt(inn[10].toString())) return false
            if (n12 % 11 % 10 != Integer.parseInt(inn[11].toString())) return false
        } else {
            return false
        }
        return true
    }
}
