/*
 * Tests the CCPA handling against a server started with app id "42". A user preference of 1 marks
 * external SDKs as disabled and turns both SDKs' recorded states to not sharing: anonymized, and
 * do_not_sell "true". A preference of 0 undoes this, and reset clears the preference and the
 * under-CCPA flag and resumes sharing. countryDecidesCCPA feeds server country answers through
 * CountryFetcher: US/CA turns CCPA on, a failed fetch leaves it unchanged, and US/NY turns it off.
 */
package games.my.mrgs.ccpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.TestSdk;
import games.my.mrgs.gdpr.internal.CountryFetcher;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CcpaTest {
    private ServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSdk.start(new MRGSSettings("42", "secret"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void preferenceStopsAndResumesSharing() {
        // State and impl are separate objects over the same activity, so the state read here shows
        // what the impl stored.
        MRGSCCPAState state = new MRGSCCPAState(activity);
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        ccpa.setCCPAUserPreference(1);
        assertTrue(state.hasDisabledExternalSDKs());
        assertTrue(com.appsflyer.StandIn.anonymized());
        assertEquals("true", com.ironsource.mediationsdk.StandIn.metaData("do_not_sell"));
        ccpa.setCCPAUserPreference(0);
        assertFalse(state.hasDisabledExternalSDKs());
        assertFalse(com.appsflyer.StandIn.anonymized());
        assertEquals("false", com.ironsource.mediationsdk.StandIn.metaData("do_not_sell"));
    }

    @Test
    public void resetClearsPreferenceAndResumesSharing() {
        new MRGSCCPAImpl(activity).setCCPAUserPreference(1);
        new MRGSCCPAState(activity).setUnderCCPA(true);
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        assertTrue(com.appsflyer.StandIn.anonymized());
        // After reset the preference is back to 0, CCPA is off, and both SDKs share again.
        ccpa.reset();
        assertEquals(0, ccpa.getCCPAUserPreference());
        assertFalse(ccpa.isUnderCCPA());
        assertFalse(com.appsflyer.StandIn.anonymized());
        assertEquals("false", com.ironsource.mediationsdk.StandIn.metaData("do_not_sell"));
    }

    /**
     * Runs one country fetch and waits until its callback has handed the country to the impl, so
     * the asserts after it see the result.
     */
    private static void fetch(MRGSCCPAImpl ccpa) {
        AtomicBoolean done = new AtomicBoolean();
        CountryFetcher.fetchCountry(country -> {
            ccpa.onCountryChanged(country);
            done.set(true);
        });
        TestSdk.await(done::get);
    }

    @Test
    public void countryDecidesCCPA() {
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        server.setCountry("US", "CA");
        ccpa.fetchCountyIfNeeded();
        // The first fetch runs in the background, so the test waits until it turns CCPA on.
        TestSdk.await(ccpa::isUnderCCPA);
        // Only the next country request answers 500; CCPA stays on, so a failed fetch does not
        // clear it.
        server.answerNext(500, 1);
        fetch(ccpa);
        assertTrue(ccpa.isUnderCCPA());
        server.setCountry("US", "NY");
        fetch(ccpa);
        assertFalse(ccpa.isUnderCCPA());
        // Three country requests: the first, the failed one and the NY one.
        assertEquals(3, server.requests("country").size());
    }
}
