/*
 * Drives the SDK end to end inside one Robolectric test and prints each outcome with an [example]
 * prefix. run starts ServerStandIn and gives it a remote config, then starts MRGService with
 * settings read from system properties. After that it sets the user, reads the device id, sells
 * through the chosen store when -Dstore is given, walks through the GDPR agreement, and plays
 * AppsFlyer and IronSource events. The main looper only moves when the code idles it, so every
 * step that waits polls it in a loop with a deadline. The server sits in a static field shared by
 * the helpers, and the finally block stops it.
 */
package games.my.mrgs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ServerStandIn;

/**
 * A game's use of the SDK, against the server stand-in and the store stand-ins:
 * mvn -B -Pexample test -DappId=123 -Dsecret=abc [-Duser=player-1] [-Dstore=google]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Static so the static helpers addStoreProducts and ironSource can reach the server that run
     * started.
     */
    private static ServerStandIn server;
    /**
     * Set by the terminal delegate callbacks (products error and every purchase outcome) and read
     * by the polling loop in sell. It is volatile so the loop sees a write made on another thread.
     */
    private volatile boolean done;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() {
        // Started before the try so the finally block always has a server to stop, even when the
        // SDK refuses to start.
        server = ServerStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The server's remote config turns IronSource segments and ad error logging on.
            server.setRemoteConfig("{\"ironSource\":{\"segmentsEnabled\":true,\"errorLogging\":true,"
                    + "\"segments\":[{\"name\":\"low\",\"max\":0.01},{\"name\":\"high\",\"min\":0.01}]}}");
            // When no store is given, billing is set to null and the store products and the sale
            // are skipped.
            String store = System.getProperty("store");
            // A missing -DappId or -Dsecret becomes "", which MRGService.start rejects below.
            MRGSSettings settings = new MRGSSettings(System.getProperty("appId", ""), System.getProperty("secret", ""))
                    .setServerUrl(server.url())
                    .setBilling(store)
                    .setDebug(true)
                    .setIronSourceEnabled(true)
                    .setAppsFlyerParams(new MRGSAppsFlyerParams("example-dev-key").setUnifiedDeepLinkingEnabled(true));
            if (store != null) {
                // Products are registered before MRGService.start, ahead of any billing call.
                addStoreProducts(store);
            }
            try {
                // Throws IllegalArgumentException when the app id or secret is empty. The example
                // then prints the reason and returns, and the finally block still stops the
                // server.
                MRGService.start(app, settings);
            } catch (IllegalArgumentException e) {
                print("refused: " + e.getMessage());
                return;
            }
            // With no -Duser the user is player-1; MRGSUsers also hands this id to AppsFlyer as
            // its customer user id.
            MRGSUsers.getInstance().setCurrentUserId(System.getProperty("user", "player-1"));
            print("app id: " + MRGSApplication.getInstance().getAppId());
            print("user: " + MRGSUsers.getInstance().getCurrentUserId());
            // The callback runs synchronously, so the id prints here. It is a random UUID on the
            // first run and the stored one afterwards.
            MRGSDevice.getInstance().getOpenUDID(id -> print("device id: " + id));
            // setup drives the activity through create, start and resume, so billing and the
            // agreement get a live activity.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            if (store != null) {
                sell(activity);
            }
            MRGSGDPR.getInstance().showAgreement(activity, "en", new MRGSGDPR.Delegate() {
                @Override
                public void accepted(boolean withAdvertising) {
                    print("GDPR accepted, advertising: " + withAdvertising);
                }

                @Override
                public void cancelled() {
                    print("GDPR cancelled");
                }
            });
            // Runs the queued main-thread work, so the agreement's fragment is attached before the
            // lookup by tag below.
            shadowOf(Looper.getMainLooper()).idle();
            // No one taps here: act as a user who ticks the agree box and submits the page.
            WebView page = (WebView) ((ViewGroup) activity.getFragmentManager().findFragmentByTag("MRGSGDPR").getView()).getChildAt(0);
            // Prints true only if the HTML last loaded into the page contains "Terms of Use".
            print("GDPR page shown: " + shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of Use"));
            // Calls the page's WebViewClient with the URL a submitted form carrying checkboxAgree
            // would load.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "about:blank?checkboxAgree");
            // Advances the main looper's clock by one second and runs what falls due, so the
            // delegate's accepted or cancelled callback can print.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            appsFlyer();
            ironSource();
        } finally {
            server.stop();
        }
    }

    /**
     * What the store stand-in sells: two products the example asks for with a third, unknown one.
     */
    private static void addStoreProducts(String store) {
        // Each store gets the same two ids, coins and vip, in that store's own StandIn class, or
        // on the server for "my-games". The request in sell also asks for "unknown", which no case
        // registers, so it should come back among the invalid items. An unrecognised store name
        // registers nothing.
        switch (store) {
            case "google":
                com.android.billingclient.api.StandIn.addProduct("coins", "inapp", "Coins", "100 coins", 990_000, "USD");
                com.android.billingclient.api.StandIn.addProduct("vip", "subs", "VIP", "Monthly VIP", 4_990_000, "USD");
                break;
            case "my-games":
                server.addMyGamesProduct("coins", "Coins", "0.99", "USD");
                server.addMyGamesProduct("vip", "VIP", "4.99", "USD");
                break;
            case "samsung":
                com.samsung.android.sdk.iap.lib.StandIn.addProduct("coins", "item", "Coins", "100 coins", 0.99, "USD");
                com.samsung.android.sdk.iap.lib.StandIn.addProduct("vip", "subscription", "VIP", "Monthly VIP", 4.99, "USD");
                break;
            case "huawei":
                com.huawei.hms.iap.StandIn.addProduct("coins", 0, "Coins", "100 coins", 990_000, "USD");
                com.huawei.hms.iap.StandIn.addProduct("vip", 2, "VIP", "Monthly VIP", 4_990_000, "USD");
                break;
            case "facebook-cloud":
                com.facebook.gamingservices.cloudgaming.StandIn.addProduct("coins", "Coins", "100 coins", 990_000, "USD");
                com.facebook.gamingservices.cloudgaming.StandIn.addProduct("vip", "VIP", "Monthly VIP", 4_990_000, "USD");
                break;
            case "onestore":
                com.gaa.sdk.iap.StandIn.addProduct("coins", "inapp", "Coins", 1_000_000_000, "KRW");
                com.gaa.sdk.iap.StandIn.addProduct("vip", "auto", "VIP", 5_000_000_000L, "KRW");
                break;
            case "amazon":
                com.amazon.device.iap.StandIn.addProduct("coins", com.amazon.device.iap.model.ProductType.CONSUMABLE, "Coins", "100 coins", "$0.99");
                com.amazon.device.iap.StandIn.addProduct("vip", com.amazon.device.iap.model.ProductType.SUBSCRIPTION, "VIP", "Monthly VIP", "$4.99");
                break;
            default:
                break;
        }
    }

    private void sell(Activity activity) {
        MRGSBilling billing = MRGSBilling.getInstance();
        print("billing: " + billing.getBillingName());
        // Chains the steps: once the product list arrives and is printed, the override buys coins
        // right away.
        billing.setDelegate(new PrintingDelegate() {
            @Override
            public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
                super.onReceiveProductsResponse(response);
                billing.buyItem("coins", "example-payload");
            }
        });
        billing.isBillingAvailable(activity, available -> print("available: " + available));
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // Two ids under one type in a single add; vip is added on its own as a subscription.
        request.add(Arrays.asList("coins", "unknown"), "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        // Overall limit of 10 s for the products request and purchase. It is moved while a store
        // screen is open.
        long deadline = System.currentTimeMillis() + 10_000;
        ActivityController<?> storeScreen = null;
        // Ends when a terminal callback sets done or the current deadline passes, whichever comes
        // first.
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // An activity started by billing shows up here as an Intent that has not yet been run.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The store's own screen: opened as the device would, and left unpaid after a while.
                print("store screen: " + started.getComponent().getClassName());
                // Built with the started Intent so the screen sees its extras. For example, if it
                // opens at t=0 the deadline becomes t=2000.
                storeScreen = Robolectric.buildActivity(activityClass(started), started).setup();
                deadline = System.currentTimeMillis() + 2_000;
            } else if (storeScreen != null && System.currentTimeMillis() + 100 > deadline) {
                print("leaving the store screen");
                storeScreen.pause().stop().destroy();
                storeScreen = null;
                // Gives the store up to 5 s more to report the abandoned purchase through the
                // delegate.
                deadline = System.currentTimeMillis() + 5_000;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The cast is unchecked; a class that is not an Activity would only fail later, when
            // the builder uses it.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapping the exception makes run fail when the store screen's class is not on the
            // classpath.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A non-static inner class, so its callbacks can set the enclosing test's done field. The two
     * restore callbacks only print and leave the sale loop running.
     */
    private class PrintingDelegate implements MRGSBillingDelegate {
        @Override
        public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
            print("products: " + response.getValidItems() + ", unknown: " + response.getInvalidItems());
        }

        @Override
        public void onReceiveProductsError(MRGSBankProductsResponse response) {
            print("products error: " + response.getError());
            done = true;
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
            print("purchase succeeded: " + result);
            done = true;
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
            print("purchase failed: " + result);
            done = true;
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
            print("purchase cancelled: " + result);
            done = true;
        }

        @Override
        public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
            print("purchase pending: " + result);
            done = true;
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            print("restore completed");
        }

        @Override
        public void onReceiveFailedRestoreTransactions(MRGSError error) {
            print("restore failed: " + error);
        }
    }

    /**
     * Runs the main looper until the condition holds or the time is up.
     */
    private static void waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is checked before each idle, so a condition that already holds returns
        // without pumping the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A rewarded ad as the IronSource SDK reports it, once the remote config has come, and what
     * the MRGS server received for it.
     */
    private static void ironSource() {
        // The condition never holds, so this always pumps the looper for the full 500 ms before
        // the ad events start.
        waitFor(() -> false, 500);
        // The single ad that every event below reports.
        Map<String, Object> ad = Map.of("auctionId", "a1", "adUnit", "rewarded_video", "adNetwork", "unity", "revenue", 0.02);
        com.ironsource.mediationsdk.StandIn.loaded(ad);
        print("IronSource segment: " + com.ironsource.mediationsdk.StandIn.segmentName());
        com.ironsource.mediationsdk.StandIn.impression(ad);
        com.ironsource.mediationsdk.StandIn.opened(ad);
        com.ironsource.mediationsdk.StandIn.closed(ad);
        com.ironsource.mediationsdk.StandIn.loadFailed(509);
        // Waits up to 10 s for four requests in all, counting adRevenue and trackEvent together.
        waitFor(() -> server.requests("adRevenue").size() + server.requests("trackEvent").size() == 4, 10_000);
        // Prints only the adRevenue and trackEvent requests, in the order the server lists them.
        for (ServerStandIn.Request request : server.requests()) {
            if (request.query.get("action").matches("adRevenue|trackEvent")) {
                print("server got " + request.query.get("action") + ": " + request.body);
            }
        }
    }

    private static void appsFlyer() {
        MRGSAppsFlyer appsFlyer = MRGSAppsFlyer.getInstance();
        // Sets the same id that MRGSUsers already handed over, then reads it back to show what
        // AppsFlyer holds.
        appsFlyer.setCustomerUserId(MRGSUsers.getInstance().getCurrentUserId());
        print("AppsFlyer customer user id: " + appsFlyer.getCustomerUserId());
        // The stand-in SDK delivers conversion data and a deep link before the game listens.
        com.appsflyer.StandIn.deliverConversionData(Map.of("af_status", "Organic"));
        com.appsflyer.StandIn.deliverDeepLink();
        // Set after the conversion data was delivered, so anything this listener prints comes from
        // data delivered earlier.
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String json) {
                print("AppsFlyer conversion data: " + json);
            }

            public void onConversionDataFail(String error) {
                print("AppsFlyer conversion data failed: " + error);
            }

            public void onAppOpenAttribution(String json) {
                print("AppsFlyer app open attribution: " + json);
            }

            public void onAttributionFailure(String error) {
                print("AppsFlyer attribution failed: " + error);
            }
        });
        // Set after the deep link was delivered; with unified deep linking on in the settings, any
        // output here is that earlier link.
        appsFlyer.setDeepLinkListener(result -> print("AppsFlyer deep link: " + result));
        // Params go as a JSON object text; the line below prints what the AppsFlyer StandIn
        // recorded.
        appsFlyer.sendEvent("example_level_up", "{\"level\":2}");
        print("AppsFlyer received: " + com.appsflyer.StandIn.events());
    }
}
