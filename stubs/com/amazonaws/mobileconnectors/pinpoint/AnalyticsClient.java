// Stand-in for the AWS SDK's Pinpoint analytics client (Pinpoint can't be reached here): keeps the recorded events
// and submits them by appending them to pinpoint/events.txt in the stand-in folder, one JSON line each.
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.standin.StandInFolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsClient {

    private final List<String> events = new ArrayList<>();

    /**
     * Takes a type and attributes here, while the SDK records an AnalyticsEvent made by
     * createEvent.
     */
    public synchronized void recordEvent(String eventType, Map<String, String> attributes) {
        Map<String, Object> event = new LinkedHashMap<String, Object>(attributes);
        event.put("eventType", eventType);
        event.put("timestamp", System.currentTimeMillis());
        events.add(new JSONObject(event).toString());
    }

    public synchronized void submitEvents() {
        for (String event : events) {
            StandInFolder.append("pinpoint/events.txt", event);
        }
        events.clear();
    }
}
