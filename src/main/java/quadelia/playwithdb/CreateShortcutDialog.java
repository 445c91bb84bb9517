package quadelia.playwithdb;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CreateShortcutDialog extends DialogFragment {
    private String tableKey;
    private String tableName;
    public CreateShortcutDialog() {}
    /**
     * Values travel in the arguments Bundle so they survive fragment recreation; onCreateDialog
     * reads them back.
     */
    public static CreateShortcutDialog newInstance(String tableKey, String tableName) {
        Bundle args = new Bundle();
        args.putString("tableKey", tableKey);
        args.putString("tableName", tableName);
        CreateShortcutDialog fragment = new CreateShortcutDialog();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // An IllegalStateException from the transaction is swallowed, so the dialog is just not
        // shown.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e){
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.create_shortcut_dialog_layout, null);
        tableKey = getArguments().getString("tableKey");
        tableName = getArguments().getString("tableName");
        Button positiveBtn = view.findViewById(R.id.create_shortcut_btn_id);
        Button negativeBtn = view.findViewById(R.id.dismiss_shortcut_btn_id);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates the shortcut, then closes the dialog; the negative button only closes
                // it.
                AppUtils.createShortcut(tableName, tableKey, getActivity(), true);
                dismiss();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialog.setContentView(view);
        return dialog;
    }

}
