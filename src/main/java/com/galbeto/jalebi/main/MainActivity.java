/*
 * Hosts the five-tab main screen and the jalebi currency purchase flow. onCreate wires the toolbar
 * and a pager that cannot be swiped, opens the preferences file and keeps it in a static field,
 * connects Play Billing and starts GCM registration if needed. A pack purchase runs in order:
 * billing result, a server notification carrying the tier, a background parse of the server reply
 * into preferences, then consumption of the purchase and a refresh of the toolbar counter. The
 * static updateJalebiCount and canPerformJalebiOperation read balances from preferences and can be
 * called from other screens once onCreate has run.
 */
package com.galbeto.jalebi.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.galbeto.jalebi.R;
import com.galbeto.jalebi.fragments.MatchInterface;
import com.galbeto.jalebi.gcm.RegistrationIntentService;
import com.galbeto.jalebi.json.ServerRequest;
import com.galbeto.jalebi.json.ServerResponseInterface;
import com.galbeto.jalebi.json.Utils;
import com.galbeto.jalebi.model.AppRater;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ToolbarTitleInterface,
                                                               PurchasesUpdatedListener,
                                                               InAppPurchasesInterface,
                                                               MatchInterface {

    private static final String TAG = "MainActivity";
    /**
     * Static so the static balance helpers and SecondaryActivity can use it; it stays null until
     * onCreate assigns it.
     */
    public static SharedPreferences sharedPreferences;

    private CustomViewPager mViewPager;
    private Toolbar mToolbar;
    private TabLayout mTabLayout;
    private PagerAdapter mAdapter;
    private BillingClient mBillingClient;

    /**
     * Static because updateJalebiCount is static; it holds the counter view of the most recently
     * created MainActivity.
     */
    private static TextView storeIconCount;
    private TextView toolbarTitle;
    private ImageView storeIcon;

    /**
     * Maps each billing SKU to the tier code sent to the server; setupPaymentMap fills it.
     */
    private HashMap<String, String> paymentMap = new HashMap<>();
    /**
     * Tier of the purchase being reported. handlePurchase sets it, updateServerOfPremiumPurchase
     * reads it at once, and a successful consume resets it to null.
     */
    private String jalebiTier = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);

        linkUIElements();
        configureTablayout();
        // Must be assigned before onResume, which calls updateJalebiCount and reads these
        // preferences.
        sharedPreferences = getSharedPreferences("com.jalebi.jalebi.preference_file", MODE_PRIVATE);

        setupPaymentMap();
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build();

        // The connection result is only logged; later purchase flows use this same client.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.i(TAG, "onBillingSetupFinished");

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "onBillingSetupFinished - we are OK");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected");
            }
        });

        checkGCMToken();

        // Open the tab requested by the launching intent, if any
        String tab = getIntent().getStringExtra("tab_id");
        if(tab != null) {
            // The extra is numeric text; for example "2" selects position 2, which TabPagerAdapter
            // maps to the matches tab. Text that is not a number throws NumberFormatException.
            mViewPager.setCurrentItem(Integer.valueOf(tab));
        }

        AppRater.app_launched(this);
    }

    private void checkGCMToken() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalebi.jalebi.preference_file", MODE_PRIVATE);

        // Check whether the server already has our GCM token
        if (!sharedPreferences.getBoolean("gcm_token_sent_to_server", false)) {
            Log.i(TAG, "* No GCM token yet, starting service... *");
            // Until the stored flag becomes true, every launch starts this service again.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            Log.i(TAG, "Server already has our GCM token!");
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated");
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            Log.i(TAG, "onPurchasesUpdated - response ok");
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchaseUpdated - user cancelled");
        } else {
            Log.i(TAG, "onPurchasesUpdated - other error: " + responseCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the counter on every return, so balance changes made in SecondaryActivity show
        // up here.
        updateJalebiCount();
    }

    private void setupPaymentMap() {
        // An SKU missing from this map makes handlePurchase get null, and the server is then sent
        // tier "0".
        paymentMap.put("jalebi_count_30","1");
        paymentMap.put("jalebi_count_100", "2");
        paymentMap.put("jalebi_count_300", "3");
    }

    private void linkUIElements() {
        mToolbar = findViewById(R.id.mainToolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        mTabLayout = findViewById(R.id.tabLayout);
        mViewPager = findViewById(R.id.viewPager);

        storeIconCount = findViewById(R.id.storeIconCountTextView);
        storeIcon = findViewById(R.id.storeIcon);

        storeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentStore();
            }
        });
        // These toolbar buttons are used by SecondaryActivity, not by this screen.
        findViewById(R.id.passIcon).setVisibility(View.GONE);
        findViewById(R.id.backIcon).setVisibility(View.GONE);
        setSupportActionBar(mToolbar);
    }

    private void configureTablayout() {
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_home_white_24dp));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_language_white_24dp));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_people_white_24dp));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_person_white_24dp));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_settings_white_24dp));

        mAdapter = new TabPagerAdapter(this,//<-- pass our current class context (our activity)
                getSupportFragmentManager(), // <-- pass our FragmentManager from our activity
                mTabLayout.getTabCount()); // <-- pass total # of tabs

        // With swiping off, pages change only through tab selection or setCurrentItem; the page
        // listener keeps the tab indicator in sync.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void presentStore() {
        UIUtils.showStoreDialog(this,
                getString(R.string.jalebi_store_title),
                getString(R.string.jalebi_store_message),
                R.mipmap.ic_launcher,
                true,
                this);
    }

    @Override
    public void titleChanged(String newTitle) {
        Log.d(TAG, "Changing title to: " + newTitle);
        toolbarTitle.setText(newTitle);
        // The theme is picked by comparing with the settings title string, so every other title
        // gets AppTheme.
        setTheme(newTitle.equals(getString(R.string.fragment_title_settings)) ? R.style.SettingTheme : R.style.AppTheme);
    }

    @Override
    public void showStoreDialog() {
        // Reached through ToolbarTitleInterface; an insufficient-funds toast comes first, then the
        // store opens.
        Toast.makeText(this, R.string.insufficient_jalebi_funds, Toast.LENGTH_SHORT).show();
        presentStore();
    }

    @Override
    public void match(String matchImageUrl) {
        // Uses the stored "Picture_1" value as the user's own picture, or an empty string if it is
        // unset.
        UIUtils.showMatchDialog(this,
                sharedPreferences.getString("Picture_1", ""),
                matchImageUrl,
                mViewPager);
    }

    /**
     * Shows standard plus premium balance, e.g. count "5" and premium_count "130" display 135, and
     * stores has_premium "false" only when premium is 0. Both stored values must be integer text
     * or Integer.valueOf throws, and the static fields must already be set by onCreate.
     */
    public static void updateJalebiCount(){
        int standardCount = Integer.valueOf(sharedPreferences.getString("count", "0"));
        int premiumCount = Integer.valueOf(sharedPreferences.getString("premium_count", "0"));

        storeIconCount.setText(String.valueOf(standardCount + premiumCount));
        sharedPreferences.edit()
                .putString("has_premium", premiumCount == 0 ? "false" : "true")
                .apply();
        sharedPreferences.edit()
                .putString("count", standardCount == 0 ? "1" : String.valueOf(standardCount))
                .apply();
    }

    /**
     * True when the combined balance covers the cost; e.g. 3 standard plus 0 premium allows a cost
     * of 3 but not 4. Only reads preferences and deducts nothing.
     */
    public static boolean canPerformJalebiOperation(int jalebiCost) {
        int standardCount = Integer.valueOf(sharedPreferences.getString("count", "0"));
        int premiumCount = Integer.valueOf(sharedPreferences.getString("premium_count", "0"));
        int jalebiBalance = standardCount + premiumCount;
        return jalebiCost <= jalebiBalance;
    }

    @Override
    public void jalebi30() {
        Log.i(TAG, "jalebi30");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("jalebi_count_30")
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The outcome is not returned here; it arrives later in onPurchasesUpdated.
        mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
    }

    @Override
    public void jalebi100() {
        Log.i(TAG, "jalebi100");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("jalebi_count_100")
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
    }

    @Override
    public void jalebi300() {
        Log.i(TAG, "jalebi300");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("jalebi_count_300")
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
    }

    private void handlePurchase(Purchase purchase) {
        // The tier must be set before consumePurchase because the server URL reads jalebiTier
        // immediately; when one callback holds several purchases, each one overwrites it in turn.
        jalebiTier = paymentMap.get(purchase.getSku());
        consumePurchase(purchase.getPurchaseToken());
    }

    /**
     * Last step of a purchase, run only after the server has recorded it; on OK it clears the
     * tier, refreshes the counter and confirms to the user, and any other code changes nothing.
     */
    ConsumeResponseListener consumptionListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(int responseCode, String outToken) {
            if(responseCode == BillingClient.BillingResponse.OK) {
                jalebiTier = null;
                updateJalebiCount();
                Toast.makeText(MainActivity.this, R.string.purchase_complete, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Consumption itself waits until the server confirms; see AsyncPremiumPurchaseUpdate.
     */
    private void consumePurchase(String token) {
        // Notify the server of the  purchase
        updateServerOfPremiumPurchase(token);

    }

    private void updateServerOfPremiumPurchase(String token){
        HashMap<String,String> params = new HashMap<>();
        // Sends "0" when no user id is stored.
        params.put("user", sharedPreferences.getString("user", "0"));
        params.put("cmd", "j");
        // Tier from paymentMap, or "0" for an SKU that is not mapped.
        params.put("tier", jalebiTier != null ? jalebiTier : "0");
        String mUrl = null;
        try {
            mUrl = "https://api.datingapp.example/v1/premium/".concat(Utils.formatParams(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServerRequest request = new ServerRequest(this, mUrl, new ServerResponseInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                // The purchase token is passed along so consumption can follow a successful server
                // update.
                new AsyncPremiumPurchaseUpdate(jsonObject, token).execute();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "** Failure to communicate with server **");
            }
        });

        request.fireRequest();
    }

    /**
     * Parses the server reply off the UI thread and stores the premium balance; onPostExecute then
     * runs on the UI thread and consumes the purchase only if the reply reported Success.
     */
    private class AsyncPremiumPurchaseUpdate extends AsyncTask<Void, Void, Void> {
        private JSONObject serverResponse;
        private String token;
        private boolean success = false;

        public AsyncPremiumPurchaseUpdate(JSONObject serverResponse, String token) {
            this.serverResponse = serverResponse;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The comparison ignores case, so "True" also counts. A missing Success or Count
                // field throws JSONException and leaves success false. E.g.
                // {"Success":"true","Count":"130"} stores premium_count "130".
                if(serverResponse.getString("Success").equalsIgnoreCase("true")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("premium_count", serverResponse.getString("Count"));
                    editor.putString("has_premium", "true");
                    editor.apply();
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(success) {
                mBillingClient.consumeAsync(token, consumptionListener);
            } else {
                // The purchase is left unconsumed in Play Billing, so the SKU remains owned.
                Toast.makeText(MainActivity.this, "Purchase failure - purchase not consumed", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "FAILURE TO NOTIFY SERVER OF JALEBI PURCHASE");
            }
        }
    }
}
