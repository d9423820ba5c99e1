// Stand-in for the QN scale SDK (a device SDK): which values a scale shows (defaults only).
package com.qn.device.out;

public class QNIndicateConfig {
}
