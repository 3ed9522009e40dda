/*
 * Maps integer permission codes (0 camera, 1 write storage, 2 read storage, 3 microphone) to
 * Android permission strings, reports their state as int codes, starts runtime permission requests
 * and opens the app's settings page. Initialize must run first, because every method uses the
 * stored activity. RequesetPermission records the permission in the AppActivity's
 * runningPermissionRequest collection, and IsRequesetPermissionRunning reads that same collection.
 * Both cast the activity to AppActivity, so any other Activity makes them throw
 * ClassCastException.
 */
package jp.briberel.makessei.permissioncheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;

import jp.briberel.makessei.activity.AppActivity;

public class PermissionCheck
{
	private Activity activity;
	private AlertDialog.Builder alertDialogBuilder;

	private final String PackagePath = "jp.briberel.makessei";

	private final String CameraPermission = "android.permission.CAMERA";
	private final String MicPermission = "android.permission.RECORD_AUDIO";
	private final String WriteExternalStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final String ReadExternalStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";

	// 権限の許可状態
	private final int Permission_Error = -1;
	private final int Permission_Undetermined = 0;
	private final int Permission_Granted = 1;
	private final int Permission_Denied = 2;

	public void Initialize(Activity activity)
	{
		this.activity = activity;

		alertDialogBuilder = new AlertDialog.Builder(activity);
	}

	/**
	 * Codes outside 0 to 3, such as 4 or -1, leave the empty string, which GetPermissionState
	 * turns into Permission_Error.
	 */
	private String GetPermission(int permissionType)
	{
		String permission = "";
		switch(permissionType)
		{
			case 0: permission = CameraPermission; break;
			case 1: permission = WriteExternalStoragePermission; break;
			case 2: permission = ReadExternalStoragePermission; break;
			case 3: permission = MicPermission; break;
		}

		return permission;
	}

	/**
	 * Returns 1 (granted), 2 (denied) or -1 (error); Permission_Undetermined is never returned.
	 * For example, code 0 with camera not granted gives 2.
	 */
	public int GetPermissionState(int permissionType)
	{
		String permission = GetPermission(permissionType);

		// Android 12以上ではストレージ系の権限は常に Granted を返す
		boolean isExceptionPermission = false;
		// Build.VERSION_CODES.S is API 31, so code 2 on API 31 returns 1 without ever asking
		// PermissionChecker.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // Android12以上
		{
			if(permission.equals(ReadExternalStoragePermission) ||
			   permission.equals(WriteExternalStoragePermission))
			{
				isExceptionPermission = true;
			}
		}

		if(isExceptionPermission)
		{
			return Permission_Granted;
		}
		else if(permission == "")
		{
			return Permission_Error;
		}
		else if(PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED)
		{
			return Permission_Granted;
		}
		else
		{
			return Permission_Denied;
		}
	}

	/**
	 * Request code 0 is passed for every permission type.
	 */
	public void RequesetPermission(int permissionType)
	{
		String permission = GetPermission(permissionType);

		// 権限リクエストを実行中リストに追加
		AppActivity appActivity = (AppActivity)activity;
		// The entry is added before the dialog is shown, so an IsRequesetPermissionRunning call
		// made right after this already returns true.
		appActivity.runningPermissionRequest.add(permission);

		// ダイアログを表示
		activity.requestPermissions(new String[]{ permission }, 0);
	}

	/**
	 * Matching is by permission string, so the answer is true as long as that string stays in the
	 * collection.
	 */
	public boolean IsRequesetPermissionRunning(int permissionType)
	{
		String permission = GetPermission(permissionType);

		// 権限リクエスト実行中リストに含まれている場合
		boolean isRunning = false;
		AppActivity appActivity = (AppActivity)activity;
		if(appActivity.runningPermissionRequest.contains(permission))
		{
			isRunning = true;
		}

		return isRunning;
	}

	public void OpenApplicationSettings()
	{
		// アプリの設定画面を開くためのintent
		Context context = activity.getApplicationContext();

		// The package URI comes from the PackagePath constant, not from the activity's own package
		// name.
		Intent applicationSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PackagePath));
		// Required because the activity is started from the application context, not from an
		// Activity.
		applicationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		safedk_Context_startActivity(context, applicationSettings);
	}

	// 呼び出しをログに記録してから startActivity を行う
	public static void safedk_Context_startActivity(Context context, Intent intent)
	{
		// The debug line is logged even when the intent is null, which then returns without
		// starting anything.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if(intent == null)
		{
			return;
		}
		context.startActivity(intent);
	}
}
