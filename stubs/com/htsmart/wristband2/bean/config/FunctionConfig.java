// Stand-in for the htsmart wristband SDK (a device SDK, not served): the function flags (hand,
// hour system, units).
package com.htsmart.wristband2.bean.config;

public class FunctionConfig extends FlagConfig {
}
