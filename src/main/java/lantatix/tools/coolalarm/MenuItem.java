/*
 * Holds the description and icon view of one drawer menu entry for MenuItemAdapter; the id has no
 * getter.
 */
package lantatix.tools.coolalarm;

import android.widget.ImageView;

/**
 * one entry of the drawer menu
 */
public class MenuItem {
	private int id;
	private String description;
	private ImageView icon;

	public MenuItem(int id, String description, ImageView icon) {
		this.id = id;
		this.description = description;
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public ImageView getIcon() {
		return icon;
	}
}
