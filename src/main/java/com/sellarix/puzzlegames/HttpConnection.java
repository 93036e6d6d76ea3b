package com.sellarix.puzzlegames;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET off the main thread and reports to the handler: what 0 when it starts, then 2 with
 * the response body as a String, or 1 with the Exception.
 */
public class HttpConnection implements Runnable {
	private final Handler handler;
	private String url;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	public void get(String url) {
		this.url = url;
		new Thread(this).start();
	}

	public void run() {
		handler.sendMessage(Message.obtain(handler, 0));
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = conexion.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				handler.sendMessage(Message.obtain(handler, 2, body.toString("UTF-8")));
			} finally {
				conexion.disconnect();
			}
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, 1, e));
		}
	}
}
