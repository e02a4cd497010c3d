package lantatix.tools.coolalarm;

import android.widget.ImageView;

// SKELETON: to be completed
public class MenuItem {
	public MenuItem(int id, String description, ImageView icon) {
	}
}
