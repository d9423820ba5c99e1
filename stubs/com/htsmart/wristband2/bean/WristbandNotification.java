// Stand-in for the htsmart wristband SDK (a device SDK, not served): a notification sent to the
// wristband.
package com.htsmart.wristband2.bean;

public class WristbandNotification {
    private byte type;
    private String name;
    private String content;

    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; }
    public void setName(String name) { this.name = name; }
    public void setContent(String content) { this.content = content; }
}
