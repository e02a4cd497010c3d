/*
 * Shows the tutorial as five full-screen images that can be swiped. The PagerAdapter inflates one
 * ImageView per page on demand and removes it when the pager drops it, so each view serves as its
 * own page key. Every page shares pageClick, which checks the pager's current item. The order of
 * the pages array therefore decides which image finishes the tutorial.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class MyTutorial extends Activity {

	private final int[] pages = { R.drawable.tutorial01, R.drawable.tutorial02, R.drawable.tutorial03,
			R.drawable.tutorial04, R.drawable.tutorial05 };

	private ViewPager viewpager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		viewpager = (ViewPager) findViewById(R.id.viewpager);

		viewpager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.fragment_tutorial, container, false);
				iv.setImageResource(pages[position]);
				iv.setOnClickListener(pageClick);
				// The adapter must add the view to the container itself; the pager keeps only the
				// returned key.
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * A tap on the last page ends the tutorial; the splash screen skips it from then on.
	 */
	private final View.OnClickListener pageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With five images, pages.length - 1 is 4, the index of tutorial05.
			if (viewpager.getCurrentItem() == pages.length - 1) {
				new MyUtility(getApplicationContext()).savePrefs(Constants.SP_HASRUNTUTORIAL, true);
				startActivity(new Intent(MyTutorial.this, MainActivity.class));
				finish();
			}
		}
	};
}
