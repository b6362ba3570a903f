/*
 * Body of the POST Me call. It carries seven user locale and display preferences, all set at once
 * through the constructor and read back through getters, with no setters.
 */
package com.siemens.notifier.networking.mindsphere.model.request;

public class UserMeRequestModel {


    private String language;
    private String timeZone;
    private String dateFormat;
    private String timeFormat;
    private String firstDayOfWeek;
    private String decimalSeparator;
    private String groupSeparator;

    /**
     * All arguments are positional Strings, so swapping two in a call still compiles. The order is
     * language, time zone, date format, time format, first day of week, decimal separator, group
     * separator.
     */
    public UserMeRequestModel(String language, String timeZone, String dateFormat, String timeFormat, String firstDayOfWeek, String decimalSeparator, String groupSeparator) {
        this.language = language;
        this.timeZone = timeZone;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.firstDayOfWeek = firstDayOfWeek;
        this.decimalSeparator = decimalSeparator;
        this.groupSeparator = groupSeparator;
    }



    public String getDateFormat() {
        return dateFormat;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public String getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public String getGroupSeparator() {
        return groupSeparator;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

}
