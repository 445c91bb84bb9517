package quadelia.playwithdb.screens;

import android.content.ActivityNotFoundException;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import quadelia.playwithdb.App;
import quadelia.playwithdb.R;

/**
 * Pro plan screen. The host activity must implement ProPricingFragmentCallbacks. It uses its own
 * bundle keys, with a "Pro" suffix, separate from PremiumFragment.
 */
public class ProPricingFragment extends Fragment implements View.OnClickListener {

    public Button buyYearlyButton;
    public boolean yearlySubscribed;
    public boolean monthlyActive;
    public Button buyMonthlyButton;
    public boolean lifetimeActive;
    public Button buyLifetimeButton;
    public String selectedPlan;
    public CardView yearlyCard;
    public CardView monthlyCard;
    public CardView lifetimeCard;
    private TextView yearlyPriceText;
    private TextView monthlyPriceText;
    private TextView monthlyCurrencyText;
    private TextView yearlyCurrencyText;
    private TextView lifetimePriceText;
    private TextView starWordSupportText;
    private TextView wordSupportText;
    private TextView yearlyMonthlyEquivalentText;
    private String yearlyPrice;
    private String monthlyPrice;
    private String lifetimePrice;
    private float yearlyPriceValue;
    private float lifetimePriceValue;
    private float monthlyPriceValue;
    private String currencySymbol;
    private ProPricingFragmentCallbacks callbacks;

    public ProPricingFragment() {
    }

    public static ProPricingFragment newInstance(String monthlySubsPrice, String yearlySubsPrice, String lifetimePremiumPrice, float yearlySubsPriceInt, float lifetimeSubsPriceInt, float montlySubsPriceInt) {
        Bundle args = new Bundle();
        args.putString("monthlySubsPricePro", monthlySubsPrice);
        args.putString("yearlySubsPricePro", yearlySubsPrice);
        args.putString("lifetimeProPrice", lifetimePremiumPrice);
        args.putFloat("yearlySubsPriceProInt", yearlySubsPriceInt);
        args.putFloat("lifetimeProPriceInt", lifetimeSubsPriceInt);
        args.putFloat("monthlySubsPriceProInt", montlySubsPriceInt);
        ProPricingFragment fragment = new ProPricingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pro_pricing_layout, container, false);
        Bundle extras;
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            lifetimePrice = extras.getString("lifetimeProPrice");
            yearlyPrice = extras.getString("yearlySubsPricePro");
            monthlyPrice = extras.getString("monthlySubsPricePro");
            yearlyPriceValue = extras.getFloat("yearlySubsPriceProInt");
            monthlyPriceValue = extras.getFloat("monthlySubsPriceProInt");
            lifetimePriceValue = extras.getFloat("lifetimeProPriceInt");
        }
        // Arguments refill every field, numbers included, but only when a price string is still
        // missing from saved state.
        if (monthlyPrice == null || yearlyPrice == null || lifetimePrice == null) {
            // Null if the fragment was not built through newInstance.
            Bundle args = getArguments();
            monthlyPrice = args.getString("monthlySubsPricePro", "");
            yearlyPrice = args.getString("yearlySubsPricePro", "");
            lifetimePrice = args.getString("lifetimeProPrice", "");
            yearlyPriceValue = args.getFloat("yearlySubsPriceProInt");
            lifetimePriceValue = args.getFloat("lifetimeProPriceInt");
            monthlyPriceValue = args.getFloat("monthlySubsPriceProInt");
        }
        // Cast without a check: the activity must implement ProPricingFragmentCallbacks or this
        // throws.
        callbacks = (ProPricingFragment.ProPricingFragmentCallbacks) getActivity();
        buyLifetimeButton = view.findViewById(R.id.buy_subscribe_lifetime_btn_id);
        buyYearlyButton = view.findViewById(R.id.buy_yearly_subscribe_btn_id);
        buyMonthlyButton = view.findViewById(R.id.buy_monthly_subscribe_btn_id);

        monthlyCurrencyText = view.findViewById(R.id.currency_monthly_price_id);
        yearlyCurrencyText = view.findViewById(R.id.currency_yearly_subs_price_id_monthly);

        monthlyPriceText = view.findViewById(R.id.monthly_price_id);
        yearlyPriceText = view.findViewById(R.id.yearly_subs_price_id);
        lifetimePriceText = view.findViewById(R.id.pro_lifetime_price_id_lifetime);
        yearlyMonthlyEquivalentText = view.findViewById(R.id.yearly_subs_price_id_monthly);

        starWordSupportText = view.findViewById(R.id.pro_pricing_star_word_support);
        wordSupportText = view.findViewById(R.id.pro_pricing_word_support);

        lifetimeCard = view.findViewById(R.id.lifeTime_rl_subs_id);
        yearlyCard = view.findViewById(R.id.yearly_rl_subs_id);
        monthlyCard = view.findViewById(R.id.monthly_rl_subs_id);

        monthlyCard.setOnClickListener(this);
        yearlyCard.setOnClickListener(this);
        lifetimeCard.setOnClickListener(this);

        buyMonthlyButton.setOnClickListener(this);
        buyYearlyButton.setOnClickListener(this);
        buyLifetimeButton.setOnClickListener(this);

        // Called only after every card and button has a listener and views are bound, so the host
        // may call setPricing or disable* from here.
        callbacks.onPricingViewReady();

        //manage subscription and terms of service listeners
        view.findViewById(R.id.manage_subs_id).setOnClickListener(view1 -> openManageSubscriptions(view1));
        view.findViewById(R.id.terms_pricing_id).setOnClickListener(view1 -> openTermsOfService(view1));

        if (getActivity() != null) {
            Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");
            monthlyPriceText.setTypeface(fontAwesome);
            lifetimePriceText.setTypeface(fontAwesome);
            yearlyPriceText.setTypeface(fontAwesome);
        }

        updatePriceTexts(lifetimePrice, yearlyPrice, monthlyPrice);
        return view;
    }

    private void openManageSubscriptions(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    /**
     * ActivityNotFoundException is caught so a device without a browser shows a toast instead of
     * crashing.
     */
    private void openTermsOfService(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.supportUrl + "terms-of-service"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_browser_app_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lifetimeProPrice", lifetimePrice);
        outState.putString("yearlySubsPricePro", yearlyPrice);
        outState.putString("monthlySubsPricePro", monthlyPrice);
        outState.putFloat("yearlySubsPriceProInt", yearlyPriceValue);
        outState.putFloat("lifetimeProPriceInt", lifetimePriceValue);
        outState.putFloat("monthlySubsPriceProInt", monthlyPriceValue);
    }

    /**
     * The two word-support labels are visible only on API 19 and below. This runs on every start,
     * so it overrides any visibility set elsewhere.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            starWordSupportText.setVisibility(View.VISIBLE);
            wordSupportText.setVisibility(View.VISIBLE);
        } else {
            starWordSupportText.setVisibility(View.GONE);
            wordSupportText.setVisibility(View.GONE);
        }
    }

    /**
     * Lifetime button and card go to onLifetimeClicked. Every other registered view goes to
     * launchSubscriptionPurchasePro with the clicked view, so the host branches on its id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy_subscribe_lifetime_btn_id:
            case R.id.lifeTime_rl_subs_id:
                callbacks.onLifetimeClicked();
                break;
            default:
                callbacks.launchSubscriptionPurchasePro(view);
                break;
        }
    }

    /**
     * Gated by App.isDebugMode and App.lastImageTime equal to 1. App.lastSyncTime chooses the
     * plan: 0 is monthly, 2 is yearly and 1 is lifetime.
     */
    private void refreshSubscriptionButtons() {
        boolean subsIsActive = App.lastImageTime == 1L;
        Log.d("ProFragmentTAG", "setSubscribedStatus: purchIsActive = " + App.lastImageTime);
        Log.d("ProFragmentTAG", "setSubscribedStatus: purchType = " + App.lastSyncTime);
        if (App.isDebugMode) {
            if (subsIsActive) {
                if (monthlyActive || App.lastSyncTime == 0L) {
                    buyMonthlyButton.setText(R.string.activated);
                    buyMonthlyButton.setEnabled(false);
                    // The Theme overload of getColorStateList needs API 23. Tint is skipped below
                    // that, but text and enabled state still change.
                    if (Build.VERSION.SDK_INT >= 23) {
                        buyMonthlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.accent, null));
                    }
                    buyMonthlyButton.setTextColor(getResources().getColor(android.R.color.black));
                }
                // Yearly locks the monthly button and card as well.
                if (yearlySubscribed || App.lastSyncTime == 2L) {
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
                // Lifetime is checked last and locks both subscription plans.
                if (lifetimeActive || App.lastSyncTime == 1L) {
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
     * The disable methods are no-ops while the fragment is not added. They only lock the button
     * and card, without changing the label.
     */
    void disableMonthlyPlan() {
        if (isAdded()) {
            buyMonthlyButton.setEnabled(false);
            monthlyCard.setClickable(false);
            if (Build.VERSION.SDK_INT >= 23) {
                buyMonthlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
            }
        }
    }

    void disableYearlyPlan() {
        if (isAdded()) {
            buyYearlyButton.setEnabled(false);
            yearlyCard.setClickable(false);
            if (Build.VERSION.SDK_INT >= 23) {
                buyYearlyButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
            }
        }
    }

    void disableLifetimePlan() {
        if (isAdded()) {
            buyLifetimeButton.setEnabled(false);
            lifetimeCard.setClickable(false);
            if (Build.VERSION.SDK_INT >= 23) {
                buyLifetimeButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_color, null));
            }
        }
    }

    private void updatePriceTexts(String lifetimePrice, String yearlyPrice, String monthlyPrice) {
        if (isAdded()) {
            if (lifetimePriceText != null) {
                lifetimePriceText.setText(lifetimePrice);
            }
            if (yearlyPriceText != null) {
                yearlyPriceText.setText(yearlyPrice);
            }
            if (yearlyMonthlyEquivalentText != null) {
                // The division stays float because yearlyPriceValue is a float. Example: 30 / 12 =
                // 2.5, times 10 is 25, which gives "2.5".
                double value1 = Math.round((yearlyPriceValue / 12) * 10);
                yearlyMonthlyEquivalentText.setText(String.valueOf(value1 / 10));
            }
            if (monthlyPriceText != null) {
                // The number is shown, not the price string. For example, 4.99f shows as "4.99"
                // and an unset value shows "0.0".
                monthlyPriceText.setText(String.valueOf(monthlyPriceValue));
            }
            // Not null-checked, so this relies on onCreateView having bound the views. A null
            // symbol leaves the label empty.
            monthlyCurrencyText.setText(currencySymbol);
            yearlyCurrencyText.setText(currencySymbol);
            refreshSubscriptionButtons();
        }
    }

    /**
     * The values are stored before refreshing, so they are saved and restored across recreation.
     */
    void setPricing(String lifetimePrice, String yearlyPrice, String monthlyPrice, float yearlyPriceValue, float lifetimePriceValue, float monthlyPriceValue, String currencySymbol) {
        this.monthlyPrice = monthlyPrice;
        this.yearlyPrice = yearlyPrice;
        this.lifetimePrice = lifetimePrice;
        this.yearlyPriceValue = yearlyPriceValue;
        this.lifetimePriceValue = lifetimePriceValue;
        this.monthlyPriceValue = monthlyPriceValue;
        this.currencySymbol = currencySymbol;
        updatePriceTexts(lifetimePrice, yearlyPrice, monthlyPrice);
    }

    interface ProPricingFragmentCallbacks {
        void launchSubscriptionPurchasePro(View view);

        void onLifetimeClicked();

        void onPricingViewReady();
    }
}
