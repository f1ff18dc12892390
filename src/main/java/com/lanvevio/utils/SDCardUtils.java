/*
 * Static helpers around Android external storage: the external and system root paths, a mounted
 * check, total and free byte counts, and a per-app directory under external storage that is
 * created on demand. getAppHomePath builds on getSDcardPath, so both return null when the external
 * storage state is not mounted.
 */
package com.lanvevio.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtils {
	public SDCardUtils()
	{}
	//获得sd卡路径
	public static String GetPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	//获得系统路径
	public static String GetSysPath()
	{
		return Environment.getRootDirectory().getAbsolutePath();
	}
	
	//判断sd卡是否可用
	public static boolean isSDCardEnable()
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	/**
	 * 获取SD卡的存储空间，返回的是byte 数
	 * @return
	 */
	public static long getTotalSize()
	{
		// The size is the block count times the block size, both held as long before multiplying.
		// For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 with no int overflow.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());  
        long totalBlocks = stat.getBlockCount();  
        long blockSize = stat.getBlockSize();
        return totalBlocks * blockSize;
	}
	/**
	 * 获取SD卡的剩余空间，返回的是byte 数
	 * @return
	 */
	public static long getFreeSize()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());  
        long blockSize = stat.getBlockSize();      
        // Counts the available blocks, which are the blocks open to apps, not every free block.
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
	}
	
    /**
     * 检测sd卡路径
     * @return
     */
    public static String getSDcardPath(){
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()    
                            .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
        if(sdCardExist)  
        {                               
            File sdcardDir = Environment.getExternalStorageDirectory();//获取跟目录  
            // The trailing slash lets getAppHomePath append a name directly.
            sdDir = sdcardDir.getPath() + "/";  
        }  
        
        return sdDir;  	
    }
    
    /**
     * 获取本地路径,没有则建立
     * @return 路径
     */
    public static String getAppHomePath(String appName){
        String appHome = null; 
        String sd=getSDcardPath();
        if(sd!=null){
	        StringBuilder build=new StringBuilder(sd);
	        // With the root ending in a slash, an app name such as app gives root + app +
	        // separator.
	        build.append(appName).append(File.separator);
	        appHome=build.toString();
	        
	        File file=new File(appHome);
	        // The result of mkdirs is not checked, so the path is returned whether or not the
	        // directory could be made.
	        if(!file.exists())
	        file.mkdirs();
        }
        
        return appHome;
    }
}
