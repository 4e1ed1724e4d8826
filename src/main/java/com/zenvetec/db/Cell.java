package com.zenvetec.db;

public class Cell {
	/* context id */
	public int _id;
	/* context time */
	public String time = "";
	/* context location */
	public String location = "";
	/* context mood in the class of string */
	public String mood = "";
	/* cover image */
	public String cover = "";
	/* pictures saved path, split by "##" */
	public String photos = "";
}
