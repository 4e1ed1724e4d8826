/*
 * Sets up a ViewPager with a PagerAdapter. initData runs first and has to assign both viewPager
 * and adapter, because onCreate calls setAdapter on viewPager right after it.
 */
package com.zenvetec.imagebrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

public class MainActivity extends FragmentActivity {
	PagerAdapter adapter;
	ViewPager viewPager;
	List<Fragment> fragmentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		viewPager.setAdapter(adapter);
	}

	public void initData() {
	}
}
