/*
 * Exercises ResourceService against the local server that AppHost starts, using the server host
 * named in the string resources. Every test takes its service instance from a new AppHost, which
 * first resets the static state left behind by earlier tests.
 */
package com.obdaro.android.common.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The resource cache against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceServiceTest {
    /**
     * JUnit builds a new test object for each method, so each test gets its own host and its own
     * service instance.
     */
    AppHost host = new AppHost();

    @Test
    public void unchangedResourceAnswered304KeepsTheCachedCopyInUse() throws Exception {
        ResourceService resources = host.service(ResourceService.class);
        String url = "http://" + host.app.getString(R.string.settings_server_host) + "/img/logo.png";
        ResourceRequestResponse first = resources.requestResourceAndWait(url, true);
        // The first request finds no cached copy, so the response has to report an update.
        assertTrue(first.available());
        assertTrue(first.wasUpdated());
        File copy = new File(first.getMetadata().getFileLocation());
        // Path and bytes are kept so the second request can be checked against the same file.
        byte[] bytes = Files.readAllBytes(copy.toPath());

        ResourceRequestResponse second = resources.requestResourceAndWait(url, true);
        assertTrue(second.available());
        // The second request must reach the server yet change nothing: the same checksum, file
        // location and bytes show that the cached copy stays in use.
        assertTrue(second.wasRemoteResourceChecked());
        assertFalse(second.wasUpdated());
        assertEquals(first.getMetadata().getChecksum(), second.getMetadata().getChecksum());
        assertEquals(copy.getPath(), second.getMetadata().getFileLocation());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void resourceWithALongUrlIsCached() {
        // Padding the query with 300 characters makes the URL far longer than usual; only
        // availability is checked.
        String url = "http://" + host.app.getString(R.string.settings_server_host) + "/img/logo.png?pad=" + "a".repeat(300);
        assertTrue(host.service(ResourceService.class).requestResourceAndWait(url, true).available());
    }

    @Test
    public void requestAfterTheServiceIsDestroyedReportsAnError() {
        ResourceService resources = host.service(ResourceService.class);
        // onDestroy is called directly on the live instance, which the host still keeps, so the
        // request goes to a destroyed service.
        resources.onDestroy();
        String url = "http://" + host.app.getString(R.string.settings_server_host) + "/img/logo.png";
        assertTrue(resources.requestResourceAndWait(url).hadError());
    }
}
