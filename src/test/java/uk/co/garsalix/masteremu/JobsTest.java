package uk.co.garsalix.masteremu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// LicenceHelperActivity's state is static and the stand-in's purchases last for the process:
// the start-up test runs first, while the inventory is not yet loaded.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void test1StartUpChecksLicenceThenShowsTitlescreen() {
        // An ACTION_MAIN intent while the inventory is unloaded triggers the redirect to the
        // licence helper.
        Activity launched = Robolectric.buildActivity(TitlescreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent licence = shadowOf(launched).getNextStartedActivity();
        assertTrue(launched.isFinishing());
        assertTrue(licence.getBooleanExtra("startingApp", false));

        // After idling, the helper has loaded the inventory, started the title screen again and
        // finished.
        Activity helper = start(licence);
        assertTrue(LicenceHelperActivity.isInventoryLoaded());
        Intent back = shadowOf(helper).getNextStartedActivity();
        assertTrue(helper.isFinishing());

        // With isInventoryLoaded now true, the launcher check no longer redirects, so this
        // instance stays open.
        Activity titlescreen = Robolectric.buildActivity(TitlescreenActivity.class, back).setup().get();
        assertFalse(titlescreen.isFinishing());
    }

    @Test
    public void test2ClosedHelperGetsNoPendingCallback() {
        // Only created, then destroyed before the looper idles, so a callback posted during create
        // must not start any activity.
        ActivityController<LicenceHelperActivity> helper = Robolectric.buildActivity(LicenceHelperActivity.class,
                new Intent().putExtra("startingApp", true)).create();
        helper.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(helper.get()).getNextStartedActivity());
    }

    @Test
    public void test3PurchaseAbortedThenBoughtThenOwned() {
        // A plain intent carries no ACTION_MAIN, so the title screen shows without a licence
        // check.
        Activity titlescreen = Robolectric.buildActivity(TitlescreenActivity.class).setup().get();
        titlescreen.findViewById(R.id.supportButton).performClick();
        Intent support = shadowOf(titlescreen).getNextStartedActivityForResult().intent;

        LicenceHelperActivity helper = openStore(support);
        // Request code 7 is not the purchase code 200, so the result is ignored: no toast, and the
        // helper stays open.
        helper.onActivityResult(7, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(helper.isFinishing());
        helper.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertEquals("Purchase aborted", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());

        openStore(support).onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("Purchase successful, many thanks!", ShadowToast.getTextOfLatestToast());

        // The third helper's inventory query now finds the item, so it closes without opening the
        // store.
        LicenceHelperActivity again = start(support);
        assertEquals("Thank you, this item is already purchased", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    private static LicenceHelperActivity start(Intent intent) {
        LicenceHelperActivity helper = Robolectric.buildActivity(LicenceHelperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    private static LicenceHelperActivity openStore(Intent intent) {
        LicenceHelperActivity helper = start(intent);
        // Taking the started intent also removes it from the shadow's queue, so later checks see
        // only newer starts.
        assertEquals(200, shadowOf(helper).getNextStartedActivityForResult().requestCode);
        return helper;
    }
}
