package lantatix.tools.coolalarm;

import android.support.v4.app.Fragment;

// SKELETON: to be completed
public class NavigationFragment extends Fragment {

	public interface OnNavigationChangedListener {
		void onNavigationChanged(NavigationChoice choice);
	}

	public enum NavigationChoice {
		GENERAL, MUSIC, PHOTO
	}
}
