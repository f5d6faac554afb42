// Stand-in for the AWS SDK's TransferState (S3 can't be reached here): the states of a transfer the app tells apart.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Fewer states than the SDK's.
 */
public enum TransferState {
    WAITING,
    WAITING_FOR_NETWORK,
    COMPLETED,
    CANCELED,
    FAILED
}
