/*
 * Callback that the Baidu location SDK calls with each BDLocation it reports.
 */
package com.zenvetec.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class MyLocationListener implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {
	}
	
	
}
