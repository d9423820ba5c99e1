@file:JvmName("JalbevanDownloadManagerKt")

package ai.jalbevan.passiosdk.core.download

const val JALBEVAN_STAGING_URL = "https://passiosdk.s3-us-west-1.amazonaws.com/android_models/staging/"

/**
 * Each base ends in a slash, and downloadFiles appends the version and another slash.
 */
const val JALBEVAN_BASE_URL = "https://storage.googleapis.com/passiosdk/android_models/"

const val JALBEVAN_BACKUP_URL = "https://passiosdk.s3-us-west-1.amazonaws.com/android_models/"
