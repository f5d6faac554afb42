// Stand-in for the AWS SDK's PinpointManager (Pinpoint can't be reached here): the app's analytics, sessions and
// campaign pushes.
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;

/**
 * Built with no configuration here, unlike the SDK's, which takes a PinpointConfiguration.
 */
public class PinpointManager {

    private final AnalyticsClient analyticsClient = new AnalyticsClient();
    private final SessionClient sessionClient = new SessionClient(analyticsClient);
    private final NotificationClient notificationClient = new NotificationClient(analyticsClient);

    public AnalyticsClient getAnalyticsClient() {
        return analyticsClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public NotificationClient getNotificationClient() {
        return notificationClient;
    }
}
