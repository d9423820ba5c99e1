/*
 * Tests JalbevanSDK.configure end to end under Robolectric. With the network down, a real
 * configure fails at the licence fetch. The remaining tests go behind the licence check with the
 * test's licence, files and download URL. statuses records every status the listener hears, and
 * completions records every configure result. RunningJobScheduler lets enqueued download work run
 * on the main looper, and the SDK singleton is shut down after each test. Two tests cover the
 * event bus and the processing queue on their own.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.config.JalbevanStatusListener
import ai.jalbevan.passiosdk.core.event.JalbevanEventBus
import ai.jalbevan.passiosdk.core.os.ProcessingQueue
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.KEY
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.awaitMain
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.nutritionFileName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.io.File

/**
 * JalbevanSDK.configure: the key check and the licence fetch, then, behind the licence check, the
 * configure path with a licence configuration and files of the test's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RunningJobScheduler::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class JalbevanSDKConfigureTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val sdk = JalbevanSDK.instance as JalbevanSDKImpl
    private val statuses = mutableListOf<JalbevanStatus>()
    private val completions = mutableListOf<JalbevanStatus>()

    @Before
    fun listen() = sdk.setStatusListener(object : JalbevanStatusListener {
        override fun onJalbevanStatusChanged(status: JalbevanStatus) { statuses += status }
    })

    @After
    fun shutDown() = sdk.shutDownJalbevanSDK()

    /**
     * Every configure result is appended to completions, in order.
     */
    private fun configureBehindTheLicence(url: String? = null, files: List<Uri>? = null) =
        FoodSdkTestFiles.configureBehindTheLicence(sdk, context, url = url, files = files) { completions += it }

    @Test
    fun aKeyThatNoLicenceServesFailsAtTheLicenceFetchOnce() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(FoodSdkTestFiles.networkDown())

        sdk.configure(JalbevanConfiguration(context, KEY)) { completions += it }
        awaitMain { completions.isNotEmpty() }

        assertEquals(1, completions.size)
        assertEquals(JalbevanMode.FAILED_TO_CONFIGURE, completions[0].mode)
        assertEquals("Could not fetch license: Not connected to internet", completions[0].debugMessage)
        assertEquals(completions[0], statuses.last())
    }

    @Test
    fun withoutItsFilesTheSdkIsNotReadyAndNamesThem() {
        configureBehindTheLicence(files = emptyList())
        awaitMain { completions.isNotEmpty() }

        assertEquals(JalbevanMode.NOT_READY, completions.single().mode)
        assertEquals(listOf(nutritionFileName()), completions.single().missingFiles)
    }

    @Test
    fun deliveredFilesMakeTheSdkReady() {
        // The delivered file is copied into cacheDir/jalbevan, which makes the SDK ready for
        // detection.
        val delivered = File(context.filesDir, nutritionFileName()).apply { writeBytes(FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database())) }
        configureBehindTheLicence(files = listOf(Uri.fromFile(delivered)))
        awaitMain { completions.isNotEmpty() }

        assertEquals(JalbevanMode.IS_READY_FOR_DETECTION, completions.single().mode)
        assertTrue(File(context.cacheDir, "jalbevan/${nutritionFileName()}").exists())
        assertTrue(sdk.isSDKReady())
        // version 0 stands for the current version, whose files are there
        val again = sdk.initializeSDKWithExternalModels(context, LicenseConfiguration(FoodSdkTestFiles.licence()), 0)
        assertEquals(JalbevanMode.IS_READY_FOR_DETECTION, again.mode)
        assertNull(again.missingFiles)
    }

    @Test
    fun aLicensedModelThatIsNotThereKeepsTheSdkFromDetectionAndIsNamed() {
        val delivered = File(context.filesDir, nutritionFileName()).apply { writeBytes(FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database())) }
        FoodSdkTestFiles.configureBehindTheLicence(sdk, context, FoodSdkTestFiles.licence().replace("\"logo\":false", "\"logo\":true"),
            files = listOf(Uri.fromFile(delivered))) { completions += it }
        awaitMain { completions.isNotEmpty() }

        assertEquals(JalbevanMode.IS_READY_FOR_NUTRITION, completions.single().mode)
        assertEquals(listOf("jalbevan_LogoNet_SSD.${JalbevanSDKImpl.VERSION}.passiosecure"), completions.single().missingFiles)
        assertFalse(sdk.isSDKReady())
    }

    @Test
    fun missingFilesAreDownloadedFromTheCustomUrlThenMovedIntoPlace() {
        val (server, url) = FoodSdkTestFiles.httpsServer(mapOf(
            "/${JalbevanSDKImpl.VERSION}/${nutritionFileName()}" to FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database())))
        try {
            configureBehindTheLicence(url = url)
            awaitMain { completions.size == 2 }
            assertEquals(JalbevanMode.IS_AUTO_UPDATING, completions[0].mode)
            assertEquals(JalbevanMode.IS_READY_FOR_DETECTION, completions[1].mode)
            assertTrue(File(context.cacheDir, "jalbevan/${nutritionFileName()}").exists())
            assertTrue(File(context.cacheDir, "download").list().isNullOrEmpty())

            // A second download completes as the first does.
            File(context.cacheDir, "jalbevan").deleteRecursively()
            configureBehindTheLicence(url = url)
            awaitMain { completions.size == 4 }
        } finally {
            // The server is stopped in finally, even when awaitMain gives up.
            server.stop(0)
        }

        assertEquals(JalbevanMode.IS_AUTO_UPDATING, completions[2].mode)
        assertEquals(JalbevanMode.IS_READY_FOR_DETECTION, completions[3].mode)
    }

    @Test
    fun anIncompleteSetOfInstalledFilesIsDownloadedWholeAndNotTakenForAVersion() {
        val logo = "jalbevan_LogoNet_SSD.${JalbevanSDKImpl.VERSION}.passiosecure"
        File(context.cacheDir, "jalbevan").mkdir()
        File(context.cacheDir, "jalbevan/${nutritionFileName()}").writeBytes(FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database()))
        val (server, url) = FoodSdkTestFiles.httpsServer(mapOf(
            "/${JalbevanSDKImpl.VERSION}/${nutritionFileName()}" to FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database()),
            "/${JalbevanSDKImpl.VERSION}/$logo" to ByteArray(4) + FoodSdkTestFiles.encrypt(ByteArray(16))))
        try {
            FoodSdkTestFiles.configureBehindTheLicence(sdk, context, FoodSdkTestFiles.licence().replace("\"logo\":false", "\"logo\":true"),
                url) { completions += it }
            awaitMain { completions.size == 2 }
        } finally {
            server.stop(0)
        }

        assertEquals(JalbevanMode.IS_AUTO_UPDATING, completions[0].mode)
        assertEquals(JalbevanSDKImpl.VERSION, completions[1].activeModels)
        assertTrue(File(context.cacheDir, "jalbevan/$logo").exists())
    }

    @Test
    fun aListenerMayLeaveTheEventBusWhileAnEventIsDelivered() {
        val bus = JalbevanEventBus.getInstance()
        val heard = mutableListOf<String>()
        val leaving = object : JalbevanEventBus.JalbevanEventListener {
            override fun onEvent(tag: String, message: String) { heard += "leaving $message"; bus.unRegisterListener(this) }
        }
        val staying = object : JalbevanEventBus.JalbevanEventListener {
            override fun onEvent(tag: String, message: String) { heard += "staying $message" }
        }
        bus.registerListener(leaving)
        bus.registerListener(staying)
        bus.submitEvent("test", "1")
        bus.submitEvent("test", "2")
        // The bus is a shared instance, so staying is removed here as well.
        bus.unRegisterListener(staying)

        assertEquals(listOf("leaving 1", "staying 1", "staying 2"), heard)
    }

    @Test
    fun aQueueShutDownRightAfterItStartsEnds() {
        // The shutdown job is posted straight after start(), and join waits up to two seconds for
        // the thread to end.
        val queue = ProcessingQueue("test").also { it.start() }
        queue.postShutdownJob()
        queue.join(2000)

        assertFalse(queue.isAlive)
    }
}
