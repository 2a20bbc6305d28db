/*
 * Sets a fake GPS fix, fills in MainActivity's APRS dialog and checks the traffic that arrives at
 * a local APRS-IS server on port 14580. The form fields are reached by child index, so the test
 * depends on the order in which the dialog lays out its fields. The location grant is made on the
 * shadow and then reported to the activity by hand, because Robolectric does not call
 * onRequestPermissionsResult itself. The assertions come after await, which polls the server's
 * received lines.
 */
package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.pelredex.stubs.AprsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AprsClientTest {

    /**
     * The settings dialog saves and enables APRS with its symbol and interval, and asks for the location; once
     * granted, APRS starts again and beacons the position. The login drops an SSID typed into the callsign, and
     * 31.999999 N rounds to 32 degrees.
     */
    @Test
    public void settingsDialogEnablesAprsAndBeaconsThePosition() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.999999);
        fix.setLongitude(120.5);
        // The shadow returns this fix as the GPS provider's last known location: 31.999999 N,
        // 120.5 E.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // try-with-resources closes the server even when an assertion fails.
        try (AprsServer server = new AprsServer(14580)) {
            MainActivity a = start("callsign", "BG0ABC");
            MainActivity.showAprsDialog(a);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(1)).setText("bg0abc-7");
            // The passcode field has to match the passcode for the bare upper-case callsign, not
            // for the typed "bg0abc-7".
            assertEquals(AprsClient.computePasscode("BG0ABC"), ((EditText) form.getChildAt(3)).getText().toString());
            ((EditText) form.getChildAt(7)).setText("127.0.0.1");
            ((EditText) form.getChildAt(11)).setText("/k");
            ((EditText) form.getChildAt(13)).setText("45");
            // The positive button saves the form; idle then runs the work it posted.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("45", MainActivity.getSettings(a).prefs.getString("aprsInterval", ""));

            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The grant is forwarded with the activity's own request code and permission array, as
            // the framework would deliver it.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

            // The numbers come out as follows: 31.999999 degrees is 31 degrees and 59.99994
            // minutes, which rounds to 60.00 and carries over to 3200.00N, while 120.5 degrees is
            // 120 degrees and 30.00 minutes, giving 12030.00E; the "/" and "k" come from the "/k"
            // symbol field.
            String position = "BG0ABC-9>APRS,TCPIP*:!3200.00N/12030.00EkARCH业余无线电融合中枢";
            await(() -> server.lines.contains(position));
            // The first line received must be the login, sent with SSID 9 rather than the typed 7.
            assertEquals("user BG0ABC-9 pass " + AprsClient.computePasscode("BG0ABC") + " vers ARCH 1.0.1-OVERSEAS", server.lines.get(0));
            // APRS is stopped before the server closes at the end of the try block.
            MainActivity.stopAprs(a);
        }
    }
}
