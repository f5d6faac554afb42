// Stand-in for the AWS SDK's Cognito device (the service can't be reached here): a phone the user signed in on,
// from its record under the user's "devices" in userpool.json.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import org.json.JSONObject;

import java.util.Date;

/**
 * Holds only the key and the last access date; the SDK's device also holds attributes.
 */
public class CognitoDevice {

    private final String deviceKey;
    private final JSONObject record;

    CognitoDevice(String deviceKey, JSONObject record) {
        this.deviceKey = deviceKey;
        this.record = record;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /** When the user last signed in on the device, null when the pool has no record of it. */
    public Date getLastAccessedDate() {
        return record == null ? null : new Date(record.optLong("lastAccess"));
    }
}
