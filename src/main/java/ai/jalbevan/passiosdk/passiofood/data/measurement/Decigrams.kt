/*
 * Decigram unit: coefficient 0.0001 converts one decigram into kilograms.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Decigrams : Unit(Converter(0.0001, 0.0), "dg")
