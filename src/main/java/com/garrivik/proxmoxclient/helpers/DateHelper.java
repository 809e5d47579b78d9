/*
 * Shifts a Date by whole minutes, negative values moving it back.
 */
package com.garrivik.proxmoxclient.helpers;

import java.util.Date;

public class DateHelper {

    public static Date addMinutesToDate(int minutes, Date beforeTime){
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs=beforeTime.getTime();
        // The long constant keeps the product in long arithmetic, so 90 minutes adds 5,400,000 ms
        // without int overflow.
        Date afterAddingMins=new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }
}
