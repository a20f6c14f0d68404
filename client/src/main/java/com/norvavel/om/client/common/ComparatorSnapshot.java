/*
 * Orders snapshot records by create time, earliest first; for example, times 100 and 200 give a
 * negative result, so 100 comes first.
 */
package com.norvavel.om.client.common;

import com.norvavel.om.client.bean.NorvaVelSnapInfo;

import java.util.Comparator;

public class ComparatorSnapshot implements Comparator<NorvaVelSnapInfo> {  
    
    public int compare(NorvaVelSnapInfo snap1, NorvaVelSnapInfo snap2) {
    	Long snap1CreateTime = snap1.getCreateTime();
    	Long snap2CreateTime = snap2.getCreateTime();
        return snap1CreateTime.compareTo(snap2CreateTime);  
    }  
}
