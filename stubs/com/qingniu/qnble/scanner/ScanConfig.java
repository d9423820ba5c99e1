// Stand-in for the QN scale SDK's BLE layer (a device SDK): scan settings (defaults only).
package com.qingniu.qnble.scanner;

public class ScanConfig {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public ScanConfig build() {
            return new ScanConfig();
        }
    }
}
