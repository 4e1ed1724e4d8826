/*
 * Gives a pager one IFragment for each path in pathList, at the same position. Every fragment gets
 * the application's browse cache, so a bitmap decoded for a page can come from memory when that
 * page is shown again.
 */
package com.zenvetec.imagebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.LruCache;

import com.zenvetec.util.IApplication;

import java.util.List;

public class IPagerAdapter extends FragmentPagerAdapter {
	List<String> pathList;
	LruCache<String, Bitmap> cache;
	public IPagerAdapter(FragmentManager fm,List<String> pathList,Context context) {
		super(fm);
		this.pathList = pathList;
		cache = ((IApplication)context.getApplicationContext()).getBrowseCache();
	}

	@Override
	public Fragment getItem(int position) {
		IFragment f = new IFragment(pathList.get(position), position,cache);
		return f;
	}

	@Override
	public int getCount() {
		return pathList.size();
	}

}
