// Stand-in for the AWS SDK's TransferObserver (S3 can't be reached here): hands the outcome of a transfer to its
// listener on the main looper.
package com.amazonaws.mobileconnectors.s3.transferutility;

import com.amazonaws.standin.StandInFolder;

public class TransferObserver {

    private final int id;
    private final Exception error;

    TransferObserver(int id, Exception error) {
        this.id = id;
        this.error = error;
    }

    /**
     * onProgressChanged is never called here, unlike the SDK, which reports bytes as they go.
     */
    public void setTransferListener(final TransferListener listener) {
        StandInFolder.onMain(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onStateChanged(id, TransferState.COMPLETED);
                } else {
                    listener.onError(id, error);
                    listener.onStateChanged(id, TransferState.FAILED);
                }
            }
        });
    }
}
