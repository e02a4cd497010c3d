/*
 * Checks that every resource id found by name at runtime equals the constant in R's nested
 * classes. Each int field's name is looked up with its class's simple name as the type; names that
 * resolve to 0 are skipped, and the count over 100 keeps the test from passing with nothing
 * compared.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyResourceInResKeepsItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				// Skips non-int fields such as int arrays.
				if (f.getType() != int.class) continue;
				int byName = res.getIdentifier(f.getName(), type.getSimpleName(), "lantatix.tools.coolalarm");
				if (byName != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), byName);
					found++;
				}
			}
		}
		assertTrue(found > 100);
	}
}
