// Stand-in for the AWS SDK's Cognito code delivery details (the service can't be reached here): where a code was sent.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {

    private final String destination;
    private final String deliveryMedium;
    private final String attributeName;

    CognitoUserCodeDeliveryDetails(String destination, String deliveryMedium, String attributeName) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
        this.attributeName = attributeName;
    }

    public String getDestination() {
        return destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
