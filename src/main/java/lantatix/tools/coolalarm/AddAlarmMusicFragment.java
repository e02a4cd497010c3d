package lantatix.tools.coolalarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;

// SKELETON: to be completed
public class AddAlarmMusicFragment extends Fragment {
	public Bundle packStorage() {
		return ((AddAlarmActivity) getActivity()).getStorage();
	}

	public void stopMusic() {
	}
}
