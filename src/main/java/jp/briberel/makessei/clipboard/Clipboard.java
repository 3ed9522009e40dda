/*
 * Copies a string to the system clipboard as plain text through the activity's clipboard service.
 * Initialize must supply the activity first, and Release does nothing.
 */
package jp.briberel.makessei.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard
{
    Activity activity;

    public void Initialize(Activity activity)
    {
        this.activity = activity;
    }

    public void SetText(String str)
    {
        ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm != null) {
            ClipData cd = ClipData.newPlainText("", str);
            cm.setPrimaryClip(cd);
        }
    }

    public void Release()
    {}
}
