package fr.talvavio.extradrive.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing over the Play Billing Library: set-up, owned purchases and consumption.
 * Purchases count only once paid and signed with the app's public key.
 */
public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final BillingClient client;
    private final String base64Key;

    public BillingHelper(Context context, String base64Key) {
        this.base64Key = base64Key;
        // The app starts no purchase flow, so purchase updates have no one to go to.
        client = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
                                           List<com.android.billingclient.api.Purchase> purchases) {
            }
        }).enablePendingPurchases().build();
    }

    private static BillingResult result(com.android.billingclient.api.BillingResult result) {
        return new BillingResult(result.getResponseCode(), result.getDebugMessage());
    }

    public void startSetup(final SetupFinishedListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                listener.onSetupFinished(result(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onSetupFinished(new BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                        "Billing service disconnected."));
            }
        });
    }

    // The billing library runs purchase flows in its own activity.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result,
                                                 List<com.android.billingclient.api.Purchase> purchases) {
                Inventory inventory = new Inventory();
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                            && isSigned(purchase)) {
                        for (String sku : purchase.getSkus()) {
                            inventory.purchases.put(sku, new Purchase(purchase));
                        }
                    }
                }
                listener.onQueryInventoryFinished(result(result), inventory);
            }
        });
    }

    private boolean isSigned(com.android.billingclient.api.Purchase purchase) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchase.getPurchaseToken()).build();
        client.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
                listener.onConsumeFinished(purchase, result(result));
            }
        });
    }

    public void dispose() {
        client.endConnection();
    }
}
