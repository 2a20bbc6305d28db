/*
 * Starts two local HBP masters on ports 62233 and 62234 that share one account table, and links
 * the app to the first through bmServerKey "4602". The test then opens the BM form via menu entry
 * 1 and option3, and presses the "选择" button to show the held server list. Choosing row 1 must
 * save "9901" to preferences, fill the form's key field and relink, so the second master receives
 * a peer.
 */
package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.HbpMaster;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A server chosen from the held list in the BM form is saved and the linked BM card links to it. */
@RunWith(RobolectricTestRunner.class)
public class ServerPickerTest {

    @Test
    public void bmFormPickerSavesTheMasterAndRelinks() throws Exception {
        // Replaces the static registry with two entries whose ports match the two masters below.
        ServerRegistry.servers = new String[][]{{"4602", "BM 4602", "127.0.0.1", "62233"}, {"9901", "9901 本机 HBP", "127.0.0.1", "62234"}};
        AccountApi accounts = new AccountApi();
        accounts.accounts.put("BG0ABC", new JSONObject().put("dmrId", 4600003).put("password", ""));
        try (HbpMaster first = new HbpMaster(62233, accounts); HbpMaster second = new HbpMaster(62234, accounts)) {
            MainActivity a = start("bmServerKey", "4602", "dmrid", "4600003", "callsign", "BG0ABC");
            MainActivity.connectMode(a, "Bm", true);
            await(() -> !first.peers.isEmpty());

            new MenuClickListener(a, 1).onClick(new Button(a));
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("option3").performClick();
            View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            Button pick = (Button) DigitalTests.find(form, "选择");
            pick.performClick();
            // The button is disabled while the list is prepared and enabled again once the main
            // looper runs the posted work.
            assertFalse(pick.isEnabled());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pick.isEnabled());

            ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
            assertEquals("9901 本机 HBP", rows.getAdapter().getItem(1));
            // The server currently linked, 4602, is preselected at row 0.
            assertEquals(0, rows.getCheckedItemPosition());
            shadowOf(rows).performItemClick(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("9901", a.getSharedPreferences("arch", 0).getString("bmServerKey", ""));
            // The picker button's tag is the form's server-key field, which receives the chosen
            // key.
            assertEquals("9901", ((EditText) pick.getTag()).getText().toString());
            await(() -> !second.peers.isEmpty());
            // Disconnects before the try block closes both masters.
            MainActivity.disconnectDigital(a);
        }
    }
}
