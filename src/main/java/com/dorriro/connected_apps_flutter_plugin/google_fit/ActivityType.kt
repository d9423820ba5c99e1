/*
 * Pairs each plugin activity code with a Google Fit activity code so codes translate in both
 * directions. Each lookup scans the entries in declaration order and returns the first match, or
 * null. The pairs are not one-to-one: OTHER and UNKNOWN share PLUGIN_ACTIVITY_UNKNOWN, and
 * VOLLEYBALL and VOLLEYBALL_INDOOR share PLUGIN_ACTIVITY_VOLLEYBALL. So a round trip can change
 * the Google Fit code, as traced below. Reordering entries changes which entry a shared code
 * resolves to.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * Entry names follow the Google Fit side, and the paired plugin constant can carry a different
 * name.
 */
enum class ActivityType(val pluginCode: Int, val googleFitCode: Int) {
    AEROBICS(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_AEROBICS, googleFitCode = GoogleFitConsts.ACTIVITY_AEROBICS),
    BADMINTON(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_BADMINTON, googleFitCode = GoogleFitConsts.ACTIVITY_BADMINTON),
    BASKETBALL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_BASKETBALL, googleFitCode = GoogleFitConsts.ACTIVITY_BASKETBALL),
    BIKING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_BIKING, googleFitCode = GoogleFitConsts.ACTIVITY_BIKING),
    /**
     * Named for road biking but paired with PLUGIN_ACTIVITY_CYCLING, while BIKING takes
     * PLUGIN_ACTIVITY_BIKING.
     */
    BIKING_ROAD(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_CYCLING, googleFitCode = GoogleFitConsts.ACTIVITY_BIKING_ROAD),
    BOXING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_BOXING, googleFitCode = GoogleFitConsts.ACTIVITY_BOXING),
    CIRCUIT_TRAINING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_CIRCULAR_TRAINING, googleFitCode = GoogleFitConsts.ACTIVITY_CIRCUIT_TRAINING),
    CRICKET(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_CRICKET, googleFitCode = GoogleFitConsts.ACTIVITY_CRICKET),
    DANCING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_DANCE, googleFitCode = GoogleFitConsts.ACTIVITY_DANCING),
    ELLIPTICAL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_ELLIPTICAL_TRAINER, googleFitCode = GoogleFitConsts.ACTIVITY_ELLIPTICAL),
    FOOTBALL_AMERICAN(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_FOOTBALL, googleFitCode = GoogleFitConsts.ACTIVITY_FOOTBALL_AMERICAN),
    FOOTBALL_SOCCER(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SOCCER, googleFitCode = GoogleFitConsts.ACTIVITY_FOOTBALL_SOCCER),
    FRISBEE_DISC(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_FRISBEE, googleFitCode = GoogleFitConsts.ACTIVITY_FRISBEE_DISC),
    GARDENING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_PLANTING, googleFitCode = GoogleFitConsts.ACTIVITY_GARDENING),
    GOLF(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_GOLF, googleFitCode = GoogleFitConsts.ACTIVITY_GOLF),
    GYMNASTICS(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_GYMNASTIC, googleFitCode = GoogleFitConsts.ACTIVITY_GYMNASTICS),
    HIGH_INTENSITY_INTERVAL_TRAINING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_HIIT, googleFitCode = GoogleFitConsts.ACTIVITY_HIGH_INTENSITY_INTERVAL_TRAINING),
    HIKING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_HIKING, googleFitCode = GoogleFitConsts.ACTIVITY_HIKING),
    HORSEBACK_RIDING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_HORSEBACK_RIDING, googleFitCode = GoogleFitConsts.ACTIVITY_HORSEBACK_RIDING),
    JUMP_ROPE(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_ROPE_SKIPPING, googleFitCode = GoogleFitConsts.ACTIVITY_JUMP_ROPE),
    KAYAKING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_KAYAKING, googleFitCode = GoogleFitConsts.ACTIVITY_KAYAKING),
    /**
     * Declared before UNKNOWN, so getByPluginCode(PLUGIN_ACTIVITY_UNKNOWN) stops here and yields
     * ACTIVITY_OTHER. That is the same result ActivityData gives for a plugin code with no entry
     * at all.
     */
    OTHER(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_UNKNOWN, googleFitCode = GoogleFitConsts.ACTIVITY_OTHER),
    POLO(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_POLO, googleFitCode = GoogleFitConsts.ACTIVITY_POLO),
    RACQUETBALL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_RACQUETBALL, googleFitCode = GoogleFitConsts.ACTIVITY_RACQUETBALL),
    ROCK_CLIMBING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_ROCK_CLIMBING, googleFitCode = GoogleFitConsts.ACTIVITY_ROCK_CLIMBING),
    ROWING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_ROWING, googleFitCode = GoogleFitConsts.ACTIVITY_ROWING),
    ROWING_MACHINE(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_ROWING_MACHINE, googleFitCode = GoogleFitConsts.ACTIVITY_ROWING_MACHINE),
    /**
     * RUNNING pairs with PLUGIN_ACTIVITY_OUTDOOR_RUN, and jogging keeps its own plugin code on the
     * next entry.
     */
    RUNNING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_OUTDOOR_RUN, googleFitCode = GoogleFitConsts.ACTIVITY_RUNNING),
    RUNNING_JOGGING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_JOGGING, googleFitCode = GoogleFitConsts.ACTIVITY_RUNNING_JOGGING),
    SAILING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SAILING, googleFitCode = GoogleFitConsts.ACTIVITY_SAILING),
    SKATEBOARDING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SKATEBOARDING, googleFitCode = GoogleFitConsts.ACTIVITY_SKATEBOARDING),
    SKATING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SKATING, googleFitCode = GoogleFitConsts.ACTIVITY_SKATING),
    SKIING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SKI, googleFitCode = GoogleFitConsts.ACTIVITY_SKIING),
    SOFTBALL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SOFTBALL, googleFitCode = GoogleFitConsts.ACTIVITY_SOFTBALL),
    SQUASH(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SQUASH, googleFitCode = GoogleFitConsts.ACTIVITY_SQUASH),
    SURFING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SURFING, googleFitCode = GoogleFitConsts.ACTIVITY_SURFING),
    SWIMMING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_SWIM, googleFitCode = GoogleFitConsts.ACTIVITY_SWIMMING),
    TABLE_TENNIS(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_TABLE_TENNIS, googleFitCode = GoogleFitConsts.ACTIVITY_TABLE_TENNIS),
    TENNIS(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_TENNIS, googleFitCode = GoogleFitConsts.ACTIVITY_TENNIS),
    TREADMILL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_TREADMILL, googleFitCode = GoogleFitConsts.ACTIVITY_TREADMILL),
    /**
     * getByPluginCode stops at OTHER before reaching this entry, so ACTIVITY_UNKNOWN goes to
     * PLUGIN_ACTIVITY_UNKNOWN and comes back as ACTIVITY_OTHER.
     */
    UNKNOWN(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_UNKNOWN, googleFitCode = GoogleFitConsts.ACTIVITY_UNKNOWN),
    VOLLEYBALL(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_VOLLEYBALL, googleFitCode = GoogleFitConsts.ACTIVITY_VOLLEYBALL),
    /**
     * Shares VOLLEYBALL's plugin code. ACTIVITY_VOLLEYBALL_INDOOR maps to
     * PLUGIN_ACTIVITY_VOLLEYBALL, which resolves back to VOLLEYBALL and so to ACTIVITY_VOLLEYBALL,
     * and the indoor distinction is lost.
     */
    VOLLEYBALL_INDOOR(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_VOLLEYBALL, googleFitCode = GoogleFitConsts.ACTIVITY_VOLLEYBALL_INDOOR),
    WALKING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_WALK, googleFitCode = GoogleFitConsts.ACTIVITY_WALKING),
    WATER_POLO(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_WATER_POLO, googleFitCode = GoogleFitConsts.ACTIVITY_WATER_POLO),
    WINDSURFING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_WINDSURFING, googleFitCode = GoogleFitConsts.ACTIVITY_WINDSURFING),
    /**
     * The entries before this one run alphabetically and the rest are appended; order matters only
     * where codes are shared.
     */
    CROSSFIT(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_CROSSFIT, googleFitCode = GoogleFitConsts.ACTIVITY_CROSSFIT),
    STRENGTH_TRAINING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_STRENGTH_TRAINING, googleFitCode = GoogleFitConsts.ACTIVITY_STRENGTH_TRAINING),
    STAIR_CLIMBING(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_STAIR_CLIMBING, googleFitCode = GoogleFitConsts.ACTIVITY_STAIR_CLIMBING),
    PILATES(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_PILATES, googleFitCode = GoogleFitConsts.ACTIVITY_PILATES),
    YOGA(pluginCode = GoogleFitConsts.PLUGIN_ACTIVITY_YOGA, googleFitCode = GoogleFitConsts.ACTIVITY_YOGA);

    companion object {

        /**
         * Linear scan over values(), which builds a fresh array on each call; it returns the first
         * entry whose pluginCode matches.
         */
        fun getByPluginCode(pluginCode: Int): ActivityType? {
            // The return inside forEach exits the whole function at the first hit, so later
            // entries with the same code are never seen.
            values().forEach {
                if (it.pluginCode == pluginCode) {
                    return it
                }
            }
            // Null tells callers no entry matched; ActivityData then falls back to ACTIVITY_OTHER.
            return null
        }

        /**
         * Same first-match scan, on googleFitCode; if two entries shared a Google Fit code, the
         * earlier one would win.
         */
        fun getByGoogleFitCode(googleFitCode: Int): ActivityType? {
            values().forEach {
                if (it.googleFitCode == googleFitCode) {
                    return it
                }
            }
            // No entry matched, so ActivityData falls back to PLUGIN_ACTIVITY_UNKNOWN.
            return null
        }
    }

}
