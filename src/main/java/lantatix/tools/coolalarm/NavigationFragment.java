/*
 * Turns taps on three tab icons into one NavigationChoice and passes it to the hosting activity.
 * The host must implement OnNavigationChangedListener, or the cast in the click handler throws a
 * ClassCastException. Any view other than the music and photo icons counts as general.
 */
package lantatix.tools.coolalarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tab bar of AddAlarmActivity: a tap tells the activity which tab to show.
 */
public class NavigationFragment extends Fragment {

	public interface OnNavigationChangedListener {
		void onNavigationChanged(NavigationChoice choice);
	}

	public enum NavigationChoice {
		GENERAL, MUSIC, PHOTO
	}

	private final View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NavigationChoice choice;
			switch (v.getId()) {
			case R.id.iv_music:
				choice = NavigationChoice.MUSIC;
				break;
			case R.id.iv_photo:
				choice = NavigationChoice.PHOTO;
				break;
			// iv_general ends up here, as would any other view given this listener.
			default:
				choice = NavigationChoice.GENERAL;
				break;
			}
			((OnNavigationChangedListener) getActivity()).onNavigationChanged(choice);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation, container,
				false);
		view.findViewById(R.id.iv_general).setOnClickListener(tabClick);
		view.findViewById(R.id.iv_music).setOnClickListener(tabClick);
		view.findViewById(R.id.iv_photo).setOnClickListener(tabClick);
		return view;
	}
}
