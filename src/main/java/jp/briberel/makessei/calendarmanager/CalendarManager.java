/*
 * Stores the host activity as an AppActivity, so Initialize fails on any other activity type;
 * ShowCalendar does nothing.
 */
package jp.briberel.makessei.calendarmanager;

import android.app.Activity;

import jp.briberel.makessei.activity.AppActivity;

public class CalendarManager
{
    AppActivity activity;

    public void Initialize(Activity activity)
    {
        this.activity = (AppActivity) activity;
    }

    public void ShowCalendar()
    {
    }
}
