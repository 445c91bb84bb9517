package quadelia.playwithdb.utilities;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's language: read from the "settings" preferences and applied to a context. */
public class LocaleHelper {
    public static String getLanguage(Context context) {
        // Without a saved choice, the device's default language code is used, e.g. "en".
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
    }

    public static Context setLocale(Context context, String language, String displayLanguage) {
        Locale locale = new Locale(language);
        // Process-wide: string formatting outside this context follows the choice too.
        Locale.setDefault(locale);
        // Copied, so the given context's own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
