// Stand-in for the QN scale SDK (a device SDK): the QN config server, which can't be had: it always refuses.
package com.qn.device.utils;

import java.io.IOException;

public class HttpClient {
    public static String requestConfig(String appId) throws IOException {
        throw new IOException("the config server refuses app id " + appId);
    }
}
