/*
 * Presents three subscription buttons and a restore link, and talks to Google Play billing through
 * an anjlab BillingProcessor created with LICENSE_KEY2. The library calls back into this activity.
 * onBillingInitialized opens MainActivity when any monthly plan is active. onProductPurchased and
 * onPurchaseHistoryRestored first store the pro flag and a scan limit through RegisterUtils, then
 * open MainActivity. Purchase results come back through onActivityResult, which must hand them to
 * the processor first, and onDestroy releases the processor.
 */
package fenrinix.fastchat.subscription_plan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import fenrinix.fastchat.MainActivity;
import fenrinix.fastchat.R;
import fenrinix.fastchat.RegisterUtils;

public class SubscriptionPlanActivity extends AppCompatActivity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String LICENSE_KEY2 = "YOUR_LICENSE_KEY_2";

    /**
     * These product IDs are checked by the purchase and restore paths; SUBSCRIPTION_ID is only
     * ever looked up as a purchase and is never subscribed to from a button.
     */
    private static final String SUBSCRIPTION_ID = "com.fenrinix.fastchat.test.iab.subs1";
    private static final String SUBSCRIPTION_MONTH_1 = "com.fenrinix.fastchat.month1_subscription";
    private static final String SUBSCRIPTION_MONTH_6 = "com.fenrinix.fastchat.month6_subscription";
    private static final String SUBSCRIPTION_MONTH_12 = "com.fenrinix.fastchat.month12_subscription";
    private BillingProcessor bp;
    private boolean readyToPurchase = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_plan);

        findViewById(R.id.buttonMonth1).setOnClickListener(this);
        findViewById(R.id.buttonMonth6).setOnClickListener(this);
        findViewById(R.id.buttonMonth12).setOnClickListener(this);
        findViewById(R.id.textViewSubscriptionRestore).setOnClickListener(this);

        boolean hasPro = RegisterUtils.getHasPro(this);
        Log.i("HasPro", hasPro + "");
        // Opening MainActivity here neither finishes this activity nor returns, so the billing
        // setup below still runs and this screen stays on the back stack.
        if (hasPro) {
            goToMainActivity();
        }

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        // initialize() only starts the connection, and subscription state is queried in
        // onBillingInitialized once the library reports it is ready.
        bp = new BillingProcessor(this, LICENSE_KEY2, this);
        bp.initialize();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonMonth1:
                bp.subscribe(this, SUBSCRIPTION_MONTH_1);
                break;
            case R.id.buttonMonth6:
                bp.subscribe(this, SUBSCRIPTION_MONTH_6);
                break;
            case R.id.buttonMonth12:
                bp.subscribe(this, SUBSCRIPTION_MONTH_12);
                break;
            case R.id.textViewSubscriptionRestore:
                restore();
                break;
        }
    }

    private void restore() {
        // Sets the scan limit, here 100000, only when refreshing owned purchases succeeds and a
        // known product is owned; unlike onProductPurchased, this path sets no pro flag and opens
        // no screen.
        if (bp.loadOwnedPurchasesFromGoogle() && ownsSubscription()) {
            RegisterUtils.setLimitScan(getApplicationContext(), 100000);
        } else {
            showToast("Sorry");
        }
    }

    private boolean ownsSubscription() {
        // Checks both the subscription records and the in-app purchase records, so each monthly ID
        // counts whichever type it is stored as, while SUBSCRIPTION_ID is checked only as a
        // purchase.
        return bp.isSubscribed(SUBSCRIPTION_MONTH_1) || bp.isSubscribed(SUBSCRIPTION_MONTH_6)
                || bp.isSubscribed(SUBSCRIPTION_MONTH_12)
                || bp.isPurchased(SUBSCRIPTION_MONTH_1) || bp.isPurchased(SUBSCRIPTION_MONTH_6)
                || bp.isPurchased(SUBSCRIPTION_MONTH_12) || bp.isPurchased(SUBSCRIPTION_ID);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.i("PURCHASE_INFO", "onProductPurchased: " + productId);
        // Any completed purchase, whatever its productId, sets a scan limit of 1000000 and the pro
        // flag.
        RegisterUtils.setLimitScan(getApplicationContext(), 1000000);
        RegisterUtils.setHasPro(getApplicationContext(), true);
        goToMainActivity();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.i("PURCHASE_INFO", "onBillingError: " + Integer.toString(errorCode));
    }

    @Override
    public void onBillingInitialized() {
        Log.i("PURCHASE_INFO", "onBillingInitialized");
        readyToPurchase = true;
        boolean subscription1Month = bp.isSubscribed(SUBSCRIPTION_MONTH_1);
        boolean subscription6Month = bp.isSubscribed(SUBSCRIPTION_MONTH_6);
        boolean subscription12Month = bp.isSubscribed(SUBSCRIPTION_MONTH_12);
        Log.i("Subscription1Month", subscription1Month + "");
        Log.i("Subscription6Month", subscription6Month + "");
        Log.i("Subscription12Month", subscription12Month + "");
        // Only the three monthly subscriptions are checked here, and the stored pro flag is left
        // as it was.
        if (subscription1Month || subscription6Month || subscription12Month) {
            goToMainActivity();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i("PURCHASE_INFO", "onPurchaseHistoryRestored");
        // A matching owned product, including a monthly ID, sets pro here; the writes and the
        // navigation run once for each matching SKU.
        for (String sku : bp.listOwnedProducts()) {
            Log.d("AsyncHttpClient", "Owned Managed Product: " + sku);
            if (sku.equals(SUBSCRIPTION_MONTH_1) || sku.equals(SUBSCRIPTION_MONTH_6) || sku.equals(SUBSCRIPTION_MONTH_12) || sku.equals(SUBSCRIPTION_ID)) {
                RegisterUtils.setLimitScan(getApplicationContext(), 1000000);
                RegisterUtils.setHasPro(getApplicationContext(), true);
                goToMainActivity();
            }
        }

        // Owned subscriptions are only logged on this path and change no stored state.
        for (String sku : bp.listOwnedSubscriptions())
            Log.d("AsyncHttpClient", "Owned Subscription: " + sku);
    }

    @Override
    protected void onDestroy() {
        // The billing connection is released before super.onDestroy().
        if (bp != null)
            bp.release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor has to see purchase-flow results for onProductPurchased or onBillingError
        // to fire; only results it does not claim fall through to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
