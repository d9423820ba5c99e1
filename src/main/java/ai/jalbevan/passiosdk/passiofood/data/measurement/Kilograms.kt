/*
 * Kilogram unit, coefficient 1.0, the base other mass coefficients scale to.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Kilograms : Unit(Converter(1.0, 0.0), "kg")
