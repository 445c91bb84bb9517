package quadelia.playwithdb;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Picks a place without a map: an address typed in (extra "address" prefills it) or found
 * through Android's Geocoder. Returns extras "address", "lat" and "long".
 */
public class LocationPickerActivity extends PinCompatActivity {
    private EditText addressEdit;
    private TextView coordinatesText;
    /**
     * Both stay 0 until a lookup succeeds, so Done returns 0, 0 for an address that was only
     * typed.
     */
    private double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        addressEdit = findViewById(R.id.location_address_id);
        coordinatesText = findViewById(R.id.location_coordinates_id);
        addressEdit.setText(getIntent().getStringExtra("address"));
        findViewById(R.id.location_find_id).setOnClickListener(v -> findAddress());
        findViewById(R.id.location_done_id).setOnClickListener(v -> {
            // The typed text is returned trimmed, whether or not it was looked up.
            setResult(RESULT_OK, new Intent().putExtra("address", addressEdit.getText().toString().trim())
                    .putExtra("lat", latitude).putExtra("long", longitude));
            finish();
        });
    }

    /** Looks the typed text up and puts the address found, and its coordinates, in its place. */
    private void findAddress() {
        try {
            List<Address> found = new Geocoder(this, Locale.getDefault())
                    .getFromLocationName(addressEdit.getText().toString(), 1);
            if (found == null || found.isEmpty()) {
                Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            Address address = found.get(0);
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            if (address.getMaxAddressLineIndex() >= 0) addressEdit.setText(address.getAddressLine(0));
            coordinatesText.setText(getString(R.string.location_coordinates, latitude, longitude));
        } catch (IOException | IllegalArgumentException e) {
            Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
