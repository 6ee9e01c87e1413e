/*
 * Pins the user-name forms: getUsername adds "@westnet.com.au" exactly once, and getNovusUsername
 * leaves a name that does not end in it as it is. For a name that does end in it, getNovusUsername
 * removes every occurrence, as the "a.b" case shows.
 */
package au.net.jalrimex.support.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlavorConfigTest {
    @Test
    public void toolboxNamesGetTheSuffixOnceAndNovusNamesLoseIt() {
        assertEquals("jcitizen@westnet.com.au", FlavorConfig.getUsername("jcitizen"));
        assertEquals("jcitizen@westnet.com.au", FlavorConfig.getUsername("jcitizen@westnet.com.au"));
        assertEquals("jcitizen", FlavorConfig.getNovusUsername("jcitizen@westnet.com.au"));
        assertEquals("jcitizen", FlavorConfig.getNovusUsername("jcitizen"));
        assertEquals("a@westnet.com.au.b", FlavorConfig.getNovusUsername("a@westnet.com.au.b"));
        assertEquals("a.b", FlavorConfig.getNovusUsername("a@westnet.com.au.b@westnet.com.au"));
    }
}
