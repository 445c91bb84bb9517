package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quadelia.playwithdb.billing.Billing;
import quadelia.playwithdb.screens.PremiumActivity;

/** The Premium and Pro pricing pages over the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Billing and FirebaseDatabase keep their state across tests in the same process. Clearing
     * both after each test keeps plans set with setPurchasedForTesting, and written data, out of
     * later tests.
     */
    @After
    public void reset() {
        Billing.resetForTesting();
        FirebaseDatabase.resetForTesting();
    }

    /**
     * If no fragment has this tag, findFragmentByTag returns null and this throws a
     * NullPointerException. The tag must match the one PremiumActivity uses.
     */
    private static View page(PremiumActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showPremiumDialogOpensThePagesWithTheStandInPrices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.showPremiumDialog(main, "Backup");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), opened.getComponent().getClassName());
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, opened).setup().get();

        View premium = page(activity, "premium");
        // The Premium monthly price is split across two views, currency then amount. Only their
        // concatenation equals the plan's price string.
        assertEquals(Billing.plan(Billing.PREMIUM_MONTHLY).price, text(premium, R.id.currency_monthly_price_id) + text(premium, R.id.monthly_price_id));
        assertEquals(Billing.plan(Billing.PREMIUM_YEARLY).price, text(premium, R.id.yearly_subs_price_id));
        assertEquals(Billing.plan(Billing.PREMIUM_LIFETIME).price, text(premium, R.id.pro_lifetime_price_id_lifetime));
        assertEquals("1.2", text(premium, R.id.yearly_subs_price_id_monthly));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_frag_full_feature_list_id).getVisibility());

        View pro = page(activity, "pro");
        // Unlike the other prices, the Pro monthly view shows the plan's numeric value, not its
        // formatted price.
        assertEquals(String.valueOf(Billing.plan(Billing.PRO_MONTHLY).value), text(pro, R.id.monthly_price_id));
        assertEquals(Billing.plan(Billing.PRO_YEARLY).price, text(pro, R.id.yearly_subs_price_id));
        assertEquals(Billing.plan(Billing.PRO_LIFETIME).price, text(pro, R.id.pro_lifetime_price_id_lifetime));
    }

    @Test
    public void purchaseOnEitherPageIsRefusedAndLeavesTheUserUnpaid() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        View premium = page(activity, "premium");
        View pro = page(activity, "pro");
        premium.findViewById(R.id.buy_monthly_subscribe_btn_id).performClick();
        premium.findViewById(R.id.buy_subscribe_lifetime_btn_id).performClick();
        ((TabLayout) activity.findViewById(R.id.premium_tabs_id)).getTabAt(1).select();
        AppStartTest.idle();
        assertFalse(premium.isShown());
        pro.findViewById(R.id.yearly_rl_subs_id).performClick();
        pro.findViewById(R.id.buy_subscribe_lifetime_btn_id).performClick();

        // Four clicks give four toasts, so every purchase attempt is refused, on both pages.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(Billing.ownedPlans().isEmpty());
        // These App fields stay at the values asserted here after the refused purchases.
        assertFalse(App.isFirstRun || App.isDebugMode);
        assertEquals(0, App.lastReminderTime + App.lastImageTime);
        assertEquals(-1, App.lastUpdateCheck);
        assertEquals(-1, App.lastSyncTime);
        Button proLifetime = pro.findViewById(R.id.buy_subscribe_lifetime_btn_id);
        assertTrue(proLifetime.isEnabled());
        assertEquals(activity.getString(R.string.buy_lifetime_plan), proLifetime.getText().toString());
    }

    @Test
    public void ownedPlansSetAtStartAreActivatedAndLockTheCheaperOnes() {
        Billing.setPurchasedForTesting(Billing.PREMIUM_YEARLY);
        Billing.setPurchasedForTesting(Billing.PRO_MONTHLY);
        Billing.setPurchasedForTesting(Billing.PRO_LIFETIME);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        String activated = activity.getString(R.string.activated);

        View premium = page(activity, "premium");
        Button yearly = premium.findViewById(R.id.buy_yearly_subscribe_btn_id);
        assertEquals(activated, yearly.getText().toString());
        assertFalse(yearly.isEnabled());
        // Owning Premium yearly locks the monthly plan but leaves lifetime open.
        assertFalse(premium.findViewById(R.id.buy_monthly_subscribe_btn_id).isEnabled());
        assertTrue(premium.findViewById(R.id.buy_subscribe_lifetime_btn_id).isEnabled());

        View pro = page(activity, "pro");
        Button lifetime = pro.findViewById(R.id.buy_subscribe_lifetime_btn_id);
        assertEquals(activated, lifetime.getText().toString());
        assertFalse(lifetime.isEnabled());
        // Owning Pro lifetime also locks both subscriptions. Pro monthly, though owned, shows as
        // locked rather than activated.
        assertFalse(pro.findViewById(R.id.buy_yearly_subscribe_btn_id).isEnabled());
        assertFalse(pro.findViewById(R.id.buy_monthly_subscribe_btn_id).isEnabled());
    }
}
