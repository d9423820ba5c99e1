/*
 * Runs after a model download finishes and decides what to do with the downloaded files. Without a
 * license configuration it reports AUTO_UPDATE_FAILED. If the downloaded version differs from
 * JalbevanSDKImpl.VERSION, it reports NOT_READY with the missing files. Otherwise it moves the
 * files into place, marks the auto-update as run and notifies the listener. Each status goes to
 * updateJalbevanStatus before it is posted to the main thread.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanSDKError
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.file.JalbevanFileManager

internal class DownloadCompleteRunnable(val impl: JalbevanSDKImpl) : Runnable {

    override fun run() {
        val mainConfig = impl.licenseConfiguration
        val ctx = impl.authenticationService.context

        if (mainConfig == null) {
            val error = JalbevanStatus.error(
                    JalbevanSDKError.AUTO_UPDATE_FAILED,
                    ctx.getString(R.string.download_finished_license_missing)
            )
            impl.updateJalbevanStatus(error)
            impl.mainThreadHandler.post(DownloadStatusRunnable(this, error))
            return
        }

        val fileManager = impl.jalbevanFileManager
        // The expected file types come from the license configuration. The status lists those that
        // are absent from the download cache folder.
        if (fileManager.getDownloadedVersion(ctx, mainConfig) != JalbevanSDKImpl.VERSION) {

            val files = fileManager.getAvailableFileTypes(mainConfig)
            val missingFiles = fileManager.getFilesMissingFromFolder(ctx, JalbevanFileManager.CACHE_DOWNLOAD, files)
            val missingFilesStatus = JalbevanStatus()
            missingFilesStatus.debugMessage = "Files are missing, can't configure"
            missingFilesStatus.missingFiles = missingFiles
            missingFilesStatus.mode = JalbevanMode.NOT_READY
            impl.updateJalbevanStatus(missingFilesStatus)
            impl.mainThreadHandler.post(DownloadStatusCopyRunnable(this, missingFilesStatus))
            return
        }

        // These steps run before the readiness check, so an SDK that is already ready still gets
        // the new files and the auto-update flag.
        fileManager.transferFilesFromDownloadFolderToTemp(ctx)
        impl.sharedPreferencesManager.setAutoUpdateRan()
        impl.mainThreadHandler.post(DownloadListenerRunnable(this))

        // initialize sdk with new files if its not ready!
        if (impl.isSDKReady()) return

        // The SDK is configured from the new files only when it was not ready. The resulting
        // status goes to the impl and the recognizer, and then to the configuration completion
        // callback on the main thread.
        val configureStatus = impl.initializeSDKWithExternalModels(ctx, mainConfig, JalbevanSDKImpl.VERSION)
        impl.updateJalbevanStatus(configureStatus)
        impl.jalbevanRecognizer.onJalbevanStatus(configureStatus)
        impl.mainThreadHandler.post { impl.configurationCompletion(configureStatus) }
    }
}
