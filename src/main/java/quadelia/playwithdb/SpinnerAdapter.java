package quadelia.playwithdb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import quadelia.playwithdb.models.ColumnTemplate;

public class SpinnerAdapter extends ArrayAdapter<ColumnTemplate> {
    Context context;
    public SpinnerAdapter(Context context, int resource,int textViewResourceId, List<ColumnTemplate> objects) {
        super(context, resource,textViewResourceId, objects);
        this.context=context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(convertView, position);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(convertView, position);
    }
    /**
     * getView and getDropDownView share this, so the closed spinner and its list look the same.
     */
    private View buildView(View convertView, int position){
    	ViewHolder vh;
	    ColumnTemplate item = getItem(position);
	    // New views are inflated only when there is none to recycle; recycled views reuse the
	    // cached ViewHolder from their tag.
	    if (convertView == null) {
		    vh = new ViewHolder();
		    convertView = View.inflate(context, R.layout.spinner_layout, null);
		    vh.textView = convertView.findViewById(R.id.spinnerTarget);
		    vh.imageView = convertView.findViewById(R.id.spinnerImage);
		    convertView.setTag(vh);
	    } else {
		    vh = (ViewHolder) convertView.getTag();
	    }
	    // For a null item the recycled view keeps its previous text and image.
	    if (item != null) {
		    vh.textView.setText(item.getText());
		    vh.imageView.setImageResource(item.getImageId());
	    }
	    return convertView;
    }
    private class ViewHolder {
	    ImageView imageView;
	    TextView textView;
    }
}
