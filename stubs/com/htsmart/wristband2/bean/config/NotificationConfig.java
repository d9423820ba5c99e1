// Stand-in for the htsmart wristband SDK (a device SDK, not served): which notification types the
// wristband shows, one flag each.
package com.htsmart.wristband2.bean.config;

public class NotificationConfig extends FlagConfig {
}
