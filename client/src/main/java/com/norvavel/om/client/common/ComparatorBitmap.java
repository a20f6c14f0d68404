/*
 * Orders bitmap volume records by create time, earliest first; equal times give 0, and a null
 * create time throws NullPointerException.
 */
package com.norvavel.om.client.common;

import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;

import java.util.Comparator;

public class ComparatorBitmap implements Comparator<NorvaVelBitmapVolumeInfo> {  
    
    public int compare(NorvaVelBitmapVolumeInfo vol1, NorvaVelBitmapVolumeInfo vol2) {
    	Long vol1CreateTime = vol1.getCreateTime();
    	Long vol2CreateTime = vol2.getCreateTime();
        return vol1CreateTime.compareTo(vol2CreateTime);  
    }  
}
