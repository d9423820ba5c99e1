// Stand-in for the QN scale SDK (a device SDK): reads a decrypted config file (JSON: appId, packageNames, fileVersion, checkType); null when it is none.
package com.qn.device.utils;

import com.qn.device.model.DecodedFileData;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDecoder {
    public static DecodedFileData decode(String content) {
        if (content == null) return null;
        try {
            JSONObject json = new JSONObject(content);
            return new DecodedFileData(json.getString("appId"), json.optString("packageNames", ""),
                    json.getInt("fileVersion"), json.optInt("checkType", 1));
        } catch (JSONException e) {
            return null;
        }
    }
}
