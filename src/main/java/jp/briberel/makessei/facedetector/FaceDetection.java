/*
 * Decodes an image file, looks for faces in it on a one-off background thread, and sends the first
 * face's midpoint and confidence to Unity as a message to the AndroidMessageReceiver object.
 * DetectFace sets isRunning before any work starts. Only the main-thread callback or an error path
 * clears it, so a call made while a detection is pending does nothing and gets no reply.
 */
package jp.briberel.makessei.facedetector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetection {
	Activity activity;
	boolean isRunning = false;
	public void Initialize( Activity _activity ) {
		activity = _activity;
	}
	public void DetectFace( final String path ) {
		try {
			if(!isRunning) {
				isRunning = true;
				// decodeFile returns null when the path can't be read or decoded. That case
				// replies NotFoundFace with a reason string and frees the flag so the next call
				// can run.
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if( bitmap == null ) {
					isRunning = false;
					UnityPlayer.UnitySendMessage("AndroidMessageReceiver", "NotFoundFace", "image == null");
					return;
				}
				final Handler handler = new Handler(Looper.getMainLooper());
				ExecutorService executor = Executors.newSingleThreadExecutor();
		
				final int maxFaces = 2;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						String result = null;
						try {
							// FaceDetector only accepts RGB_565 bitmaps, so it analyses a
							// converted copy instead of the decoded bitmap.
							Bitmap tmpImage = bitmap.copy(Bitmap.Config.RGB_565, true);
							FaceDetector detector = new FaceDetector(
									tmpImage.getWidth(), tmpImage.getHeight(), maxFaces);
							FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
							int foundFaceCount = detector.findFaces( tmpImage, faces );
							if( 0<foundFaceCount ){
								PointF pointF = new PointF();
								faces[0].getMidPoint(pointF);
								// The reply has the form "x, y, confidence" and covers faces[0]
								// only, e.g. "120.5, 88.0, 0.52"; a second found face is ignored.
								result = pointF.x + ", ";
								result+= pointF.y + ", ";
								result+= faces[0].confidence();
							}
						} catch(Exception e) {
							// A failed detection is answered as NotFoundFace below, which also
							// frees the flag.
						}
						final String faceResult = result;
						// The result is handed to the main looper, where the flag is cleared just
						// before the reply is sent.
						handler.post(new Runnable() {
							@Override
			    			public void run() {
								isRunning = false;
								if( faceResult != null ) {
									UnityPlayer.UnitySendMessage("AndroidMessageReceiver", "FoundFace", faceResult);
								} else {
									UnityPlayer.UnitySendMessage("AndroidMessageReceiver", "NotFoundFace", "");
								}
							}
			    		});
					}
				});
				// Each call makes its own executor, so shutdown lets the queued task finish and
				// then ends that executor's thread.
				executor.shutdown();
			}
		} catch(Exception e) {
			// Errors before the task is queued, such as a failing decode, send the exception text
			// as the NotFoundFace argument.
			UnityPlayer.UnitySendMessage("AndroidMessageReceiver", "NotFoundFace", e.toString());
			isRunning = false;
		}
	}
}
