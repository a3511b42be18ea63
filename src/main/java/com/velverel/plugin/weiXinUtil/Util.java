package com.velverel.plugin.weiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Util {
	/**
	 * The decoded image file, or null for an empty path or a missing file.
	 */
	public static Bitmap getSDCardImg(String path) {
		// These checks come first, so a null or empty path, a directory, or a missing file gives
		// null and never reaches the decoder.
		if (path == null || path.isEmpty() || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The bitmap compressed as PNG; it is recycled afterwards when needRecycle is set.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// The recycle comes only after the compress; the bitmap cannot be drawn or compressed
		// afterwards.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * The body of a successful GET, or null on any failure.
	 */
	public static String executeHttpGet(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// Any status other than 200, including other 2xx codes, gives null.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// This runs on every path and closes the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
