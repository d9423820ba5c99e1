/*
 * Defines two separate integer code sets for activity types: PLUGIN_ACTIVITY_* values for the
 * plugin's own scheme, and ACTIVITY_* values under the Google Fit heading. Both sets live as
 * compile-time constants in one companion object, so no instance or state is involved. Many names
 * appear in both sets with different numbers, and some numbers appear in both sets with unrelated
 * names. A code therefore has to be translated by an explicit mapping and never passed from one
 * set to the other as is.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * Holds nothing but companion constants, so callers read them as GoogleFitConsts.NAME. Kotlin
 * inlines const val values at each use site, so changing a number takes effect only where the
 * calling code is recompiled.
 */
class GoogleFitConsts {
    companion object {
      /**
       * Across this plugin set, 1 is used for unknown and each integer from 11 through 86 is used
       * exactly once, though declaration order does not follow the numbers. A new plugin code must
       * therefore be 87 or higher, or fall in 2 to 10, to avoid a clash.
       */
      const val PLUGIN_ACTIVITY_UNKNOWN = 1
      const val PLUGIN_ACTIVITY_WALK = 11
      const val PLUGIN_ACTIVITY_CYCLING = 12
      const val PLUGIN_ACTIVITY_OUTDOOR_RUN = 13
      const val PLUGIN_ACTIVITY_INDOOR_RUN = 14
      const val PLUGIN_ACTIVITY_CLIMB = 15
      const val PLUGIN_ACTIVITY_BASKETBALL = 16
      const val PLUGIN_ACTIVITY_SWIM = 17
      const val PLUGIN_ACTIVITY_BADMINTON = 18
      const val PLUGIN_ACTIVITY_FOOTBALL = 19
      const val PLUGIN_ACTIVITY_ELLIPTICAL_TRAINER = 20
      /**
       * The numbers jump from 20 to 23 here; 21 is declared near the end as YOGA and 22 further
       * down as TABLE_TENNIS.
       */
      const val PLUGIN_ACTIVITY_ROPE_SKIPPING = 23
      const val PLUGIN_ACTIVITY_SIT_UPS = 24
      const val PLUGIN_ACTIVITY_PUSH_UPS = 25
      const val PLUGIN_ACTIVITY_PULL_UPS = 27
      /**
       * The next five lines run 33, 32, 31, 29, 30, so finding a free number means checking
       * values, not position.
       */
      const val PLUGIN_ACTIVITY_SKATING = 33
      const val PLUGIN_ACTIVITY_SKI = 32
      const val PLUGIN_ACTIVITY_TENNIS = 31
      const val PLUGIN_ACTIVITY_VOLLEYBALL = 29
      const val PLUGIN_ACTIVITY_BOWLING = 30
      const val PLUGIN_ACTIVITY_DANCE = 36
      const val PLUGIN_ACTIVITY_PLANK_SUPPORT = 37
      const val PLUGIN_ACTIVITY_SHUTTLECOCK = 38
      const val PLUGIN_ACTIVITY_BALL_GAMES = 39
      const val PLUGIN_ACTIVITY_STRIDE_WALKING = 40
      const val PLUGIN_ACTIVITY_KAYAKING = 41
      const val PLUGIN_ACTIVITY_TREADMILL = 42
      const val PLUGIN_ACTIVITY_INDOOR_BICYCLE = 43
      const val PLUGIN_ACTIVITY_HIIT = 45
      const val PLUGIN_ACTIVITY_WINDSURFING = 46
      const val PLUGIN_ACTIVITY_BOXING = 47
      const val PLUGIN_ACTIVITY_BIKING = 48
      const val PLUGIN_ACTIVITY_CANOEING = 49
      const val PLUGIN_ACTIVITY_CIRCULAR_TRAINING = 50
      const val PLUGIN_ACTIVITY_CRICKET = 51
      const val PLUGIN_ACTIVITY_FISHING = 52
      const val PLUGIN_ACTIVITY_FRISBEE = 53
      const val PLUGIN_ACTIVITY_GOLF = 54
      const val PLUGIN_ACTIVITY_GYMNASTIC = 55
      const val PLUGIN_ACTIVITY_HIKING = 56
      const val PLUGIN_ACTIVITY_HORSEBACK_RIDING = 57
      const val PLUGIN_ACTIVITY_JET_SKIING = 58
      const val PLUGIN_ACTIVITY_JOG_WALK_COMBINATION = 59
      const val PLUGIN_ACTIVITY_JOGGING = 60
      const val PLUGIN_ACTIVITY_JUGGLING = 61
      const val PLUGIN_ACTIVITY_KICKBALL = 62
      const val PLUGIN_ACTIVITY_LACROSSE = 63
      const val PLUGIN_ACTIVITY_PADDLE_BOARDING = 64
      const val PLUGIN_ACTIVITY_PLANTING = 65
      const val PLUGIN_ACTIVITY_POLO = 66
      const val PLUGIN_ACTIVITY_RACQUETBALL = 67
      const val PLUGIN_ACTIVITY_ROLLERBLADING = 68
      const val PLUGIN_ACTIVITY_ROWING = 69
      const val PLUGIN_ACTIVITY_SAILING = 70
      const val PLUGIN_ACTIVITY_SKATEBOARDING = 71
      const val PLUGIN_ACTIVITY_SOCCER = 72
      const val PLUGIN_ACTIVITY_SOFTBALL = 73
      const val PLUGIN_ACTIVITY_SQUASH = 74
      const val PLUGIN_ACTIVITY_SURFING = 75
      /**
       * This 22 sits among the 70s, so a scan of nearby lines for the next free number would miss
       * it.
       */
      const val PLUGIN_ACTIVITY_TABLE_TENNIS = 22
      const val PLUGIN_ACTIVITY_TAI_CHI = 76
      const val PLUGIN_ACTIVITY_UNICYCLING = 77
      const val PLUGIN_ACTIVITY_WATER_AEROBICS = 78
      const val PLUGIN_ACTIVITY_WATER_POLO = 79
      const val PLUGIN_ACTIVITY_WHITEWATER_RAFTING = 80
      const val PLUGIN_ACTIVITY_STRENGTH_TRAINING = 81
      const val PLUGIN_ACTIVITY_CROSSFIT = 82
      const val PLUGIN_ACTIVITY_STAIR_CLIMBING = 83
      const val PLUGIN_ACTIVITY_COOLDOWN = 84
      const val PLUGIN_ACTIVITY_CORE_TRAINING = 85
      const val PLUGIN_ACTIVITY_PILATES = 86
      /**
       * These last six values (34, 44, 26, 35, 21, 28) fill the gaps left in the run above, which
       * completes the 11 to 86 range.
       */
      const val PLUGIN_ACTIVITY_ROCK_CLIMBING = 34
      const val PLUGIN_ACTIVITY_ROWING_MACHINE = 44
      const val PLUGIN_ACTIVITY_MOUNTAINEERING = 26
      const val PLUGIN_ACTIVITY_FITNESS = 35
      const val PLUGIN_ACTIVITY_YOGA = 21
      const val PLUGIN_ACTIVITY_AEROBICS = 28

      // Google Fit Activity Codes
      const val ACTIVITY_IN_VEHICLE = 0
      /**
       * This 1 equals PLUGIN_ACTIVITY_UNKNOWN. If a plugin code reached code expecting this set
       * untranslated, a plugin "unknown" (1) would read as biking, while the unknown code here is
       * 4.
       */
      const val ACTIVITY_BIKING = 1
      /**
       * No constant in this set is 2 or 6, so those numbers have no name here.
       */
      const val ACTIVITY_STILL = 3
      const val ACTIVITY_UNKNOWN = 4
      const val ACTIVITY_TILTING = 5
      const val ACTIVITY_WALKING = 7
      const val ACTIVITY_RUNNING = 8
      /**
       * The same name carries a different number in each set: aerobics is 9 here and 28 in the
       * plugin set, and yoga is 100 here and 21 in the plugin set.
       */
      const val ACTIVITY_AEROBICS = 9
      const val ACTIVITY_BADMINTON = 10
      const val ACTIVITY_BASEBALL = 11
      /**
       * The number 12 means basketball here, while 12 means cycling in the plugin set. Likewise 17
       * is stationary-spinning biking here but swimming in the plugin set.
       */
      const val ACTIVITY_BASKETBALL = 12
      const val ACTIVITY_BIATHLON = 13
      const val ACTIVITY_BIKING_HAND = 14
      const val ACTIVITY_BIKING_MOUNTAIN = 15
      const val ACTIVITY_BIKING_ROAD = 16
      const val ACTIVITY_BIKING_SPINNING = 17
      const val ACTIVITY_BIKING_STATIONARY = 18
      const val ACTIVITY_BIKING_UTILITY = 19
      const val ACTIVITY_BOXING = 20
      const val ACTIVITY_CALISTHENICS = 21
      const val ACTIVITY_CIRCUIT_TRAINING = 22
      const val ACTIVITY_CRICKET = 23
      const val ACTIVITY_DANCING = 24
      const val ACTIVITY_ELLIPTICAL = 25
      const val ACTIVITY_FENCING = 26
      const val ACTIVITY_FOOTBALL_AMERICAN = 27
      const val ACTIVITY_FOOTBALL_AUSTRALIAN = 28
      const val ACTIVITY_FOOTBALL_SOCCER = 29
      const val ACTIVITY_FRISBEE_DISC = 30
      const val ACTIVITY_GARDENING = 31
      const val ACTIVITY_GOLF = 32
      const val ACTIVITY_GYMNASTICS = 33
      const val ACTIVITY_HANDBALL = 34
      const val ACTIVITY_HIKING = 35
      const val ACTIVITY_HOCKEY = 36
      const val ACTIVITY_HORSEBACK_RIDING = 37
      const val ACTIVITY_HOUSEWORK = 38
      const val ACTIVITY_JUMP_ROPE = 39
      const val ACTIVITY_KAYAKING = 40
      const val ACTIVITY_KETTLEBELL_TRAINING = 41
      const val ACTIVITY_KICKBOXING = 42
      const val ACTIVITY_KITESURFING = 43
      const val ACTIVITY_MARTIAL_ARTS = 44
      const val ACTIVITY_MEDITATION = 45
      const val ACTIVITY_MIXED_MARTIAL_ARTS = 46
      const val ACTIVITY_P90X = 47
      const val ACTIVITY_PARAGLIDING = 48
      const val ACTIVITY_PILATES = 49
      const val ACTIVITY_POLO = 50
      const val ACTIVITY_RACQUETBALL = 51
      const val ACTIVITY_ROCK_CLIMBING = 52
      const val ACTIVITY_ROWING = 53
      const val ACTIVITY_ROWING_MACHINE = 54
      const val ACTIVITY_RUGBY = 55
      const val ACTIVITY_RUNNING_JOGGING = 56
      const val ACTIVITY_RUNNING_SAND = 57
      const val ACTIVITY_RUNNING_TREADMILL = 58
      const val ACTIVITY_SAILING = 59
      const val ACTIVITY_SCUBA_DIVING = 60
      const val ACTIVITY_SKATEBOARDING = 61
      const val ACTIVITY_SKATING = 62
      const val ACTIVITY_SKATING_CROSS = 63
      /**
       * This value of 105 is declared among the 60s; the surrounding skating entries run 62, 63,
       * 64.
       */
      const val ACTIVITY_SKATING_INDOOR = 105
      const val ACTIVITY_SKATING_INLINE = 64
      const val ACTIVITY_SKIING = 65
      const val ACTIVITY_SKIING_BACK_COUNTRY = 66
      const val ACTIVITY_SKIING_CROSS_COUNTRY = 67
      const val ACTIVITY_SKIING_DOWNHILL = 68
      const val ACTIVITY_SKIING_KITE = 69
      const val ACTIVITY_SKIING_ROLLER = 70
      /**
       * From here the run skips 72 and resumes at 73, so there is no constant for 72.
       */
      const val ACTIVITY_SLEDDING = 71
      const val ACTIVITY_SNOWBOARDING = 73
      const val ACTIVITY_SNOWMOBILE = 74
      const val ACTIVITY_SNOWSHOEING = 75
      const val ACTIVITY_SQUASH = 76
      const val ACTIVITY_STAIR_CLIMBING = 77
      const val ACTIVITY_STAIR_CLIMBING_MACHINE = 78
      const val ACTIVITY_STANDUP_PADDLEBOARDING = 79
      const val ACTIVITY_STRENGTH_TRAINING = 80
      const val ACTIVITY_SURFING = 81
      const val ACTIVITY_SWIMMING = 82
      const val ACTIVITY_SWIMMING_POOL = 83
      const val ACTIVITY_SWIMMING_OPEN_WATER = 84
      const val ACTIVITY_TABLE_TENNIS = 85
      const val ACTIVITY_TEAM_SPORTS = 86
      const val ACTIVITY_TENNIS = 87
      const val ACTIVITY_TREADMILL = 88
      const val ACTIVITY_VOLLEYBALL = 89
      const val ACTIVITY_VOLLEYBALL_BEACH = 90
      const val ACTIVITY_VOLLEYBALL_INDOOR = 91
      const val ACTIVITY_WAKEBOARDING = 92
      const val ACTIVITY_WALKING_FITNESS = 93
      const val ACTIVITY_WALKING_NORDIC = 94
      const val ACTIVITY_WALKING_TREADMILL = 95
      const val ACTIVITY_WATER_POLO = 96
      const val ACTIVITY_WEIGHTLIFTING = 97
      const val ACTIVITY_WHEELCHAIR = 98
      const val ACTIVITY_WINDSURFING = 99
      const val ACTIVITY_YOGA = 100
      const val ACTIVITY_ZUMBA = 101
      const val ACTIVITY_DIVING = 102
      const val ACTIVITY_ERGOMETER = 103
      const val ACTIVITY_ICE_SKATING = 104
      /**
       * The values past 104 are declared out of order (114, 115 … 113, 119, 106, 120, 122). No
       * constant is defined for 107, 109 to 112 or 121.
       */
      const val ACTIVITY_HIGH_INTENSITY_INTERVAL_TRAINING = 114
      const val ACTIVITY_INTERVAL_TRAINING = 115
      const val ACTIVITY_WALKING_STROLLER = 116
      const val ACTIVITY_ELEVATOR = 117
      const val ACTIVITY_ESCALATOR = 118
      const val ACTIVITY_CROSSFIT = 113
      const val ACTIVITY_ARCHERY = 119
      const val ACTIVITY_CURLING = 106
      const val ACTIVITY_SOFTBALL = 120
      const val ACTIVITY_GUIDED_BREATHING = 122

      /**
       * Kept apart from the run above. This 108 is the only value between 106 and 113 that this
       * set defines.
       */
      const val ACTIVITY_OTHER = 108

    }
}
