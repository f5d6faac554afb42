package com.amazonaws.mobile;

import com.amazonaws.regions.Regions;

/**
 * The AWS settings of the app: the region of its Cognito pools and its identity pool.
 */
public class AWSConfiguration {
    public static final Regions AMAZON_COGNITO_REGION = Regions.EU_CENTRAL_1;
    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
}
