package quadelia.playwithdb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Headless fragment with no view. It calls the makeTablePublic function once in onCreate, and the
 * retained instance keeps the call from being sent again on rotation.
 */
public class MakeTablePublicFragment extends Fragment {
    private boolean isPublic;
    private String tableKey;
    private String currency;
    private String language;
    private String dateFormat;
    private String timeFormat;
    private int separatorGroup;
    private MakeTablePublicFragment.PublicStateListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PublicStateListener, or this cast throws.
        listener = (PublicStateListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static MakeTablePublicFragment newInstance(String tableKey, boolean isPublic, String currency,
                                                      String language, String dateFormat, String timeFormat,
                                                      int separatorGroup) {
        MakeTablePublicFragment taskFragment = new MakeTablePublicFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPublic", isPublic);
        args.putString("tableKey", tableKey);
        args.putString("language", language);
        args.putString("currency", currency);
        args.putString("dateFormat", dateFormat);
        args.putString("timeFormat", timeFormat);
        args.putInt("separatorGroup", separatorGroup);
        taskFragment.setArguments(args);
        return taskFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so a configuration change does not run onCreate again and send the request
        // twice.
        setRetainInstance(true);
        tableKey = getArguments().getString("tableKey");
        isPublic = getArguments().getBoolean("isPublic");
        language = getArguments().getString("language");
        currency = getArguments().getString("currency");
        dateFormat = getArguments().getString("dateFormat");
        timeFormat = getArguments().getString("timeFormat");
        separatorGroup = getArguments().getInt("separatorGroup");
        makePublic(isPublic, tableKey);
    }

    private void makePublic(boolean isPublic, String key) {
        listener.showLoading();
        FirebaseFunctions functions = FirebaseFunctions.getInstance();

        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("tableKey", key);
        data.put("isPublic", isPublic);
        data.put("language", language);
        data.put("currency", currency);
        data.put("dateFormat", dateFormat);
        data.put("timeFormat", timeFormat);
        data.put("separatorGroup", separatorGroup);

        // The result is delivered to the current host's listener; one that comes while the
        // fragment is detached, its host gone, is dropped.
        functions.getHttpsCallable("makeTablePublic").call(data).addOnSuccessListener(result -> handleResult(result))
                .addOnFailureListener(e -> handleError(isPublic, e));
    }

    private void handleError(boolean isPublic, Exception e) {
        // A failed call reports the requested state with the second flag set to false.
        if (listener == null) return;
        listener.onStateChanged(isPublic, false);
    }

    private void handleResult(HttpsCallableResult result) {
        // If the response has no data, it is treated as success with the requested state.
        if (listener == null) return;
        HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
        boolean isSuccessful = true;
        boolean isPublic = this.isPublic;
        if (map != null) {
            // A missing key counts as false; a value that is not a Boolean would throw here.
            isSuccessful = map.get("status") != null && (boolean) map.get("status");
            isPublic = map.get("isPublic") != null && (boolean) map.get("isPublic");
        }
        listener.onStateChanged(isPublic, isSuccessful);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns no view: this fragment exists only to carry out the request.
        return null;
    }

    public interface PublicStateListener {
        void onStateChanged(boolean isPublic, boolean isSuccessful);

        void showLoading();
    }
}
