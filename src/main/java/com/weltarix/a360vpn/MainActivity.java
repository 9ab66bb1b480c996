/*
 * Gets the system's VPN consent and starts FreeVpnService: onCreate either opens the consent
 * screen, whose answer comes back through onActivityResult, or, when VpnService.prepare returns
 * null because consent is already held, calls onActivityResult itself, so both paths start the
 * service in one place.
 */
package com.weltarix.a360vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelmezo.freevpn.FreeVpnService;

/**
 * The app's start: asks for the VPN consent and, once it is given, starts FreeVpnService.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the one a declined consent screen gives, starts nothing;
        // requestCode is not checked.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, FreeVpnService.class));
        }
    }
}
