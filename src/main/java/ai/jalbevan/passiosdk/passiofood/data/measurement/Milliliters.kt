/*
 * Millilitre unit; its 0.001 coefficient makes gramsValue count 1 ml as 1 g.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Milliliters : Unit(Converter(0.001, 0.0), "ml")
