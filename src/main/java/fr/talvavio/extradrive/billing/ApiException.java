/*
 * Wraps a BillingResult in a checked exception whose message is that result's getMessage(). The
 * int-and-string constructors build the BillingResult first, and getError hands the original
 * object back to callers.
 */
package fr.talvavio.extradrive.billing;

public class ApiException extends Exception {
    BillingResult error;

    public ApiException(BillingResult error) {
        this(error, null);
    }

    public ApiException(BillingResult error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public ApiException(int responseCode, String debugMessage) {
        this(new BillingResult(responseCode, debugMessage));
    }

    public ApiException(int responseCode, String debugMessage, Exception e) {
        this(new BillingResult(responseCode, debugMessage), e);
    }

    public BillingResult getError() {
        return error;
    }
}
