package ai.jalbevan.passiosdk.passiofood

/**
 * File-private, so only code in this file can read it.
 */
private const val MINIMUM_CONFIDENCE_TF_OD_API = 0.33f
