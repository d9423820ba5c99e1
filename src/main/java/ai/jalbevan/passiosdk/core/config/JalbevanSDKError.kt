/*
 * Lists the ways configuration can fail, each tied to an Android string resource holding its
 * message text.
 */
package ai.jalbevan.passiosdk.core.config

import ai.jalbevan.passiosdk.R

enum class JalbevanSDKError(val errorRes: Int) {
    KEY_NOT_VALID(R.string.key_not_valid),
    MODELS_NOT_VALID(R.string.models_not_valid),
    LICENSE_KEY_HAS_EXPIRED(R.string.license_expired),
    AUTO_UPDATE_FAILED(R.string.auto_update_failed),
    NO_INTERNET_CONNECTION(R.string.no_internet_connection),
}
