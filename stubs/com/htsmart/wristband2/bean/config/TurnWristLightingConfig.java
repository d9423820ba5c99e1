// Stand-in for the htsmart wristband SDK (a device SDK, not served).
package com.htsmart.wristband2.bean.config;

public class TurnWristLightingConfig extends PeriodConfig {
}
