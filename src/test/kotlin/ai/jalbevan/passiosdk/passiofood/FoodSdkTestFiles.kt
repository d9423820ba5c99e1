package ai.jalbevan.passiosdk.passiofood

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.app.Service
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** A test's own licence configuration and SDK files (no licence is made: tests start behind the check). */
object FoodSdkTestFiles {
    const val KEY = "0123456789abcdefghijklmnopqrstuvwxyzABCDEF"
    private const val KEY1 = "test-key-1"
    private const val KEY2 = "test-key-2"

    fun licence(nutrition: Boolean = true, barcode: Boolean = false) =
        """{"modules":{"volume":false,"nutrition":$nutrition,"vision":false,"voice":false,"logo":false,"ocr":false,"barcode":$barcode},""" +
            """"approved":true,"configurationsFile":{"key1":"$KEY1","key2":"$KEY2","url":""},"developer":"test","until":"2999-12-31"}"""

    /** Encrypted as the SDK's CryptoHandler decrypts its files. */
    fun encrypt(bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY1.toByteArray().copyOf(32), "AES"), IvParameterSpec(KEY2.toByteArray().copyOf(16)))
        doFinal(bytes)
    }

    /** A food database with the tables DBHelper reads, filled by [sql] (statements with their values). */
    fun database(vararg sql: Pair<String, Array<Any?>>): ByteArray {
        val file = File.createTempFile("food", ".sqlite").also { it.delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE data (id TEXT, name TEXT, visual INTEGER, children TEXT, parents TEXT, nutrition TEXT, " +
                "units TEXT, servings TEXT, product TEXT, recipe TEXT, imagename TEXT, origins TEXT)")
            db.execSQL("CREATE TABLE synonyms (id TEXT, name TEXT, display TEXT)")
            sql.forEach { (statement, values) -> db.execSQL(statement, values) }
        }
        return file.readBytes()
    }

    fun nutritionFileName() = "jalbevan_nutrition_HNN.${JalbevanSDKImpl.VERSION}.passiosecure"

    /** Runs [condition]'s wait on the main looper, as the app's threads post their results there. */
    fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An HTTPS server on 127.0.0.1 with a certificate made for the test, serving [files] by path;
     * HTTPS connections of this JVM trust it. Returns the server and its base URL.
     */
    fun httpsServer(files: Map<String, ByteArray>): Pair<HttpsServer, String> {
        val store = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        val password = "password".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
            "-keyalg", "EC", "-keysize", "256", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password), "-keypass", String(password))
            .redirectErrorStream(true).start().waitFor()
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers, null)
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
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
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        return server to "https://127.0.0.1:${server.address.port}/"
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
