package quadelia.playwithdb.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.material.tabs.TabLayout;

import quadelia.playwithdb.R;
import quadelia.playwithdb.billing.Billing;

/**
 * The pricing pages, Premium and Pro, one tab each. Prices come from the billing stand-in, and a
 * tapped plan is bought through it; a purchase it refuses shows a short message and changes nothing.
 */
public class PremiumActivity extends PinCompatActivity implements PremiumFragment.PremiumFragmentCallbacks,
        ProPricingFragment.ProPricingFragmentCallbacks {
    /**
     * Intent extra naming the feature that sent the user here; it becomes the Premium page's
     * selectedPlan.
     */
    public static final String EXTRA_FEATURE = "feature";
    /**
     * Tags by which both pages are found again after the activity is recreated.
     */
    private static final String PREMIUM_TAG = "premium";
    private static final String PRO_TAG = "pro";
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        FragmentManager fragments = getSupportFragmentManager();
        PremiumFragment premium = premiumPage();
        ProPricingFragment pro = proPage();
        // After a recreation the fragment manager has already restored both pages under their
        // tags, so only a first start builds and adds them. Adding them again would stack
        // duplicates.
        boolean fresh = premium == null;
        if (fresh) {
            Billing.Plan m = Billing.plan(Billing.PREMIUM_MONTHLY), y = Billing.plan(Billing.PREMIUM_YEARLY), l = Billing.plan(Billing.PREMIUM_LIFETIME);
            premium = PremiumFragment.newInstance(String.valueOf(m.value), y.price, l.price, y.value, l.value, m.value);
            m = Billing.plan(Billing.PRO_MONTHLY);
            y = Billing.plan(Billing.PRO_YEARLY);
            l = Billing.plan(Billing.PRO_LIFETIME);
            pro = ProPricingFragment.newInstance(m.price, y.price, l.price, y.value, l.value, m.value);
        }
        // Set on restored pages too, because a restored fragment is a new instance and does not
        // keep plain fields.
        premium.selectedPlan = getIntent().getStringExtra(EXTRA_FEATURE);
        if (fresh) {
            // commitNow, so both pages exist and pro is hidden before the tabs below read
            // pro.isHidden() and the pages' callbacks look them up by tag.
            fragments.beginTransaction().add(R.id.premium_pages_id, premium, PREMIUM_TAG)
                    .add(R.id.premium_pages_id, pro, PRO_TAG).hide(pro).commitNow();
        }
        tabs = findViewById(R.id.premium_tabs_id);
        tabs.addTab(tabs.newTab().setText(R.string.premium_tab));
        // The Pro tab starts selected only when a restored Pro page was on show; a fresh Pro page
        // is always added hidden.
        tabs.addTab(tabs.newTab().setText(R.string.pro_tab), !pro.isHidden());
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is Premium and 1 is Pro, in the order the tabs were added. The pages
                // are looked up by tag on each selection, so restored instances are used.
                Fragment shown = tab.getPosition() == 0 ? premiumPage() : proPage();
                Fragment hidden = tab.getPosition() == 0 ? proPage() : premiumPage();
                getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private PremiumFragment premiumPage() {
        return (PremiumFragment) getSupportFragmentManager().findFragmentByTag(PREMIUM_TAG);
    }

    private ProPricingFragment proPage() {
        return (ProPricingFragment) getSupportFragmentManager().findFragmentByTag(PRO_TAG);
    }

    @Override
    public void onViewReady() {
        // Called back by the Premium page once its views exist, so the prices are set only then.
        Billing.Plan m = Billing.plan(Billing.PREMIUM_MONTHLY), y = Billing.plan(Billing.PREMIUM_YEARLY), l = Billing.plan(Billing.PREMIUM_LIFETIME);
        premiumPage().setPricing(l.price, y.price, String.valueOf(m.value), y.value, l.value, m.value, Billing.CURRENCY_SYMBOL);
    }

    @Override
    public void onPricingViewReady() {
        Billing.Plan m = Billing.plan(Billing.PRO_MONTHLY), y = Billing.plan(Billing.PRO_YEARLY), l = Billing.plan(Billing.PRO_LIFETIME);
        proPage().setPricing(l.price, y.price, m.price, y.value, l.value, m.value, Billing.CURRENCY_SYMBOL);
    }

    /** The monthly button or card buys the monthly plan; the yearly ones the yearly plan. */
    @Override
    public void launchSubscriptionPurchase(View view) {
        purchase(isMonthly(view) ? Billing.PREMIUM_MONTHLY : Billing.PREMIUM_YEARLY);
    }

    @Override
    public void launchSubscriptionPurchasePro(View view) {
        purchase(isMonthly(view) ? Billing.PRO_MONTHLY : Billing.PRO_YEARLY);
    }

    /** Both pages call this; the lifetime plan bought is the one of the page on show. */
    @Override
    public void onLifetimeClicked() {
        // Only position 1 buys the Pro plan; any other position, including -1 when no tab is
        // selected, buys the Premium lifetime plan.
        purchase(tabs.getSelectedTabPosition() == 1 ? Billing.PRO_LIFETIME : Billing.PREMIUM_LIFETIME);
    }

    private static boolean isMonthly(View view) {
        // The button and the card of the monthly plan both count as monthly; any other view counts
        // as yearly.
        return view.getId() == R.id.buy_monthly_subscribe_btn_id || view.getId() == R.id.monthly_rl_subs_id;
    }

    private void purchase(String planId) {
        if (!Billing.purchase(planId)) {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_SHORT).show();
        }
    }
}
