/*
 * Saves a plain copy of one stored image to the public_images folder. The file at path is read and
 * passed, with the "securityPassword" bytes, to AESCipher.decrypt. The output is written under the
 * same name without its "incell_" prefix. The background step records success in saved, which
 * onPostExecute reads on the main thread to choose the toast.
 */
package com.zenvetec.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenvetec.security.AESCipher;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReleaseFileTask extends AsyncTask<Void,Void,Void>{
	SharedPreferences sp;
	String path;
	Context context;
	boolean saved = false;
	public ReleaseFileTask(String path,Context context){
		this.context=context;
		this.path=path;
		sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}
	@Override
	protected Void doInBackground(Void... params) {
		try{
			String securityPassword=sp.getString("securityPassword", null);
			if(securityPassword!=null){
				byte[] key_byte = securityPassword.getBytes();
				InputStream in=new FileInputStream(path);
				byte[] inbyte=Utils.InputStreamTOByte(in, Utils.getFileSizeByPath(path));
				byte[] decrypt=AESCipher.decrypt(key_byte, inbyte);
				File f = new File("mnt/sdcard/incell/public_images/");
				if(!f.exists()){
					f.mkdirs();
				}
				// Example: a path ending in "/incell_a.jpg" gives "a.jpg"; a name shorter than the
				// prefix throws, the outer catch swallows it and saved stays false.
				f = new File("mnt/sdcard/incell/public_images/" + path.substring(path.lastIndexOf('/')+1)
							.substring("incell_".length()));
				if(!f.exists()){
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// An existing file of that name is overwritten.
				FileOutputStream fos=new FileOutputStream(f);
				try {
					fos.write(decrypt);
				} finally {
					fos.close();
				}
				// Reached only after the write and close succeed; any exception above skips it.
				saved = true;
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(!saved){
			Toast.makeText(context, Utils.getString(context, R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(context, Utils.getString(context, R.string.release_photo_saved)+ "\n"+"mnt/sdcard/incell/public_images/", Toast.LENGTH_SHORT).show();
	}
}
