/*
 * Tests the file, dialog and sharing plug-ins under Robolectric. ExternalStorageIO writes images
 * into the app's external DCIM/Camera folder or, when asked, through a content provider registered
 * under the media store's authority. FaceDetection's answers are read as log messages under the
 * tag Unity. SaveDataPath keeps save paths and shows dialogs that block until answered, so those
 * calls run on a second thread while the test thread drives the main looper. SNS shares an image
 * through a chooser that carries a FileProvider URI.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.externalstorageio.ExternalStorageIO;
import jp.briberel.makessei.facedetector.FaceDetection;
import jp.briberel.makessei.savedatapath.R;
import jp.briberel.makessei.savedatapath.SaveDataPath;
import jp.briberel.makessei.sns.SNS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
    private AppActivity activity;
    /**
     * The blocking dialog calls run on this single thread, which leaves the test's thread free to
     * drive the main looper and click the dialogs.
     */
    private final ExecutorService unityThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp()
    {
        activity = Unity.start();
    }

    private File camera(String name)
    {
        // This is where the plug-in writes when it is not going through the media store.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera/" + name);
    }

    /** Stands in for the media store: keeps each inserted row's values and file. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Values from the insert and any later update are merged into one row, so the final flags
         * can be read at the end.
         */
        final ContentValues row = new ContentValues();
        File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers the same row URI, ending in 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row.putAll(values); return Uri.withAppendedPath(uri, "1"); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { row.putAll(values); return 1; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Each open uses the same cache file, which the test reads back as the written image.
            file = new File(getContext().getCacheDir(), "media1");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void imageFilesSaveReadAndDelete() throws IOException
    {
        ExternalStorageIO io = new ExternalStorageIO();
        io.Initialize(activity);
        // With false as the last argument, the image is written directly into the app's external
        // DCIM/Camera folder.
        assertTrue(io.SavePngImageFile("a.png", new byte[]{ 1, 2, 3 }, false));
        assertTrue(io.SaveJpegImageFile("b.jpg", new byte[]{ 4, 5 }, false));
        assertArrayEquals(new byte[]{ 1, 2, 3 }, Files.readAllBytes(camera("a.png").toPath()));
        assertArrayEquals(new byte[]{ 4, 5 }, io.ReadJpegImageFile("b.jpg"));

        assertTrue(io.DeleteFile("b.jpg"));
        assertFalse(camera("b.jpg").exists());
        // Deleting a file that is no longer there returns false.
        assertFalse(io.DeleteFile("b.jpg"));
        // Reading a missing file gives null rather than throwing.
        assertNull(io.ReadJpegImageFile("b.jpg"));

        // Registering the provider under MediaStore.AUTHORITY routes the plug-in's media store
        // calls to it.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With true, the image goes through the media store instead of the folder.
        assertTrue(io.SaveJpegImageFile("c.jpg", new byte[]{ 6, 7 }, true));
        assertArrayEquals(new byte[]{ 6, 7 }, Files.readAllBytes(media.file.toPath()));
        assertEquals("DCIM/Camera/", media.row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("c.jpg", media.row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", media.row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // IS_PENDING ends up false, so the row was updated after the image was written.
        assertFalse(media.row.getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
    }

    /**
     * This is the first message logged under the tag Unity, or null if there is none yet.
     */
    private static String unityMessage() { return ShadowLog.getLogsForTag("Unity").isEmpty() ? null : ShadowLog.getLogsForTag("Unity").get(0).msg; }

    /**
     * Native graphics mode gives real Bitmap pixels and PNG encoding, so the file decodes as an
     * image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detectFaceAnswersUnity() throws Exception
    {
        File image = camera("face.png");
        image.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A single flat colour, so no face can be found in it.
        bitmap.eraseColor(Color.rgb(230, 190, 160));
        try (FileOutputStream out = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }

        FaceDetection face = new FaceDetection();
        face.Initialize(activity);
        face.DetectFace(image.getPath());
        // The answer for a readable image arrives later, so the test waits for the message.
        Unity.await(() -> unityMessage() != null);
        assertEquals("AndroidMessageReceiver.NotFoundFace()", unityMessage());

        ShadowLog.clear();
        face.DetectFace(camera("none.png").getPath());
        // A missing file is answered at once with its own message, without waiting.
        assertEquals("AndroidMessageReceiver.NotFoundFace(image == null)", unityMessage());
    }

    @Test
    public void saveDataPathRules()
    {
        SaveDataPath paths = new SaveDataPath();
        paths.Initialize(activity);
        // Nothing is stored at first, so the default path reads null.
        assertNull(paths.ReadDefaultSaveDataPath());
        paths.WriteDefaultSaveDataPath("/data/one");
        paths.WriteDefaultSaveDataPath("/data/two");
        assertEquals("/data/two", paths.ReadDefaultSaveDataPath());
        paths.WriteDefaultSaveDataPath(null);
        // Writing null removes the default path.
        assertNull(paths.ReadDefaultSaveDataPath());

        paths.WriteStartSaveDataPath("/data/start");
        assertEquals("/data/start", paths.ReadStartSaveDataPath());
        paths.WriteStartSaveDataPath(null);
        // The start path, unlike the default path, falls back to a fixed string after null.
        assertEquals("xxx", paths.ReadStartSaveDataPath());

        // Only the app's external files directory is listed.
        assertArrayEquals(new String[]{ activity.getExternalFilesDir(null).getAbsolutePath() }, paths.GetStoragePaths());
    }

    /** Runs a blocking call on Unity's thread and waits on the UI thread for a new dialog. */
    private <T> Future<T> withDialog(Callable<T> call) throws InterruptedException
    {
        // Remembering the latest dialog lets the wait tell a new one from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Future<T> result = unityThread.submit(call);
        // The call has shown its dialog once the latest dialog changes, and its Future finishes
        // only after the dialog is answered.
        Unity.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return result;
    }

    @Test
    public void dialogsWaitForOk() throws Exception
    {
        SaveDataPath paths = new SaveDataPath();
        paths.Initialize(activity);
        Future<Integer> chosen = withDialog(() -> paths.ChooseSaveData("Load", "Which save?", new String[]{ "one", "two", "three" }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which save?", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        // The choices are radio buttons in a RadioGroup, one per entry, which is the layout's
        // first child.
        RadioGroup group = (RadioGroup) ((LinearLayout) dialog.findViewById(R.id.linearLayout)).getChildAt(0);
        assertEquals(3, group.getChildCount());
        // The second entry is chosen, so the answer should be index 1.
        group.getChildAt(1).performClick();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).performClick();
        // The call is still blocked, because choosing alone does not answer the dialog.
        assertFalse(chosen.isDone());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that the OK handler runs and releases the waiting call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) chosen.get(5, TimeUnit.SECONDS));
        // The ticked box is kept and reported by DontAskSaveData.
        assertTrue(paths.DontAskSaveData());

        // PopupMessage returns nothing, so the lambda returns true to give the Future a value to
        // check.
        Future<Boolean> popup = withDialog(() -> { paths.PopupMessage("Saved", "Done"); return true; });
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Done", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void shareStartsAChooserWithAFileProviderUri() throws IOException
    {
        File image = camera("shot.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{ 1 });

        SNS sns = new SNS();
        sns.Initialize(activity);
        // Share returns true here, and the chooser is started on the activity.
        assertTrue(sns.Share("Look", image.getPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider rather than a file URI.
        assertEquals("jp.briberel.makessei.fileprovider", stream.getAuthority());
        // The URI opens the same file, since its size matches the one-byte image.
        assertEquals(image.length(), activity.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }
}
