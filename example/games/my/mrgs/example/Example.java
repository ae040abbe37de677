package games.my.mrgs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.ServerStandIn;

/**
 * A game's use of the SDK, against the server stand-in and the store stand-ins:
 * mvn -B -Pexample test -DappId=123 -Dsecret=abc [-Duser=player-1] [-Dstore=google]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private volatile boolean done;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() {
        ServerStandIn server = ServerStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String store = System.getProperty("store");
            MRGSSettings settings = new MRGSSettings(System.getProperty("appId", ""), System.getProperty("secret", ""))
                    .setServerUrl(server.url())
                    .setBilling(store)
                    .setDebug(true);
            if (store != null) {
                addStoreProducts(store);
            }
            try {
                MRGService.start(app, settings);
            } catch (IllegalArgumentException e) {
                print("refused: " + e.getMessage());
                return;
            }
            MRGSUsers.getInstance().setCurrentUserId(System.getProperty("user", "player-1"));
            print("app id: " + MRGSApplication.getInstance().getAppId());
            print("user: " + MRGSUsers.getInstance().getCurrentUserId());
            MRGSDevice.getInstance().getOpenUDID(id -> print("device id: " + id));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            if (store != null) {
                sell(activity);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * What the store stand-in sells: two products the example asks for with a third, unknown one.
     */
    private static void addStoreProducts(String store) {
        switch (store) {
            case "google":
                com.android.billingclient.api.StandIn.addProduct("coins", "inapp", "Coins", "100 coins", 990_000, "USD");
                com.android.billingclient.api.StandIn.addProduct("vip", "subs", "VIP", "Monthly VIP", 4_990_000, "USD");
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
        billing.setDelegate(new PrintingDelegate() {
            @Override
            public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
                super.onReceiveProductsResponse(response);
                billing.buyItem("coins", "example-payload");
            }
        });
        billing.isBillingAvailable(activity, available -> print("available: " + available));
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("coins", "unknown"), "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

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
}
