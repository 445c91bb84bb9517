// Stand-in for the sign-in (one-time code) screen: sign-in services are not rebuilt, and the auth
// stand-in always has a signed-in user, so this screen only closes (see README).
package quadelia.playwithdb.screens;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class VerifyOtpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before any layout is set, so nothing shows and the caller's screen returns.
        finish();
    }
}
