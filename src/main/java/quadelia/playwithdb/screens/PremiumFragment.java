package quadelia.playwithdb.screens;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import quadelia.playwithdb.App;
import quadelia.playwithdb.R;

/**
 * Premium plan screen with monthly, yearly and lifetime cards. The host activity must implement
 * PremiumFragmentCallbacks, because onCreateView casts it without a check.
 */
public class PremiumFragment extends Fragment implements View.OnClickListener {

    private static String logTag = "OneFragmentTags";
    Button buyYearlyButton;
    boolean yearlySubscribed;
    Button buyMonthlyButton;
    public boolean monthlySubscribed;
    Button buyLifetimeButton;
    public boolean lifetimeSubscribed;
    public String selectedPlan;
    public LinearLayout fullFeatureList;
    public LinearLayout featureTextList;
    private TextView yearlyPriceText;
    private TextView monthlyPriceText;
    private TextView lifetimePriceText;
    private TextView monthlyCurrencyText;
    private TextView yearlyCurrencyText;
    private CardView lifetimeCard;
    private CardView yearlyCard;
    private CardView monthlyCard;
    private TextView yearlyMonthlyEquivalentText;
    private String yearlyPrice;
    private String monthlyPrice;
    private String lifetimePrice;
    private float yearlyPriceValue;
    private float lifetimePriceValue;
    private float monthlyPriceValue;
    private String currencySymbol;
    private PremiumFragmentCallbacks callbacks;

    public PremiumFragment() {
    }

    /**
     * Packs the display strings and numeric prices into the arguments bundle, which onCreateView
     * reads back under the same keys.
     */
    public static PremiumFragment newInstance(String monthlySubsPrice, String yearlySubsPrice, String lifetimePremiumPrice, float yearlySubsPriceInt, float lifetimeSubsPriceInt, float monthlySubsPriceInt) {
        Bundle args = new Bundle();
        args.putString("monthlySubsPrice", monthlySubsPrice);
        args.putString("yearlySubsPrice", yearlySubsPrice);
        args.putString("lifetimePremiumPrice", lifetimePremiumPrice);
        args.putFloat("yearlySubsPriceInt", yearlySubsPriceInt);
        args.putFloat("lifetimePremiumPriceInt", lifetimeSubsPriceInt);
        args.putFloat("monthlySubsPriceInt", monthlySubsPriceInt);
        PremiumFragment fragment = new PremiumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks owned plans as "activated". Nothing changes unless App.isFirstRun is true and
     * App.lastReminderTime equals 1. App.lastUpdateCheck picks the plan: 0 is monthly, 2 is yearly
     * and 1 is lifetime. The local flags can also select a plan.
     */
    private void refreshSubscriptionButtons() {
        boolean subsIsActive = App.lastReminderTime == 1L;
        Log.d(logTag, "setSubscribedStatus: subsIsActive = " + App.lastReminderTime);
        Log.d(logTag, "setSubscribedStatus: subsType = " + App.lastUpdateCheck);
        if (App.isFirstRun) {
            if (subsIsActive) {
                if (monthlySubscribed || App.lastUpdateCheck == 0L) {
                    buyMonthlyButton.setText(R.string.activated);
                    buyMonthlyButton.setEnabled(false);
                    // getColorStateList(int, Theme) needs API 23, so older devices keep their
                    // default tint. The black text color is still applied.
                    if (Build.VERSION.SDK_INT >= 23) {
                        buyMonthlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.accent, null));
                    }
                    buyMonthlyButton.setTextColor(getResources().getColor(android.R.color.black));
                }
                // A yearly plan also locks the monthly button and card, so a smaller plan cannot
                // be bought on top of it.
                if (yearlySubscribed || App.lastUpdateCheck == 2L) {
                    buyYearlyButton.setText(R.string.activated);
                    buyYearlyButton.setEnabled(false);
                    yearlyCard.setClickable(false);
                    buyMonthlyButton.setEnabled(false);
                    monthlyCard.setClickable(false);
                    if (Build.VERSION.SDK_INT >= 23) {
                        buyYearlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.accent, null));
                        buyMonthlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
                    }
                    buyYearlyButton.setTextColor(getResources().getColor(android.R.color.black));
                }
                // Lifetime runs last and locks both subscription plans, so it wins over any
                // earlier branch.
                if (lifetimeSubscribed || App.lastUpdateCheck == 1L) {
                    buyLifetimeButton.setText(R.string.activated);
                    buyLifetimeButton.setEnabled(false);
                    buyMonthlyButton.setEnabled(false);
                    monthlyCard.setClickable(false);
                    buyYearlyButton.setEnabled(false);
                    yearlyCard.setClickable(false);
                    if (Build.VERSION.SDK_INT >= 23) {
                        buyMonthlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
                        buyLifetimeButton.setBackgroundTintList(getResources().getColorStateList(R.color.accent, null));
                        buyYearlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
                    }
                    buyLifetimeButton.setTextColor(getResources().getColor(android.R.color.black));
                }
            }
        }
    }

    /**
     * Saved state comes first. Arguments are only a fallback when a price string is still null, so
     * prices pushed in through setPricing survive rotation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.premium_fragment_layout, container, false);
        Bundle extras;
        // Throws ClassCastException if the activity does not implement PremiumFragmentCallbacks.
        callbacks = (PremiumFragment.PremiumFragmentCallbacks) getActivity();
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            lifetimePrice = extras.getString("lifetimePremiumPrice");
            yearlyPrice = extras.getString("yearlySubsPrice");
            monthlyPrice = extras.getString("monthlySubsPrice");
            yearlyPriceValue = extras.getFloat("yearlySubsPriceInt");
            lifetimePriceValue = extras.getFloat("lifetimePremiumPriceInt");
            monthlyPriceValue = extras.getFloat("monthlySubsPriceInt");
        }
        // Requires the fragment to come from newInstance, otherwise getArguments() is null and the
        // fallback reads fail.
        Bundle args = getArguments();
        if (monthlyPrice == null || yearlyPrice == null || lifetimePrice == null) {
            monthlyPrice = args.getString("monthlySubsPrice", "");
            yearlyPrice = args.getString("yearlySubsPrice", "");
            lifetimePrice = args.getString("lifetimePremiumPrice", "");
            lifetimePriceValue = args.getFloat("lifetimePremiumPriceInt");
        }
        // A value of 0 is treated as "not set", so a real price of 0 is always reloaded from the
        // arguments.
        if (monthlyPriceValue == 0 || yearlyPriceValue == 0) {
            yearlyPriceValue = args.getFloat("yearlySubsPriceInt");
            monthlyPriceValue = args.getFloat("monthlySubsPriceInt");
        }
        buyLifetimeButton = view.findViewById(R.id.buy_subscribe_lifetime_btn_id);
        buyYearlyButton = view.findViewById(R.id.buy_yearly_subscribe_btn_id);
        buyMonthlyButton = view.findViewById(R.id.buy_monthly_subscribe_btn_id);

        monthlyCurrencyText = view.findViewById(R.id.currency_monthly_price_id);
        yearlyCurrencyText = view.findViewById(R.id.currency_yearly_subs_price_id_monthly);

        monthlyPriceText = view.findViewById(R.id.monthly_price_id);
        yearlyPriceText = view.findViewById(R.id.yearly_subs_price_id);
        lifetimePriceText = view.findViewById(R.id.pro_lifetime_price_id_lifetime);
        yearlyMonthlyEquivalentText = view.findViewById(R.id.yearly_subs_price_id_monthly);

        lifetimeCard = view.findViewById(R.id.lifeTime_rl_subs_id);
        yearlyCard = view.findViewById(R.id.yearly_rl_subs_id);
        monthlyCard = view.findViewById(R.id.monthly_rl_subs_id);

        fullFeatureList = view.findViewById(R.id.premium_frag_full_feature_list_id);
        featureTextList = view.findViewById(R.id.premium_frag_feature_text_id);

        // Called only after every view is bound, so the host may call setPricing from here and
        // find non-null views.
        callbacks.onViewReady();

        //Monthly/Yearly/Lifetime card listeners
        monthlyCard.setOnClickListener(this);
        yearlyCard.setOnClickListener(this);
        lifetimeCard.setOnClickListener(this);

        //manage subscription
        view.findViewById(R.id.manage_subs_id).setOnClickListener(view1 -> openManageSubscriptions(view1));

        // With no selected plan, the short feature text is shown instead of the full list.
        if (selectedPlan == null) {
            fullFeatureList.setVisibility(View.GONE);
            featureTextList.setVisibility(View.VISIBLE);
        } else {
            fullFeatureList.setVisibility(View.VISIBLE);
            featureTextList.setVisibility(View.GONE);
        }
        buyMonthlyButton.setOnClickListener(this);
        buyYearlyButton.setOnClickListener(this);
        buyLifetimeButton.setOnClickListener(this);
        if (getActivity() != null) {
            Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");
            monthlyPriceText.setTypeface(fontAwesome);
            lifetimePriceText.setTypeface(fontAwesome);
            yearlyPriceText.setTypeface(fontAwesome);
        }
        // currencySymbol is still null here unless setPricing already ran, so the currency labels
        // stay empty.
        updatePriceTexts(lifetimePrice, yearlyPrice, monthlyPrice);
        return view;
    }

    private void openManageSubscriptions(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    /**
     * Lifetime button and card share one path. Every other registered view, monthly or yearly,
     * goes to launchSubscriptionPurchase, and the host tells them apart by the view's id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy_subscribe_lifetime_btn_id:
            case R.id.lifeTime_rl_subs_id:
                callbacks.onLifetimeClicked();
                break;
            default:
                callbacks.launchSubscriptionPurchase(view);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lifetimePremiumPrice", lifetimePrice);
        outState.putString("yearlySubsPrice", yearlyPrice);
        outState.putString("monthlySubsPrice", monthlyPrice);
        outState.putFloat("yearlySubsPriceInt", yearlyPriceValue);
        outState.putFloat("monthlySubsPriceInt", monthlyPriceValue);
        outState.putFloat("lifetimePremiumPriceInt", lifetimePriceValue);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume: ");
    }

    /**
     * Does nothing while the fragment is not added. The currency texts are not null-checked, so
     * views must already be bound.
     */
    private void updatePriceTexts(String lifetimePrice, String yearlyPrice, String monthlyPrice) {
        if (isAdded()) {
            if (lifetimePriceText != null) {
                lifetimePriceText.setText(lifetimePrice);
            }
            if (yearlyPriceText != null) {
                yearlyPriceText.setText(yearlyPrice);
            }
            if (monthlyPriceText != null) {
                monthlyPriceText.setText(String.valueOf(monthlyPrice));
            }
            if (yearlyMonthlyEquivalentText != null) {
                // Rounds the yearly price per month to one decimal. Example: 30 / 12 = 2.5, times
                // 10 is 25, which gives "2.5". For 59.99 the result is 49.99, which rounds to 50
                // and shows "5.0".
                double value1 = Math.round((yearlyPriceValue / 12f) * 10);
                yearlyMonthlyEquivalentText.setText(String.valueOf(value1 / 10));
            }
            monthlyCurrencyText.setText(currencySymbol);
            yearlyCurrencyText.setText(currencySymbol);
            refreshSubscriptionButtons();
        }
    }

    /**
     * Entry point for the host to push store prices. The values are stored first so
     * onSaveInstanceState keeps them, then the views are refreshed.
     */
    void setPricing(String lifetimePrice, String yearlyPrice, String monthlyPrice, float yearlyPriceValue, float lifetimePriceValue, float monthlyPriceValue, String currencySymbol) {
        this.monthlyPrice = monthlyPrice;
        this.yearlyPrice = yearlyPrice;
        this.lifetimePrice = lifetimePrice;
        this.yearlyPriceValue = yearlyPriceValue;
        this.monthlyPriceValue = monthlyPriceValue;
        this.currencySymbol = currencySymbol;
        this.lifetimePriceValue = lifetimePriceValue;
        updatePriceTexts(lifetimePrice, yearlyPrice, monthlyPrice);
    }

    interface PremiumFragmentCallbacks {
        void launchSubscriptionPurchase(View view);

        void onLifetimeClicked();

        void onViewReady();
    }
}
