/*
 * Checks that starting the app sets both static SDK fields of PomInitializer to this module's
 * implementations.
 */
package kd.mmc.pom.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import kd.mmc.pom.mservice.PomOrderSdkImpl;
import kd.mmc.pom.mservice.sdk.impl.OrderGenChildOrderSDKServiceImpl;
import kd.sdk.mmc.pom.PomInitializer;

/** The app start puts the order SDKs on PomInitializer. */
class PomAppStarterTest {

    @Test
    void startPutsTheOrderSdksOnTheInitializer() {
        // The fields are static and outlive a test, so they are cleared first; otherwise a value
        // left by earlier code would pass without start.
        PomInitializer.iPomOrderSdk = null;
        PomInitializer.iOrderGenChildOrderSDKService = null;
        new PomAppStarter().start();
        assertInstanceOf(PomOrderSdkImpl.class, PomInitializer.iPomOrderSdk);
        assertInstanceOf(OrderGenChildOrderSDKServiceImpl.class, PomInitializer.iOrderGenChildOrderSDKService);
    }
}
