// Stand-in for the in-app billing service (the app store), which can't be reached here. It answers
// unpaid: nothing is owned until a purchase result of RESULT_OK reaches handleActivityResult.
package uk.co.garsalix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

    /** What is bought stays owned for the life of the process, as a store remembers it. */
    private static final Set<String> owned = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean busy = false;
    private int purchaseRequestCode;
    private String purchaseSku;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws AsyncInProgressException {
        begin();
        final Inventory inventory = new Inventory(new HashSet<String>(owned));
        handler.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener,
                                   String extraData) throws AsyncInProgressException {
        begin();
        purchaseSku = sku;
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // the store's purchase screen; its result comes back through handleActivityResult
        activity.startActivityForResult(new Intent("uk.co.garsalix.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        busy = false;
        if (resultCode == Activity.RESULT_OK) {
            owned.add(purchaseSku);
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase successful"), new Purchase(purchaseSku));
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "Purchase cancelled"), null);
        }
        return true;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        purchaseListener = null;
    }

    private void begin() throws AsyncInProgressException {
        if (busy) {
            throw new AsyncInProgressException("Another billing operation is in progress");
        }
        busy = true;
    }
}
