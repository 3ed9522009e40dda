/*
 * Stores two short text settings in app-private files and asks the user questions through blocking
 * dialogs. The Write and Read pairs go through savetextfile and loadtextfile, which keep one
 * string per fixed file name. ChooseSaveData and PopupMessage post an AlertDialog to the UI
 * thread, then spin on the shared volatile isShowDialog flag until the OK handler sets it, so both
 * must be called off the UI thread and after Initialize. GetStoragePaths lists the app's external
 * storage directories.
 */
package jp.briberel.makessei.savedatapath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveDataPath {
	private Activity		activity;
	private boolean			isChecked;
	private final String	DEFAULTFILENAME	="defaultsavepath";
	private final String	STARTFILENAME	="startsavepath";
	private volatile boolean	isShowDialog	=false;
	/**
	 * Index of the radio button picked in the last ChooseSaveData dialog, written by the OK
	 * handler on the UI thread and read back by the waiting caller.
	 */
	private int				chooseditem;

	public void Initialize(Activity activ) {
		activity	=	activ;
		// Clears the checkbox result so DontAskSaveData reports false until a dialog is answered.
		isChecked	=	false;
	}
	public void WriteDefaultSaveDataPath(String datapath) {
		if(datapath != null) {
			savetextfile(DEFAULTFILENAME, datapath);
		}
		else {
			// A null path removes the file, so ReadDefaultSaveDataPath then gets null from the
			// not-found branch.
			activity.deleteFile(DEFAULTFILENAME);
		}
	}
	public String ReadDefaultSaveDataPath() {
		return loadtextfile(DEFAULTFILENAME);
	}
	public void WriteStartSaveDataPath(String datapath) {
		if(datapath == null) {
			// The start file is never deleted; a null path is written as the literal text xxx
			// instead.
			datapath = "xxx";
		}
        savetextfile(STARTFILENAME, datapath);
    }
	public String ReadStartSaveDataPath() {
		return loadtextfile(STARTFILENAME);
	}
	private String loadtextfile(final String filepath) {
		String	text;

		Log.i("jp.hexa.makes.savedatapath","loadtextfile [filepath:" + filepath + "]");
		try {
			FileInputStream	in;
			byte[] buf = new byte[1024];

			in		= activity.openFileInput(filepath);
			// Takes a single read of at most 1023 bytes, so longer content comes back cut at that
			// size.
			int	sz	= in.read(buf, 0, buf.length-1);
			in.close();

			// an empty file yields -1
			if(sz < 0) {
				sz	=	0;
			}

			// Decodes with the platform default charset, the same one getBytes uses in
			// savetextfile.
			text	= new String(buf,0,sz);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file, for example before any write, gives null rather than an empty
			// string.
			text	=	null;
		} catch (IOException e) {
			e.printStackTrace();
			text	=	null;
		}

		return text;
	}
	private void savetextfile(final String filepath, final String str) {
		Log.i("jp.hexa.makes.savedatapath","savetextfile [filepath:" + filepath + ", data:" + str + "]");
		try {
			FileOutputStream	out;

			// MODE_PRIVATE overwrites any earlier content, so each save replaces the whole file.
			out	= activity.openFileOutput(filepath, activity.MODE_PRIVATE);
			try {
				out.write(str.getBytes());
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String[] GetStoragePaths()
    {
        String[]    res;
        File[]      files;
        int         i, j;

        // The array may hold null for storage that is not available at the moment, hence the two
        // passes below.
        files   =   activity.getExternalFilesDirs(null);

        j   =   0;
        // First pass counts usable directories; for [A, null, B] it gives 2.
        for(i = 0; i < files.length; i++) {
            if(files[i] != null) {
                j++;
            }
        }

        if(j == 0) {
            // With no usable directory the result is null, not an empty array.
            res =   null;
        }
        else {
            res =   new String[j];

            j   =   0;

            for(i = 0; i < files.length; i++) {
                if(files[i] != null) {
                    // Second pass copies paths in order, so [A, null, B] becomes [path of A, path
                    // of B].
                    res[j]  =   new String(files[i].getAbsolutePath());
                    j++;
                }
            }
        }

        return res;
    }
    
	public int ChooseSaveData(final String title, final String message, final String[] listitemstr)
	{
		// Reset so that if no button reports checked, the first item is returned.
		chooseditem	=	0;

		LayoutInflater		inflater	=	activity.getLayoutInflater();
        final View v	=	inflater.inflate(R.layout.custom_layout, null);

        TextView    textView	= (TextView)v.findViewById(R.id.textView);
		textView.setText(message);

		ViewGroup		viewGroup	=	(ViewGroup)v.findViewById(R.id.linearLayout);

		final RadioGroup		radioGroup		 =	new RadioGroup(activity);
		// listitemstr must have at least one entry, since item 0 is checked by default below.
		final RadioButton[]		radioButtons	 =	new RadioButton[listitemstr.length];
		for(int i = 0; i < listitemstr.length; i++) {
			radioButtons[i]	=	new RadioButton(activity);
			radioButtons[i].setText(listitemstr[i]);
			radioGroup.addView(radioButtons[i]);
		}
		radioButtons[0].setChecked(true);

		viewGroup.addView(radioGroup);

		final		CheckBox	checkbox	=	(CheckBox)v.findViewById(R.id.checkBox);

		// The view tree is built on the calling thread; only creating and showing the dialog is
		// posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
        		AlertDialog.Builder adb	=	new AlertDialog.Builder(activity);
        		adb.setTitle(title);
        		adb.setCancelable(false);
        		adb.setView(v);
        		adb.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface aldialog, int i) {
                		for(int j = 0; j < listitemstr.length; j++) {
	                		if(radioButtons[j].isChecked())
	                		{
	            				chooseditem	=	j;
	            				break;
	                		}
                		}
                		// Saved for DontAskSaveData, which reports the box state from the last
                		// answered dialog.
                		isChecked	=	checkbox.isChecked();
                		// Releases the wait loop in the calling thread; volatile makes this write
                		// visible there.
                		isShowDialog	=	true;
        				aldialog.dismiss();
        			}
        		});
        		adb.show();
			}
		});

		// block the caller until the dialog is answered
		while(!isShowDialog) {
			SystemClock.sleep(1);
		}
		// Reset so the next ChooseSaveData or PopupMessage call waits for its own dialog.
		isShowDialog	=	false;

		return chooseditem;
	}
	public boolean DontAskSaveData() {
    	return isChecked;
	}
	public void PopupMessage(final String	title, final String message) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	    		AlertDialog.Builder adb	=	new AlertDialog.Builder(activity);
	    		adb.setTitle(title);
	    		adb.setMessage(message);
	    		adb.setCancelable(false);
	    		adb.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface aldialog, int i) {
	    				isShowDialog	=	true;
	    				aldialog.dismiss();
	    			}
	    		});
	    		adb.show();
			}
		});
		// Same busy wait as ChooseSaveData on the shared isShowDialog flag, so the two must not be
		// waiting at the same time.
		while(!isShowDialog) {
			SystemClock.sleep(1);
		}
		isShowDialog	=	false;
	}

	public void Release() {
	}
}
