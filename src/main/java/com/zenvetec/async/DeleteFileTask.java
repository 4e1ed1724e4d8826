package com.zenvetec.async;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvetec.adapter.ShowGridViewAdapter;
import com.zenvetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the files at paths in the background, then takes the deleted ones out of photos and
 * refreshes the adapter, each where given. The context is not needed for that.
 */
public class DeleteFileTask extends AsyncTask<Void, Void, List<String>> {
	List<String> paths;
	List<String> photos;
	ShowGridViewAdapter adapter;

	public DeleteFileTask(List<String> paths, List<String> photos, Context context,
			ShowGridViewAdapter adapter) {
		this.paths = paths;
		this.photos = photos;
		this.adapter = adapter;
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		List<String> deleted = new ArrayList<String>();
		for (String path : paths) {
			if (Utils.deleteFile(path))
				deleted.add(path);
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(List<String> deleted) {
		super.onPostExecute(deleted);
		if (photos != null)
			photos.removeAll(deleted);
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
