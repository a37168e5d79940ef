/*
 * Holds build-wide flags and logging hooks. The three trace methods have empty bodies, so calls to
 * them do nothing, and saveLog appends raw bytes to a file.
 */
package com.skt.widget;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Config {
    public final static boolean debug = false;
    public final static boolean use_dev_server = false;
    
    public final static boolean emul = Build.MODEL.equals("sdk"); // running on emulator
    public static void Trace( String str) {
    }
    /**
     * error log는아래 함수 사용하여 주시기 바랍니다. 
     * @param str
     */
    public static void TraceFatal( String str ) {
    }
    
    public static void FileTrace( String str ) {
    }
    
    public static int saveLog(String path, byte[] data) {

    	int suc = -1;
    	FileOutputStream fos = null;
    	try {
			// The file is created if absent and opened in append mode, so each call adds after
			// earlier content.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path),ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_APPEND|ParcelFileDescriptor.MODE_WORLD_WRITEABLE|ParcelFileDescriptor.MODE_WORLD_READABLE);
			fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			fos.write(data, 0, data.length);
			fos.flush();
			suc = 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns 0 once the write and flush succeed and -1 after an IOException; other exceptions
		// are not caught here.
		return suc;    
    }
    
}
