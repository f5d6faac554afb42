package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobilehelper.auth.IdentityManager;

/**
 * The one client of the app's AWS services: identity, the scores table and analytics.
 */
public class AWSMobileClient {

    private static AWSMobileClient instance;

    private final IdentityManager identityManager;
    private final DynamoDBMapper dynamoDBMapper;
    private final PinpointManager pinpointManager;

    private AWSMobileClient(final Context context) {
        identityManager = new IdentityManager(new CognitoCachingCredentialsProvider(context,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID, AWSConfiguration.AMAZON_COGNITO_REGION));
        dynamoDBMapper = new DynamoDBMapper();
        pinpointManager = new PinpointManager();
    }

    /** Makes the client on the first call; start-up calls it from a worker thread. */
    public static synchronized void initializeMobileClientIfNecessary(final Context context) {
        if (instance == null) {
            instance = new AWSMobileClient(context.getApplicationContext());
        }
    }

    public static synchronized AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public DynamoDBMapper getDynamoDBMapper() {
        return dynamoDBMapper;
    }

    public PinpointManager getPinpointManager() {
        return pinpointManager;
    }
}
