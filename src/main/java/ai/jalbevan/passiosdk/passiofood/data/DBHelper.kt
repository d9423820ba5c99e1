/*
 * Puts an encrypted SQLite food database on the device, opens it read-only and answers lookups
 * about IDs, names, labels, relations and icons. The init block decrypts and writes the bundled
 * bytes when no local file exists or the stored version differs. It then opens the file, records
 * every table's column layout in headerMaps and builds the ModelMapper that turns cursor rows into
 * models. Query methods share the one database handle and store results in per-ID caches.
 * Attribute lookup recurses through children, parents and recipe ingredients via getNameFor,
 * getChildren and getImageName.
 */
package ai.jalbevan.passiosdk.passiofood.data

import ai.jalbevan.passiosdk.core.aes.CryptoHandler
import ai.jalbevan.passiosdk.core.sharedpreferences.CorePreferencesManager
import ai.jalbevan.passiosdk.passiofood.data.model.IconDefaults
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodRecipe
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
import ai.jalbevan.passiosdk.passiofood.data.model.internal.DietAttribute
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodItemDataResult

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

const val NO_LABEL = "No Label"
private const val DB_TAG = "JalbevanDBHelper"
const val PLACEHOLDER_ICON = "_foodItemIcon.png"
const val BARCODE_ICON = "_barcodeIcon.png"
const val OCR_ICON = "_brandedIcon.png"

class DBHelper(
    private val context: Context,
    private val DB_NAME: String,
    version: Int,
    dbBytes: ByteArray,
    key1: String,
    key2: String
) : SQLiteOpenHelper(context, DB_NAME, null, version) {

    /**
     * The decrypted file is written to and opened from this directory, with DB_NAME appended.
     */
    private val DB_PATH: String = context.applicationInfo.dataDir + "/databases/"

    private lateinit var database: SQLiteDatabase
    private lateinit var tables: List<String>
    private lateinit var headerMaps: HashMap<String, HashMap<String, Int>>
    private var dietPreference: DietAttribute = DietAttribute.UNRESTRICTED_DIET
    /**
     * These caches store null for lookups that found nothing, so a hit is decided by containsKey
     * rather than a null check, and a missing ID is not queried again.
     */
    private val attributesCache: MutableMap<String, JalbevanIDAttributes?> = mutableMapOf()
    private val foodEntityCache: MutableMap<String, JalbevanFoodItemData> = mutableMapOf()
    private val nameCache: MutableMap<String, String?> = mutableMapOf()
    private val childrenCache: MutableMap<String, List<JalbevanAlternative>?> = mutableMapOf()
    /**
     * Only the default icon chosen in getImageName's last step is stored here; names that come
     * from assets are recomputed on each call.
     */
    private val imageNameCache: MutableMap<FoodItemDataResult, String> = mutableMapOf()
    /**
     * File names in the foodIcons asset folder, listed once on first use; the !! throws if the
     * asset listing returns null.
     */
    private val imageNameList: List<String> by lazy { context.applicationContext.assets.list("foodIcons")!!.asList() }

    private lateinit var modelMapper: ModelMapper

    init {
        // Re-create the local copy when it is missing or its stored version differs
        if (checkDatabase()) {
            val preferencesManager = CorePreferencesManager(context)
            // The stored value is the one setDatabaseVersion wrote after the last copy, so passing
            // a different version forces a fresh decrypt and overwrite.
            if (preferencesManager.getDatabaseVersion() != version) {
                createDatabase(dbBytes, key1, key2, version)
            }
        } else {
            createDatabase(dbBytes, key1, key2, version)
        }
        // This must run after any copy so that the read-only handle sees the new file.
        openDatabase()
    }

    /**
     * Nothing is created or migrated through these callbacks; the init block replaces the whole
     * file when the stored version changes.
     */
    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(
        db: SQLiteDatabase, oldVersion: Int, newVersion: Int
    ) {

    }

    override fun onDowngrade(
        db: SQLiteDatabase, oldVersion: Int, newVersion: Int
    ) {

    }

    /**
     * Returns true when the file already exists. Otherwise it makes sure the parent directory
     * exists, so copyDatabase can create the file, and returns false.
     */
    private fun checkDatabase(): Boolean {
        val dbFile: File = context.getDatabasePath(DB_NAME)
        val file = File(dbFile.path)

        if (file.exists()) {
            return true
        }

        if (file.parentFile?.exists() != true) {
            file.parentFile?.mkdirs()
        }
        return false
    }

    /**
     * The version is recorded only after the copy succeeds. A decrypt or write that throws leaves
     * the old version in place, so the next construction tries again.
     */
    private fun createDatabase(dbByteArray: ByteArray, key1: String, key2: String, version: Int) {
        val cryptoHandler = CryptoHandler.getInstance()
        // The bundled database is encrypted; decrypt it before writing it to disk
        val decryptedDBArray = cryptoHandler.decrypt(dbByteArray, key1.toByteArray(), key2.toByteArray())
        copyDatabase(decryptedDBArray)
        CorePreferencesManager(context).setDatabaseVersion(version)
    }

    /**
     * Table names are read first because getHeaderMap runs once per table, and ModelMapper needs
     * the finished headerMaps.
     */
    private fun openDatabase() {
        database = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY)
        tables = getTableNames()
        headerMaps = hashMapOf()
        tables.forEach { headerMaps[it] = getHeaderMap(it) }
        modelMapper = ModelMapper(headerMaps)
    }

    /**
     * Closes the directly opened handle before the helper's own close.
     */
    @Synchronized
    override fun close() {
        database.close()
        super.close()
    }

    /**
     * Overwrites any existing file at this path with the decrypted bytes in a single write.
     */
    private fun copyDatabase(dbByteArray: ByteArray) {
        val dbPath = DB_PATH + DB_NAME
        val outputStream: OutputStream = FileOutputStream(dbPath)
        outputStream.write(dbByteArray)
        outputStream.flush()
        outputStream.close()
    }

    /**
     * Runs the block with the cursor as receiver, then closes the cursor.
     */
    private fun <RR : Cursor> RR.runAndClose(run: RR.() -> Unit) {
        this.run()
        this.close()
    }

    /**
     * Column 1 of sqlite_master is the object name, so this collects the name of every table.
     */
    private fun getTableNames(): List<String> {
        val list = mutableListOf<String>()
        database.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null).runAndClose {
            while (moveToNext()) {
                list.add(getString(1))
            }
            close()
        }
        return list
    }

    // Maps each column name of the table to its column index
    private fun getHeaderMap(table: String) = HashMap<String, Int>().apply {
        database.rawQuery("PRAGMA table_info($table)", null).runAndClose {
            while (moveToNext()) {
                val index = getInt(0)
                val name = getString(1)
                this@apply[name] = index
            }
            close()
        }
    }

    /**
     * The cache is checked first. Then the BACKGROUND ID answers "background" without a query and
     * without being cached. An ID with no row caches null and returns null.
     */
    fun getNameFor(jalbevanID: String): String? {

        if (nameCache.containsKey(jalbevanID)) {
            return nameCache[jalbevanID]
        }

        if (jalbevanID == BACKGROUND) {
            return "background"
        }

        val cursor: Cursor = database.rawQuery(
            "SELECT name FROM data where id = ?", arrayOf(jalbevanID)
        )
        if (!cursor.moveToFirst()) {
            cursor.close()
            nameCache[jalbevanID] = null
            return null
        }
        val name = cursor.getString(0)
        cursor.close()
        nameCache[jalbevanID] = name
        return name
    }

    /**
     * Tries an exact match on the data table's name column first, then falls back to the synonyms
     * table.
     */
    fun lookupJalbevanIDFor(name: String): String? {
        return getJalbevanIdFor(name)
    }

    /**
     * The getter queries on every access and returns IDs sorted as strings. Rows with visual 3
     * appear here and also in labelsForHNN.
     */
    val labelsForSSD: List<String> get() {
        val list = mutableListOf<String>()
        val cursor: Cursor =
            database.rawQuery(
                "SELECT * FROM data where visual = 2 OR visual = 3", arrayOf()
            )
        while (cursor.moveToNext()) {
            val map = headerMaps["data"]!!
            val idIndex = map["id"]!!
            val id = cursor.getString(idIndex)
            list.add(id)
        }
        cursor.close()
        return list.sorted()
    }

    /**
     * Takes rows with visual 1 or 3, so it overlaps labelsForSSD on 3.
     */
    val labelsForHNN: List<String> get() {
        val list = mutableListOf<String>()
        val cursor: Cursor =
            database.rawQuery("SELECT * FROM data where visual = 1 OR visual = 3", arrayOf())
        while (cursor.moveToNext()) {
            val map = headerMaps["data"]!!
            val idIndex = map["id"]!!
            val id = cursor.getString(idIndex)
            list.add(id)
        }
        cursor.close()
        return list.sorted()
    }

    /**
     * Visual 4 is also what marks an entry as a logo in getJalbevanIDAttributesFor.
     */
    val labelsForLogo: List<String> get() {
        val list = mutableListOf<String>()
        val cursor: Cursor =
            database.rawQuery("SELECT * FROM data where visual = 4", arrayOf())
        while (cursor.moveToNext()) {
            val map = headerMaps["data"]!!
            val idIndex = map["id"]!!
            val id = cursor.getString(idIndex)
            list.add(id)
        }
        cursor.close()
        return list.sorted()
    }

    /**
     * A name found in the data table wins; the synonyms table is queried only when no data row has
     * that name.
     */
    private fun getJalbevanIdFor(name: String): String? {
        val mainLogic = sqlGetJalbevanIDFromFoodEntities(name)
        return mainLogic ?: sqlGetJalbevanIDFrom(name)
    }

    private fun sqlGetJalbevanIDFromFoodEntities(name: String): String? {
        val cursor =
            database.rawQuery("SELECT id FROM data WHERE name == ?", arrayOf(name))
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }
        val idIndex = headerMaps["data"]?.get("id") ?: 0
        val jalbevanIdValue = cursor.getString(idIndex)
        cursor.close()
        return jalbevanIdValue
    }

    private fun sqlGetJalbevanIDFrom(inputSynonymName: String): String? {
        val cursor = database.rawQuery(
            "SELECT id FROM synonyms WHERE name == ?", arrayOf(inputSynonymName)
        )
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }
        val idIndex = headerMaps["synonyms"]?.get("id") ?: 0
        val jalbevanIdValue = cursor.getString(idIndex)
        cursor.close()
        return jalbevanIdValue
    }

    /**
     * Returns the names of synonyms marked display 1, in SQL name order, with duplicates kept.
     */
    fun sqlGetAllFoodItems(): List<String> {
        val list = mutableListOf<String>()
        val cursor =
            database.rawQuery("SELECT name FROM synonyms WHERE display == 1 ORDER BY name", null)
        while (cursor.moveToNext()) {
            val name = cursor.getString(0)
            list.add(name)
        }
        cursor.close()
        return list
    }

    /**
     * Keys are IDs and values are synonym names. Rows arrive sorted by name and later rows
     * overwrite earlier ones, so an ID with the synonyms "apple" and "apples" maps to "apples".
     */
    fun sqlGetAllJalbevanIDs(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val cursor =
            database.rawQuery("SELECT * FROM synonyms WHERE display == 1 ORDER BY name", null)
        while (cursor.moveToNext()) {
            val item = modelMapper.mapSynonymResult(cursor)
            map[item.inputJalbevanID] = item.inputName
        }
        cursor.close()
        return map
    }

    /**
     * Rows with visual 6 are left out. Under SQL comparison rules, rows whose visual is NULL are
     * left out as well.
     */
    fun sqlGetAllVisuallyRecognizableFoodNames(): List<String> {
        val list = mutableListOf<String>()
        val cursor =
            database.rawQuery("SELECT name FROM data WHERE visual != 6", null)
        while (cursor.moveToNext()) {
            val name = cursor.getString(0)
            list.add(name)
        }
        cursor.close()
        return list
    }

    /**
     * Parses the children column through ModelMapper and pairs each child with its name; a child
     * whose name lookup returns null is dropped. A missing row, or a null from
     * mapJalbevanAlternatives, caches null, so later calls return null without a query.
     */
    fun getChildren(jalbevanID: String): List<JalbevanAlternative>? {
        if (childrenCache.containsKey(jalbevanID)) {
            return childrenCache[jalbevanID]
        }
        val cursor =
            database.rawQuery("SELECT children FROM data where id = ?", arrayOf(jalbevanID))
        if (!cursor.moveToFirst()) {
            cursor.close()
            childrenCache[jalbevanID] = null
            return null
        }
        val list = mutableListOf<JalbevanAlternative>()
        val children = modelMapper.mapJalbevanAlternatives(cursor.getString(0))
        if (children == null) {
            cursor.close()
            childrenCache[jalbevanID] = null
            return null
        }
        for (child in children) {
            val name = getNameFor(child.jalbevanID)
            if (name != null) {
                list.add(JalbevanAlternative(child, name))
            }
        }
        cursor.close()
        childrenCache[jalbevanID] = list
        return list
    }

    /**
     * Returns the union of the children of every parent. It returns null for a null or empty list.
     * The set keeps an alternative equal to one already added only once. The result includes the
     * item itself, which the caller filters out.
     */
    private fun getSiblingsForParents(parents: List<String>?): Set<JalbevanAlternative>? {
        if (parents.isNullOrEmpty()) {
            return null
        }

        val siblings = mutableSetOf<JalbevanAlternative>()

        for (parent in parents) {
            val children = getChildren(parent)
            if (children != null) {
                siblings.addAll(children)
            }
        }

        return siblings
    }

    /**
     * Searches only the data table's name column, not synonyms, then delegates with default
     * arguments so the attributes cache is used.
     */
    fun getJalbevanIDAttributesForName(name: String): JalbevanIDAttributes? {
        val cursor =
            database.rawQuery("SELECT id FROM data WHERE name = ?", arrayOf(name))
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }
        val jalbevanID = cursor.getString(0) ?: run {
            cursor.close()
            return null
        }
        cursor.close()
        return getJalbevanIDAttributesFor(jalbevanID)
    }

    /**
     * ignoreCache both skips the cache read and leaves the result unstored. Recipe ingredients are
     * loaded this way because their unit and quantity are then overwritten per recipe, and so is
     * any entry asked for with a number or unit, as its result carries them.
     */
    fun getJalbevanIDAttributesFor(
        jalbevanID: String,
        number: Double? = null,
        unit: String? = null,
        ignoreCache: Boolean = number != null || unit != null
    ): JalbevanIDAttributes? {

        // A null stored for this ID counts as a hit and is returned as null.
        if (!ignoreCache && attributesCache.containsKey(jalbevanID)) {
            return attributesCache[jalbevanID]
        }

        // An ID with no row returns null and, unlike the later branches, stores nothing in the
        // cache.
        val cursor = database.rawQuery("SELECT * FROM data WHERE id = ?", arrayOf(jalbevanID))
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }

        val foodItem = modelMapper.mapFoodItemDataResult(cursor)
        // Parent and child IDs without a name row are left out, as getChildren does.
        val parents = foodItem.parents?.mapNotNull { alternative -> getNameFor(alternative.jalbevanID)?.let { JalbevanAlternative(jalbevanID = alternative.jalbevanID, name = it) } }
        val children = foodItem.children?.mapNotNull { alternative -> getNameFor(alternative.jalbevanID)?.let { JalbevanAlternative(jalbevanID = alternative.jalbevanID, name = it) } }
        // Siblings are the other children of this item's parents; the item's own ID is filtered
        // out.
        val siblings = getSiblingsForParents(foodItem.parents?.map { it.jalbevanID })?.filter { it.jalbevanID != jalbevanID }?.toList()


        // Branches are tried in order: the entry's own nutrition data, then its recipe construct,
        // then delegation to its first child, then a bare item with no food data.
        if (foodItem.nutritionValuesResult != null) {
            // A visual 4 entry is a logo even when it has children; otherwise a non-empty children
            // list makes it a group.
            val entityType = if (foodItem.visualRecognition == 4) {
                JalbevanIDEntityType.logo
            } else if (foodItem.children?.isNotEmpty() == true) {
                JalbevanIDEntityType.group
            } else {
                JalbevanIDEntityType.item
            }
            val imageName = getImageName(foodItem, entityType)
            val data = JalbevanFoodItemData(
                foodItemDataResult = foodItem,
                imageName = imageName,
                children = children,
                siblings = siblings,
                parents = parents,
                preselectedQuantity = number,
                preselectedUnit = unit
            )
            cursor.close()

            val jalbevanIdAttributes = JalbevanIDAttributes(jalbevanID, foodItem.name, imageName, entityType, parents, children, siblings, data)
            if (!ignoreCache) {
                attributesCache[jalbevanID] = jalbevanIdAttributes
            }
            return jalbevanIdAttributes
        }

        // Each ingredient is resolved with its own quantity and unit; ingredients whose lookup
        // returns null are left out of the recipe.
        if (foodItem.recipeConstructResult != null) {
            val foodItems = mutableListOf<JalbevanFoodItemData>()
            for (item in foodItem.recipeConstructResult) {
                val foodItem = getJalbevanIDAttributesFor(item.jalbevanID, null, null, true)
                if (foodItem != null) {
                    // Each resolved ingredient must carry jalbevanFoodItemData, or this throws.
                    val foodItemData = foodItem.jalbevanFoodItemData!!
                    foodItemData.selectedUnit = item.unit
                    foodItemData.selectedQuantity = item.number
                    foodItems.add(foodItemData)
                }
            }
            val recipeName = foodItem.name
            val imageName = getImageName(foodItem, JalbevanIDEntityType.recipe)
            val servingSizes = foodItem.jalbevanServingSizes
            val servingUnits = foodItem.jalbevanServingUnits
            val recipe = JalbevanFoodRecipe(
                jalbevanID = jalbevanID,
                name = recipeName,
                filenameIcon = imageName,
                _Jalbevan_servingSizes = servingSizes,
                _Jalbevan_servingUnits = servingUnits,
                foodItems = foodItems,
                preselectedQuantity = number,
                preselectedUnit = unit,
            )
            cursor.close()
            val jalbevanIDAttributes = JalbevanIDAttributes(
                jalbevanID = jalbevanID,
                name = recipeName,
                imageName = imageName,
                entityType = JalbevanIDEntityType.recipe,
                parents = parents,
                children = children,
                siblings = siblings,
                recipeJalbevan = recipe,
            )

            if (!ignoreCache) {
                attributesCache[jalbevanID] = jalbevanIDAttributes
            }

            return jalbevanIDAttributes
        }
        // Without own data, the entry takes its attributes from its first child
        val firstChild = foodItem.children?.firstOrNull()
        if (firstChild != null) {

            // The child's stored number and unit apply when the caller gave none. For example, a
            // first child stored with 1.0 and "cup" is loaded uncached as 1.0 cup, because a
            // non-null number makes the default ignoreCache true. The child's entity type also
            // picks this entry's default icon.
            val imageAttributes = getJalbevanIDAttributesFor(firstChild.jalbevanID, number ?: firstChild.number, unit ?: firstChild.unit)
            if (imageAttributes != null) {
                val name = foodItem.name
                val imageName = getImageName(foodItem, imageAttributes.entityType)
                // Starts from the child's attributes and replaces the child's ID, name, relations
                // and icon with this entry's own.
                val jalbevanIDAttributes = JalbevanIDAttributes(
                    copy = imageAttributes,
                    jalbevanID = jalbevanID,
                    name = name,
                    children = children,
                    parents = parents,
                    siblings = siblings,
                    imageName = imageName
                )
                cursor.close()
                if (!ignoreCache) {
                    attributesCache[jalbevanID] = jalbevanIDAttributes
                }
                return jalbevanIDAttributes
            }

            // When the first child resolves to null, this entry is cached as null too, unless
            // ignoreCache is set.
            cursor.close()

            if (!ignoreCache) {
                attributesCache[jalbevanID] = null
            }

            return null
        }

        // With no nutrition data, no recipe and no children, the entry becomes a plain item whose
        // two trailing fields are null.
        cursor.close()

        val name = foodItem.name
        val entityType = JalbevanIDEntityType.item
        val imageName = getImageName(foodItem, entityType)

        val jalbevanAttributes = JalbevanIDAttributes(
            jalbevanID = jalbevanID,
            name = name,
            imageName = imageName,
            entityType = entityType,
            parents = parents,
            children = children,
            siblings = siblings,
            null,
            null
        )

        if (!ignoreCache) {
            attributesCache[jalbevanID] = jalbevanAttributes
        }
        return jalbevanAttributes
    }

    /**
     * Picks an icon in this order: a cached default, the row's own filename if it is among the
     * foodIcons assets, a .jpg named after the ID or one of its ancestors, and finally the default
     * icon for the entity type.
     */
    private fun getImageName(
        foodItemDataResult: FoodItemDataResult,
        entityType: JalbevanIDEntityType,
    ): String {
        if (imageNameCache.containsKey(foodItemDataResult)) {
            return imageNameCache[foodItemDataResult]!!
        }

        val localFilename = foodItemDataResult.filename
        if (localFilename != null && imageNameList.contains(localFilename)) {
            return localFilename
        }

        val imageName = getImageNameFromJalbevanID(foodItemDataResult.id)
        if (imageName != null) {
            return imageName
        }

        val entity = IconDefaults.entityTypeToIcon(entityType)
        val iconName = entity.iconName

        imageNameCache[foodItemDataResult] = iconName

        return iconName
    }

    // Walks up the first-parent chain until an icon asset named after the ID is found
    private fun getImageNameFromJalbevanID(jalbevanID: String?): String? {
        // Recursion stops at a null ID, which getParent returns for an ID that has no row or no
        // parents.
        if (jalbevanID == null) {
            return null
        }
        if (imageNameList.contains(jalbevanID + ".jpg")) {
            return jalbevanID + ".jpg"
        }
        // For example, if X.jpg is absent and X's first parent Y has Y.jpg, the result is Y.jpg.
        val parentJalbevanId = getParent(jalbevanID)
        return getImageNameFromJalbevanID(parentJalbevanId)
    }

    /**
     * Only the first entry in the parents column is followed.
     */
    private fun getParent(jalbevanID: String): String? {
        val cursor: Cursor =
            database.rawQuery("SELECT parents FROM data WHERE id = ?", arrayOf(jalbevanID))

        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }

        val parentJalbevanID = modelMapper.mapJalbevanAlternatives(cursor.getString(0))
        cursor.close()
        return parentJalbevanID?.firstOrNull()?.jalbevanID
    }

    /**
     * The filter is lowercased with the default locale, while synonym names are compared as
     * stored. A name matches if it contains the filter, or contains it once commas are removed.
     * For example, the filter "Ice Cream" becomes "ice cream", which matches "ice, cream" only
     * through the second test.
     */
    fun getFoodNames(filter: String): List<String> {
        val cursor = database.rawQuery("SELECT name FROM synonyms ORDER BY name", null)
        val list = mutableListOf<String>()
        while (cursor.moveToNext()) {
            val name = cursor.getString(0)
            if (name.contains(filter.lowercase(Locale.getDefault())) || name.replace(",", "").contains(filter.lowercase(Locale.getDefault()))) {
                list.add(name)
            }
        }
        cursor.close()
        return list
    }

    internal companion object CONSTANTS {
        /**
         * getNameFor answers this ID with "background" without a query.
         */
        private const val BACKGROUND = "BKG0001"
    }
}
