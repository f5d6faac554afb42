package fr.talvavio.extradrive.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Outcome of a billing call: the billing library's response code and debug message.
 */
public class BillingResult {
    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
