/*
 * Stores Cell records in the cell table of a SQLite database and reads them back. The constructor
 * opens the database once through DBHelper, and every method uses that handle. addCell inserts
 * inside a transaction. queryTheCursor returns all rows by descending _id; query turns them into a
 * list and queryLatest keeps only the first. deleteCell looks the row up by id, deletes the photo
 * files it names, then deletes the row.
 */
package com.zenvetec.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/*
 * manage the database, provide add, query and other operations
 */
public class DBManager {
	private SQLiteDatabase db;
	private DBHelper helper;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	// add user's context to database
	public void addCell(Cell cell) {
		db.beginTransaction(); // Start transaction
		try {
			// The values fill the columns by position after the leading null for _id, so the order
			// time, mood, cover, photos, location must match the column order of the cell table.
			db.execSQL(
					"INSERT INTO cell VALUES(null, ?, ?, ?, ?, ?)",
					new Object[] {cell.time, cell.mood, cell.cover,
							cell.photos, cell.location });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// end the transaction, when the exception occurred in the process
		       // of transaction, the database's operation will roll back, by this way,
		   // the database comformity will be guaranteed!
		}
	}

	/**
	 * Builds one Cell per row in descending _id order and closes the cursor; an empty table yields
	 * an empty list.
	 */
	public List<Cell> query() {
		ArrayList<Cell> cells = new ArrayList<Cell>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			Cell cell = new Cell();
			cell._id = c.getInt(c.getColumnIndex("_id"));
			cell.mood = c.getString(c.getColumnIndex("mood"));
			cell.photos = c.getString(c.getColumnIndex("photos"));
			cell.time = c.getString(c.getColumnIndex("time"));
			cell.location = c.getString(c.getColumnIndex("location"));
			cells.add(cell);
		}
		c.close();
		return cells;
	}

	// query all datum，return its for a cursor
	public Cursor queryTheCursor() {
		// The caller owns the returned cursor and must close it, as query and queryLatest do.
		Cursor c = db.rawQuery("SELECT * FROM cell order by  _id  DESC", null);
		return c;
	}

	public Cell queryLatest() {
		Cursor c = queryTheCursor();
		Cell cell = null;
		// On the new cursor moveToNext lands on the row with the highest _id; on an empty table
		// cell stays null and null is returned.
		if (c.moveToNext()) {
			cell = new Cell();
			cell._id = c.getInt(c.getColumnIndex("_id"));
			cell.mood = c.getString(c.getColumnIndex("mood"));
			cell.photos = c.getString(c.getColumnIndex("photos"));
			cell.time = c.getString(c.getColumnIndex("time"));
			cell.cover = c.getString(c.getColumnIndex("cover"));
			cell.location = c.getString(c.getColumnIndex("location"));
		}
		c.close();
		return cell;
	}

	public Cell queryCellById(int _id) {
		Cursor c = db.rawQuery("SELECT * FROM cell where  _id = " + _id, null);
		Cell cell = null;
		// The filter is on _id, so an id with no row leaves cell null and returns null.
		if (c.moveToNext()) {
			cell = new Cell();
			cell._id = c.getInt(c.getColumnIndex("_id"));
			cell.mood = c.getString(c.getColumnIndex("mood"));
			cell.photos = c.getString(c.getColumnIndex("photos"));
			cell.time = c.getString(c.getColumnIndex("time"));
			cell.cover = c.getString(c.getColumnIndex("cover"));
			cell.location = c.getString(c.getColumnIndex("location"));
		}
		c.close();
		return cell;
	}

	public void deleteCell(int _id) {
		Cell cell = queryCellById(_id);
		if (cell != null) {
			// For example photos "##a.jpg##b.jpg" splits into "", "a.jpg" and "b.jpg"; starting at
			// 1 deletes a.jpg and b.jpg and never passes the first element to deleteFile.
			String tmp[] = cell.photos.split("##");
			for (int i = 1; i < tmp.length; i++) {
				Utils.deleteFile(tmp[i]);
			}
			db.delete("cell", "_id=?", new String[] { String.valueOf(_id) });
		} else {
			return;
		}
	}
}
