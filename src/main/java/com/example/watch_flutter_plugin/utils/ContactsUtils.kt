/*
 * Looks up a contact's display name for a phone number through the contacts provider's phone
 * lookup, and falls back to the number itself.
 */
package com.example.watch_flutter_plugin.utils

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

object ContactsUtils {

    fun getContactName(context: Context, phoneNum: String?): String? {
        // Null input returns null, and empty input also returns null through the else branch.
        if (phoneNum == null) return null
        // Starts as the number, so a number with no matching contact, or a failed query, comes
        // back unchanged.
        var contactName: String = phoneNum
        if (phoneNum != "") {
            try {
                val uri: Uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum)
                )
                val cursor = context.contentResolver.query(
                    uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    contactName = cursor.getString(0)
                }
                cursor?.close()
                Log.i(TAG, "getContactName(), contactName=$contactName")
            } catch (e: Exception) {
                Log.i(TAG, "getContactName Exception")
            }
        } else return null
        return contactName
    }
}
