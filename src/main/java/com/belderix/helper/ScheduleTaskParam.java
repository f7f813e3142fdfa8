package com.belderix.helper;

/** A schedule task (month to minute) or a delay task (second) of a device. */
public class ScheduleTaskParam {
    public String device_id;
    public String task_id;
    public String commands;
    public boolean enable;
    public String month;
    public String day_of_month;
    public String day_of_week;
    public String hour;
    public String minute;
    public int second;
}
