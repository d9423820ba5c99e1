/*
 * Centigram unit: coefficient 0.00001 converts one centigram into kilograms.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Centigrams : Unit(Converter(0.00001, 0.0), "cg")
