/*
 * Stand-in for the xcskin library's HttpMultipartPost (not served by any registry):
 * an AsyncTask that POSTs one file as multipart/form-data (part "file") to a URL and
 * returns the reply body; httpmime builds the multipart entity.
 */
package com.xc.xcskin.view;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private final String url;
	private final String filePath;

	public HttpMultipartPost(Context context, String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", new File(filePath)).build());
			HttpResponse response = new DefaultHttpClient().execute(post);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
