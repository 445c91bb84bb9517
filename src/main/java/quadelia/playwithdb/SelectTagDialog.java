package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.models.TableModel;
import quadelia.playwithdb.models.Tag;
import quadelia.playwithdb.utilities.SelectionArray;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SelectTagDialog.TagNameListener} interface
 * to handle interaction events.
 * Use the {@link SelectTagDialog#newInstance} factory method to
 * create an instance of this fragment.
 */

public class SelectTagDialog extends DialogFragment implements ColorChooserDialog.ColorCallback {

    /**
     * Tag used for every log line this dialog writes.
     */
    private static String logTag = "SelectTagDialog";
    TableModel tableModel;
    /**
     * Filled by tagListener and read by the adapter and the Set button by index, so indexes in
     * checkedPositions refer to positions in this list.
     */
    List<Tag> tags = new ArrayList<>();
    /**
     * Sparse map from list position to checked state; positions with no entry count as unchecked.
     */
    private SelectionArray checkedPositions;
    private TagAdapter tagAdapter;
    private TagNameListener listener;
    /**
     * Name typed in the add-tag input, kept so the color callback can show it later.
     */
    private CharSequence newTagName;

    //Listener variable that gets triggered if any changes take place in 'Tag' database table.
    private ValueEventListener tagListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d(logTag, "onTagListChanged: " + dataSnapshot.getChildrenCount());
            // Selections are kept by position, so on a reload the checked tags' keys are noted
            // here and put back at the positions those tags take in the new list.
            List<String> checkedKeys = new ArrayList<>();
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i) && checkedPositions.keyAt(i) < tags.size()) checkedKeys.add(tags.get(checkedPositions.keyAt(i)).getKey());
            }
            boolean reload = !tags.isEmpty();
            // The snapshot holds the whole tag list, so the old entries are dropped before it is
            // rebuilt rather than merged.
            tags.clear();

            for(DataSnapshot tagRef : dataSnapshot.getChildren()) {
                Tag tag = tagRef.getValue(Tag.class);
                // Children that do not map to a Tag are skipped, so list positions can differ from
                // the child order in the snapshot.
                if (tag != null) {
                    // The database key is not part of the stored value, so it is copied in here;
                    // the Set button writes tags back by this key.
                    tag.setKey(tagRef.getKey());
                    tags.add(tag);
                }
            }
            if (reload) {
                checkedPositions.clear();
                for (int i = 0; i < tags.size(); i++) {
                    if (checkedKeys.contains(tags.get(i).getKey())) checkedPositions.put(i, true);
                }
            }
            // Called on every update, so tagAdapter must already exist; onCreateDialog sets it
            // after the listener is registered, relying on the first callback arriving later.
            tagAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {}
    };

    public SelectTagDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SelectTagDialog.
     */
    public static SelectTagDialog newInstance(TableModel tableModel, SelectionArray checkedPositions) {
        // Arguments go in a Bundle so the framework can recreate the fragment through the empty
        // constructor.
        SelectTagDialog fragment = new SelectTagDialog();
        Bundle args = new Bundle();
        args.putParcelable("tagKeys", checkedPositions);
        args.putParcelable("tableModel", tableModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TagNameListener; any other host makes this cast throw
        // ClassCastException.
        listener = (TagNameListener) context;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        // Adds the fragment in a transaction of its own.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
        catch (IllegalStateException e) {}
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Detaches the same listener object that onCreateDialog attached; passing a different
        // instance would leave updates flowing after the dialog closes.
        App.userRef.child("tags").orderByChild("order").removeEventListener(tagListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final MaterialDialog selectTagDialog;

        // On first creation the values come from newInstance; after recreation they come from the
        // saved state instead.
        if (savedInstanceState == null && getArguments() != null) {
            tableModel = getArguments().getParcelable("tableModel");
            checkedPositions = getArguments().getParcelable("tagKeys");
        }
        else if (savedInstanceState != null) {
            tableModel = savedInstanceState.getParcelable("tableModel");
            checkedPositions = savedInstanceState.getParcelable("tagKeys");
        }

        // Attached on each dialog creation and removed in onDismiss, so every creation needs a
        // matching dismiss.
        App.userRef.child("tags").orderByChild("order").addValueEventListener(tagListener);

        if (tags == null) {
            tags = new ArrayList<>();
        }

        selectTagDialog = new MaterialDialog.Builder(getActivity())
                .title(tableModel.getName() + " - " + getString(R.string.select_tag))
                .customView(R.layout.select_tag_dialog_layout, true)
                .autoDismiss(false)
                .cancelable(true)
                .positiveText(R.string.set)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only checked positions are written, each as key -> true; the map replaces
                        // the table's old tags, so unchecked ones are removed.
                        Map<String, Object> selectedTagKeys = new HashMap<>();
                        for (int i=0; i < checkedPositions.size(); i++) {
                            int position = checkedPositions.keyAt(i);
                            // keyAt gives the stored position, and get reads that position's
                            // checked value.
                            if (checkedPositions.get(position)) {
                                selectedTagKeys.put(tags.get(position).getKey(), true);
                            }
                        }
                        // Writes the tags for this table from the selected keys.
                        App.userRef.child("tables").child(tableModel.getKey()).child("tags").setValue(selectedTagKeys);
                        dialog.dismiss();
                    }
                })
                .neutralText(R.string.add_new_tag)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog addTagDialog, @NonNull DialogAction which) {

                        // Adding a tag is allowed only on first run, in debug mode, or while fewer
                        // than two tags exist; otherwise a message is shown instead.
                        if (App.isFirstRun || App.isDebugMode || tags.size() < 2) {
                            // Skips building the input dialog when the activity is missing or
                            // finishing, since the builder needs a live activity.
                            if (getActivity() != null && !getActivity().isFinishing())
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.add_new_tag)
                                    .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                                    .input(getString(R.string.enter_tag), "", false, new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                                            listener.onTagNameEntered(input);
                                            // Stored for onColorSelection, which runs later from
                                            // the color chooser.
                                            newTagName = input;
                                        }
                                    })
                                    .positiveText(R.string.create)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog colorDialog, @NonNull DialogAction which) {

                                            // All three lookups use the same tag, so this checks
                                            // whether a color chooser is already showing before
                                            // opening another one.
                                            ColorChooserDialog colorChooserDialog1 = ColorChooserDialog.findVisible(getFragmentManager(), "[MD_COLOR_CHOOSER]");
                                            ColorChooserDialog colorChooserDialog2 = ColorChooserDialog.findVisible(getFragmentManager(), "[MD_COLOR_CHOOSER]");
                                            ColorChooserDialog colorChooserDialog3 = ColorChooserDialog.findVisible(getFragmentManager(), "[MD_COLOR_CHOOSER]");

                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                if (colorChooserDialog1 == null && colorChooserDialog2 == null && colorChooserDialog3 == null) {
                                                    new ColorChooserDialog.Builder(getActivity(), R.string.color_panel)
                                                        .titleSub(R.string.color_panel)
                                                        .accentMode(false)
                                                        .doneButton(R.string.done)
                                                        .cancelButton(R.string.cancel)
                                                        .backButton(R.string.back)
                                                        .dynamicButtonColor(true)
                                                        .show(getActivity());
                                                }
                                            }
                                        }
                                    })
                                    .show();
                        }
                        else {
                            MessageDialog.showMessage(getActivity(), getString(R.string.multiple_tags));
                        }
                    }
                })
                .build();

        // The custom view is inflated by the builder, so the list is found inside it rather than
        // in a layout of this fragment.
        View dialogView = selectTagDialog.getCustomView();

        tagAdapter = new TagAdapter();

        RecyclerView tagListView = dialogView.findViewById(R.id.select_tag_list_view_tag_dialog_id);
        tagListView.setNestedScrollingEnabled(true);
        tagListView.setAdapter(tagAdapter);
        tagListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return selectTagDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("tableModel", tableModel);
        outState.putParcelable("tagKeys", checkedPositions);
        // The tags are saved here but never read back, since onCreateDialog refills them from the
        // database listener.
        outState.putParcelableArrayList("tagList", (ArrayList<? extends Parcelable>) tags);
    }

    /**
     * Splits a packed ARGB int into its 0-255 channels and drops alpha; for example 0xFF3366CC
     * gives {51, 102, 204}.
     */
    public float[] splitRgb (int rgbInfo) {
        float[] rgb = new float[3];
        rgb[0] = (rgbInfo >> 16) & 0xff;
        rgb[1] = (rgbInfo >> 8) & 0xff;
        rgb[2] = (rgbInfo >> 0) & 0xff;
        return rgb;
    }

    /**
     * Weighted brightness from 0 to 255. With (51, 102, 204) it is (15249 + 59874 + 23256) / 1000
     * = 98.4, which is below 128, so the text is white.
     */
    public float contrastTextColor(float r, float g, float b) {
        float luminance = ((299*r)+(587*g)+(114*b))/1000;
        // The color int is returned as a float, and the caller casts it back to int.
        return (luminance >= 128) ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {
        Log.d(logTag, "onColorSelection: ");
        Toast.makeText(getActivity(), newTagName, Toast.LENGTH_SHORT).show();
    }

    public interface TagNameListener {
        public void onTagNameEntered(CharSequence tagName);
    }

    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            bindTagView(holder, position);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateTagView(parent, viewType);
        }

        public TagViewHolder inflateTagView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tag_list_item_layout, parent, false);
            return new TagViewHolder(itemView);
        }

        public void bindTagView(TagViewHolder holder, int position) {
            // Uses the holder's current adapter position rather than the bound position argument.
            int adapter_position = holder.getAdapterPosition();

            Tag tag = tags.get(adapter_position);

            if (tag != null) {
                holder.tagText.setText(tag.getName());
                // Each row recolours its own copy of the drawable (mutate), not the shared state.
                GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.my_tag_icon).mutate();
                // A missing tag color falls back to transparent_black, and the same color drives
                // both the background and the contrast calculation.
                float[] rgb = splitRgb((tag.getColor() == null ? getResources().getColor(R.color.transparent_black) : Color.parseColor(tag.getColor())));
                gradientDrawable.setColor(tag.getColor() == null ? getResources().getColor(R.color.transparent_black) : Color.parseColor(tag.getColor()));
                // View.setBackground exists only from API 16 on, so older devices keep the default
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.tagText.setBackground(gradientDrawable);
                }
                holder.tagText.setTextColor((int) contrastTextColor(rgb[0], rgb[1], rgb[2]));
                // Rows with no entry in checkedPositions show as unchecked.
                holder.tagCheckBox.setChecked(checkedPositions.get(adapter_position, false));
            }
            else {
                Toast.makeText(getActivity(), "this is insane", Toast.LENGTH_SHORT).show();
                GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.my_tag_icon);
                gradientDrawable.setColor(tag.getColor() == null ? getResources().getColor(R.color.transparent_black) : Color.parseColor(tag.getColor()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.tagText.setBackground(gradientDrawable);
                }
            }
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            TextView tagText;
            CheckBox tagCheckBox;
            boolean checked;
            TagViewHolder(View itemView) {
                super(itemView);

                tagText = itemView.findViewById(R.id.select_tag_textView);
                tagCheckBox = itemView.findViewById(R.id.checkBox_select_tag_items_id);

                tagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Keeps the last checked state so a tap on the label can flip it without
                        // reading the checkbox.
                        checked = isChecked;
                        checkedPositions.put(getAdapterPosition(), isChecked);
                    }
                });

                tagText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A label tap toggles the row; setChecked then also triggers the checkbox
                        // listener above, which stores the same value again.
                        checkedPositions.put(getAdapterPosition(), !checked);
                        tagCheckBox.setChecked(!checked);
                    }
                });
            }
        }
    }
}
