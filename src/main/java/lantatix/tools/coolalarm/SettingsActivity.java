package lantatix.tools.coolalarm;

import android.app.Activity;

// SKELETON: to be completed
public class SettingsActivity extends Activity {
}
