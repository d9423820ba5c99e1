// Stand-in for play-services-fitness (not served): the fields of the health data types.
package com.google.android.gms.fitness.data;

public final class HealthFields {
    public static final Field FIELD_BODY_TEMPERATURE = new Field("body_temperature", Field.FORMAT_FLOAT);
    public static final Field FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION =
            new Field("body_temperature_measurement_location", Field.FORMAT_INT32);
    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation", Field.FORMAT_FLOAT);
    public static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE =
            new Field("supplemental_oxygen_flow_rate", Field.FORMAT_FLOAT);

    private HealthFields() {
    }
}
