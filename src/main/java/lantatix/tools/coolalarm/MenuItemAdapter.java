package lantatix.tools.coolalarm;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// SKELETON: to be completed
public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
	public MenuItemAdapter(Context context, int resource, List<MenuItem> objects) {
		super(context, resource, objects);
	}
}
