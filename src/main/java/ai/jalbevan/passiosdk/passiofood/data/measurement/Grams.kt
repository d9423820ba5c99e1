/*
 * Gram unit, 0.001 of a kilogram, with a spelled-out name constant.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

internal class Grams : Unit(Converter(0.001, 0.0), "g") {

    companion object {
        const val unitName = "gram"
    }
}
