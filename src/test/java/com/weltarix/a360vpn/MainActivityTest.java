/*
 * Checks that MainActivity starts FreeVpnService only after the consent screen answers RESULT_OK,
 * and with a plain start intent.
 */
package com.weltarix.a360vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelmezo.freevpn.FreeVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void consentStartsTheVpnService() {
        // setup runs onCreate, where VpnService.prepare returns a consent intent, so the activity
        // opens it for a result.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent consent = activity.getNextStartedActivityForResult().intent;

        assertNull("no start before consent", activity.getNextStartedService());
        // receiveResult hands RESULT_OK to onActivityResult, which starts the service.
        activity.receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = activity.getNextStartedService();
        assertEquals(FreeVpnService.class.getName(), start.getComponent().getClassName());
        // No action: the same form that connect in FreeVpnServiceTest uses to start the tunnel.
        assertNull(start.getAction());
    }
}
