package quadelia.playwithdb;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

/** The app's PIN lock screen, as App hands it to the lock manager. */
public class CustomPinActivity extends AppLockActivity {
}
