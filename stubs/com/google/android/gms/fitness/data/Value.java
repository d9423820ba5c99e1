// Stand-in for play-services-fitness (not served): the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    /** Activity names by activity code (an empty name: no activity has that code). */
    private static final String[] ACTIVITIES = (
            "in_vehicle,biking,,still,unknown,tilting,,walking,running,aerobics,badminton,bas"
            + "eball,basketball,biathlon,biking_hand,biking_mountain,biking_road,biking_spinnin"
            + "g,biking_stationary,biking_utility,boxing,calisthenics,circuit_training,cricket,"
            + "dancing,elliptical,fencing,football_american,football_australian,football_soccer"
            + ",frisbee_disc,gardening,golf,gymnastics,handball,hiking,hockey,horseback_riding,"
            + "housework,jump_rope,kayaking,kettlebell_training,kickboxing,kitesurfing,martial_"
            + "arts,meditation,mixed_martial_arts,p90x,paragliding,pilates,polo,racquetball,roc"
            + "k_climbing,rowing,rowing_machine,rugby,running_jogging,running_sand,running_trea"
            + "dmill,sailing,scuba_diving,skateboarding,skating,skating_cross,skating_inline,sk"
            + "iing,skiing_back_country,skiing_cross_country,skiing_downhill,skiing_kite,skiing"
            + "_roller,sledding,,snowboarding,snowmobile,snowshoeing,squash,stair_climbing,stai"
            + "r_climbing_machine,standup_paddleboarding,strength_training,surfing,swimming,swi"
            + "mming_pool,swimming_open_water,table_tennis,team_sports,tennis,treadmill,volleyb"
            + "all,volleyball_beach,volleyball_indoor,wakeboarding,walking_fitness,walking_nord"
            + "ic,walking_treadmill,water_polo,weightlifting,wheelchair,windsurfing,yoga,zumba,"
            + "diving,ergometer,ice_skating,skating_indoor,curling,,other,,,,,crossfit,high_int"
            + "ensity_interval_training,interval_training,walking_stroller,elevator,escalator,a"
            + "rchery,softball,,guided_breathing").split(",", -1);

    private final int format;
    private boolean set;
    private int intValue;
    private float floatValue;
    private String stringValue;

    Value(int format) {
        this.format = format;
    }

    void setInt(int value) {
        check(Field.FORMAT_INT32);
        intValue = value;
        set = true;
    }

    void setFloat(float value) {
        check(Field.FORMAT_FLOAT);
        floatValue = value;
        set = true;
    }

    void setString(String value) {
        check(Field.FORMAT_STRING);
        stringValue = value;
        set = true;
    }

    private void check(int wanted) {
        if (format != wanted) throw new IllegalStateException("Value is not in format " + wanted);
    }

    public int asInt() {
        check(Field.FORMAT_INT32);
        return intValue;
    }

    public float asFloat() {
        check(Field.FORMAT_FLOAT);
        return floatValue;
    }

    public String asString() {
        check(Field.FORMAT_STRING);
        return stringValue;
    }

    /** The name of the activity whose code this value holds. */
    public String asActivity() {
        int code = asInt();
        return code >= 0 && code < ACTIVITIES.length && !ACTIVITIES[code].isEmpty() ? ACTIVITIES[code] : "unknown";
    }

    @Override
    public String toString() {
        if (!set) return "unset";
        switch (format) {
            case Field.FORMAT_INT32: return Integer.toString(intValue);
            case Field.FORMAT_FLOAT: return Float.toString(floatValue);
            default: return stringValue;
        }
    }
}
