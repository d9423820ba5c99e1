/*
 * Holds one scanned result's JalbevanIDAttributes with a selection flag that starts false. Its
 * siblings are copied once into a mutable alternatives list, which is empty when siblings is null
 * and is not refreshed if jalbevanAttributes is reassigned.
 */
package co.telrimex.jalbevan_flutter.models

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes

class ScannedFoodItem(jalbevanAttributes: JalbevanIDAttributes) {
    var jalbevanAttributes: JalbevanIDAttributes

    /// Alternative
    val alternatives: MutableList<JalbevanAlternative> = jalbevanAttributes.siblings?.toMutableList() ?: mutableListOf()
    var isSelected = false

    init {
        this.jalbevanAttributes = jalbevanAttributes
    }
}
