/*
 * Static helpers that turn timestamps and durations into display strings and compare timestamps
 * with the current time in the default time zone. Units differ by method. getFriendlyTime,
 * getFormatTime(long), isThisWeek and getWeekOfDate take seconds. getFormatTime(long,
 * SimpleDateFormat), getTodayTime, isToday, isThisYear and stampToDate take milliseconds.
 */
package com.synenix.live.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    /**
     * 1分钟
     */
    public static final long MINUTE = 60 * 1000;

    /**
     * 1小时
     */
    public static final long HOUR = MINUTE * 60;

    /**
     * 1天
     */
    public static final long DAY = HOUR * 24;


    /**
     * 产出类似:XX时前，XX天前，XX分钟前，这种类似的
     * 只需要time,和当前时间一解析就会自动的分析
     */
    public static String getFriendlyTime(long time) {
        Date date = new Date(time);
        if (date == null) {
            return "";
        }
        // The input is scaled from seconds to milliseconds here. A time 600 seconds old gives
        // 600000 ms, which exceeds MINUTE and yields "10分钟前". The bounds are strict, so exactly
        // one hour gives "60分钟前".
        long currentTime = new Date().getTime() - date.getTime() * 1000;
        String friendlyTime = null;
        if (currentTime > DAY) {
            friendlyTime = currentTime / DAY + "天前";
        } else if (currentTime > HOUR) {
            friendlyTime = currentTime / HOUR + "小时前";
        } else if (currentTime > MINUTE) {
            friendlyTime = currentTime / MINUTE + "分钟前";
        } else {
            friendlyTime = "刚刚";
        }
        return friendlyTime;
    }

    /**
     * 将unix时间戳转换为日期
     */
    public static String getFormatTime(long time) {
        // time is in seconds and is scaled to milliseconds before formatting.
        Date date = new Date(1000 * time);
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static String getFormatTime(long time, SimpleDateFormat sdf) {
        Date date = new Date(time);
        if (date == null) {
            return "";
        }
        return sdf.format(date);
    }

    public static String getTodayTime(long time) {
        Date date = new Date(time);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * 是否在本周内
     */
    public static boolean isThisWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        // Only the week number is compared, not the year, so the same week number in another year
        // also returns true.
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTime(new Date(1000 * time));
        int paramWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        if (paramWeek == currentWeek) {
            return true;
        }
        return false;
    }

    //判断是否同一天
    public static boolean isToday(long time) {
        return formatMatchesNow(time, "yyyy-MM-dd");
    }

    /**
     * 判断指定时间与当前时间按给定格式格式化后是否相同.
     */
    private static boolean formatMatchesNow(long time, String formatFort) {
        Date paramDate = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat(formatFort);
        // Both sides use the same pattern, so equal strings mean the same calendar day for
        // "yyyy-MM-dd" or the same year for "yyyy".
        return format.format(paramDate).equals(format.format(Long.valueOf(System.currentTimeMillis())));
    }

    /**
     * 获取星期
     * 这里使用Calendar 会比较好 Date 不好用
     */
    public static String getWeekOfDate(long time) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time * 1000));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
        // weekDays directly.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;

        return weekDays[w];
    }

    /**
     * 获取直播间的时间
     */
    public static String getCallLiveTime(long time) {
        // time is in seconds. Leftover seconds are dropped and minutes are not padded, so 3725
        // gives "1:2".
        int hour = (int) (time / 3600);
        String leftHour = hour + ":";
        leftHour += (int) ((time - hour * 3600) / 60);
        return leftHour;
    }

    /**
     * 获取当前的时间
     */
    public static String getToday() {
        Date date = new Date();
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 将秒数换算为天数（向上取整）
     */
    public static int getLeftDay(int day) {
        // Any partial day counts as a whole one: 90000 seconds gives 2, and 0 gives 0.
        return (int) Math.ceil(day / 60.0 / 60 / 24);
    }

    /**
     * 判断两个时间戳之差是否小于指定时长
     */
    public static boolean isWithinDuration(long timeStart, long timeEnd, long time) {
        // The order of the two timestamps does not matter, and a difference exactly equal to time
        // returns false.
        if (Math.abs(timeStart - timeEnd) < time) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是今年的时间
     */
    public static boolean isThisYear(long time) {
        return formatMatchesNow(time, "yyyy");
    }

    /**
     * 将时间戳转换为时间
     * 返回的格式yyyy/MM/dd HH:mm:ss
     */
    public static String stampToDate(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * 获取当前的日期
     * yyyy/MM/dd的格式
     */
    public static String getCurrenDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(new Date());
    }

    /**
     * 将今天观看的时间赋值(分钟)，需要转换成小时和分钟
     */
    public static String formatTotalView(int time) {
        // time is in minutes. 125 gives "02:05", and hours past 99 are not cut off, so 6000 gives
        // "100:00".
        int h = time / 60;
        int minute = time % 60;
        String hS = h + "";
        String mS = minute + "";
        if (h < 10) {
            hS = "0" + h;
        }
        if (minute < 10) {
            mS = "0" + minute;
        }
        return hS + ":" + mS;
    }

}
