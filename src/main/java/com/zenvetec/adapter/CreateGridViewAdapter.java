/*
 * Shows a grid of photo thumbnails from a list of bitmaps and lets a long press delete one after a
 * confirmation dialog. The bitmaps list and the photos path list are read by the same index, so
 * they must stay parallel. On confirm, the handler removes the entry from both lists, deletes the
 * file at that path, recycles the bitmap, refreshes the grid and rewrites the optional count
 * label.
 */
package com.zenvetec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.util.List;

public class CreateGridViewAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Drives getCount; the bitmap at index i is the thumbnail of the file at photos index i.
	 */
	private List<Bitmap> bitmaps;
	private List<String> photos;	//照片路径列表，用于当长按删除时，同时删除数据
	/**
	 * May be null; when set, it is rewritten after each deletion.
	 */
	private TextView imgNumText;
	
	public CreateGridViewAdapter(Context context, TextView imgNumText, List<String> photos, List<Bitmap> bitmaps)
	{
		super();
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.bitmaps = bitmaps;
		this.photos = photos;
		this.imgNumText = imgNumText;
	}
	
	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		Holder holder;
		if(convertView != null)
		{
			holder = (Holder)convertView.getTag();
		}else
		{
			convertView = inflater.inflate(R.layout.item_create_gridview, null);
			holder = new Holder();
			holder.img = (ImageView)convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		}
		
		// Looked up on each bind and captured by the dialog handlers, which hide it again on
		// cancel, back-press dismissal or confirm.
		final View chosenFlag = convertView.findViewById(R.id.chosen_flag);
		holder.img.setImageBitmap(bitmaps.get(position));
		
		holder.img.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				chosenFlag.setVisibility(View.VISIBLE);
				
				new AlertDialog.Builder(context)
						.setMessage(Utils.getString(context, R.string.delete_tip_photo))
						.setNegativeButton(Utils.getString(context, R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chosenFlag.setVisibility(View.GONE);
								dialog.dismiss();
							}
						})
						.setPositiveButton(Utils.getString(context, R.string.confirm), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								chosenFlag.setVisibility(View.GONE);
								
								//将所选照片从bitmaps和photos中删除
								Bitmap temp = bitmaps.get(position);
								// Taken out of the list before it is recycled, so the refresh
								// below only draws bitmaps that are still valid.
								bitmaps.remove(position);
								temp.recycle();
								
								//将所选照片对应的文件也删除
								Utils.deleteFile(photos.get(position));
								photos.remove(position);
								notifyDataSetChanged();
								// With 4 paths left, the label reads "4/9".
								if(imgNumText != null)
									imgNumText.setText(String.valueOf(photos.size()) + "/" + 9);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								chosenFlag.setVisibility(View.GONE);
							}
						})
						.show();
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});
		
		return convertView;
	}
	
	private class Holder
	{
		public ImageView img = null;
	}
}
