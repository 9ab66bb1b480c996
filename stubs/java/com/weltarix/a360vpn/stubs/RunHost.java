package com.weltarix.a360vpn.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The run: Android is the host here, so this main starts a Robolectric sandbox outside the tests
 * and runs HostedApp in it.
 */
public class RunHost {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostedApp.class);
        result.getFailures().forEach(f -> System.err.println("run failed: " + f + "\n" + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
