/*
 * Runs the app's start-up as a chain of steps, each posting the next on mainHandler. The chain
 * downloads and loads the tertiary, main, metadata and secondary content files, shows terms and
 * the EULA, and resolves the Google account. It then connects billing, restores purchases and
 * registers them with the server, checks subscriptions, and ends in syncIssueStates(true). Because
 * each step posts its successor, the order is fixed, and a failed download falls back to a cached
 * file, skips ahead or calls showMessageAndFinish. The fields startupPending, accountUnregistered
 * and startUpDialog tie this chain to onResume, permission results, the account chooser and the
 * startup dialog, and the activity also builds the navigation drawer.
 */
package jp.co.dalvozo.newsstand.main;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import badge.BadgeUpdater;
import app.base.MainBaseActivity;
import app.base.PermissionHelper;
import beacon.BeaconLoader;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconService;
import app.billing.BillingManager;
import app.tasks.Download;
import app.callbacks.BooleanCallback;
import app.common.AccountUtils;
import app.common.DrawableTint;
import app.common.FileUtils;
import app.storage.AppStorage;
import app.core.DisplayUtils;
import app.core.Preferences;
import app.core.TabType;
import app.store.AppStore;
import app.store.Catalog;
import app.dialog.AccountPickerDialog;
import app.dialog.BaseAccountDialog;
import app.dialog.EulaDialog;
import app.dialog.MessageDialog;
import app.dialog.StartupDialog;
import app.eula.EulaFragment;
import app.issuelist.TabbedShelfFragment;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.coupon.CouponActivity;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.feature.search.SearchActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.ractive.lesnouvellesesthetiques.R;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import app.model.Issue;
import app.model.Subscription;
import app.settings.SettingsApplier;
import app.settings.SettingsManager;
import app.server.ServerApi;
import app.server.ApiUrls;
import app.navigation.ShelfDisplayOptions;
import app.navigation.MainNavigator;
import app.storage.PurchaseUtils;
import issue.sync.IssueCallback;
import issue.sync.IssueEntry;
import issue.sync.IssueSync;
import validation.ContentsValidator;

/**
 * Receives onSetupFinished from the startup dialog and the EULA result through onDialogResult. It
 * relies on state it inherits rather than declares here: mainHandler, dataManager, pendingQueue,
 * pendingProductId, billingConnected and the progress and purchase dialogs.
 */
public class MainActivity extends MainBaseActivity
        implements StartupDialog.StartupListener, ShelfDisplayOptions, EulaFragment.ResultListener
{
    /**
     * Stays null until setupDrawer finds both a toolbar and a drawer, so every use of it checks
     * for null first.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Captured in onCreateOptionsMenu; the drawer open and close callbacks walk its items to hide
     * and show them.
     */
    private Menu optionsMenu;

    private StartupDialog startUpDialog = null;
    /**
     * Set when the account lookup ends in a mismatch, or finds no account on Android O or later.
     * refreshWidgetAndIntent reads and clears it to open the account selection dialog, and
     * onSetupFinished clears it as well.
     */
    private boolean accountUnregistered = false;
    /**
     * True while a start-up run posted by onCreate or onResume is in progress, which keeps
     * onResume from starting a second run. It is cleared when setup finishes, when the account
     * picker dialog detaches, or when refreshWidgetAndIntent finds a selected account with no
     * pending mismatch.
     */
    private boolean startupPending = false;
    /**
     * Limits the billing inventory error to one display per activity instance; nothing shown here
     * resets it.
     */
    private boolean inventoryErrorShown = false;
    /**
     * Limits the subscription error alerts to one per round of checkSubscriptionsOnServer; the
     * callback for the last subscription resets it.
     */
    private boolean subscriptionErrorShown = false;
    /**
     * Ensures the system account chooser is launched at most once per activity instance, however
     * often refreshWidgetAndIntent runs.
     */
    private boolean accountChooserShown = false;

    /**
     * Purchase updates from the billing library are posted to mainHandler, so handlePurchaseUpdate
     * runs on that handler's thread alongside the other posted start-up steps.
     */
    protected PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
            mainHandler.post(new Runnable() {
                public void run() {
                    handlePurchaseUpdate(billingResult, purchases);
                }
            });
        }
    };

    /**
     * First stage after billing connects: the subscription product details are passed on to
     * queryProductDetails, which saves them and asks for the in-app products.
     */
    private final ProductDetailsResponseListener subscriptionDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetails) {
            mainHandler.post(new Runnable() {
                public void run() {
                    queryProductDetails(billingResult, productDetails);
                }
            });
        }
    };

    /**
     * Second stage: the in-app product details reach queryOwnedPurchases, which saves them and
     * queries the owned purchases.
     */
    private final ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetails) {
            mainHandler.post(new Runnable() {
                public void run() {
                    queryOwnedPurchases(billingResult, productDetails);
                }
            });
        }
    };

    /**
     * Third stage: each returned purchase is consumed, and then the restore query runs. This
     * listener does not post to mainHandler. With an empty list the loop is skipped, but the
     * restore still follows.
     */
    private final PurchasesResponseListener consumeListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                BillingManager.consumePurchase(purchase);
            }
            BillingManager.restorePurchases(purchaseRestoreListener);
        }
    };

    /**
     * Last billing stage: every restored purchase is saved locally, the qualifying ones are
     * registered with the server, and then the server-side restore and subscription refresh run.
     */
    private final PurchasesResponseListener purchaseRestoreListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                BillingManager.savePurchase(purchase);

                // Only purchases with state 1 that are not acknowledged are sent to the server. All
                // other purchases are just saved locally.
                if (!purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                    // Only the first product id of a purchase is used to find its issue.
                    final String productId = purchase.getProducts().get(0);
                    // A purchase whose product is not in the catalog is still saved above but
                    // never registered.
                    final Issue issue = dataManager.getIssue(productId);
                    if (issue != null) {
                        BooleanCallback restoreCallback = new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // The issue's state changes only when registration succeeds, while
                                // the shelf refresh runs on either result.
                                if (result)
                                    PurchaseUtils.setState(issue, 16);
                                onPurchaseRestored();
                            }
                        };

                        ServerApi.registerPurchase(issue.getProductId(), purchase, restoreCallback);
                    }
                }
            }

            // This chain starts right after the loop, without waiting for the registerPurchase
            // callbacks. Each step ignores the previous result, so verifySubscriptions is reached
            // even when the server calls fail.
            ServerApi.restorePurchases(new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    ServerApi.refreshSubscriptions(new BooleanCallback() {
                        public void onResult(boolean result) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    verifySubscriptions();
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /** A purchase registered on restore: the shelf shows its new state. */
    private void onPurchaseRestored() {
        mainHandler.post(new Runnable() {
            public void run() {
                refreshMainFragment();
            }
        });
    }

    /**
     * The billingResult is not inspected. A null list, which the empty-id path in
     * queryProductDetails passes on purpose, skips the save, and the owned-purchases query always
     * follows.
     */
    private void queryOwnedPurchases(final BillingResult billingResult, final List<ProductDetails> productDetails) {
        if (productDetails != null) {
            BillingManager.saveProductDetails(productDetails);
        }

        BillingManager.queryPurchases(consumeListener);
    }

    /**
     * Saves the subscription details, then collects the in-app product ids of all catalog issue
     * records in map order, skipping empty ones. For example, records with ids "a", "" and "b"
     * give the list ["a", "b"].
     */
    private void queryProductDetails(final BillingResult billingResult, final List<ProductDetails> productDetails) {
        if (productDetails != null) {
            BillingManager.saveProductDetails(productDetails);
        }
        List<String> productIds = new ArrayList<>();

        LinkedHashMap<String, Catalog.IssueList.IssueRecord> map = dataManager.getIssueRecords();
        if (map != null) {
            for (Catalog.IssueList.IssueRecord record : map.values()) {
                String productId = record.getProductId();
                if (!TextUtils.isEmpty(productId))
                    productIds.add(productId);
            }
        }

        // With no in-app ids the billing query is skipped, and queryOwnedPurchases is posted with
        // nulls so the chain still reaches the owned-purchases query.
        if (productIds.isEmpty()) {
            mainHandler.post(new Runnable() {
                public void run() {
                    queryOwnedPurchases(null, null);
                }
            });
        } else {
            BillingManager.queryInAppProducts(productIds, productDetailsListener);
        }
    }

    /**
     * Thrown only by selectGoogleAccount when the device lists no accounts; ensureAccountSelected
     * catches it.
     */
    private static class NoAccountException extends Exception {
    }

    /**
     * Thrown only by selectGoogleAccount when several accounts exist and none of them is the
     * stored one.
     */
    private static class AccountMismatchException extends Exception {
    }

    /**
     * Resolves the account from the device list. With no accounts it throws NoAccountException,
     * and with exactly one it stores that name. With several it requires the stored account to be
     * among them: accounts A and B with A stored returns without a change, while a stored C throws
     * AccountMismatchException.
     */
    private void selectGoogleAccount() throws AccountMismatchException, NoAccountException {
        AccountManager am = AccountManager.get(getApplicationContext());
        List<String> names = AccountUtils.getAccountNames(am);
        int nameCount = names.size();

        if (nameCount == 0) {
            throw new NoAccountException();
        } else if (nameCount != 1) {
            if (!names.contains(Preferences.getInstance().getAccount())) {
                throw new AccountMismatchException();
            }
        }
        else {
            String name = names.get(0);
            Preferences.getInstance().setAccount(name);
        }
    }

    /**
     * Guarded by startUpDialog so that repeated account results or refreshes cannot stack a second
     * startup dialog. The field is cleared only in onSetupFinished when startup completes.
     */
    private void showStartUpDialog() {
        if (startUpDialog == null) {
            startUpDialog = StartupDialog.newInstance();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(startUpDialog, "DialogStartUp");
            // Committing while allowing state loss lets this run from asynchronous callbacks after
            // the activity state is saved, where a plain commit would throw IllegalStateException.
            t.commitAllowingStateLoss();
        }
    }

    /**
     * Handles the result of a purchase flow. The billing library's OK code (0) registers newly
     * purchased products and subscriptions. Its already-owned code (7) re-registers the issue or
     * subscription that the user tried to buy, and every other code is ignored.
     */
    private void handlePurchaseUpdate(BillingResult billingResult, final List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            // The current account is copied into the last-account preference before any
            // registration starts.
            String lastAccount = Preferences.getInstance().getAccount();
            Preferences.getInstance().setLastAccount(lastAccount);

            for (final Purchase purchase : purchases) {
                // Purchases in any other state, such as pending ones, are left alone here.
                if (purchase.getPurchaseState() == 1) {
                    if (BillingManager.isProductPurchase(purchase)) {
                        final String productId = purchase.getProducts().get(0);
                        final Issue issue = dataManager.getIssue(productId);
                        if (issue != null) {
                            BooleanCallback registrationCallback = new BooleanCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result)
                                        PurchaseUtils.setState(issue, 16);

                                    // The shelf is refreshed through the application's refresher,
                                    // which can be null, so this step is then skipped.
                                    MainNavigator refresher = AppApplication.getShelfRefresher();
                                    if (refresher != null)
                                        refresher.refreshMainFragment();
                                }
                            };

                            ServerApi.registerPurchase(issue.getProductId(), purchase, registrationCallback);
                        }
                    }
                    else if (BillingManager.isSubscriptionPurchase(purchase)) {
                        // Subscriptions are registered with an empty product id. When the server
                        // answers, a non-silent syncIssueStates is posted, and the progress
                        // indicator shown just before registration covers the wait.
                        BooleanCallback registrationCallback = new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        syncIssueStates(false);
                                    }
                                });
                            }
                        };

                        showProgressIndicator();
                        ServerApi.registerPurchase("", purchase, registrationCallback);
                    }
                }
            }
        } else if (responseCode == 7) {
            // The pending issue is the item whose purchase flow was started; an issue here takes
            // priority over a pending subscription.
            final Issue issue = AppApplication.getPendingIssue();
            if (issue != null) {
                final Purchase purchase = BillingManager.findPurchaseByProduct(issue.getProductId());
                if (purchase != null) {
                    AppApplication.showToast(R.string.message_item_already_owned, 0);
                    // Unlike the OK branch, the issue's state is set before the server
                    // registration, so the shelf already shows it as owned whatever the server
                    // returns.
                    PurchaseUtils.setState(issue, 16);

                    BooleanCallback registrationCallback = new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            ensureAccountSelected();
                            // Whatever the server returns, account resolution runs again and the
                            // pending issue is cleared, so the next already-owned result does not
                            // match this issue.
                            AppApplication.setPendingIssue(null);
                        }
                    };

                    ServerApi.registerPurchase(issue.getProductId(), purchase, registrationCallback);
                }
            }
            else if (!TextUtils.isEmpty(pendingProductId)) {
                final Purchase purchase = BillingManager.findPendingPurchase(pendingProductId);
                if (purchase != null) {
                    BooleanCallback registrationCallback = new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            ensureAccountSelected();
                            // Cleared after registration on either result, so the same
                            // subscription is not registered twice.
                            pendingProductId = null;
                        }
                    };

                    ServerApi.registerPurchase("", purchase, registrationCallback);
                }
            }
        }
    }

    /**
     * Turns the outcome of selectGoogleAccount into the next step. A mismatch sets
     * accountUnregistered and continues. A missing account before Android O calls
     * showMessageAndFinish and stops, while on O and later it sets the flag and continues, because
     * refreshWidgetAndIntent can offer the system chooser there. Every other path posts
     * checkAppVersionAndInit.
     */
    private void ensureAccountSelected() {
        try {
            selectGoogleAccount();
        } catch (AccountMismatchException e) {
            accountUnregistered = true;
        } catch (NoAccountException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                showMessageAndFinish(R.string.message_error_account_unregistered);
                return;
            }
            accountUnregistered = true;
        }

        mainHandler.post(new Runnable() {
            public void run() {
                checkAppVersionAndInit();
            }
        });
    }

    /**
     * Builds the drawer toggle and the navigation menu, once. It returns early when the layout has
     * no toolbar or drawer, and in that case drawerToggle stays null.
     */
    private void setupDrawer() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        if (toolbar == null || drawerLayout == null || drawerToggle != null)
            return;

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                // While the drawer is open all options items are hidden so they do not compete
                // with it.
                for (int i = 0; i < optionsMenu.size(); ++i)
                    optionsMenu.getItem(i).setVisible(false);
                super.onDrawerOpened(view);
            }
            @Override
            public void onDrawerClosed(View view) {
                // On close every item is shown again except the filter-settings item, which keeps
                // its current visibility, so closing the drawer never reveals it.
                for (int i = 0; i < optionsMenu.size(); ++i)
                    if (optionsMenu.getItem(i).getItemId()!=R.id.action_filter_settings)
                        optionsMenu.getItem(i).setVisible(true);
                super.onDrawerClosed(view);
            }
        };

        NavigationView navigationView = (NavigationView)findViewById(R.id.navigation_view);
        if (navigationView != null) {
            navigationView.inflateMenu(R.menu.drawer);
            navigationView.inflateHeaderView(R.layout.components_drawer_header);

            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                TextView textProductName = (TextView)headerView.findViewById(R.id.text_product_name);
                // A resource flag can hide the title line. Otherwise the line joins the prefix
                // string and the server authority, so a prefix "A" and an authority "b" read "Ab".
                if (getResources().getBoolean(R.bool.invisible_app_title)) {
                    textProductName.setVisibility(View.GONE);
                } else {
                    String productName = String.format("%s%s", getString(R.string.server_authority_prefix), dataManager.getServerAuthority());
                    textProductName.setText(productName);
                }

                TextView textPublisherName = (TextView)headerView.findViewById(R.id.text_publisher_name);
                textPublisherName.setText(dataManager.getPublisherName());
            }

            // Each drawer icon is tinted with the primary_dark color before the menu is shown.
            int menuItemCount = navigationView.getMenu().size();
            for (int i = 0; i < menuItemCount; ++i) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                Drawable icon = menuItem.getIcon();
                DrawableTint.applyTint(getApplicationContext(), icon, R.color.primary_dark);
            }

            // The beacon and search entries follow the catalog flags, while notice and coupon are
            // hidden here. The coupon branch in the listener below therefore runs only if that
            // item is made visible again.
            navigationView.getMenu().findItem(R.id.drawer_item_beacon).setVisible(dataManager.isBeaconEnabled());
            navigationView.getMenu().findItem(R.id.drawer_item_search).setVisible(dataManager.isSearchEnabled());
            navigationView.getMenu().findItem(R.id.drawer_item_notice).setVisible(false);
            navigationView.getMenu().findItem(R.id.drawer_item_coupon).setVisible(false);

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    int itemId = item.getItemId();
                    // The info entry opens the purchase-state dialog with an empty argument
                    // bundle.
                    if (itemId == R.id.drawer_item_info) {
                        Bundle args = new Bundle();
                        showPurchaseStateDialog(args);
                    }
                    else if (itemId == R.id.drawer_item_search) {
                        SearchActivity.start(MainActivity.this);
                    }
                    else if (itemId == R.id.drawer_item_coupon) {
                        CouponActivity.start(MainActivity.this);
                    }
                    else if (itemId== R.id.drawer_item_beacon)
                    {
                        BeaconActivity.start(MainActivity.this);
                    }
                    else if (itemId == R.id.drawer_item_settings) {
                        // Settings is started with request code 10301. onActivityResult here
                        // handles only 7001 itself and passes everything to super first.
                        SettingsActivity.start(MainActivity.this, 10301);
                    }
                    else if (itemId == R.id.drawer_item_help) {
                        HelpActivity.start(MainActivity.this);
                    }

                    // Every selection, including unknown ids, closes the drawer and reports the
                    // event as handled.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    return true;
                }
            });
        }

        // Registering the toggle and syncing it makes the toolbar icon follow the drawer's open
        // state from the start.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Pushes the launcher badge. Both a badge record and a non-empty badge text are required, and
     * the text is passed on as the key together with the count.
     */
    private void sendRegistrationInfo() {
        AppStore store = AppStore.getInstance();
        Catalog.Badge badge = store.getBadge();
        if (badge == null)
            return;

        String apiKey = badge.getBadgeText();
        if (TextUtils.isEmpty(apiKey))
            return;

        int badgeCount = badge.getBadgeCount();
        BadgeUpdater.updateBadge(getApplicationContext(), badgeCount, apiKey);
    }

    @Override
    protected void syncIssueStates(boolean silent) {
        AppApplication.isTestMode();
        super.syncIssueStates(silent);
    }

    @Override
    protected void setDrawerToggleEnabled(boolean enabled) {
        // The toggle can still be null when the layout lacks a toolbar or drawer, or when
        // setupDrawer has not run yet.
        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * When the account picker dialog goes away the start-up run counts as over, so a later
     * onResume with start state All can start a new one.
     */
    @Override
    public void onDialogDetached(BaseAccountDialog dialog, Bundle args) {
        super.onDialogDetached(dialog, args);

        if (dialog instanceof AccountPickerDialog) {
            startupPending = false;
        }
    }

    /**
     * Handles results for request code 0 from the EULA flow. Result 1 stores the acceptance,
     * removes the EULA fragment, restores the title and drawer indicator, and continues to
     * onContentsReloaded. Result 0 finishes the activity, result -1 calls showMessageAndFinish,
     * and any other value is ignored.
     */
    @Override
    public void onDialogResult(int requestCode, Bundle resultData) {
        if (requestCode == 0) {
            int result = resultData.getInt("result");

            if (result == 1) {
                dataManager.markEulaAccepted();
                DisplayUtils.removeFragment(getSupportFragmentManager(), "EulaFragment");
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(R.string.app_name);
                setDrawerToggleEnabled(true);

                mainHandler.post(new Runnable() {
                    public void run() {
                        onContentsReloaded();
                    }
                });
            }

            if (result == 0)
                finish();

            if (result == -1)
                showMessageAndFinish(R.string.message_error_get_contents_data);
        }
    }

    /**
     * When contents are loaded, openEula(true) takes over and its acceptance returns through
     * onDialogResult. Otherwise start-up goes straight to onContentsReloaded. This is also reached
     * when the main contents download fails and no cached file exists.
     */
    protected void proceedToMain() {
        AppStore store = AppStore.getInstance();
        if (store.isContentsLoaded()) {
            mainHandler.post(new Runnable() {
                public void run() {
                    openEula(true);
                }
            });
        }
        else {
            mainHandler.post(new Runnable() {
                public void run() {
                    onContentsReloaded();
                }
            });
        }
    }

    /**
     * Verifies the account with the server, then posts checkSubscriptionsOnServer whatever the
     * verification returned.
     */
    protected void verifySubscriptions() {
        BooleanCallback verifyAccountCallback = new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        checkSubscriptionsOnServer();
                    }
                });
            }
        };

        ServerApi.verifyAccount(verifyAccountCallback);
    }

    /**
     * The terms dialog is queued through pendingQueue rather than shown at once. Accepting stores
     * the flag and either asks for permissions or, when no request was needed, resolves the
     * account directly. Declining closes the app.
     */
    protected void showTermsDialog() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                EulaDialog dialog = new EulaDialog();
                dialog.setListener(new EulaDialog.EulaListener() {
                    @Override
                    public void onAccept(EulaDialog dialog) {
                        Preferences pref = Preferences.getInstance();
                        pref.setTermsAccepted(true);
                        // Permission request code 1 is answered in onRequestPermissionsResult,
                        // which checks GET_ACCOUNTS before resolving the account.
                        if (!PermissionHelper.requestPermissions(MainActivity.this, 1))
                            ensureAccountSelected();
                    }

                    @Override
                    public void onDecline(EulaDialog dialog) {
                        finish();
                    }
                });
                dialog.show(getSupportFragmentManager(), EulaDialog.TAG);
            }
        };
        pendingQueue.runOrQueue(action);
    }

    @Override
    public void onDialogFinishRequested(BaseAccountDialog dialog, Bundle args) {
        super.onDialogFinishRequested(dialog, args);
    }

    @Override
    public void onDialogAction(BaseAccountDialog dialog, Bundle args, int action) {
        super.onDialogAction(dialog, args, action);
    }

    /**
     * Downloads the main contents file. A successful copy is verified next, and a copy failure
     * calls showMessageAndFinish. When the download itself fails, an earlier cached file is
     * verified instead, and without one start-up carries on to proceedToMain.
     */
    protected void fetchContentsData() {
        Download.DownloadListener listener = new Download.DownloadListener() {
            @Override
            public void onSuccess(InputStream stream) {
                try {
                    FileUtils.copyStreamToFile(stream, AppStorage.getContentsPath());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            verifyContentsThenProceed();
                        }
                    });
                } catch (Exception e) {
                    showMessageAndFinish(R.string.message_error_get_contents_data);
                } finally {
                    // The stream is closed in every case, whether the copy succeeded or threw.
                    FileUtils.closeQuietly(stream);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (FileUtils.fileExists(AppStorage.getContentsPath())) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            verifyContentsThenProceed();
                        }
                    });
                }
                else {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            proceedToMain();
                        }
                    });
                }
            }
        };

        AppApplication.getDownloader().download(AppStorage.getContentsUrl(), listener);
    }

    /**
     * Runs only when beacons are enabled. A downloaded or cached file leads to the beacon load in
     * proceedAfterCheck, while a copy error, a missing cache or disabled beacons go straight to a
     * silent syncIssueStates.
     */
    protected void fetchSecondaryContents() {
        if (dataManager.isBeaconEnabled()) {
            // Both preferences are written before the download starts, so they are set even when
            // the download fails.
            Preferences.getInstance().setSecondaryUrl(ApiUrls.get(3));
            Preferences.getInstance().setSecondaryPath(AppStorage.getSecondaryPath());

            Download.DownloadListener listener = new Download.DownloadListener() {
                @Override
                public void onSuccess(InputStream stream) {
                    try {
                        String secondaryPath = AppStorage.getSecondaryPath();
                        FileUtils.copyStreamToFile(stream, secondaryPath);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                proceedAfterCheck();
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                syncIssueStates(true);
                            }
                        });
                    } finally {
                        FileUtils.closeQuietly(stream);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (FileUtils.fileExists(AppStorage.getSecondaryPath())) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                proceedAfterCheck();
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                syncIssueStates(true);
                            }
                        });
                    }
                }
            };

            AppApplication.getDownloader().download(AppStorage.getSecondaryUrl(), listener);
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    syncIssueStates(true);
                }
            });
        }
    }

    /**
     * First download of the start-up chain. Unlike the secondary file, a failure here with no
     * cached copy ends the activity through showMessageAndFinish.
     */
    protected void fetchTertiaryContents() {
        Download.DownloadListener listener = new Download.DownloadListener() {
            @Override
            public void onSuccess(InputStream stream) {
                try {
                    FileUtils.copyStreamToFile(stream, AppStorage.getTertiaryPath());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            verifyTertiaryContents();
                        }
                    });
                } catch (Exception e) {
                    showMessageAndFinish(R.string.message_error_get_contents_data);
                } finally {
                    FileUtils.closeQuietly(stream);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (FileUtils.fileExists(AppStorage.getTertiaryPath())) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            verifyTertiaryContents();
                        }
                    });
                } else {
                    showMessageAndFinish(R.string.message_error_get_contents_data);
                }
            }
        };

        AppApplication.getDownloader().download(AppStorage.getTertiaryUrl(), listener);
    }

    /**
     * Called once contents are in place. Terms come first when needed; otherwise it requests
     * permissions with code 1, or resolves the account directly when no request was started.
     */
    @Override
    protected void onContentsReloaded() {
        if (PermissionHelper.shouldShowTerms(getApplicationContext())) {
            mainHandler.post(new Runnable() {
                public void run() {
                    showTermsDialog();
                }
            });
        }
        else {
            if (!PermissionHelper.requestPermissions(this, 1))
                ensureAccountSelected();
        }
    }

    /**
     * Downloads the metadata file only when the data manager asks for it. A fresh or cached file
     * goes through proceedAfterCacheCheck, and each branch here ends in fetchSecondaryContents, so
     * a metadata problem never stops start-up.
     */
    protected void fetchMetadataFile() {
        if (dataManager.needsMetadataDownload()) {
            final Download.DownloadListener listener = new Download.DownloadListener() {
                @Override
                public void onSuccess(InputStream stream) {
                    try {
                        String path = AppStorage.getMetadataPath();
                        FileUtils.copyStreamToFile(stream, path);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                proceedAfterCacheCheck(path);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                fetchSecondaryContents();
                            }
                        });
                    } finally {
                        FileUtils.closeQuietly(stream);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // The path is read into a local so the posted Runnable can capture it.
                    String path = AppStorage.getMetadataPath();
                    if (FileUtils.fileExists(path)) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                proceedAfterCacheCheck(path);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                fetchSecondaryContents();
                            }
                        });
                    }
                }
            };

            AppApplication.getDownloader().download(AppStorage.getMetadataUrl(), listener);
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    fetchSecondaryContents();
                }
            });
        }
    }

    /**
     * A completed setup clears the pending flags, shows the Latest tab with a progress indicator
     * and posts restoreAndReload; an incomplete one finishes the activity. The dialog field is
     * cleared last, which lets showStartUpDialog create a new dialog later.
     */
    @Override
    public void onSetupFinished(boolean completed) {
        if (completed) {
            accountUnregistered = false;
            startupPending = false;
            showMainTab(TabType.Latest, new Bundle());
            showProgressIndicator();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    restoreAndReload();
                }
            });
            startUpDialog = null;
        } else {
            finish();
        }
    }

    /**
     * Asks the server for the issues of each stored subscription, sending its id and token. With
     * no stored subscriptions it sends one request with empty values when the OAuth type is 1, and
     * otherwise skips the server. Every route then posts fetchMetadataFile.
     */
    protected void checkSubscriptionsOnServer() {
        ArrayList<Subscription> pendingSubscriptions = PurchaseUtils.getSubscriptions();
        int count = pendingSubscriptions.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                // Each callback keeps its own position so that only the last one in the list
                // continues start-up.
                final int index = i;
                IssueCallback callback = new IssueCallback() {
                    @Override
                    public void onError(String errorCode) {
                        // Errors go through onResult with null lists, so errors and results share
                        // the same alert and continuation logic.
                        onResult(errorCode, null, null);
                    }

                    @Override
                    public void onResult(String errorCode, List<IssueEntry> issues, List<IssueEntry> newIssues) {
                        // Error codes are strings, and "0" means no error. Code "2002" raises an
                        // alert and "2" the expired-ID dialog, but only the first of these in a
                        // round is shown because both branches check subscriptionErrorShown.
                        if (!errorCode.equals("0")) {
                            if (!subscriptionErrorShown && errorCode.equals("2002")) {
                                showAlertMessage(
                                        getString(R.string.subscription_account_result_2002_3_title),
                                        getString(R.string.subscription_account_result_2002_3));
                                subscriptionErrorShown = true;
                            }

                            if (!subscriptionErrorShown && errorCode.equals("2")) {
                                showExpiredDigitalIdDialog();
                                subscriptionErrorShown = true;
                            }
                        }

                        // Only the callback for the last subscription resets the flag and moves
                        // on, so with three subscriptions the callback at index 2 posts
                        // fetchMetadataFile.
                        if (index == count - 1) {
                            subscriptionErrorShown = false;

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fetchMetadataFile();
                                }
                            });
                        }
                    }
                };

                Subscription pendingSubscription = pendingSubscriptions.get(i);
                String productId = pendingSubscription.getId();
                String token = pendingSubscription.getToken();
                ServerApi.fetchSubscriptionIssues(productId, token, callback);
            }
        }
        else if (IssueSync.getOauthType() == 1) {
            ServerApi.fetchSubscriptionIssues("", "", new IssueCallback() {
                @Override
                public void onError(String errorCode) {
                    onResult(errorCode, null, null);
                }

                @Override
                public void onResult(String errorCode, List<IssueEntry> issues, List<IssueEntry> newIssues) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchMetadataFile();
                        }
                    });
                }
            });
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchMetadataFile();
                }
            });
        }
    }

    /**
     * Request code 7001 is the system account chooser launched in refreshWidgetAndIntent. OK with
     * a Google account opens the startup dialog, OK with any other account does nothing, and
     * cancelling calls showMessageAndFinish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7001) {
            switch (resultCode) {
                case RESULT_OK: {
                    Bundle extras = data.getExtras();

                    String accountName = extras.getString("authAccount");
                    String accountType = extras.getString("accountType");
                    if (accountName != null && accountType != null && accountType.equals("com.google")) {
                        showStartUpDialog();
                    }
                }
                break;
                case RESULT_CANCELED: {
                    showMessageAndFinish(R.string.message_error_account_unregistered);
                }
                break;
            }
        }
    }

    /**
     * Back first closes an open drawer and only otherwise reaches the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawer(Gravity.LEFT);
        else
            super.onBackPressed();
    }

    /**
     * Sets up the toolbar layout and, only on a fresh start, the shelf fragment, since a saved
     * state already holds it. The splash and initializeApp are posted in that order.
     * startupPending is set before onResume runs so that onResume does not start a second run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar_drawer);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
        }

        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(com.google.android.material.R.id.container, TabbedShelfFragment.newInstance(), "MainFragment").commit();
        }

        // The start state is reset so that onResume does not treat this launch as a request for a
        // full restart.
        AppApplication.StartState startState = AppApplication.getStartState();
        if (startState != AppApplication.StartState.None)
            AppApplication.setStartState(AppApplication.StartState.None);

        // Show splash image.
        mainHandler.post(new Runnable() {
            public void run() {
                showSplash();
            }
        });

        startupPending = true;
        mainHandler.post(new Runnable() {
            public void run() {
                initializeApp();
            }
        });

        // On Android 13 and later, a permission request with code 6 is made when no account is
        // selected yet; its result falls through to super in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if(Preferences.getInstance().isAccountSelected()==false)
            {
                PermissionHelper.requestPermissions(this, 6);
            }
        }

    }

    /**
     * No items are inflated here; the menu is kept for the drawer callbacks, and returning true
     * lets it be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return true;
    }

    /**
     * Releases the app state when a progress dialog exists, drops the dialog references, clears
     * purchase data and sets exit code 0, then ends the app's own process with killProcess.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            AppApplication.getAppState().release();
            progressDialog = null;
        }

        if (purchaseStateDialog != null) {
            purchaseStateDialog = null;
        }

        if (purchaseActionDialog != null) {
            purchaseActionDialog = null;
        }

        PurchaseUtils.clearAll();
        AppApplication.setExitCode(0);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * Code 1 comes from onContentsReloaded or the terms dialog and needs GET_ACCOUNTS to go on to
     * the account; otherwise showErrorAndFinish ends the activity. Code 4 passes the outcome to
     * the startup dialog, and all other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (PermissionHelper.hasPermission(this, "android.permission.GET_ACCOUNTS")) {
                    ensureAccountSelected();
                }
                else {
                    showErrorAndFinish(R.string.message_error_permission);
                }
                break;
            }
            case 4: {
                // checked is true when the permission was denied; an interrupted request delivers
                // empty results and counts as a denial.
                boolean checked = (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
                // For example, empty grantResults give checked = true, and a single granted result
                // gives false.
                startUpDialog.applySettings(checked);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * A start state of All, while no run is pending, starts the whole start-up again. The state is
     * reset first so that a second resume does not repeat it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!startupPending && AppApplication.getStartState() == AppApplication.StartState.All) {
            AppApplication.setStartState(AppApplication.StartState.None);

            startupPending = true;
            mainHandler.post(new Runnable() {
                public void run() {
                    initializeApp();
                }
            });
        }
    }

    /**
     * Connects billing with purchaseUpdateListener as the update sink. On success it marks billing
     * as connected, clears the cache and queries the catalog's subscription ids, or skips straight
     * to queryProductDetails when there are none. On failure it may show the inventory error once
     * and then goes to verifySubscriptions, bypassing the purchase restore.
     */
    protected void setupBilling() {
        BillingManager.initBilling(this, purchaseUpdateListener);

        BillingClientStateListener setupListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    billingConnected = true;
                    BillingManager.clearCache();

                    ArrayList<String> productIds = new ArrayList<>();
                    LinkedHashMap<String, Catalog.SubscriptionList.SubscriptionRecord> map = dataManager.getSubscriptions();
                    if (map != null) {
                        for (Catalog.SubscriptionList.SubscriptionRecord record : map.values()) {
                            String productId = record.getProductId();
                            if (!TextUtils.isEmpty(productId))
                                productIds.add(productId);
                        }
                    }
                    if (productIds.isEmpty()) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                queryProductDetails(null, null);
                            }
                        });
                    }
                    else {
                        BillingManager.querySubscriptions(productIds, subscriptionDetailsListener);
                    }
                } else {
                    // The error shows only when it has not yet been shown and either the catalog
                    // has no subscriptions or reloadSubscriptions(false) returns true; that call
                    // runs only when subscriptions exist.
                    if ((!dataManager.hasSubscriptions() || dataManager.reloadSubscriptions(false)) && !inventoryErrorShown) {
                        inventoryErrorShown = true;
                        showErrorCode(R.string.iab_error_inventory_failed);
                    }

                    mainHandler.post(new Runnable() {
                        public void run() {
                            verifySubscriptions();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; no reconnect is attempted here.
                billingConnected = false;
            }
        };

        BillingManager.connectBilling(setupListener);
    }

    /**
     * When the app state is ready it only posts setupBilling. Otherwise it checks the version
     * against "1.0.9" and, if that is unsupported, shows a finishing message dialog and returns
     * before the drawer or badge step. Error code -20106 maps to the storage-write message, any
     * other non-zero code to the contents error, and zero goes on to billing.
     */
    protected void checkAppVersionAndInit() {
        if (AppApplication.getAppState().isReady()) {
            mainHandler.post(new Runnable() {
                public void run() {
                    setupBilling();
                }
            });
        }
        else {
            if (dataManager.isAppVersionSupported("1.0.9") == false) {
                Bundle args = new Bundle();
                args.putInt("dialogType", 11);
                args.putInt("callbackAction", 2);
                args.putString("message", getString(R.string.message_error_need_update_application));
                args.putBoolean("willFinish", true);
                MessageDialog fragment = MessageDialog.newInstance(args);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(fragment, "CommonDialogMessage");
                t.commitAllowingStateLoss();
                return;
            }

            int errorCode = AppApplication.getAppState().getErrorCode();
            if (errorCode == -20106)
                showMessageAndFinish(R.string.mrsw_message_error_storage_write_error);
            else if (errorCode != 0)
                showMessageAndFinish(R.string.message_error_get_contents_data);
            else {
                mainHandler.post(new Runnable() {
                    public void run() {
                        setupBilling();
                    }
                });
            }

            // The drawer is built here even when an error message was just shown, and only in the
            // not-ready branch.
            setupDrawer();
        }

        // The badge update runs on both branches, but not after the early return for an
        // unsupported version.
        sendRegistrationInfo();
    }

    /**
     * With an account selected it refreshes settings, then either opens the account dialog for a
     * pending mismatch, leaving startupPending set, or ends the pending state. Without an account
     * it launches the system chooser once on Android O and later, or shows the startup dialog on
     * older versions. Dynamic shortcuts and notifications are cleared in every case.
     */
    @Override
    protected void refreshWidgetAndIntent() {
        super.refreshWidgetAndIntent();

        if (Preferences.getInstance().isAccountSelected()) {
            SettingsManager.getInstance().refresh();

            if (accountUnregistered) {
                accountUnregistered = false;
                showSelectAccountDialog();
            }
            else {
                startupPending = false;
            }

            // In test mode, and when a resource flag enables it, a sample notification with id 999
            // is posted.
            if (AppApplication.isTestMode()) {
                if (getResources().getBoolean(R.bool.check_push_icon)) {
                    showNotification("[NotificationTest] \u30e1\u30c3\u30bb\u30fc\u30b8\u30c6\u30b9\u30c8", getString(R.string.sample_text_ex_long), 999);
                }
            }
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!accountChooserShown) {
                    accountChooserShown = true;
                    // Only Google accounts are offered, matching the account type that
                    // onActivityResult accepts for request code 7001.
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
                    startActivityForResult(intent, 7001);
                }
            }
            else {
                showStartUpDialog();
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.removeAllDynamicShortcuts();
        }

        AppApplication.clearNotifications();
    }

    /**
     * Initializes the viewer, checks Play Services and applies settings when notifications are
     * enabled, handles a notification launch, then posts fetchTertiaryContents to begin the
     * downloads. An IOException from the viewer setup calls showMessageAndFinish.
     */
    protected void initializeApp() {
        try {
            AppApplication.getViewerManager().initialize(getApplicationContext());

            if (getResources().getBoolean(R.bool.enabled_notification)) {
                // Check if google play services is available.
                if (!checkPlayServices()) {
                    // Start-up stops here without clearing startupPending; checkPlayServices has
                    // already shown a dialog that finishes on dismiss, or called
                    // showMessageAndFinish.
                    return;
                }

                // Apply preference settings if needed.
                if (SettingsApplier.shouldApply())
                    SettingsApplier.apply();
            }

            // Decide start mode.
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE")) {
                        // The string "notification" is the value of Context.NOTIFICATION_SERVICE.
                        NotificationManager notificationManager = (NotificationManager)getSystemService("notification");
                        int notifyId = intent.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);

                        // -1 is the default used when the extra is absent, so only a real id is
                        // cancelled.
                        if (notifyId != -1)
                            notificationManager.cancel(notifyId);

                        // The message is shown only when the launching intent carries no flags at
                        // all.
                        if (intent.getFlags() == 0) {
                            String message = intent.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
                            if (!TextUtils.isEmpty(message))
                                showErrorMessage(message);
                        }
                    }
                    else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
                        // An auto-download launch always cancels the notification with id 1.
                        NotificationManager notificationManager = (NotificationManager)getSystemService("notification");
                        notificationManager.cancel(1);
                    }
                }
            }

            showProgressIndicator();
            mainHandler.post(new Runnable() {
                public void run() {
                    fetchTertiaryContents();
                }
            });
        } catch (IOException e) {
            showMessageAndFinish(R.string.message_error_initialize_failed);
        }
    }

    @Override
    protected void showLatestShelf() {
        super.showLatestShelf();
    }

    /**
     * Loads the downloaded or cached main contents; success continues to proceedToMain, and
     * failure calls showMessageAndFinish.
     */
    protected void verifyContentsThenProceed() {
        String path = AppStorage.getContentsPath();
        boolean loaded = dataManager.loadContents(path, true);
        if (loaded) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    proceedToMain();
                }
            });
        } else {
            showMessageAndFinish(R.string.message_error_get_contents_data);
        }
    }

    /**
     * The tertiary file must load before the main contents download starts, and a load failure
     * calls showMessageAndFinish.
     */
    protected void verifyTertiaryContents() {
        String path = AppStorage.getTertiaryPath();
        boolean loaded = dataManager.loadAuxContents(path);
        if (loaded) {
            mainHandler.post(new Runnable() {
                public void run() {
                    fetchContentsData();
                }
            });
        } else {
            showMessageAndFinish(R.string.message_error_get_contents_data);
        }
    }

    /**
     * The argument is the local metadata path. Either result of the validity check continues with
     * fetchSecondaryContents.
     */
    protected void proceedAfterCacheCheck(String url) {
        ContentsValidator validator = ContentsValidator.getInstance();
        if (validator.isValid(url)) {
            mainHandler.post(new Runnable() {
                public void run() {
                    fetchSecondaryContents();
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    fetchSecondaryContents();
                }
            });
        }
    }

    /**
     * The beacon service starts only when the beacon data loads, and silent issue syncing follows
     * in both cases.
     */
    protected void proceedAfterCheck() {
        BeaconLoader beaconLoader = BeaconLoader.getInstance();
        if(beaconLoader.load()==true)
        {
            startService(new Intent(this, BeaconService.class));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncIssueStates(true);
                }
            });
        }
        else
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncIssueStates(true);
                }
            });
        }
    }

    /**
     * When enabled, the splash stays visible for splash_show_duration milliseconds and then fades
     * out over splash_animation_duration; with 2000 and 500 it hides after 2 s with a 0.5 s fade.
     */
    protected void showSplash() {
        final View splash = findViewById(R.id.image_splash);
        if (splash != null) {
            if (getResources().getBoolean(R.bool.show_splash)) {
                splash.setVisibility(View.VISIBLE);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splash.setVisibility(View.GONE);

                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(getResources().getInteger(R.integer.splash_animation_duration));
                        splash.startAnimation(animation);
                    }
                }, getResources().getInteger(R.integer.splash_show_duration));
            } else {
                splash.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 구글 플레이 서비스 APK 가 설치되었는지 확인해서
     * 그렇지 않을 경우에는 경고 메시지를 띄웁니다.
     *
     * @return 구글 플레이 서비스를 사용할 수 있으면 'true' 를 반환해주며
     * 아닌 경우 'false' 를 반환해줍니다.
     **/
    public boolean checkPlayServices() {
        // A user-resolvable problem shows the Play Services error dialog, which finishes the
        // activity when dismissed; any other failure calls showMessageAndFinish. Both failure
        // cases return false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                dialog.show();
            } else {
                showMessageAndFinish(R.string.gcm_error_not_support);
            }

            return false;
        }

        return true;
    }
}
