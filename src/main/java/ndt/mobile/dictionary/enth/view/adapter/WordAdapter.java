/*
 * Shows each Word in a list as one row: the row is either a recycled view or a fresh one inflated
 * from the given layout, its text view gets the word with a stored entity replaced, and every row
 * gets the same background.
 */
package ndt.mobile.dictionary.enth.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ndt.mobile.dictionary.enth.R;
import ndt.mobile.dictionary.enth.model.Word;

public class WordAdapter extends ArrayAdapter<Word> {

	private int layoutResource;
	private Context context;
	private int textViewId;

	/**
	 * The layout and text view ids are kept so that getView can inflate and fill rows itself.
	 */
	public WordAdapter(Context context, int layoutResource, int textViewResourceId,
			List<Word> objects) {
		super(context, layoutResource, textViewResourceId, objects);
		this.textViewId = textViewResourceId;
		this.layoutResource = layoutResource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only a missing one is inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResource, null);
		}
		Word m = getItem(position);
		// A null item leaves the text view untouched, so a recycled row keeps the word it showed
		// before.
		if (m != null) {
			TextView textView = (TextView) convertView.findViewById(textViewId);
			// Stored words carry the entity &#8242;, which is shown as a plain apostrophe.
			textView.setText(m.getWord().replaceAll("&#8242;", "'"));
		}
		// Set on every pass, whether the row was recycled or new.
		convertView.setBackgroundResource(R.drawable.bg_btn_007);
		return convertView;
	}

}
