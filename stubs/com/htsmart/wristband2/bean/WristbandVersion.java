// Stand-in for the htsmart wristband SDK (a device SDK, not served): the firmware version the
// wristband reports.
package com.htsmart.wristband2.bean;

public class WristbandVersion {
    private String project = "";
    private String hardware = "";
    private String patch = "";
    private String flash = "";
    private String app = "";
    private String serial = "";
    private String extension = "";
    private boolean extStepExtra;
    private boolean weatherEnabled;

    public String getProject() { return project; }
    public String getHardware() { return hardware; }
    public String getPatch() { return patch; }
    public String getFlash() { return flash; }
    public String getApp() { return app; }
    public String getSerial() { return serial; }
    public String getExtension() { return extension; }
    public boolean isExtStepExtra() { return extStepExtra; }
    public boolean isWeatherEnabled() { return weatherEnabled; }
}
