/*
 * Base for measurement units, pairing a Converter with a display symbol.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

open class Unit(val converter: Converter = Converter(), val symbol: String = "") {
}
