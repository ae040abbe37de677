/*
 * Tests the GDPR agreement dialog against a server with app id "42": showing it, accepting,
 * cancelling, languages and outside links. show opens the agreement and idles the main looper so
 * the dialog fragment tagged "MRGSGDPR" is added, then returns that fragment's web view. page
 * reads the HTML the view was given. navigate plays a link tap through the view's client, then
 * lets 200 ms of main-looper time pass. Acceptance arrives as an "about:blank?" link whose query
 * names the ticked boxes. The delegate gets true only when checkboxContact is named with
 * checkboxAgree, and AgreementCenter then stores the agreed version.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.TestSdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    private ServerStandIn server;
    private Activity activity;
    /**
     * Delegate calls in order, as "accepted true", "accepted false" or "cancelled".
     */
    private final List<String> results = new ArrayList<>();
    private final MRGSGDPR.Delegate delegate = new MRGSGDPR.Delegate() {
        @Override
        public void accepted(boolean withAdvertising) {
            results.add("accepted " + withAdvertising);
        }

        @Override
        public void cancelled() {
            results.add("cancelled");
        }
    };

    @Before
    public void setUp() throws Exception {
        // AgreementCenter keeps the first app context it saw; each test has a new one.
        Field instance = AgreementCenter.class.getDeclaredField("instance");
        // Nulling the static field lets the next getInstance start over with this test's context.
        instance.setAccessible(true);
        instance.set(null, null);
        server = TestSdk.start(new MRGSSettings("42", "secret"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebView show(String language) {
        MRGSGDPR.getInstance().showAgreement(activity, language, delegate);
        shadowOf(Looper.getMainLooper()).idle();
        // The web view is the first child of the dialog fragment's view.
        return (WebView) ((ViewGroup) activity.getFragmentManager().findFragmentByTag("MRGSGDPR").getView()).getChildAt(0);
    }

    private static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static void navigate(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Idling 200 ms lets delayed main-thread work from the tap run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void acceptingReportsAndStoresTheVersion() {
        AgreementCenter agreements = AgreementCenter.getInstance();
        // A new version is reported before acceptance; afterwards none is, and acceptance at least
        // once is recorded.
        assertTrue(agreements.hasNewAgreementVersion());
        WebView webView = show("en");
        String page = page(webView);
        assertTrue(page.contains("<h2>Terms and privacy</h2>"));
        assertTrue(page.contains("\"https://mrgs.my.games/pub/terms.php?lang=en&appId=42\""));
        assertTrue(page.contains("\"https://mrgs.my.games/pub/privacy.php?lang=en&appId=42\""));
        navigate(webView, "about:blank?checkboxAgree&checkboxContact");
        assertEquals(List.of("accepted true"), results);
        assertFalse(agreements.hasNewAgreementVersion());
        assertTrue(agreements.isAgreementAcceptedAtLeastOnce());
    }

    @Test
    public void backOrMissingPageCancelsAndStoresNothing() {
        show("en");
        ((MRGSGDPRDialog) activity.getFragmentManager().findFragmentByTag("MRGSGDPR")).getDialog().onBackPressed();
        ((MRGSGDPRImpl) MRGSGDPR.getInstance()).show(activity, "missing.html", "en", delegate);
        // Both the back press and a page that cannot be found cancel, and getAgreedVersion stays
        // -1, so nothing was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled", "cancelled"), results);
        assertEquals(-1, AgreementCenter.getInstance().getAgreedVersion());
    }

    @Test
    public void unknownLanguageFallsBackToEnglishAndKoreanIsWrapped() {
        // The unknown code "xx" still gets the English heading.
        assertTrue(page(show("xx")).contains("<h2>Terms and privacy</h2>"));
        WebView webView = show("ko");
        String page = page(webView);
        assertTrue(page.contains("<h2><p style=\"word-break: keep-all; margin: 0; padding: 0;\">이용약관 및 개인정보</p></h2>"));
        assertTrue(page.contains("\"https://mrgs.my.games/pub/terms.php?lang=ko&appId=42\""));
        // Each check box keeps its wrapped text inside its label.
        Matcher labels = Pattern.compile("<div><label><input type=\"checkbox\" id=\"[ac]\"> <p style=\"[^\"]+\">[^<]+</p></label></div>").matcher(page);
        // Two matches are required, one for each check box, with ids a and c.
        assertTrue(labels.find() && labels.find());
        navigate(webView, "about:blank?checkboxAgree");
        assertEquals(List.of("accepted false"), results);
    }

    @Test
    public void outsideLinkOpensWebScreen() {
        // Tapping a web link opens the web screen with that URL and reports nothing to the
        // delegate.
        String url = "https://mrgs.my.games/pub/terms.php?lang=en&appId=42";
        navigate(show("en"), url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent, so the screen is built from it to read the URL it
        // loaded.
        Activity screen = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(results.isEmpty());
    }
}
