// Stand-in for the Baidu location SDK, which no registry serves: a fix's address (see LocationClient).
package com.baidu.location;

public class BDLocation {
	private final String addrStr;

	BDLocation(String addrStr) {
		this.addrStr = addrStr;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
