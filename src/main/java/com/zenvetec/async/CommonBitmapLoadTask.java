/*
 * Loads one list-row image off the main thread. It reads the file at path and passes its bytes,
 * with the stored "securityPassword" bytes, to AESCipher.decrypt. It decodes the output scaled for
 * the row's ImageView and puts the bitmap in the shared LruCache. It shows the bitmap only if the
 * holder still has the same position; with no password nothing is read and a null bitmap is set.
 */
package com.zenvetec.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.zenvetec.adapter.MainListViewAdapter;
import com.zenvetec.security.AESCipher;
import com.zenvetec.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CommonBitmapLoadTask extends AsyncTask<Void,Void,Bitmap>{
	SharedPreferences sp;
	Context context;
	LruCache<String,Bitmap> cache;
	MainListViewAdapter.Holder holder;
	ImageView img;
	int pos;
	String path;
	public CommonBitmapLoadTask(Context context,MainListViewAdapter.Holder holder,String path, LruCache<String,Bitmap> cache){
		super();
		img=holder.img;
		this.path=path;
		this.cache=cache;
		this.context=context;
		this.holder=holder;
		pos = holder.position;
		sp = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
	}
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap b=null;
		String key = Utils.getMD5(path);
		try{
			String securityPassword=sp.getString("securityPassword", null);
			if(securityPassword!=null){
				byte[] key_byte = securityPassword.getBytes();
				InputStream in=new FileInputStream(path);
				byte[] inbyte=Utils.InputStreamTOByte(in, Utils.getFileSizeByPath(path));
				byte[] decrypt=AESCipher.decrypt(key_byte, inbyte);
				BitmapFactory.Options opt=new BitmapFactory.Options();
				// This pass only fills opt.outWidth and opt.outHeight and returns null;
				// calculateInSampleSize needs those bounds before the real decode.
				opt.inJustDecodeBounds = true; 
				b=BitmapFactory.decodeByteArray(decrypt, 0, decrypt.length,opt);
				
				opt.inJustDecodeBounds = false;
				// RGB_565 stores two bytes per pixel instead of four, halving the bitmap's memory.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// The computed factor is doubled, e.g. 2 becomes 4, so each side decodes at a
				// quarter of the file's size.
				opt.inSampleSize=Utils.calculateInSampleSize(opt, img.getMeasuredWidth(), img.getMeasuredHeight())*2;
				Log.v("CommonBitmapLoadTask", "insamplesize "+opt.inSampleSize);

				b=BitmapFactory.decodeByteArray(decrypt, 0, decrypt.length,opt);
				
				if(b!=null)
					cache.put(key, b);
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// pos was taken when the task was built; a different value means the holder now serves
		// another row, so the bitmap is dropped there.
		if(img!=null && pos==holder.position){
			img.setImageBitmap(result);
		}
	}

}
