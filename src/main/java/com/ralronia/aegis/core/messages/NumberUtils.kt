package com.ralronia.aegis.core.messages

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

internal object NumberUtils {

    /**
     * Round off a Double value to specified count of significant digits.
     * e.g., (350.0, 2) => 350.0; (350.0, 4) => 350.0
     *       (0.0356, 2) => 0.036; (0.0356, 3) => 0.0356; (0.0356, 4) => 0.0356; (0.0356,5) => 0.0356
     * Result is undefined for Infinity or NaN inputs.
     *
     * @param d original number
     * @param digits desired significant digits
     * @return rounded number
     */
    @JvmStatic
    fun roundToDigits(d: Double, digits: Int): Double {
        // A non-positive digit count returns the input unchanged.
        if (digits <= 0) {
            // invalid input - return original
            return d
        }
        // handle zero for the case where first non-zero significant digit isn't found below
        if (d == 0.0) {
            // Both branches parse to 0.0 as a Double, e.g. digits 3 gives "0.00", which is 0.0.
            // The padding only exists in the string.
            return if (digits == 1) {
                "0.0".toDouble()
            } else "0.${"0".repeat(digits - 1)}".toDouble()
        }

        // round off to required number of significant digits for large and small numbers
        // uses BigDecimal to avoid any discrepancy for very large or small numbers
        val bigD = BigDecimal(d.toString())
        // HALF_UP on significant digits, e.g. 0.0356 with 2 digits gives 0.036. toPlainString
        // keeps the exponent form out of the digit count below.
        val roundedD = bigD.round(MathContext(digits, RoundingMode.HALF_UP)).toPlainString()
        // True when the rounded value is negative. The sign is stripped so it is not counted as a
        // digit.
        val unsigned = roundedD.startsWith("-")
        // drop sign to correctly find significant digits and decimal places
        val absD = if (unsigned) roundedD.substring(1) else roundedD
        // find shortfall of count of digits from specified count, count in number string excluding decimal
        val deficitSignif = digits - absD.replace(".", "").length
        // fill in zeros to meet the desired count of significant digits
        val fixedSignif = if (deficitSignif <= 0) {
            absD
        } else {
            // add fractional part if not already present
            val padded = if (absD.contains(".")) absD else "$absD."
            // "1.5" becomes "1.500", but the Double result is still 1.5.
            padded + "0".repeat(deficitSignif)
        }

        // add the sign back after calculating significant digits
        return if (unsigned) "-$fixedSignif".toDouble() else fixedSignif.toDouble()
    }

    /**
     * Count of digits in the plain representation of the absolute value, without trailing zeros.
     * (0, -0.0) => 0, (350.0, 350) => 3
     *
     * @param d number
     * @return digits in the number
     */
    @JvmStatic
    fun countDigits(d: Double): Int {
        if (d == 0.0) {
            // handle 0 and -0.0
            return 0
        }
        val absD = kotlin.math.abs(d)
        // strip trailing zeros of positive number, not just for integers (350.)
        var copy = BigDecimal(absD.toString())
        copy = if (copy.signum() == 0) {
            BigDecimal(BigInteger.ZERO, 0)
        } else {
            // strips trailing zeros
            copy.stripTrailingZeros()
        }
        val plainString = copy.toPlainString()

        // The leading zero counts, e.g. 350.0 gives "350" and 3, while 0.05 gives "005" and 3.
        return plainString.replace(".", "").length
    }

    /**
     * Avoids unnecessary decimal places in integer valued double, if any (350.0 => 350).
     * Prevents -0.0 => -0. Other values are formatted with one decimal place.
     *
     * @param d number to format
     * @return string representation of the number
     */
    @JvmStatic
    fun formatNumber(d: Double): String {
        // "%.1f" uses the default locale, so the decimal separator may be a comma.
        return if (d % 1 == 0.0) {
            "${d.toInt()}"
        } else {
            "%.1f".format(d)
        }
    }
}
