// Stand-in for the AWS SDK's TransferUtility (S3 can't be reached here): an upload copies the file to
// s3/<bucket>/<key> in the stand-in folder.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.standin.StandInFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger ids = new AtomicInteger();

    public TransferUtility(AmazonS3Client s3, Context context) {
    }

    /**
     * The copy is finished before this returns, while the SDK queues the upload and runs it in the
     * background.
     */
    public TransferObserver upload(String bucket, String key, File file) {
        File target = new File(StandInFolder.dir(), "s3/" + bucket + "/" + key);
        target.getParentFile().mkdirs();
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TransferObserver(ids.incrementAndGet(), null);
        } catch (IOException e) {
            return new TransferObserver(ids.incrementAndGet(), e);
        }
    }
}
