/*
 * Binds a list of Cell records to list rows and adds one blank row at the end. Each normal row
 * shows the cell's mood, time and location, and hides the mood or location when it is empty. The
 * thumbnail comes from the shared LruCache, or is loaded on a two-thread pool by
 * CommonBitmapLoadTask, which receives the row's holder. Tapping the mood opens
 * MoodDetailActivity. Tapping the image opens ShowCellActivity and expects a result back.
 */
package com.zenvetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetec.MoodDetailActivity;
import com.zenvetec.ShowCellActivity;
import com.zenvetec.async.CommonBitmapLoadTask;
import com.zenvetec.db.Cell;
import com.zenvetec.util.IApplication;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainListViewAdapter extends BaseAdapter {

	/**
	 * Two view types keep the recycled blank row apart from inflated rows, and getViewTypeCount
	 * must report this count.
	 */
	final int TYPE_NORMAL = 0;
	final int TYPE_LAST = 1;
	private LayoutInflater mInflater;
	private List<Cell> cellList = null;
	private Context context = null;
	private LruCache<String, Bitmap> cache;

	IApplication app;
	
	ExecutorService loadExecutor;

	public MainListViewAdapter(Context context, List<Cell> cellList, LruCache<String, Bitmap> cache)
	{
		mInflater = LayoutInflater.from(context);
		this.cellList = cellList;
		this.context = context;
		this.cache = cache;
		loadExecutor = Executors.newFixedThreadPool(2);
	}

	@Override
	public int getCount() {
		// One more than the cells: with 5 cells the count is 6, and position 5 is the blank row.
		return cellList.size() + 1;

	}

	/*
	 * 设置显示的视图类型
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the final position is the blank row, so getView and this method must agree on
		// getCount() - 1.
		if (position == getCount() - 1) {
			return TYPE_LAST;
		} else {
			return TYPE_NORMAL;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup group)
	{
		//判断当前显示的是否是末尾单元，并且分别进行处理
		if (position == getCount() - 1)
		{
			if (convertView == null)
			{
				// The blank row is a bare layout 300 pixels tall with no holder tag; its separate
				// view type means the list only hands it back to this branch.
				convertView = new RelativeLayout(this.context);
				//设置每个占位单元的高度
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, 300));
				convertView.setClickable(true);
			}

		}else
		{
			Holder holder;

			if (convertView != null)
			{
				holder = (Holder) convertView.getTag();
			} else
			{
				convertView = mInflater.inflate(R.layout.item_main_listview,
						null);
				holder = new Holder();
				holder.mood = (TextView) convertView.findViewById(R.id.mood);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.img.setImageDrawable(context.getResources().getDrawable(
						R.drawable.cell_background));
				holder.location = (TextView) convertView
						.findViewById(R.id.location_text);
				holder.time = (TextView) convertView.findViewById(R.id.time_text);
				holder.location_layout = (RelativeLayout) convertView
						.findViewById(R.id.location_layout);

				convertView.setTag(holder);
			}
			
			// Reset on every bind so a recycled row does not keep the previous cell's image while
			// the new one loads.
			holder.img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.cell_background));

			// Recorded on the holder that is handed to the load task below.
			holder.position = position;

			final String moodStr = cellList.get(position).mood;
			if (moodStr != null && !moodStr.equals("")) {
				holder.mood.setVisibility(View.VISIBLE);
				holder.mood.setText("\u2022 " + cellList.get(position).mood);
				holder.mood.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								MoodDetailActivity.class);
						intent.putExtra("mood", moodStr);
						context.startActivity(intent);
					}
				});
			} else
				holder.mood.setVisibility(View.GONE);

			holder.time.setText(cellList.get(position).time);

			String locStr = cellList.get(position).location;
			if (locStr != null && !locStr.equals("")) {
				holder.location_layout.setVisibility(View.VISIBLE);
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(locStr);
			} else {
				holder.location_layout.setVisibility(View.GONE);
			}

			// photos is a "##"-separated string, and only its second entry is shown. For example,
			// "a##b.jpg" splits into ["a", "b.jpg"], so b.jpg is looked up under the MD5 of its
			// path. With fewer than two entries, the default drawable stays.
			String[] str = cellList.get(position).photos.split("##");
			if (str.length >= 2)
			{
				//在规定的缓存中读取图片，并显示
				Bitmap b = cache.get(Utils.getMD5(str[1]));
				if(b == null)
				{
					CommonBitmapLoadTask task = new CommonBitmapLoadTask(context, holder, str[1], cache);
					// Runs on this adapter's two-thread pool, so at most two loads run at once.
					task.executeOnExecutor(loadExecutor);
				}else
				{
					holder.img.setImageBitmap(b);
				}
			}else
			{
				holder.img.setImageDrawable(context.getResources().getDrawable(
						R.drawable.cell_background));
			}
			
			holder.img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ShowCellActivity.class);
					// Passes the id, the raw photos string and the position. The result comes back
					// to the hosting Activity with request code 1003, so context must be an
					// Activity.
					intent.putExtra("_id", cellList.get(position)._id);
					intent.putExtra("photos", cellList.get(position).photos);
					intent.putExtra("index", position);
					((Activity) context).startActivityForResult(intent, 1003);
				}
			});
		}

		return convertView;
	}

	// called when the list screen is destroyed, so its load threads end with it
	public void endLoadTasks()
	{
		loadExecutor.shutdownNow();
	}

	public class Holder
	{
		public int position;
		public TextView mood = null;
		public ImageView img = null;
		public TextView location = null;
		public TextView time = null;
		public RelativeLayout location_layout = null;
	}

}
