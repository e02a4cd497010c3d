/*
 * Turns a list of MenuItem entries into drawer rows. Each row shows the entry's description and
 * takes the Drawable out of the entry's icon ImageView. An icon view with no drawable therefore
 * leaves the row's image empty.
 */
package lantatix.tools.coolalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * adapter for the drawer menu, one row of the given layout (menulayout) per entry
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
	private Context context;
	private int resource;

	public MenuItemAdapter(Context context, int resource, List<MenuItem> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// Inflated only when no recycled view is passed in. Both fields of a reused row are
			// overwritten below, so nothing from its old entry stays.
			rowView = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		((TextView) rowView.findViewById(R.id.tv_menuDescription)).setText(getItem(position).getDescription());
		((ImageView) rowView.findViewById(R.id.iv_menuIcon)).setImageDrawable(getItem(position).getIcon().getDrawable());
		return rowView;
	}
}
