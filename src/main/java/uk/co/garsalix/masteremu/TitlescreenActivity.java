/*
 * Entry screen: when started from the launcher before LicenceHelperActivity has loaded the
 * inventory, it hands off to that helper and closes itself. Otherwise it shows the title layout,
 * whose support button opens the helper with the action type support_megadrive.
 */
package uk.co.garsalix.masteremu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TitlescreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // started from the launcher: check the licence first, LicenceHelperActivity comes back here
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && !LicenceHelperActivity.isInventoryLoaded()) {
            Intent licenceHelper = new Intent(this, LicenceHelperActivity.class);
            // The startingApp extra marks this as the app start, so the helper later opens the
            // title screen again, as test1 checks.
            licenceHelper.putExtra("startingApp", true);
            startActivity(licenceHelper);
            // Closed so this instance does not stay behind the helper; the helper's returning
            // intent starts a fresh one.
            finish();
            return;
        }

        // Reached when not started from the launcher, or once the inventory is loaded, as on the
        // helper's return.
        setContentView(R.layout.titlescreen_activity);
        findViewById(R.id.supportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent support = new Intent(TitlescreenActivity.this, LicenceHelperActivity.class);
                support.putExtra("actionType", "support_megadrive");
                startActivity(support);
            }
        });
    }
}
