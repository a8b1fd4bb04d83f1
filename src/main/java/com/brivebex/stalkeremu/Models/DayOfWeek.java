/*
 * Holder for one day entry: an integer and two text fields.
 */
package com.brivebex.stalkeremu.Models;

public class DayOfWeek {
    public int today;
    public String f_human;
    public String f_mysql;
}
