/*
 * Starts SmartcardDirectoryService with CREATE_SMARTCARD_DIR and then REMOVE_SMARTCARD_DIR for the
 * client package, installed with uid 10123. It checks on this machine's filesystem that
 * /data/sc/<package> appears with mode rwxrwxr-x and that uid as owner, then disappears. The
 * checks poll because the service's work may finish after startCommand returns.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartcardDirectoryServiceTest {
    private static final String ACTION = "com.sec.smartcard.pinservice.action.";

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // 10123 is the uid the test later expects as the directory's owner.
        Host.install(Host.CLIENT, 10123);
    }

    private static void start(String action) {
        Intent intent = new Intent(ACTION + action).putExtra("package", Host.CLIENT);
        // create runs onCreate, and startCommand(0, 1) delivers the intent with flags 0 and start
        // id 1.
        Robolectric.buildIntentService(SmartcardDirectoryService.class, intent).create()
                .startCommand(0, 1);
    }

    private static boolean await(File dir, boolean exists) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, and returns the final state, so the
        // assertTrue at the call site reports the failure.
        for (int i = 0; i < 100 && dir.exists() != exists; i++) {
            Thread.sleep(50);
        }
        return dir.exists() == exists;
    }

    @Test
    public void createsAndRemovesThePackageDirectory() throws Exception {
        File dir = new File("/data/sc/" + Host.CLIENT);
        start("CREATE_SMARTCARD_DIR");
        assertTrue(await(dir, true));
        // Needs a filesystem with POSIX permissions and the unix attribute view; the expected mode
        // is rwxrwxr-x.
        assertEquals("rwxrwxr-x",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
        assertEquals(10123, Files.getAttribute(dir.toPath(), "unix:uid"));
        start("REMOVE_SMARTCARD_DIR");
        assertTrue(await(dir, false));
    }
}
