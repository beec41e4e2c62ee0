/*
 * Integer codes for excursion order states: -1 for error, 0 to 4 for the main flow, 5 to 8 for
 * additional time, 9 to 11 for declines by whom, and 100 and 200 for archive and complete.
 */
package com.lorrirex.client.constants;

public class ExcursionConstants {
    public static final int ERROR =-1;
    public static final int START_SEARCH =1;
    public static final int PREPARE =0;
    public static final int ACCEPTED =2;
    public static final int STARTED =3;
    public static final int ENDED =4;
    /**
     * Codes 5 to 8 track an additional-time request through ordered, started, ended or declined.
     */
    public static final int ORDER_ADDITIONAL_TIME =5;
    public static final int STARTED_ADDITIONAL_TIME =6;
    public static final int ENDED_ADDITIONAL_TIME =7;
    public static final int DECLINED_ADDITIONAL_TIME =8;
    public static final int DECLINED =9;
    public static final int DECLINED_BY_TOURIST =10;
    public static final int DECLINED_BY_GUIDE = 11;
    public static final int ARCHIVE = 100;
    public static final int COMPLETE = 200;
}
