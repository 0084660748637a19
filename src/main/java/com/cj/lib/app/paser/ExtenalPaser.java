/*
 * Loads a named file from the app's assets as text, decodes that text as Base64 and returns the
 * decoded bytes as a String. getPaserData is the public entry point and passes its arguments
 * straight through. Read errors and decode errors are printed and produce an empty string instead
 * of an exception.
 */
package com.cj.lib.app.paser;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExtenalPaser {
	// assets中读出String
    private static String readAssetToString(Context context, String fileName) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        // Stays "" if opening or reading the asset throws.
        String result = "";
        try {
            in = context.getResources().getAssets().open(fileName);
            byte[] bytes = new byte[1024];
            out = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {
                int readSize = in.read(bytes);
                if (readSize == -1) {
                    break;
                }
                out.write(bytes, 0, readSize);
            }
            // Bytes are turned into text with the platform default charset.
            result = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
	
	// assets中读取BASE64，并解码
	private static String readBase64Asset(Context context, String fileName) {
		String json;
		try {
		    // An IOException from decode makes the result "", so callers cannot tell a failed
		    // decode from an empty asset.
		    byte[] jsBytes = Base64.decode(readAssetToString(context, fileName));
		    json = new String(jsBytes);
		} catch (IOException e) {
		    e.printStackTrace();
		    json = "";
		}
		return json;

	}
	
	/**
	 * Reads a Base64-encoded asset and returns its decoded text.
	 */
	public static String getPaserData(Context mContext,String assetsJsonUrl) {
		return readBase64Asset(mContext,assetsJsonUrl);
	}
}
