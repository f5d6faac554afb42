package fr.talvavio.extradrive.billing;

/**
 * A purchase owned by the user, as the billing library reports it.
 */
public class Purchase {
    final com.android.billingclient.api.Purchase purchase;

    Purchase(com.android.billingclient.api.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.getSkus().get(0);
    }
}
