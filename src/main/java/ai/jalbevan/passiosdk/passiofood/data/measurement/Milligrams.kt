/*
 * Milligram unit: coefficient 0.000001 converts one milligram into kilograms.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Milligrams : Unit(Converter(0.000001, 0.0), "mg")
