package com.zenvetec;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.zenvetec.adapter.ShowGridViewAdapter;
import com.zenvetec.db.Cell;
import com.zenvetec.db.DBManager;
import com.teltalix.incell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos of every stored cell in one grid, where chosen photos can be exported or
 * deleted.
 */
public class ShowAllActivity extends BaseActivity implements View.OnClickListener {
	private ShowGridViewAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_all);
		findViewById(R.id.back).setOnClickListener(this);
		View releaseDialog = findViewById(R.id.release_dialog);
		releaseDialog.measure(0, 0);
		// Each cell's photos are split as ShowCellActivity splits them, skipping the empty first
		// piece.
		List<String> photos = new ArrayList<String>();
		for (Cell cell : new DBManager(this).query()) {
			String[] strs = cell.photos.split("##");
			for (int i = 1; i < strs.length; i++) photos.add(strs[i]);
		}
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridAdapter = new ShowGridViewAdapter(this, photos, releaseDialog, gridView, false);
		gridView.setAdapter(gridAdapter);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gridAdapter.endLoadTasks();
	}
}
