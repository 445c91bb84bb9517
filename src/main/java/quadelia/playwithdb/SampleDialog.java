package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import quadelia.playwithdb.models.Tag;
import quadelia.playwithdb.screens.CreatorActivity;
import quadelia.playwithdb.utilities.LocaleHelper;

/**
 * Dialog that lists the sample tables from the sample_name string array in a grid, plus three
 * fixed actions: design your own, import, and quick sheet. The host activity must implement
 * SampleListener, because the click handlers cast getActivity() to it.
 */
public class SampleDialog extends DialogFragment {
    private SampleListener listener;
    private String[] sampleNames;
    private ArrayList<Tag> tagList = new ArrayList<>();
    private SharedPreferences prefs;

    interface SampleListener {
        public void onSampleSelected(String sampleName, int position);

        public void onImportSelected();

        public void onQuickSheetSelected();
    }

    /**
     * The tag list is passed through the arguments bundle so it survives the fragment being
     * recreated by the framework.
     */
    public static SampleDialog newInstance(ArrayList<Tag> tagList) {
        SampleDialog fragment = new SampleDialog();
        Bundle data = new Bundle();
        data.putParcelableArrayList("tagList", tagList);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The add is committed directly; if the transaction throws IllegalStateException (for
        // example after state has been saved) the exception is caught and the dialog simply does
        // not appear, instead of crashing the caller.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            // Ignored; the dialog is simply not shown.
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreateDialog can prefer this copy over the arguments when the
        // dialog is recreated.
        outState.putParcelableArrayList("tagList", tagList);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View sampleView = layoutInflater.inflate(R.layout.sample_dialog, null);

        LinearLayout linearLayoutSample = (LinearLayout) sampleView
                .findViewById(R.id.design_format_sample_id);

        LinearLayout linearLayoutExcel = (LinearLayout) sampleView
                .findViewById(R.id.design_format_excel_id);

        LinearLayout linearLayoutQuickSheet = (LinearLayout) sampleView
                .findViewById(R.id.main_bottom_quick_sheet);

        RecyclerView recyclerView = sampleView.findViewById(R.id.sample_dialog_listview_id);
        // The adapter constructor reads sampleNames, so the adapter must be created before any
        // item click can index into that array.
        recyclerView.setAdapter(new SampleAdapter());
        // The arguments are read first and then overridden by the saved state, if any, so the most
        // recently saved list wins.
        tagList = getArguments().getParcelableArrayList("tagList");
        if (savedInstanceState != null) {
            tagList = savedInstanceState.getParcelableArrayList("tagList");
        }
        linearLayoutSample.setOnClickListener(v -> launchCreator(dialog, v));

        linearLayoutExcel.setOnClickListener(v -> onExcelClicked(v));

        linearLayoutQuickSheet.setOnClickListener(v -> onQuickSheetClicked(v));

        int orientation =  getActivity().getResources().getConfiguration().orientation;
        // Both orientations currently use three columns; the landscape branch exists only as a
        // place to change that count.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
             gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The helper view is shown or hidden according to the "sample_helper" key in the
        // "settings" preferences.
        AppUtils.showHelper("sample_helper", prefs, sampleView.findViewById(R.id.helper_sample_dialog_id));
        dialog.setContentView(sampleView);

        return dialog;
    }

    private void launchCreator(Dialog dialog, View view) {
        // The fixed actions log negative positions (-3 creator, -2 import, -1 quick sheet) so they
        // never collide with sample indexes, which start at 0.
        AppUtils.logSampleSelection(getActivity(), -3);
        Intent intent = new Intent(getActivity(), CreatorActivity.class);
        // The tag list is forwarded so the creator screen receives the same tags this dialog was
        // given.
        intent.putParcelableArrayListExtra("tagList", tagList);
        startActivity(intent);
        dialog.dismiss();
    }

    private void onExcelClicked(View view) {
        AppUtils.logSampleSelection(getActivity(), -2);
        // Throws ClassCastException if the host activity does not implement SampleListener; unlike
        // sample clicks, this is not caught.
        listener = (SampleListener) getActivity();
        listener.onImportSelected();
        dismiss();
    }

    private void onQuickSheetClicked(View view) {
        AppUtils.logSampleSelection(getActivity(), -1);
        listener = (SampleListener) getActivity();
        listener.onQuickSheetSelected();
        dismiss();
    }

    private class SampleViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        SampleViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.template_direct_import_name_id);
            imageView = itemView.findViewById(R.id.template_direct_import_image_id);
            itemView.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View view) {
            // getAdapterPosition() can be NO_POSITION (-1) while a layout is pending, and that
            // value would throw here as an array index.
            String selectedSampleName = sampleNames[getAdapterPosition()];
            // The displayed name is mapped to a table name for the current language before it is
            // compared or passed on.
            selectedSampleName = AppUtils.getSampleTableName(selectedSampleName, LocaleHelper.getLanguage(getActivity()), getActivity());
            boolean isOwnDesign = AppUtils.isOwnFormat(selectedSampleName, getString(R.string.design_own_format));

            // The "design own format" entry inside the sample list opens the creator without the
            // tag list, unlike the fixed creator action.
            if (isOwnDesign) {
                Intent intent = new Intent(getActivity(), CreatorActivity.class);
                startActivity(intent);
                SampleDialog.this.getDialog().dismiss();
            } else {
                AppUtils.logSampleSelection(getActivity(), getAdapterPosition());
                // Listener failures are caught, shown to the user as a toast and recorded in
                // Crashlytics, so the dialog stays open.
                try {
                    listener = (SampleListener) getActivity();
                    listener.onSampleSelected(selectedSampleName, getAdapterPosition());
                    SampleDialog.this.getDialog().dismiss();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.error_5555, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().log("On click sample table");
                }
            }

        }

    }

    private class SampleAdapter extends RecyclerView.Adapter {

        SampleAdapter() {
            super();
            // The names array is cached on the enclosing dialog; item count and click lookup both
            // rely on it.
            sampleNames = getResources().getStringArray(R.array.sample_name);
        }

        public SampleViewHolder inflateItem(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sample_dialog_rv_item_layout, parent, false);
            return new SampleViewHolder(itemView);
        }

        public void bindSampleItem(SampleViewHolder holder, int position) {
            // The thumbnail array is indexed by the same position as sample_name, so both arrays
            // must stay the same length and order. A missing entry yields -1.
            TypedArray sampleThumb = getResources().obtainTypedArray(R.array.template_images);

            holder.nameView.setText(sampleNames[position]);
            holder.imageView.setImageResource(sampleThumb.getResourceId(position, -1));
            // The TypedArray must be recycled after each bind because it is obtained fresh every
            // time.
            sampleThumb.recycle();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSampleItem((SampleViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return sampleNames.length;
        }
    }
}
