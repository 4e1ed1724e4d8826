/*
 * Holds the flash state constants used by the camera activity. Its chooser picks a camera size
 * whose width-to-height ratio equals the display's, falling back to exact 4:3 sizes when none
 * match.
 */
package com.zenvetec.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
	public static final int FLASH_STATE_OFF=0;
	public static final int FLASH_STATE_ON=1;
	public static final int FLASH_STATE_AUTO=2;
	
	static final int GET_PICTURE=0;
	static final int GET_PREVIEW=1;
	public static Camera.Size getProperSize(List<Camera.Size> sizeList,float displayRatio,int type){
		// Sorts the caller's list in place by width, then height, so matches are collected
		// smallest first.
		Collections.sort(sizeList, new SizeComparator());
		
		float curRatio;
		Camera.Size result=null;
		List<Camera.Size> list=new ArrayList<Camera.Size>();
		for(Camera.Size size : sizeList) {
			curRatio = ((float)size.width)/size.height;
			if(curRatio-displayRatio==0){
				result = size;
				list.add(result);
			}
		}
		if(list.size()==0){
			for(Camera.Size size : sizeList) {
				curRatio = ((float)size.width)/size.height;
				Log.v("CameraUtils", size.width + " * " + size.height+ " " + curRatio + " : " + displayRatio);
				if(curRatio==4f/3){
					result=size;
					list.add(result);
				}
			}
		}
		int len=list.size();
		int pos=0;
		// Previews, and pictures with at most two matches, get the largest match; otherwise the
		// middle, e.g. five or four matches both give pos 3, index 2. No match returns null.
		if(type==GET_PICTURE && len>2){
			if(len%2==1){
				pos=(len+1)/2;
			}else{
				pos=len/2;
				pos++;
			}
			result=list.get(pos-1);
		}
		if(result!=null)
			Log.v("CameraUtils", "result"+result.width+" "+result.height);
		return result;
	}

	static class SizeComparator implements Comparator<Camera.Size> {
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			if(lhs.width < rhs.width)
				return -1;
			else if(lhs.width == rhs.width)
				if(lhs.height < rhs.height)
					return -1;
				else if(lhs.height == rhs.height)
					return 0;
				else
					return 1;
			else
				return 1;
		}
	}

}
