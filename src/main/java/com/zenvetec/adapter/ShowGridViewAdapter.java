/*
 * Shows a grid of encrypted photos whose thumbnails are decrypted and decoded off the main thread,
 * and runs a multi-select mode for releasing or deleting them. A long press enters the mode, shows
 * the action panel and shrinks the grid; taps then toggle items while chosen, showingMasks and
 * releasePhotos are kept in step. The panel's buttons either delete the chosen files after a
 * confirmation, release them after checking a password against the stored hash, or cancel. Each of
 * these ends in endChoosing, which clears all selection state and hides the panel. Thumbnails come
 * from the application's shared cache, or from LoadSmallPicTask, which fills that cache.
 */
package com.zenvetec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetec.LANBrowserImageActivity;
import com.zenvetec.async.DeleteFileTask;
import com.zenvetec.async.ReleaseFileTask;
import com.zenvetec.security.AESCipher;
import com.zenvetec.util.IApplication;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShowGridViewAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context context = null;
	private LayoutInflater inflater = null;
	private List<String> photos;
	/**
	 * Paths of the chosen photos in the order they were picked; releaseFile reads it directly,
	 * while delete works on a copy.
	 */
	private List<String> releasePhotos = new ArrayList<String>();	//所有将被操作的图片的路径
	/**
	 * The action panel, which must contain release_delete, release_cancel and release_confirm; all
	 * three are routed to onClick.
	 */
	View releaseDialog;
	View release_delete;
	View release_cancel;
	View release_confirm;
	GridView gridView;
	
	boolean isChoosing = false;
	/**
	 * One flag per photo index, sized from the list length at construction.
	 */
	boolean[] chosen;
	/**
	 * Mask views currently shown, so endChoosing can hide them without walking the grid.
	 */
	List<View> showingMasks = new ArrayList<View>();
	
	SharedPreferences sp;
	
	Drawable loadingDrawable;
	
	/**
	 * This adapter's own pool for thumbnail loads, stopped by endLoadTasks. The release and delete
	 * executors come from the application and are not shut down here.
	 */
	ExecutorService loadExecutor;
	ExecutorService releaseExecutor;
	ExecutorService deleteExecutor;
	
	LruCache<String, Bitmap> cache;

	public ShowGridViewAdapter(Context context, List<String> photos, View releaseDialog, GridView gridView, boolean isHideDelete)
	{
		super();
		this.chosen = new boolean[photos.size()];
		for(int i=0; i<this.chosen.length; i++)
		{
			this.chosen[i] = false;
		}
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.photos = photos;
		this.releaseDialog = releaseDialog;
		this.gridView = gridView;
		
		release_delete = releaseDialog.findViewById(R.id.release_delete);
		if(isHideDelete)
			release_delete.setVisibility(View.GONE);
		
		release_cancel = releaseDialog.findViewById(R.id.release_cancel);
		release_confirm = releaseDialog.findViewById(R.id.release_confirm);
		release_delete.setOnClickListener(this);
		release_cancel.setOnClickListener(this);
		release_confirm.setOnClickListener(this);
		
		sp = this.context.getSharedPreferences("data", Context.MODE_PRIVATE);
		loadingDrawable = context.getResources().getDrawable(R.drawable.ic_pic_loading);
		
		loadExecutor = Executors.newFixedThreadPool(2);
		// Requires the application object to be an IApplication.
		releaseExecutor = ((IApplication)context.getApplicationContext()).releaseExecutor;
		deleteExecutor = ((IApplication)context.getApplicationContext()).deleteExecutor;
		
		cache = ((IApplication)context.getApplicationContext()).getShowCellCache();
		
	}
	
	//结束选择过程，状态以及图片选择情况恢复到初始状态
	public void endChoosing()
	{
		//将所有图片的选择状态设为false,并将所有显示的mask置为不可见
		for(int i=0; i<chosen.length; i++)
		{
			chosen[i] = false;
		}
		for(int i=0; i<showingMasks.size(); i++)
		{
			showingMasks.get(i).setVisibility(View.GONE);
		}
		showingMasks.clear();
		this.releasePhotos.clear();
		this.isChoosing = false;
		
		//隐藏对话框
		Animation out = AnimationUtils.loadAnimation(context, R.anim.releasedialog_out);
		releaseDialog.startAnimation(out);
		// Set to GONE before resizeGridView runs, because that method reads the visibility to drop
		// the bottom margin back to 0.
		releaseDialog.setVisibility(View.GONE);
		
		//恢复gridview最初大小
		resizeGridView();
	}
	

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.release_delete:
			new AlertDialog.Builder(context)
					.setMessage(Utils.getString(context, R.string.delete_tip))
					.setNegativeButton(Utils.getString(context, R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(Utils.getString(context, R.string.confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// Logs every path about to be deleted.
							for(int i=0; i<ShowGridViewAdapter.this.releasePhotos.size(); i++)
							{
								Log.v("DeleteFile", ShowGridViewAdapter.this.releasePhotos.get(i));
							}
							// A copy is needed because endChoosing, called next, clears
							// releasePhotos, while the delete task runs later.
							List<String> list = new ArrayList<String>();
							for(String p : ShowGridViewAdapter.this.releasePhotos)
							{
								list.add(p);
							}
							// DeleteFileTask is given the adapter's photo list and the adapter
							// itself as well as the paths.
							deleteFile(list, context);
							endChoosing();
						}
					})
					.show();
			break;
		case R.id.release_cancel:
			endChoosing();
			break;
		case R.id.release_confirm:
			final EditText et = new EditText(context);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Not cancelable, so the dialog closes only through a button. Each button ends in
			// endChoosing, so selection mode cannot be left half-open by a back press.
			new AlertDialog.Builder(context)
					.setTitle(Utils.getString(context, R.string.inputsecuritypassword))
					.setView(et)
					.setPositiveButton(Utils.getString(context, R.string.confirm), new DialogInterface.OnClickListener() {
						
						//如果密码正确，则解密所选图片，否则提示密码错误并关闭对话框
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input = et.getText().toString();
							
							// The stored value is the MD5 of the password. If none is stored,
							// getString returns null, the comparison is false, and the release is
							// refused.
							if(Utils.getMD5(input).equals(sp.getString("securityPassword", null)))
							{
								// Each path is read and handed to its own task here, before
								// endChoosing clears the list.
								releaseFile(releasePhotos, context);
							}else
							{
								Toast.makeText(context, Utils.getString(context, R.string.wrong_password), Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
							// Runs on both outcomes, so selection mode ends whether or not the
							// password matched.
							endChoosing();
						}
					})
					.setNegativeButton(Utils.getString(context, R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							endChoosing();
						}
					})
					.setCancelable(false)
					.show();
			break;
		}
	}
	
	@Override
	public int getCount() {
		return photos.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		if(convertView != null)
		{
			holder = (Holder)convertView.getTag();
		}else
		{
			convertView = inflater.inflate(R.layout.item_show_gridview, null);
			holder = new Holder();
			holder.img = (ImageView)convertView.findViewById(R.id.img);
			holder.chosenMask = convertView.findViewById(R.id.chosen_flag);
			convertView.setTag(holder);
		}
		// Restored from chosen on each bind, since a recycled view may still show another
		// position's mask.
		if(chosen[position])
			holder.chosenMask.setVisibility(View.VISIBLE);
		else
			holder.chosenMask.setVisibility(View.GONE);
		
		//从加密文件中读取缩略图，接受参数为holder（通过其中的位置控制是否显示图片）和图片的路径
		holder.position = position;
		// The loading placeholder stays until a cached or decoded bitmap replaces it.
		holder.img.setImageDrawable(loadingDrawable);
		
		// The key is the MD5 of the file path, the same key LoadSmallPicTask uses when it stores a
		// bitmap.
		Bitmap b = cache.get(Utils.getMD5(photos.get(position)));
		if(b == null)
		{
			LoadSmallPicTask task = new LoadSmallPicTask(holder, photos.get(position));
			task.executeOnExecutor(loadExecutor);
		}else
		{
			holder.img.setImageBitmap(b);
		}
		
		final View chosenMask = holder.chosenMask;
		
		//处理单击事件: 如果正处于选择模式，则选择该图片，如果取消了所该图片的选择，将其路径从待解密文件列表中删除
		//            如果非选择模式，那么显示大图
		holder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isChoosing)
				{
					if(chosen[position] == false)
					{
						chosen[position] = true;
						chosenMask.setVisibility(View.VISIBLE);
						showingMasks.add(chosenMask);
						releasePhotos.add(photos.get(position));
						
					}else
					{
						chosen[position] = false;
						chosenMask.setVisibility(View.GONE);
						showingMasks.remove(chosenMask);
						// Removes the first path string equal to this one.
						releasePhotos.remove(photos.get(position));
						
						// Deselecting the last photo by tap leaves selection mode; deselecting by
						// long press does not.
						if(releasePhotos.size() == 0)
							endChoosing();
					}
				}else						//如果不处于选择模式
				{
					Intent intent = new Intent(context, LANBrowserImageActivity.class);
					// The cast assumes the caller supplied an ArrayList.
					intent.putStringArrayListExtra("photoList", (ArrayList<String>) photos);
					intent.putExtra("index", position);
					context.startActivity(intent);
				}
			}
		});
		
		holder.img.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				//如果没有处于选择图片模式，显示操作对话框
				if(!isChoosing)
				{
					// Made visible before resizing, so the grid's bottom margin is set to the
					// panel's height.
					releaseDialog.setVisibility(View.VISIBLE);
					resizeGridView();
					Animation in = AnimationUtils.loadAnimation(context, R.anim.releasedialog_in);
					releaseDialog.startAnimation(in);
					isChoosing = true;
				}
				
				if(chosen[position] == false)
				{
					chosen[position] = true;
					chosenMask.setVisibility(View.VISIBLE);
					showingMasks.add(chosenMask);
					
					releasePhotos.add(photos.get(position));
					
				}else
				{
					chosen[position] = false;
					chosenMask.setVisibility(View.GONE);
					showingMasks.remove(chosenMask);
					
					releasePhotos.remove(photos.get(position));
				}
				
				// Returning true consumes the long press, so the tap listener does not also fire
				// and toggle the item back.
				return true;
			}
		});
		
		return convertView;
	}
	
	//显示对话框时，重新对gridview的下端margin设置，防止被对话框阻挡
	public void resizeGridView()
	{
		// The cast assumes the grid sits inside a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
		// For a visible panel measuring 120 pixels, the bottom margin becomes 122; a hidden panel
		// gives 0.
		if(releaseDialog.getVisibility() == View.GONE)
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
		else
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, releaseDialog.getMeasuredHeight()+2);
		
		gridView.setLayoutParams(params);
	}
	
	//解密文件列表中的所有文件
	public void releaseFile(List<String> pathList, Context context)
	{
		for(int i=0; i<pathList.size(); i++)
		{
			ReleaseFileTask releaseTask = new ReleaseFileTask(pathList.get(i), context);
			releaseTask.executeOnExecutor(releaseExecutor);
		}
	}
	
	public void deleteFile(List<String> pathList, Context context)
	{
		DeleteFileTask deleteTask = new DeleteFileTask(pathList, photos, context, this); 
		deleteTask.executeOnExecutor(deleteExecutor);
	}
	
	//当停止使用showgridviewadapter时调用
	public void endLoadTasks()
	{
		loadExecutor.shutdownNow();
	}
	
	/**
	 * Reads one encrypted file, decrypts it with the stored password string's bytes as the AES
	 * key, and decodes a down-sampled thumbnail that fits the holder's image view.
	 */
	class LoadSmallPicTask extends AsyncTask<Void, Void, Bitmap>
	{
		Holder holder;
		int pos;
		String path;
		public LoadSmallPicTask(Holder holder, String path)
		{
			this.holder = holder;
			this.path = path;
			// Captures the position at creation time; onPostExecute compares it with
			// holder.position to tell whether the view was rebound in the meantime.
			this.pos = holder.position;
		}
		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap result = null;
			try {
				String securityPassword = sp.getString("securityPassword", null);
				// With no stored password nothing can be decrypted, so the result is null and the
				// loading drawable stays.
				if(securityPassword == null) return null;
				byte[] securityKey = securityPassword.getBytes();
				
				InputStream in = new FileInputStream(path);
				
				byte[] encryptData = Utils.InputStreamTOByte(in , Utils.getFileSizeByPath(path));
				byte[] decryptData = AESCipher.decrypt(securityKey, encryptData);
				Log.v("ShowGridViewAdapter", "decrypt data size " + decryptData.length);
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only fills in the image dimensions, which are needed to pick
				// the sample size.
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeByteArray(decryptData, 0, decryptData.length, options);
				options.inJustDecodeBounds = false;
				// RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// The sample size is derived from the decoded bounds and the view's measured size.
				options.inSampleSize = Utils.calculateInSampleSize(options, holder.img.getMeasuredWidth(), holder.img.getMeasuredHeight());
				Log.v("ShowGridViewAdapter", "insamplesize " + options.inSampleSize);
				result = BitmapFactory.decodeByteArray(decryptData, 0, decryptData.length, options);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception leaves result null, so nothing is drawn or cached.
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if(result != null)
			{
				// A task started for position 3 whose view has since been rebound to 15 sees 3 !=
				// 15 and skips drawing.
				if(pos == holder.position)
				{
					holder.img.setImageBitmap(result);
				}
					
				
				// Cached even when not drawn, so the next bind of that path finds it at once.
				cache.put(Utils.getMD5(path), result);
			}
		}
		
	}
	
	private class Holder
	{
		/**
		 * Rewritten on every bind and read by LoadSmallPicTask to detect recycling.
		 */
		public int position;
		public ImageView img = null;
		public View chosenMask = null;
	}
}
