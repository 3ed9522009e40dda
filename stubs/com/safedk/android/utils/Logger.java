// Stand-in for the SafeDK ad SDK's logger, which its tooling adds to a real build: logs the line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger
{
    public static void d(String message)
    {
        Log.d("SafeDK", message);
    }
}
