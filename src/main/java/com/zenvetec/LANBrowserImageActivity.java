/*
 * Shows a swipeable gallery of the photo paths passed in the photoList extra, starting at the page
 * given by the index extra. A counter reads current page over total. IPagerAdapter supplies the
 * pages from the same list. The page-change listener keeps the numerator in step as the user
 * swipes. Because it extends FragmentActivity, it carries its own copy of the lock-screen checks
 * tied to Utils.isActive.
 */
package com.zenvetec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetec.imagebrowser.IPagerAdapter;
import com.zenvetec.security.LocusUnlockActivity;
import com.zenvetec.security.SecurityPassUnlockActivity;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.util.List;

public class LANBrowserImageActivity extends FragmentActivity {
	List<String> photos;
	ViewPager viewPager;
	TextView numeratorTV;
	TextView denominatorTV;
	PagerAdapter adapter;
	int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanactivity_browserimage);
		numeratorTV = (TextView) findViewById(R.id.numerator);
		denominatorTV = (TextView) findViewById(R.id.denominator);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		photos = getIntent().getStringArrayListExtra("photoList");
		// Defaults to 0 when the extra is absent; it is shown 1-based, so index 2 displays 3.
		index = getIntent().getIntExtra("index", 0);

		// With no list there is nothing to page, so the screen shows a toast and closes. The
		// return keeps onCreate from using photos after that.
		if (photos == null) {
			Toast.makeText(LANBrowserImageActivity.this, "photos null", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}
		denominatorTV.setText(String.valueOf(photos.size()));
		numeratorTV.setText(String.valueOf(index + 1));
		adapter = new IPagerAdapter(getSupportFragmentManager(), photos, this);
		viewPager.setAdapter(adapter);
		// This is called after setAdapter so the pager has pages to move to.
		viewPager.setCurrentItem(index);
		// The listener is attached after the first setCurrentItem, which is why the numerator was
		// set directly from index above.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is 0-based, so the first page shows 1.
				numeratorTV.setText(String.valueOf(position + 1));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is the same unlock gate as BaseActivity.onResume.
		if (!Utils.isActive) {
			Utils.isActive = true;
			SharedPreferences sp = this.getSharedPreferences("data",
					Context.MODE_PRIVATE);
			if (sp.getBoolean("useLocusPass", false)) {
				Intent intent = new Intent(LANBrowserImageActivity.this,
						LocusUnlockActivity.class);
				startActivity(intent);
			} else if (sp.getString("securityPassword", null) != null) {
				Intent intent = new Intent(LANBrowserImageActivity.this,
						SecurityPassUnlockActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag here makes the next resume of any gated screen show the unlock screen.
		if (!Utils.isForeground(LANBrowserImageActivity.this)) {
			Utils.isActive = false;
		}
	}
}
