/*
 * Forwards the newest unread inbox SMS to the watch as a notification. On each change it queries
 * the single latest inbox row, skips a message it has already seen, one older than thirty seconds
 * or one already read, and turns the sender into a contact name when one is found. It then calls
 * WatchManager with type 4. Any exception is printed and swallowed.
 */
package com.example.watch_flutter_plugin.notifications

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.utils.ContactsUtils

class SmsContentObserver(private val mContext: Context, handler: Handler) : ContentObserver(handler) {

    /**
     * Holds address, body and date of the last row seen, so repeated onChange calls for one
     * message send it only once.
     */
    var tempSms = ""
    var tempTime: Long = 0

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange)
        try {
            System.out.println("Observer onchange $uri")
            val smsUri = Uri.parse("content://sms/inbox")
            val cursor = mContext.contentResolver.query(
                smsUri,
                null,
                null,
                null,
                " date desc LIMIT 1"
            )
            // use closes the cursor on every return below.
            if (cursor != null) cursor.use {
                if (cursor.moveToNext()) {
                    val address: String? = cursor.getString(cursor.getColumnIndex("address"))
                    val content: String = cursor.getString(cursor.getColumnIndex("body"))
                    val read = cursor.getInt(cursor.getColumnIndex("read"))
                    val time = cursor.getLong(cursor.getColumnIndex("date"))
                    val currentTime = System.currentTimeMillis()
                    if (tempSms == address + content + time) return
                    // The key is stored before the age and read checks, so an old or read message
                    // is also remembered and skipped next time.
                    tempSms = address + content + time
                    tempTime = currentTime
                    // Example: date 1000 ms, now 32000 ms: 31000 < 32000, so the message is
                    // skipped.
                    if (time + 30 * 1000 < currentTime) return   // Escape old sms
                    if (read == 1) return // Escape read sms
                    var title = ""
                    if (!address.isNullOrEmpty()) {
                        // If no contact name is found, the title falls back to the raw address. An
                        // empty or null address leaves the title empty.
                        title = ContactsUtils.getContactName(mContext, address) ?: ""
                        if (title.isEmpty()) {
                            title = address
                        }
                    }
                    WatchManager.getInstance(mContext)
                        .sendNotification(4.toByte(), title, content)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
