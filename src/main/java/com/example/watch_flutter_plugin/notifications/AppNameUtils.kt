/*
 * Maps app package names to display names and to the type bytes sent to the watch, and maps type
 * bytes back to display names. getAppNameByPackageName needs an exact package match.
 * getNotificationDataTypeByPackageName tests substrings in a fixed order, so the first match
 * decides the type. getAppNameByNotificationType inverts the byte mapping, giving several email
 * sources one shared name.
 */
package com.example.watch_flutter_plugin.notifications

import java.util.Locale

object AppNameUtils {
    const val SKYPE = "Skype"
    const val SKYPE_PACKAGE = "com.skype.raider"

    const val TELEGRAM = "Telegram"
    const val TELEGRAM_PACKAGE = "org.telegram.messenger"

    const val VIBER = "Viber"
    const val VIBER_PACKAGE = "com.viber.voip"

    const val WHATSAPP = "WhatsApp"
    const val WHATSAPP_PACKAGE = "com.whatsapp"

    const val LINE = "Line"
    const val LINE_PACKAGE = "jp.naver.line.android"

    const val WECHAT = "WeChat"
    const val WECHAT_PACKAGE = "com.tencent.mm"

    const val SMS = "SMS"
    const val SMS_PACKAGE = "com.android.mms"

    const val INSTAGRAM = "Instagram"
    const val INSTAGRAM_PACKAGE = "com.instagram.android"

    const val PINTEREST = "Pinterest"
    const val PINTEREST_PACKAGE = "com.pinterest"

    const val CALENDAR = "Calendar"
    const val CALENDAR_PACKAGE = "com.android.calendar"

    const val CALL = "Call"
    const val CALL_PACKAGE = "com.android.incallui"

    const val TWITTER = "Twitter"
    const val TWITTER_PACKAGE = "com.twitter.android"

    const val QQ = "QQ"
    const val QQ_PACKAGE = "com.tencent.mobileqq"

    const val FACEBOOK = "Facebook"
    const val FACEBOOK_PACKAGE = "com.facebook.katana"

    const val FACEBOOK_MESSENGER = "Facebook Messenger"
    const val FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca"

    const val LINKEDIN = "LinkedIn"
    const val LINKEDIN_PACKAGE = "com.linkedin.android"

    const val KAKAO = "KakaoTalk"
    const val KAKAO_PACKAGE = "com.kakao.talk"

    const val EMAIL = "Email"
    const val EMAIL_PACKAGE = "com.android.email"

    /**
     * Exact equality only; a variant package such as one with an added suffix returns null.
     */
    fun getAppNameByPackageName(packName: String) : String? {
        return when (packName) {
            QQ_PACKAGE -> QQ
            WECHAT_PACKAGE -> WECHAT
            SMS_PACKAGE -> SMS
            CALL_PACKAGE -> CALL
            FACEBOOK_PACKAGE -> FACEBOOK
            TWITTER_PACKAGE -> TWITTER
            LINKEDIN_PACKAGE -> LINKEDIN
            INSTAGRAM_PACKAGE -> INSTAGRAM
            PINTEREST_PACKAGE -> PINTEREST
            WHATSAPP_PACKAGE -> WHATSAPP
            LINE_PACKAGE -> LINE
            FACEBOOK_MESSENGER_PACKAGE -> FACEBOOK_MESSENGER
            KAKAO_PACKAGE -> KAKAO
            SKYPE_PACKAGE -> SKYPE
            EMAIL_PACKAGE -> EMAIL
            TELEGRAM_PACKAGE -> TELEGRAM
            VIBER_PACKAGE -> VIBER
            CALENDAR_PACKAGE -> CALENDAR

            else -> null

        }
    }

    // Returns -1 for packages that are not supported
    fun getNotificationDataTypeByPackageName(packName: String) : Byte {
        // The first matching branch wins, and most tests are substrings: "com.whatsapp.w4b"
        // contains "whatsapp" and gives 12, "com.google.android.gm" gives 17, and any package
        // whose uppercased name contains "OUTLOOK" or "EMAIL" also gives 17.
        return when {
            packName.contains(QQ_PACKAGE) -> 5
            packName.contains(WECHAT_PACKAGE) -> 6
            packName.contains(SMS_PACKAGE) -> 4
            packName.contains(CALL_PACKAGE) -> 1
            packName.contains(FACEBOOK_PACKAGE) -> 7
            packName.contains("twitter") -> 8
            packName.contains("linkedin") -> 9
            packName.contains("instagram") -> 10
            packName.contains("pinterest") -> 11
            packName.contains("whatsapp") -> 12
            packName.contains(LINE_PACKAGE) -> 13
            packName.contains(FACEBOOK_MESSENGER_PACKAGE) -> 14
            packName.contains("kakao") -> 15
            packName.contains("skype") -> 16
            packName.contains("telegram") -> 18
            packName.contains("viber") -> 19
            packName.contains(CALENDAR_PACKAGE) -> 20
            packName.contains(EMAIL_PACKAGE) -> 17
            packName.contains("com.google.android.gm") -> 17
            // A fixed English locale keeps the uppercasing the same whatever the device language
            // is.
            packName.uppercase(Locale.ENGLISH).contains("OUTLOOK") -> 17
            packName.uppercase(Locale.ENGLISH).contains("EMAIL") -> 17

            else -> -1

        }
    }

    /**
     * Inverse of the type bytes above; 17 always yields "Email", and any other byte, including the
     * 2 and 3 PhoneCallsReceiver sends, yields an empty string.
     */
    fun getAppNameByNotificationType(notificationType: Byte) : String =
        when (notificationType.toInt()) {
            5 -> QQ
            6 -> WECHAT
            4 -> SMS
            1 -> CALL
            7 -> FACEBOOK
            8 -> TWITTER
            9 -> LINKEDIN
            10 -> INSTAGRAM
            11 -> PINTEREST
            12 -> WHATSAPP
            13 -> LINE
            14 -> FACEBOOK_MESSENGER
            15 -> KAKAO
            16 -> SKYPE
            18 -> TELEGRAM
            19 -> VIBER
            20 -> CALENDAR
            17 -> EMAIL

            else -> ""
        }

}
