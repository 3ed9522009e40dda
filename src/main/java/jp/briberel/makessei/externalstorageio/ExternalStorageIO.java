/*
 * Saves PNG or JPEG bytes under a DCIM/Camera folder, reads them back and deletes them, and can
 * register saved images with MediaStore. Every method builds its path with getSaveImageFilePath,
 * which uses app-specific external storage from Android Q on and shared external storage before
 * it. On Q and later with addMediaStore set, the bytes go only into a new MediaStore entry and not
 * to that path. ReadJpegImageFile and DeleteFile therefore find an image only if it was saved
 * without addMediaStore on Q and later, or by any save before Q. Initialize must supply the
 * activity first.
 */
package jp.briberel.makessei.externalstorageio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExternalStorageIO
{
    Activity activity;

    public void Initialize(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Android Q and later go through MediaStore; older versions write to the file path directly.
     * addMediaStore registers the image with MediaStore.
     */
    public boolean SavePngImageFile(String filename, byte[] data, boolean addMediaStore) throws FileNotFoundException {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? saveImageFile(filename, "image/png", data, addMediaStore) :
               saveImageFileLegacy(filename, "image/png", data, addMediaStore);
    }

  /**
   * Same as SavePngImageFile, with image/jpeg as the MIME type.
   */
  public boolean SaveJpegImageFile(String filename, byte[] data, boolean addMediaStore) throws FileNotFoundException {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? saveImageFile(filename, "image/jpeg", data, addMediaStore) :
             saveImageFileLegacy(filename, "image/jpeg", data, addMediaStore);
  }

    private boolean saveImageFile(String filename, String mimetype, byte[] data, boolean addMediaStore)
    {
        String path = getSaveImageFilePath(filename);

        File file = new File(path);
        // mkdir creates only the last directory level. On Q and later getExternalFilesDir has
        // already made the DCIM folder, so Camera is created under it.
        if (!file.isFile()) file.getParentFile().mkdir();

        if (addMediaStore) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
            // IS_PENDING keeps the new entry hidden from other apps until the finally block clears
            // it.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);

            Uri image = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
              try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(image, "w")) {
                try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                  fos.write(data);
                  fos.flush();
                }
              }
              return true;
            } catch (Exception e) {
              return false;
            } finally {
              // The pending flag is cleared whether the write succeeded or failed, so the entry
              // does not stay hidden; this is only done when insert returned a Uri.
              values.clear();
              values.put(MediaStore.MediaColumns.IS_PENDING, false);
              if (image != null) resolver.update(image, values, null, null);
            }
        } else {
            // Without MediaStore, the bytes go straight to the app-specific path.
            try {
                try (FileOutputStream fos = new FileOutputStream(path)) {
                  fos.write(data);
                  fos.flush();
                }
                return true;
            } catch (Exception ignored) {
              return false;
            }
        }
    }

    private boolean saveImageFileLegacy(String filename, String mimetype, byte[] data, boolean addMediaStore) {
        String path = getSaveImageFilePath(filename);
        try {
            File file = new File(path);
            if (!file.isFile()) file.getParentFile().mkdir();
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(data);
                fos.flush();
            }
            // Registers the file already written, by its absolute path in the DATA column, so the
            // media index points at it.
            if (addMediaStore) {
                ContentValues values = new ContentValues();
                ContentResolver resolver = activity.getContentResolver();
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
                values.put(MediaStore.Images.Media.DATA, path);

                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * For a filename of shot.png this gives <app external files>/DCIM/Camera/shot.png on Q and
     * later, and <external storage>/DCIM/Camera/shot.png before Q.
     */
    private String getSaveImageFilePath(String filename) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                activity.getApplicationContext().getExternalFilesDir(
                        Environment.DIRECTORY_DCIM).getPath() + "/Camera/" + filename :
                Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + filename;
    }

  public byte[] ReadJpegImageFile(String filename) {
    new AlertDialog.Builder(activity);
    String path = getSaveImageFilePath(filename);
    byte[] data = null;
    try {
      try (FileInputStream fis = new FileInputStream(path)) {
        // The buffer size comes from available() on a freshly opened file. Any IOException, such
        // as a missing file, leaves data null.
        int size = fis.available();
        data = new byte[size];
        fis.read(data);
      }
    } catch (IOException ignored) {
    }
    return data;
  }

// 画像ファイルを削除
  public boolean DeleteFile(String filename) {
    // Returns false when no file exists at the path or it can't be removed. A failed MediaStore
    // removal still returns true.
    String path = getSaveImageFilePath(filename);
    try {
      File file = new File(path);
      if (!file.isFile()) {
        return false;
      }
      if (!file.delete()) {
        return false;
      }
      try {
        // Removes index rows whose DATA column holds the deleted path, in the form
        // saveImageFileLegacy writes it.
        String selection =  MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[]{ path };
        ContentResolver resolver = activity.getContentResolver();
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
      } catch (Exception ignored) {
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
