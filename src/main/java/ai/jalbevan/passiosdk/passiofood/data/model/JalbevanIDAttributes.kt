package ai.jalbevan.passiosdk.passiofood.data.model

import ai.jalbevan.passiosdk.passiofood.data.BARCODE_ICON
import ai.jalbevan.passiosdk.passiofood.data.OCR_ICON
import ai.jalbevan.passiosdk.passiofood.data.PLACEHOLDER_ICON
import ai.jalbevan.passiosdk.passiofood.upc.UPCProduct
import ai.jalbevan.passiosdk.passiofood.upc.toJalbevanFoodItemData

/**
 * This class describes a model entity: its names, its relations
 * to other entities and its nutritional data.
 */
data class JalbevanIDAttributes(
    /**
     * Unique identifier for model entity.
     */
    val jalbevanID: String,

    /**
     * Name for entity.
     */
    val name: String,

    /**
     * File name for entity icon.
     */
    val imageName: String,

    /**
     * Type of entity, see  [ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType].
     */
    val entityType: JalbevanIDEntityType,

    /**
     * List of possible parents for entity
     */
    val parents: List<JalbevanAlternative>?,

    /**
     * List of possible children for entity
     */
    val children: List<JalbevanAlternative>?,

    /**
     * List of possible siblings for entity
     */
    val siblings: List<JalbevanAlternative>?,

    /**
     * Calories, proteins, etc. for single item, if an entity represents an item.
     */
    val jalbevanFoodItemData: JalbevanFoodItemData?,

    /**
     * Calories, proteins, etc. for provided recipe, if an entity represents a recipe.
     */
    val jalbevanFoodRecipe: JalbevanFoodRecipe?,

    /**
     * Calories, proteins, etc. for recommended condiments.
     */
    val condiments: List<JalbevanFoodItemData>? = null
) {

    /**
     * Builds a variant of copy with new identity, icon and relations, keeping its type, food data,
     * recipe and condiments. The same food data and recipe instances are passed on, so the
     * groupers below write into objects both entities share. Note that children precede parents
     * here, unlike the primary constructor.
     */
    constructor(
        copy: JalbevanIDAttributes,
        jalbevanID: String,
        name: String,
        children: List<JalbevanAlternative>?,
        parents: List<JalbevanAlternative>?,
        siblings: List<JalbevanAlternative>?,
        imageName: String,
    ) : this(
        jalbevanID = jalbevanID,
        name = name,
        imageName = imageName,
        entityType = copy.entityType,
        parents = parents,
        children = children,
        siblings = siblings,
        jalbevanFoodItemData = copy.jalbevanFoodItemData,
        jalbevanFoodRecipe = copy.jalbevanFoodRecipe,
        condiments = copy.condiments
    )

    /**
     * Only the type of the last parameter tells this from the item constructor below; a bare null
     * there is ambiguous, so name the argument.
     */
    constructor(
            jalbevanID: String,
            name: String,
            imageName: String,
            entityType: JalbevanIDEntityType,
            parents: List<JalbevanAlternative>? = null,
            children: List<JalbevanAlternative>? = null,
            siblings: List<JalbevanAlternative>? = null,
            recipeJalbevan: JalbevanFoodRecipe?
    ) : this(
            jalbevanID,
            name,
            imageName,
            entityType,
            parents,
            children,
            siblings,
            null,
            recipeJalbevan,
            null
    )

    /**
     * Placeholder with empty name and icon, typed item, whose children carry empty names and which
     * has no nutrition data.
     */
    constructor(jalbevanID: String, childs: List<String>?) : this(
        jalbevanID,
        "",
        "",
        JalbevanIDEntityType.item,
            null,
            childs?.map { JalbevanAlternative(it, "") },
            null,
            null,
            null,
            null
    )

    constructor(
            jalbevanID: String,
            name: String,
            imageName: String,
            entityType: JalbevanIDEntityType,
            parents: List<JalbevanAlternative>? = null,
            children: List<JalbevanAlternative>? = null,
            siblings: List<JalbevanAlternative>? = null,
            jalbevanFoodItemDataForDefault: JalbevanFoodItemData?
    ) : this(
            jalbevanID,
            name,
            imageName,
            entityType,
            parents,
            children,
            siblings,
            jalbevanFoodItemDataForDefault,
            null,
            null
    )

    /**
     * Derived once at construction and not part of equals, hashCode or toString; null when parents
     * is null.
     */
    val parentsJalbevanIDs: List<String>? = parents?.map { e -> e.jalbevanID }

    /**
     * Null when children is null, empty when children is empty.
     */
    val childrenJalbevanIDs: List<String>? = children?.map { e -> e.jalbevanID }

    /**
     * Get [ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData] which describes
     * this entity.
     * @return calories, proteins etc. for entity
     */
    fun jalbevanFoodItemDataForGroup(): JalbevanFoodItemData? {
        // Mutates the stored item data in place and returns that same instance, so every call
        // overwrites its identity with this entity's.
        return jalbevanFoodItemData?.apply {
            this.jalbevanID = this@JalbevanIDAttributes.jalbevanID
            this.name = this@JalbevanIDAttributes.name
            imageName = this@JalbevanIDAttributes.imageName
        }
    }

    /**
     * Get [ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodRecipe] which describes
     * this entity.
     * @return calories, proteins etc. for entity
     */
    fun foodRecipeForGroup(): JalbevanFoodRecipe? {
        // Same in-place overwrite as above, with the icon going into filenameIcon.
        return jalbevanFoodRecipe?.apply {
            this.jalbevanID = this@JalbevanIDAttributes.jalbevanID
            this.name = this@JalbevanIDAttributes.name
            this.filenameIcon = this@JalbevanIDAttributes.imageName
        }
    }

    /**
     * The barcode becomes the jalbevanID, and the icon is picked by type: barcode and ocrcode get
     * their own icons, any other type the generic food icon.
     */
    constructor(upcProduct: UPCProduct, type: JalbevanIDEntityType) : this(
        jalbevanID = upcProduct.branded.upc,
        name = upcProduct.name,
        imageName = when (type) {
            JalbevanIDEntityType.barcode -> BARCODE_ICON
            JalbevanIDEntityType.ocrcode -> OCR_ICON
            else -> PLACEHOLDER_ICON
        },
        entityType = type,
        parents = null,
        children = null,
        siblings = null,
        jalbevanFoodItemData = upcProduct.toJalbevanFoodItemData(
            type
        ),
        jalbevanFoodRecipe = null,
        condiments = null,
    )
}
