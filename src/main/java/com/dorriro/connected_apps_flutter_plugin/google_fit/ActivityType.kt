package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * Two-way map between plugin activity codes and Google Fit codes. Plugin codes repeat: 1 is OTHER
 * and UNKNOWN, 29 is both volleyball entries.
 */
enum class ActivityType(val pluginCode: Int, val googleFitCode: Int) {
    AEROBICS(pluginCode = 28, googleFitCode = 9),
    BADMINTON(pluginCode = 18, googleFitCode = 10),
    BASKETBALL(pluginCode = 16, googleFitCode = 12),
    BIKING(pluginCode = 48, googleFitCode = 1),
    BIKING_ROAD(pluginCode = 12, googleFitCode = 16),
    BOXING(pluginCode = 47, googleFitCode = 20),
    CIRCUIT_TRAINING(pluginCode = 50, googleFitCode = 22),
    CRICKET(pluginCode = 51, googleFitCode = 23),
    DANCING(pluginCode = 36, googleFitCode = 24),
    ELLIPTICAL(pluginCode = 20, googleFitCode = 25),
    FOOTBALL_AMERICAN(pluginCode = 19, googleFitCode = 27),
    FOOTBALL_SOCCER(pluginCode = 72, googleFitCode = 29),
    FRISBEE_DISC(pluginCode = 53, googleFitCode = 30),
    GARDENING(pluginCode = 65, googleFitCode = 31),
    GOLF(pluginCode = 54, googleFitCode = 32),
    GYMNASTICS(pluginCode = 55, googleFitCode = 33),
    HIGH_INTENSITY_INTERVAL_TRAINING(pluginCode = 45, googleFitCode = 114),
    HIKING(pluginCode = 56, googleFitCode = 35),
    HORSEBACK_RIDING(pluginCode = 57, googleFitCode = 37),
    JUMP_ROPE(pluginCode = 23, googleFitCode = 39),
    KAYAKING(pluginCode = 41, googleFitCode = 40),
    OTHER(pluginCode = 1, googleFitCode = 108),
    POLO(pluginCode = 66, googleFitCode = 50),
    RACQUETBALL(pluginCode = 67, googleFitCode = 51),
    ROCK_CLIMBING(pluginCode = 34, googleFitCode = 52),
    ROWING(pluginCode = 69, googleFitCode = 53),
    ROWING_MACHINE(pluginCode = 44, googleFitCode = 54),
    RUNNING(pluginCode = 13, googleFitCode = 8),
    RUNNING_JOGGING(pluginCode = 60, googleFitCode = 56),
    SAILING(pluginCode = 70, googleFitCode = 59),
    SKATEBOARDING(pluginCode = 71, googleFitCode = 61),
    SKATING(pluginCode = 33, googleFitCode = 62),
    SKIING(pluginCode = 32, googleFitCode = 65),
    SOFTBALL(pluginCode = 73, googleFitCode = 120),
    SQUASH(pluginCode = 74, googleFitCode = 76),
    SURFING(pluginCode = 75, googleFitCode = 81),
    SWIMMING(pluginCode = 17, googleFitCode = 82),
    TABLE_TENNIS(pluginCode = 22, googleFitCode = 85),
    TENNIS(pluginCode = 31, googleFitCode = 87),
    TREADMILL(pluginCode = 42, googleFitCode = 88),
    UNKNOWN(pluginCode = 1, googleFitCode = 4),
    VOLLEYBALL(pluginCode = 29, googleFitCode = 89),
    VOLLEYBALL_INDOOR(pluginCode = 29, googleFitCode = 91),
    WALKING(pluginCode = 11, googleFitCode = 7),
    WATER_POLO(pluginCode = 79, googleFitCode = 96),
    WINDSURFING(pluginCode = 46, googleFitCode = 99),
    CROSSFIT(pluginCode = 82, googleFitCode = 113),
    STRENGTH_TRAINING(pluginCode = 81, googleFitCode = 80),
    STAIR_CLIMBING(pluginCode = 83, googleFitCode = 77),
    PILATES(pluginCode = 86, googleFitCode = 49),
    YOGA(pluginCode = 21, googleFitCode = 100);

    companion object {

        /**
         * Linear scan in declaration order, so the first match wins. Plugin code 1 gives OTHER
         * (108), and 29 gives VOLLEYBALL (89). Returns null when nothing matches.
         */
        fun getByPluginCode(pluginCode: Int): ActivityType? {
            values().forEach {
                if (it.pluginCode == pluginCode) {
                    return it
                }
            }
            return null
        }

        /**
         * Google Fit codes are unique here, so at most one entry matches. Code 4 gives UNKNOWN,
         * whose plugin code is 1.
         */
        fun getByGoogleFitCode(googleFitCode: Int): ActivityType? {
            values().forEach {
                if (it.googleFitCode == googleFitCode) {
                    return it
                }
            }
            return null
        }
    }

}
