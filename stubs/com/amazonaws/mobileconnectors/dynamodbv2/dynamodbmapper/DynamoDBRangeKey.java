// Stand-in for the AWS SDK's DynamoDB mapper annotation DynamoDBRangeKey (DynamoDB can't be reached here): marks the getter of the range key.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBRangeKey {
    /**
     * Required here; the SDK defaults it to empty.
     */
    String attributeName();
}
