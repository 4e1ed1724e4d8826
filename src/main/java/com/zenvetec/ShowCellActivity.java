/*
 * Shows the photos of one stored cell and deletes that cell on request. onCreate reads the cell
 * id, list index and "##"-joined photo string from the intent, splits it into paths and hands them
 * to a ShowGridViewAdapter. Confirming delete removes the row through DBManager and returns result
 * code 2003 with the index to the caller. onDestroy tells the adapter to end its load tasks.
 */
package com.zenvetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zenvetec.adapter.ShowGridViewAdapter;
import com.zenvetec.db.DBManager;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.util.ArrayList;
import java.util.List;

public class ShowCellActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backBtn, delBtn;
	private List<String> photos;
	private GridView gridView;
	private DBManager dbm; // for database
	private ShowGridViewAdapter gridAdapter;
	/**
	 * Without extras _id is 0 and index is -1.
	 */
	private int _id, index;
    View releaseDialog;
    View location_layout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_cell);
		dbm = new DBManager(this);
		initView();
		photos = new ArrayList<String>();
		_id = getIntent().getIntExtra("_id", 0);
		index = getIntent().getIntExtra("index", -1);
        // The stored string starts with "##", so "##a##b" splits into "", "a", "b" and the loop
        // from 1 keeps only a and b.
        String[] strs = getIntent().getStringExtra("photos").split("##");
        for (int i = 1; i < strs.length; i++) photos.add(strs[i]);

		gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new ShowGridViewAdapter(this, photos, releaseDialog, gridView, true);
        gridView.setAdapter(gridAdapter);
	}

	public void initView() {
		backBtn = (RelativeLayout) findViewById(R.id.back);
		delBtn = (RelativeLayout) findViewById(R.id.delete);
		backBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
        // releaseDialog is measured and passed to the adapter before the adapter is created in
        // onCreate.
        releaseDialog = findViewById(R.id.release_dialog);
        // notify System to measure the View in order to get Width and
        // Height before using Animation, or Height will be 0.
        releaseDialog.measure(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.delete:
			new AlertDialog.Builder(this).setMessage(Utils.getString(this, R.string.delete_tip))
					.setNegativeButton(Utils.getString(this, R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(Utils.getString(this, R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									dbm.deleteCell(_id);
									Intent i = new Intent();
									i.putExtra("index", index);
									// Returning the index lets the caller remove the matching
									// entry from its own list.
									ShowCellActivity.this.setResult(2003, i);
									finish();
								}
							}).show();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the adapter's load tasks once the screen is gone.
		gridAdapter.endLoadTasks();
	}
}
