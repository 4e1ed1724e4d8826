package com.zenvetec.location;

public class Location {
	/* latitude of the location */
	String latitude;
	/* longitude of the location */
	String longitude;
	/* the address of the location */
	String address;
}
