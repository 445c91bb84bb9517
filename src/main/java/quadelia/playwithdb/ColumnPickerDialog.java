package quadelia.playwithdb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.models.Column;

public class ColumnPickerDialog extends DialogFragment {

    ColumnSelectionListener listener;
    public static ColumnPickerDialog newInstance(Column selCol,List<Column> columnObjects) {
        Bundle args = new Bundle();
        // The cast means the caller must pass an ArrayList. Any other List type throws
        // ClassCastException.
        args.putParcelableArrayList("columnObjects",(ArrayList<? extends Parcelable>) columnObjects);
        args.putParcelable("selCol",selCol);
        ColumnPickerDialog fragment = new ColumnPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }




    /**
     * If the transaction throws IllegalStateException, the dialog is not shown and nothing is
     * reported.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            // ignored: the dialog is simply not shown
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity()).setTitle(R.string.select_num_col_analyse);
        // The host activity must implement ColumnSelectionListener, or this cast throws.
        listener = (ColumnSelectionListener) getActivity();
        Column selected = getArguments().getParcelable("selCol");
        List<Column> columnObjects = getArguments().getParcelableArrayList("columnObjects");
        if(columnObjects!=null&& selected !=null) {
            // Removal happens on a copy because removing from the list being iterated would throw
            // ConcurrentModificationException.
            List<Column> columnObjectsCLone=new ArrayList<>(columnObjects);
            for(Column c:columnObjects)
                if(c.getType().equals("INTEGER")||c.getType().equals("FORMULA")||c.getType().equals("IMAGE")||c.getKey().equals(selected.getKey()))
                    columnObjectsCLone.remove(c);
            List<String> columns = AppUtils.copyColumns(columnObjectsCLone);
            // Labels, types and keys share one order, so which indexes all three.
            ArrayList<String> types = AppUtils.getIds(columnObjectsCLone);
            ArrayList<String> keys = AppUtils.getKeys(columnObjectsCLone);
            String[] name = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                name[i]=getString(R.string.column)+" "+i;
                name[i] = columns.get(i);
            }
            // With missing arguments or an unnamed selection, no items are set and only the title
            // shows.
            if (selected.getName() != null) {
                mBuilder.setItems(name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected column's own type goes in as sourceType.
                        listener.onColumnSelected(selected.getKey(), types.get(which), keys.get(which), selected.getType(), selected);
                    }
                });
            }
        }

        return mBuilder.create();
    }


    public interface ColumnSelectionListener {
        void onColumnSelected(String selectedCol, String selectedType, String key, String sourceType, Column sourceColumn);
    }
}
