// Stand-in for the store's billing service (not rebuilt here, see README): the plans and their
// price texts are plain data, every purchase answers unpaid and no plan is owned. Only a test's
// own call to setPurchasedForTesting marks a plan as owned.
package quadelia.playwithdb.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Billing {
    public static final String PREMIUM_MONTHLY = "premium_monthly";
    public static final String PREMIUM_YEARLY = "premium_yearly";
    public static final String PREMIUM_LIFETIME = "premium_lifetime";
    public static final String PRO_MONTHLY = "pro_monthly";
    public static final String PRO_YEARLY = "pro_yearly";
    public static final String PRO_LIFETIME = "pro_lifetime";
    public static final String CURRENCY_SYMBOL = "$";

    /** A plan's price as the store shows it and as a number. */
    public static final class Plan {
        public final String price;
        public final float value;

        Plan(String price, float value) {
            this.price = price;
            this.value = value;
        }
    }

    private static final Map<String, Plan> PLANS = new LinkedHashMap<>();
    private static final List<String> owned = new ArrayList<>();

    static {
        PLANS.put(PREMIUM_MONTHLY, new Plan("$1.99", 1.99f));
        PLANS.put(PREMIUM_YEARLY, new Plan("$14.99", 14.99f));
        PLANS.put(PREMIUM_LIFETIME, new Plan("$29.99", 29.99f));
        PLANS.put(PRO_MONTHLY, new Plan("$2.99", 2.99f));
        PLANS.put(PRO_YEARLY, new Plan("$24.99", 24.99f));
        PLANS.put(PRO_LIFETIME, new Plan("$49.99", 49.99f));
    }

    private Billing() {
    }

    public static Plan plan(String planId) {
        return PLANS.get(planId);
    }

    /** No payment can be made here: every purchase answers unpaid (false) and nothing is owned. */
    public static boolean purchase(String planId) {
        return false;
    }

    /** The plans the user owns: none, unless a test set one. */
    public static List<String> ownedPlans() {
        return new ArrayList<>(owned);
    }

    public static void setPurchasedForTesting(String planId) {
        owned.add(planId);
    }

    public static void resetForTesting() {
        owned.clear();
    }
}
