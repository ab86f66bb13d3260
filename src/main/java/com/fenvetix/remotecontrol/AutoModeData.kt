/*
 * One auto mode entry: start and end hour and minute plus a comma-separated weekday string.
 */
package com.fenvetix.remotecontrol

data class AutoModeData (var start_time_hour: Int = 0,
                         var start_time_minute: Int = 0,
                         var end_time_hour: Int = 23,
                         var end_time_minute: Int = 59,
                         var week_day: String = "월,화,수,목,금")
