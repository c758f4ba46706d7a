/*
 * Converts alarm schedules between local time and UTC and packs weekday selections into one byte,
 * where bit i marks weekdays[i] and bit 7 is the every-week flag. The time conversions count days
 * from 1 (Monday) to 7 (Sunday). When a conversion crosses midnight they return a distance of -1,
 * 0 or 1, which encodeShiftedWeekdays or decodeAlarmSchedule then applies to every selected day.
 * Other helpers format times and weekday labels and compute the hours and minutes left until a
 * given time.
 */
package com.pelralia.silvercrestsws.util;

import com.pelralia.droid.util.ByteUtils;
import com.pelralia.silvercrestsws.device.ControlPacket;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ScheduleUtils {
    
    /**
     * Moves each selected day by distance, as returned by computeLocalSchedule, before packing the
     * days with encodeWeekdays; weekdays is expected to hold seven entries.
     */
    public static byte encodeShiftedWeekdays(boolean[] weekdays, int distance, boolean isEveryweek){
        boolean[] shifted = new boolean[7];
        int len = weekdays.length;
        for(int i=0;i<len;i++){
            if(weekdays[i]){
                // wrap the shifted weekday into the range 1..7
                int day = i + 1 + distance;
                // distance is only -1, 0 or 1, so one wrap step is enough: with distance 1, a set
                // weekdays[6] lands on day 8 and becomes day 1.
                if(day > 7){
                    day = 1;
                }else if(day < 1){
                    day = 7;
                }
                shifted[day - 1] = true;
            }
        }
        return encodeWeekdays(shifted, isEveryweek);
    }
    
    /**
     * Returns 0 unless exactly seven days are given.
     */
    public static byte encodeWeekdays(boolean[] weekdays, boolean isEveryweek){
        int len = weekdays.length;
        byte ret = 0;
        if(len == 7){
            // highest bit is the repeat flag, followed by the weekdays from last to first
            StringBuilder sb = new StringBuilder();
            sb.append(isEveryweek ? "1" : "0");
            for(int i=len-1;i>-1;i--){
                sb.append(weekdays[i] ? "1" : "0");
            }
            String temp = sb.toString();
            // With every week on and only weekdays[0] and weekdays[4] set, temp is "10010001";
            // decodeAlarmSchedule and describeWeekdays read bit i back as weekdays[i] and bit 7 as
            // the flag.
            ret = ByteUtils.parseBinary(temp);
        }
        return ret;
    }
    
    /**
     * Parses date, expected as yyyy-MM-dd, together with hour and minute in the default time zone
     * and returns epoch milliseconds; text such as "9:5" still parses, because SimpleDateFormat
     * ignores field width when parsing numbers that a separator splits.
     */
    public static long parseDateTime(String date, int hour, int minute){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String text = date + " " + hour + ":" + minute;
        Date dt = null;
        try{
            dt = format.parse(text);
        }catch(ParseException e){}
        return dt.getTime();
    }
    
    public static ControlPacket decodeAlarmSchedule(byte weekdayBits, byte hour, byte minute){
        boolean[] weekdays = new boolean[7];
        // hour and minute arrive as UTC, and computeUtcSchedule returns them in local time along
        // with the day shift; for example, 23:30 in a zone two hours ahead becomes 01:30 with
        // distance 1.
        Map m = computeUtcSchedule(hour, minute);
        int targetHour = (Integer) m.get("targetHour");
        int targetMinute = (Integer) m.get("targetMinute");
        int distance = (Integer) m.get("distance");
        ControlPacket packet = new ControlPacket();
        for(int i=6;i>-1;i--){
            boolean flag = ByteUtils.isBitSet(weekdayBits, i);
            if(flag){
                // Uses the same one-step wrap as encodeShiftedWeekdays; in that example, bit 0
                // moves to weekdays[1].
                int day = i + 1 + distance;
                if(day < 1){
                    day = 7;
                }else if(day > 7){
                    day = 1;
                }
                weekdays[day -1] = true;
            }
        }
        boolean isEveryweek = ByteUtils.isBitSet(weekdayBits, 7);
        // The every-week bit sets both the enabled field and the flag packed again into the
        // shifted weekday byte.
        packet.setEnabled(isEveryweek ? 0x01 : 0x00);
        packet.setWeekdays(ScheduleUtils.encodeWeekdays(weekdays, isEveryweek));
        packet.setHour((byte)targetHour);
        packet.setMinute((byte)targetMinute);
        return packet;
    }
    
    /**
     * Joins the caller's labels for each set bit from 0 to 6 with ", " and ignores bit 7; with
     * bits 0 and 2 set the result is weekdays[0] + ", " + weekdays[2], and with no bits set it is
     * "".
     */
    public static String describeWeekdays(byte input, String[] weekdays){
        String ret = "";
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<7;i++){
            if(ByteUtils.isBitSet(input, i)){
                sb.append(weekdays[i]).append(", ");
            }
        }
        if(sb.length() > 0){
            // Removes the trailing ", " left after the last label.
            sb.delete(sb.length() - 2, sb.length());
            ret = sb.toString();
        }
        return ret;
    }
    
    /**
     * Values under 10 get a leading zero, so formatTime(7, 5) returns "07:05".
     */
    private static String padTwoDigits(int value){
        String ret;
        if(value >= 10){
            ret = String.valueOf(value);
        }else{
            ret = "0" + String.valueOf(value);
        }
        return ret;
    }
    
    public static String formatTime(int hour, int minute){
        return padTwoDigits(hour) + ":" + padTwoDigits(minute);
    }
    
    /**
     * Adds hour and minute as a duration to the current time, subtracts the zone and DST offsets
     * read at that moment, and returns the resulting hour and minute; at 10:00 in a zone one hour
     * ahead with no DST, shiftTime(2, 30) gives {11, 30}.
     */
    public static int[] shiftTime(int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = (hour * 60 * 60 * 1000) + (minute * 60 * 1000);
        calendar.add(Calendar.MILLISECOND, (int)timeInMillis);
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -(zoneOffset+dstOffset));
        int targetHour = calendar.get(Calendar.HOUR_OF_DAY);
        int targetMinute = calendar.get(Calendar.MINUTE);
        return new int[]{targetHour, targetMinute};
    }
    
    // Moves a local time to UTC and reports the resulting weekday shift.
    public static Map computeLocalSchedule(int hour, int minute){
        Map m = new HashMap();
        Calendar cal1 = Calendar.getInstance();
        // hour and minute are set on today's date, so w1 is today's day number and w2 is the day
        // after the shift.
        cal1.set(Calendar.HOUR_OF_DAY, hour);
        cal1.set(Calendar.MINUTE, minute);
        int w1= cal1.get(Calendar.DAY_OF_WEEK) - 1;
        if(w1 == 0){
            w1 = 7;
        }
        int zoneOffset = cal1.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal1.get(Calendar.DST_OFFSET);
        // DST is read before the shift, at the local time being converted.
        cal1.add(Calendar.MILLISECOND, -(zoneOffset+dstOffset));
        int w2= cal1.get(Calendar.DAY_OF_WEEK) - 1;
        if(w2 == 0){
            w2 = 7;
        }
        int distance = w2 - w1;
        // A difference of 6 or -6 is the wrap between Sunday and Monday; for example, local Monday
        // 00:30 two hours ahead of UTC becomes Sunday 22:30, so w2 - w1 is 6 and is reported as
        // -1.
        if(distance == 6){
            distance = -1;
        }else if(distance == -6){
            distance = 1;
        }
        int targetHour = cal1.get(Calendar.HOUR_OF_DAY);
        int targetMinute = cal1.get(Calendar.MINUTE);
        m.put("targetHour", targetHour);
        m.put("targetMinute", targetMinute);
        m.put("distance", distance);
        return m;
    }
    
    /**
     * Returns the hours and minutes from now until the next occurrence of hour:minute, read as UTC
     * wall time; the current time is first shifted back by the zone and DST offsets, the target is
     * set on that shifted day, and a negative gap gets one day added.
     */
    public static long[] remainingTime(int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -(zoneOffset+dstOffset));
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        long target = calendar.getTimeInMillis();
        long period = target - now;
        if(period < 0){
            period += 24 * 60 * 60 * 1000;
        }
        // A shifted now of 22:15 with target 06:00 gives -16 h 15 min, and adding 24 h gives 7 h
        // 45 min, returned as {7, 45}.
        long hourOfDay = period / (60 * 60 * 1000);
        long minOfHour = (period - hourOfDay * 60 * 60 * 1000) / (60 * 1000);
        return new long[]{hourOfDay, minOfHour};
    }
    
    // Moves a UTC time to local time and reports the resulting weekday shift.
    private static Map computeUtcSchedule(int hour, int minute){
        Map m = new HashMap();
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.HOUR_OF_DAY, hour);
        cal1.set(Calendar.MINUTE, minute);
        int w1= cal1.get(Calendar.DAY_OF_WEEK) - 1;
        if(w1 == 0){
            w1 = 7;
        }
        int zoneOffset = cal1.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal1.get(Calendar.DST_OFFSET);
        // The offsets are added here, the opposite sign from computeLocalSchedule, and DST is read
        // at the wall time set above.
        cal1.add(Calendar.MILLISECOND, zoneOffset+dstOffset);
        int w2= cal1.get(Calendar.DAY_OF_WEEK) - 1;
        if(w2 == 0){
            w2 = 7;
        }
        int distance = w2 - w1;
        // Same Sunday-Monday wrap as computeLocalSchedule: a raw difference of 6 or -6 is reported
        // as -1 or 1.
        if(distance == 6){
            distance = -1;
        }else if(distance == -6){
            distance = 1;
        }
        int targetHour = cal1.get(Calendar.HOUR_OF_DAY);
        int targetMinute = cal1.get(Calendar.MINUTE);
        m.put("targetHour", targetHour);
        m.put("targetMinute", targetMinute);
        m.put("distance", distance);
        return m;
    }
}
