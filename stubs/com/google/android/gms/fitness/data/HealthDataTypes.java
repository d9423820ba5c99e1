// Stand-in for play-services-fitness (not served): the health data types.
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("com.google.body.temperature",
            "body_temperature", HealthFields.FIELD_BODY_TEMPERATURE,
            HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION);
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation",
            "oxygen_saturation", HealthFields.FIELD_OXYGEN_SATURATION,
            HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE);

    private HealthDataTypes() {
    }
}
