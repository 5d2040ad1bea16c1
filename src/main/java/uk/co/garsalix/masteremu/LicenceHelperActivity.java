/*
 * Runs a short-lived screen that sets up in-app billing, finds out whether the megadrive support
 * item is owned, and then either returns to the title screen or starts a purchase. onCreate builds
 * the helper with the key from buildLicenceKey and starts async setup. On success, the inventory
 * listener records ownership in static flags and reads the launching intent's "startingApp" and
 * "actionType" extras to choose the next step. Purchase results come back through
 * onActivityResult, which must pass them to the helper so the purchase listener runs. The static
 * flags outlive the activity, so isInventoryLoaded can be read after it finishes.
 */
package uk.co.garsalix.masteremu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import uk.co.garsalix.billing.BillingHelper;
import uk.co.garsalix.billing.BillingResult;
import uk.co.garsalix.billing.Inventory;
import uk.co.garsalix.billing.Purchase;

public class LicenceHelperActivity extends Activity {

    private BillingHelper billingHelper;
    /**
     * Static, so it is shared across instances. It becomes true only after a successful inventory
     * query and is never set back to false here.
     */
    private static boolean inventoryLoaded = false;
    /**
     * Written by the inventory query and by a successful purchase of the megadrive SKU.
     */
    private static boolean megadriveOwned = false;

    // key parts are each XORed with xorMask, then string reversed to obtain licence key
    private static final byte[] xorMask = new byte[49];
    private static final byte[] keyPart0 = new byte[49];
    private static final byte[] keyPart1 = new byte[49];
    private static final byte[] keyPart2 = new byte[49];
    private static final byte[] keyPart3 = new byte[49];
    private static final byte[] keyPart4 = new byte[49];
    private static final byte[] keyPart5 = new byte[49];
    private static final byte[] keyPart6 = new byte[49];
    private static final byte[] keyPart7 = new byte[49];

    /**
     * Clones each part so the static arrays stay unchanged across calls. Each byte j of every part
     * is XORed with xorMask[j], and each part is decoded as UTF-8 and reversed on its own. The
     * parts are then joined in order 0 to 7. Reversal is per part, not over the whole key: a part
     * decoding to "abc" contributes "cba".
     */
    public static String buildLicenceKey() {
        byte encoded[][] = new byte[8][49];
        encoded[0] = keyPart0.clone();
        encoded[1] = keyPart1.clone();
        encoded[2] = keyPart2.clone();
        encoded[3] = keyPart3.clone();
        encoded[4] = keyPart4.clone();
        encoded[5] = keyPart5.clone();
        encoded[6] = keyPart6.clone();
        encoded[7] = keyPart7.clone();

        StringBuilder decoded[] = new StringBuilder[8];
        for (int i = 0; i < 8; i++) {
            // perform successive XORs on each key part
            for (int j = 0; j < 49; j++) {
                // The same mask index j is used for every part, so mask byte j pairs with column j
                // of all eight parts.
                encoded[i][j] = (byte) (encoded[i][j] ^ xorMask[j]);
            }
            try {
                // create UTF-8 string for each part
                decoded[i] = new StringBuilder(new String(encoded[i], "UTF-8")).reverse();
            } catch (Exception e) {
                Log.e("LicenceHelperActivity", "Couldn't create UTF-8 string");
            }
        }
        return decoded[0].toString() + decoded[1].toString() + decoded[2].toString() + decoded[3].toString() +
                decoded[4].toString() + decoded[5].toString() + decoded[6].toString() + decoded[7].toString();

    }

    private BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.v("LicenceHelperActivity", "Purchase didn't go through: " + result);
                Toast.makeText(LicenceHelperActivity.this, "Purchase aborted", Toast.LENGTH_SHORT).show();
            } else if (purchase.getSku().equals("masteremu_support_megadrive_sku")) {
                megadriveOwned = true;
                Toast.makeText(LicenceHelperActivity.this, "Purchase successful, many thanks!", Toast.LENGTH_SHORT).show();
            }
            // Reached in every branch, so the activity closes once the purchase flow reports back.
            finish();
        }
    };

    private BillingHelper.QueryInventoryFinishedListener mQueryInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // finish() does not stop this method, so the intent handling below still runs, using
            // whatever flag values were set earlier.
            if (result.isFailure()) {
                // problem querying inventory, abort
                finish();
            } else {
                // update the data
                inventoryLoaded = true;
                megadriveOwned = inventory.hasPurchase("masteremu_support_megadrive_sku");
            }
            Intent intent = getIntent();
            boolean starting = intent.getBooleanExtra("startingApp", false);
            String actionType = intent.getStringExtra("actionType");
            // When "startingApp" is true it takes precedence over actionType; after launching the
            // title screen, control falls through to finish() at the end.
            if (starting) {
                // back to the titlescreen please
                Intent titlescreen = new Intent(LicenceHelperActivity.this, TitlescreenActivity.class);
                startActivity(titlescreen);
            } else {
                try {
                    // this is one of our purchaseable items
                    if (actionType != null && actionType.equals("support_megadrive")) {
                        if (megadriveOwned) {
                            Toast.makeText(LicenceHelperActivity.this, "Thank you, this item is already purchased", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // The result arrives later through onActivityResult, which forwards it to
                        // the helper and then to mPurchaseFinishedListener.
                        billingHelper.launchPurchaseFlow(LicenceHelperActivity.this, "masteremu_support_megadrive_sku", 200, mPurchaseFinishedListener, "payloadnotneeded");
                    }
                    // Returning skips the final finish() so the activity stays open during the
                    // purchase flow. A missing or different actionType also returns here without
                    // finishing.
                    return;
                } catch (BillingHelper.AsyncInProgressException e) {
                    // After this toast, control falls through to finish().
                    Toast.makeText(LicenceHelperActivity.this, "Couldn't open purchase due to existing operation, please try again", Toast.LENGTH_SHORT).show();
                }
            }
            finish();
        }
    };

    public static boolean isInventoryLoaded() {
        return inventoryLoaded;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // hand off to IAB activity result handler
        Log.d("LicenceHelperActivity", "Received activity result");
        // The helper returns false for results it does not handle, and only those reach the
        // superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licencehelper_activity);

        // create IAB billing helper
        billingHelper = new BillingHelper(this, buildLicenceKey());
        // begin async setup of the billing helper
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // oops, have a problem
                    Log.e("LicenceHelperActivity", "Problem setting up In-app Billing: " + result);
                    Toast.makeText(LicenceHelperActivity.this, "Problem setting up In-app Billing", Toast.LENGTH_SHORT).show();
                    // On setup failure no inventory query is made and the static flags keep their
                    // previous values.
                    return;
                }

                // got things set up nicely, query what we already own in background
                boolean inventoryChecked = false;
                // Retries immediately, with no delay, until the helper accepts the query; the
                // retries run on the thread that delivers the setup callback.
                while (!inventoryChecked) {
                    try {
                        // this can go off and happen in the background when ready
                        billingHelper.queryInventoryAsync(mQueryInventoryListener);
                        inventoryChecked = true;
                    } catch (BillingHelper.AsyncInProgressException e) {
                        Log.e("LicenceHelperActivity", "Repeating inventory check, asynchronous operation was in progess");
                        inventoryChecked = false;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clean up billing
        if (billingHelper != null) {
            // Clearing the field makes the null check skip dispose on any later call.
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
