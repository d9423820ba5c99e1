/*
 * Dekagram unit: coefficient 0.01 converts one dekagram into kilograms.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Dekagrams : Unit(Converter(0.01, 0.0), "dag")
