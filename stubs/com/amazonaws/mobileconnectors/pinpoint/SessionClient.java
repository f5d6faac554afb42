// Stand-in for the AWS SDK's Pinpoint session client (Pinpoint can't be reached here): records session events.
package com.amazonaws.mobileconnectors.pinpoint;

import java.util.Collections;

public class SessionClient {

    private final AnalyticsClient analyticsClient;

    SessionClient(AnalyticsClient analyticsClient) {
        this.analyticsClient = analyticsClient;
    }

    public void startSession() {
        analyticsClient.recordEvent("_session.start", Collections.<String, String>emptyMap());
    }

    public void stopSession() {
        analyticsClient.recordEvent("_session.stop", Collections.<String, String>emptyMap());
    }
}
