/*
 * Shared fixtures for the food SDK tests. They include a licence JSON builder, encryption that
 * matches how the SDK reads its files, a SQLite food database builder with sample rows, a network
 * switch, a local HTTPS file server and a way to configure the SDK past its licence check.
 * readySdk chains these: it builds the database, encrypts it, writes it to filesDir, configures
 * the SDK behind the licence with that file and waits on the main looper until configure
 * completes. RunningJobScheduler makes enqueued JobIntentService work run on the main looper, so
 * awaitMain also sees that work's results.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.authentication.TOKEN_URL_SETTING
import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.passiofood.upc.UPCService
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowNetworkInfo
import testing.idle
import upc.LocalHttps
import upc.UpcServer
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A test's own licence configuration and SDK files (no licence is made: tests start behind the check). */
object FoodSdkTestFiles {
    /**
     * The SDK key passed to every configure in these tests.
     */
    const val KEY = "0123456789abcdefghijklmnopqrstuvwxyzABCDEF"
    /**
     * KEY1 and KEY2 appear in the licence's configurationsFile and are also the AES key and IV in
     * encrypt, so files encrypted here match the licence that is handed over.
     */
    private const val KEY1 = "test-key-1"
    private const val KEY2 = "test-key-2"

    /**
     * By default only nutrition is licensed, the licence is approved, it expires far in the
     * future, its developer is "test" and its url is empty. Tests enable modules by replacing the
     * exact text "logo":false, so that spelling must stay.
     */
    fun licence(nutrition: Boolean = true, barcode: Boolean = false, approved: Boolean = true, until: String = "2999-12-31",
                developer: String = "test") =
        """{"modules":{"volume":false,"nutrition":$nutrition,"vision":false,"voice":false,"logo":false,"ocr":false,"barcode":$barcode},""" +
            """"approved":$approved,"configurationsFile":{"key1":"$KEY1","key2":"$KEY2","url":""},"developer":"$developer","until":"$until"}"""

    /** Encrypted as the SDK's CryptoHandler decrypts its files. */
    fun encrypt(bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        // copyOf pads with zero bytes, so the 10-byte KEY1 becomes a 32-byte AES-256 key and KEY2
        // becomes the 16-byte CBC IV.
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY1.toByteArray().copyOf(32), "AES"), IvParameterSpec(KEY2.toByteArray().copyOf(16)))
        doFinal(bytes)
    }

    /** A food database with the tables DBHelper reads, filled by [sql] (statements with their values). */
    fun database(vararg sql: Pair<String, Array<Any?>>): ByteArray {
        // The temp file is deleted so that openOrCreateDatabase creates the database fresh at that
        // path.
        val file = File.createTempFile("food", ".sqlite").also { it.delete() }
        // use closes the database before readBytes, so every write is in the returned bytes.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE data (id TEXT, name TEXT, visual INTEGER, children TEXT, parents TEXT, nutrition TEXT, " +
                "units TEXT, servings TEXT, product TEXT, recipe TEXT, imagename TEXT, origins TEXT)")
            db.execSQL("CREATE TABLE synonyms (id TEXT, name TEXT, display TEXT)")
            // Statements run in argument order, and their values are bound to the ? placeholders.
            sql.forEach { (statement, values) -> db.execSQL(statement, values) }
        }
        return file.readBytes()
    }

    /**
     * visual is always 1, and product and imagename are always NULL. The JSON columns are stored
     * as text exactly as given.
     */
    private fun food(id: String, name: String, children: String? = null, parents: String? = null, nutrition: String? = null,
                     units: String? = null, servings: String? = null, recipe: String? = null, origins: String? = null) =
        "INSERT INTO data (id, name, visual, children, parents, nutrition, units, servings, product, recipe, imagename, origins) " +
            "VALUES (?, ?, 1, ?, ?, ?, ?, ?, NULL, ?, NULL, ?)" to arrayOf<Any?>(id, name, children, parents, nutrition, units, servings, recipe, origins)

    private fun synonym(id: String, name: String, display: Int = 1) =
        "INSERT INTO synonyms (id, name, display) VALUES (?, ?, ?)" to arrayOf<Any?>(id, name, display)

    /** A small food database: groups of fruits, apples, a plum, a recipe and entries with broken links. */
    val foods = arrayOf(
        food("FRU0001", "fruit", children = """[{"id":"APL0001"},{"id":"BAN0001"}]"""),
        food("APL0001", "apple", parents = """[{"id":"FRU0001"}]""",
            nutrition = """{"calories":52,"fat":0.2,"carbs":14,"protein":0.3,"sugarAdded":1.5,"sugarAlcohol":0.5}""",
            units = """[{"unit":"medium","weight":182}]""", servings = """[{"number":1,"unit":"medium"}]""",
            origins = """[{"id":"fdc-1","source":"usda"}]"""),
        food("BAN0001", "banana", parents = """[{"id":"FRU0001"}]""", nutrition = """{"calories":89,"carbs":23}"""),
        food("GAP0001", "green apple", parents = """[{"id":"APL0001"}]""", nutrition = """{"calories":58}"""),
        food("PIN0001", "pineapple", nutrition = """{"calories":50}"""),
        food("PIE0001", "apple pie", recipe = """[{"id":"APL0001","number":2,"unit":"medium"}]"""),
        food("ORP0001", "orphan", children = """[{"id":"MIS0001"}]""", parents = "[]", nutrition = """{"calories":1}"""),
        food("EMP0001", "empty group", children = "[]"),
        food("PLM0001", "plum", children = "[]", nutrition = """{"calories":46}"""),
        food("SLC0001", "apple slices", children = """[{"id":"APL0001","number":2,"unit":"medium"}]"""),
        synonym("FRU0001", "fruit"), synonym("APL0001", "apple"), synonym("BAN0001", "banana"),
        synonym("GAP0001", "green apple"), synonym("PIN0001", "pineapple"), synonym("PIE0001", "apple pie"),
        synonym("APL0001", "malus", display = 0)
    )

    /**
     * An inactive Wi-Fi NetworkInfo, used so that the licence fetch fails while configure runs.
     */
    fun networkDown(): NetworkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)

    /**
     * The name depends on JalbevanSDKImpl.VERSION, so it changes with every SDK version.
     */
    fun nutritionFileName() = "jalbevan_nutrition_HNN.${JalbevanSDKImpl.VERSION}.passiosecure"

    /** Runs the main looper until [condition] holds, as the app's threads post their results there; ten seconds at the most. */
    fun awaitMain(condition: () -> Boolean) = idle(10_000, condition)

    /** Runs [block] with the SDK's UPC settings pointed at the UPC server stand-in, serving stubs/upc/products.json. */
    fun <T> withUpcServer(block: () -> T): T {
        // The settings are JVM-wide system properties. The finally block stops the server and
        // clears them even when block throws, so later tests never see them.
        val server = UpcServer(File("stubs/upc/products.json"))
        System.setProperty(UPCService.URL_SETTING, server.url + "products/")
        System.setProperty(TOKEN_URL_SETTING, server.url + "oauth/token")
        System.setProperty(UPCService.CLIENT_SETTING, "myhealth:secret")
        try {
            return block()
        } finally {
            server.stop()
            listOf(UPCService.URL_SETTING, TOKEN_URL_SETTING, UPCService.CLIENT_SETTING).forEach { System.clearProperty(it) }
        }
    }

    /** An HTTPS server (the UPC stand-in's LocalHttps) serving [files] by path; returns it and its base URL. */
    fun httpsServer(files: Map<String, ByteArray>): Pair<HttpsServer, String> {
        // Paths not in files get 404 with length -1, which means no body. Known paths get 200 with
        // their exact length. Every exchange is closed either way.
        val server = LocalHttps.server()
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        // The port is chosen when the server starts, so the base URL is built from the bound
        // address.
        return server to "https://127.0.0.1:${server.address.port}/"
    }

    /**
     * configure runs the licence check (refused here: the network is down while it runs); behind
     * it, the test hands the SDK [licence] as the licence check would on success. [onComplete]
     * gets the configure results.
     */
    fun configureBehindTheLicence(sdk: JalbevanSDKImpl, context: Context, licence: String = licence(), url: String? = null,
                                  files: List<Uri>? = null, onComplete: (JalbevanStatus) -> Unit = {}) {
        // The current network is saved so it can be restored after the refused check.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(networkDown())
        var refused = false
        // configure reports the refusal through its callback. Waiting for it keeps that callback
        // from arriving while the later configure is running.
        sdk.configure(JalbevanConfiguration(context, KEY)) { refused = true }
        awaitMain { refused }
        connectivity.setActiveNetworkInfo(network)
        // false is passed as shown. onAuthorized is called directly with the test's licence, so
        // everything after the licence check runs with the test's URL and files.
        val configure = InternalConfigureRunnable(sdk, KEY, false, onComplete, context, url, files)
        InternalConfigureAuthListener(configure).onAuthorized(LicenseConfiguration(licence))
    }

    /** The SDK configured behind the licence with a food database built by [sql], ready for look-ups. */
    fun readySdk(context: Context, licence: String = licence(), vararg sql: Pair<String, Array<Any?>>): JalbevanSDKImpl {
        // The SDK is a shared singleton, so callers shut it down after each test.
        val sdk = JalbevanSDK.instance as JalbevanSDKImpl
        val delivered = File(context.filesDir, nutritionFileName()).apply { writeBytes(encrypt(database(*sql))) }
        var ready = false
        configureBehindTheLicence(sdk, context, licence, files = listOf(Uri.fromFile(delivered))) { ready = true }
        awaitMain { ready }
        return sdk
    }
}

/** Android's job scheduler as far as JobIntentService needs it: enqueued work runs in its service. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RunningJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        Handler(Looper.getMainLooper()).post {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create().get()
            service.javaClass.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, work.intent)
        }
        return JobScheduler.RESULT_SUCCESS
    }
}
