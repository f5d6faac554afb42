// Stand-in for the AWS SDK's Pinpoint NotificationClient (Pinpoint can't be reached here): a campaign push is
// recorded as a received event.
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import android.os.Bundle;

import com.amazonaws.mobileconnectors.pinpoint.AnalyticsClient;

import java.util.HashMap;
import java.util.Map;

public class NotificationClient {

    public enum CampaignPushResult {
        NOT_HANDLED,
        SILENT,
        POSTED_NOTIFICATION,
        APP_IN_FOREGROUND
    }

    private final AnalyticsClient analyticsClient;

    public NotificationClient(AnalyticsClient analyticsClient) {
        this.analyticsClient = analyticsClient;
    }

    public CampaignPushResult handleGCMCampaignPush(String from, Bundle data, Class<?> serviceClass) {
        String campaignId = data.getString("pinpoint.campaign.campaign_id");
        if (campaignId == null) {
            return CampaignPushResult.NOT_HANDLED;
        }
        Map<String, String> attributes = new HashMap<>();
        attributes.put("campaign_id", campaignId);
        attributes.put("from", from);
        analyticsClient.recordEvent("_campaign.received", attributes);
        // No notification is posted and APP_IN_FOREGROUND is never returned here, while the SDK
        // shows the notification itself; serviceClass is ignored.
        return "1".equals(data.getString("pinpoint.notification.silentPush"))
                ? CampaignPushResult.SILENT : CampaignPushResult.POSTED_NOTIFICATION;
    }
}
