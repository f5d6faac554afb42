// Stand-in for the AWS SDK's AmazonS3Client (S3 can't be reached here): the client TransferUtility uploads through.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        // Requests are not signed here: the bucket is a folder of the stand-in folder.
    }
}
