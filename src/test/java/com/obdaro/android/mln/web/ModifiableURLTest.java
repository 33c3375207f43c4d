/*
 * Checks ModifiableURL's token filling: only the first parameter whose whole value is the token
 * changes, and parsing a null template throws MalformedURLException.
 */
package com.obdaro.android.mln.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.net.MalformedURLException;

/** The token rules every service URL of the app is filled in by. */
public class ModifiableURLTest {

    @Test
    public void replacesOnlyTheFirstParameterWhoseWholeValueIsTheToken() throws Exception {
        ModifiableURL url = ModifiableURL.parse("http://host/m?pre=x_RUN_ID_&run=_RUN_ID_&last=_RUN_ID_&lat=_LATITUDE_#top");
        url.replaceFirstMatchingValue("_RUN_ID_", "a b&c");
        url.replaceFirstMatchingValue("_LATITUDE_", null);
        url.replaceFirstMatchingValue("_MISSING_", "1");
        // pre keeps x_RUN_ID_ as a partial match, run gets a b&c percent-encoded, null empties
        // lat, _MISSING_ changes nothing, and #top survives.
        assertEquals("http://host/m?pre=x_RUN_ID_&run=a%20b%26c&last=_RUN_ID_&lat=#top", url.toString());
        try {
            ModifiableURL.parse(null);
            fail("a null template gives no URL");
        } catch (MalformedURLException expected) {
        }
    }
}
