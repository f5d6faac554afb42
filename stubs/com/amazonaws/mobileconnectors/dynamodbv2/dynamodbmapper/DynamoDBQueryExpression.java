// Stand-in for the AWS SDK's DynamoDBQueryExpression (DynamoDB can't be reached here): a query by hash key.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

public class DynamoDBQueryExpression {

    Object hashKeyValues;
    Integer limit;

    /** The object whose hash key value the items must have. */
    public DynamoDBQueryExpression withHashKeyValues(Object hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression withConsistentRead(boolean consistentRead) {
        // Reads of the table file are always consistent.
        return this;
    }

    public DynamoDBQueryExpression withLimit(int limit) {
        this.limit = limit;
        return this;
    }
}
