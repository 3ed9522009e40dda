/*
 * Shares a text message and one JPEG file through the system chooser, turning the file path into a
 * content URI with the FileProvider authority declared for this app. Share must follow Initialize
 * and always returns true.
 */
package jp.briberel.makessei.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class SNS
{
    private static final String	            SHARED_IMAGES_AUTHORITY	=	"jp.briberel.makessei.fileprovider";
	private Activity		                activity;

	public void Initialize(final Activity activ) {
		activity	=	activ;
	}

	public boolean Share(final String message, final String filepath) {
		File	file	=	new File(filepath);
		// getUriForFile throws if the file lies outside the provider's configured paths.
		Uri	    uri	    =	FileProvider.getUriForFile(activity, SHARED_IMAGES_AUTHORITY, file);

		ShareCompat.IntentBuilder ib=	new ShareCompat.IntentBuilder(activity);
		ib.setText(message);
		ib.setStream(uri);
		ib.setType("image/jpeg");

		Intent				intent =	ib.createChooserIntent();
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ib.startChooser();

		return true;
	}
}
