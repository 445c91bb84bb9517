package quadelia.playwithdb.utilities;

import android.content.Context;

/** Gives a screen's base context the app's chosen language. */
public class ContextHelper {
    public static Context wrap(Context context) {
        // setLocale also changes the process-wide default Locale, not only the returned context.
        String language = LocaleHelper.getLanguage(context);
        return LocaleHelper.setLocale(context, language, language);
    }
}
