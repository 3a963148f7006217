/*
 * Sends a local file to a URL as one multipart POST, using a fresh Apache HttpClient, and hands
 * back the response body. Both public methods go through the same upload(). It turns every failure
 * into an empty string: a missing file, a network error, a timeout, or a status other than 200.
 * Callers only need to check for "".
 */
package com.brirovik.util;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;

/** 上传文件: a multipart POST of the file (part "file") and its name (field "fileName"). */
public class FileUploadUtil {

	/** 上传头像; returns the reply body, "" when the upload failed. */
	public static String uploadFile(String url, String filePath, String fileName) {
		return upload(url, filePath, fileName);
	}

	/** 上传帖子、处方图片; returns the reply body, "" when the upload failed. */
	public static String uploadForumPicFile(String url, String filePath, String fileName) {
		return upload(url, filePath, fileName);
	}

	private static String upload(String url, String filePath, String fileName) {
		File file = new File(filePath);
		if (!file.exists()) {
			Log.e("FileUploadUtil", "文件不存在: " + filePath);
			return "";
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// The call fails after ten seconds without a connection, or thirty seconds of silence
		// while reading; the exception is caught below and gives "".
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(MultipartEntityBuilder.create()
					.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, fileName)
					.addTextBody("fileName", fileName, ContentType.create("text/plain", Charset.forName("UTF-8")))
					.build());
			// execute() blocks until a reply arrives or a timeout fires.
			HttpResponse response = client.execute(post);
			// The body is read before the status is checked; for any status other than 200 it is
			// dropped and "" is returned.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("FileUploadUtil", "上传失败: " + response.getStatusLine());
				return "";
			}
			return body;
		} catch (Exception e) {
			Log.e("FileUploadUtil", "上传失败: " + e.getMessage());
			return "";
		} finally {
			// Shutting down the connection manager in finally closes the client's connections on
			// every path once the client exists, including the failure returns.
			client.getConnectionManager().shutdown();
		}
	}
}
