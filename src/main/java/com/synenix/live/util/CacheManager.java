/*
 * Static helpers for the cache screen: one deletes the direct contents of up to three folders, one
 * sums the bytes under a folder tree, and one turns a byte count into a string with a unit.
 */
package com.synenix.live.util;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存管理
 */

public class CacheManager {


    /**
     * 清空三个文件夹下的文件
     */
    public static void cleanAppCache(final File firstDir, final File secondDir, final File thirdDir) {

        // Null, missing or non-directory arguments are skipped, and only direct children are
        // deleted, so a subfolder that still has files is left in place.
        if (firstDir != null && firstDir.exists() && firstDir.isDirectory()) {
            for (File item : firstDir.listFiles()) {
                //删除所有文件
                item.delete();
            }
        }
        if (secondDir != null && secondDir.exists() && secondDir.isDirectory()) {

            for (File item : secondDir.listFiles()) {
                //删除所有文件
                item.delete();
            }
        }
        if (thirdDir != null && thirdDir.exists() && thirdDir.isDirectory()) {
            for (File item : thirdDir.listFiles()) {
                //删除所有文件
                item.delete();
            }
        }
    }


    /**
     * 获取文件夹大小
     */
    public static long getFolderSize(File f){
        // Recurses into subfolders. If listing fails, for example when listFiles returns null, the
        // exception is caught and the total so far is returned.
        long size = 0;
        try {
            File[] fileList = f.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                //如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    
    /**
     * 格式化单位  
     * 
     */  
    public static String getFormatSize(double size) {  
        // Divides by 1024 at each step and picks the first unit below 1024, rounding half-up to
        // two decimals; 1536 gives 1.50KB, 512 gives 0.50KB, and 3145728 gives 3.00MB.
        double kiloByte = size / 1024;
  
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }
  
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));  
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }
  
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));  
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);  
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()  
                + "TB";  
    }


}
