package com.belrinia.abbyyOCR;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * HTTP client of the OCR service. Every call except the result download is authenticated with
 * HTTP Basic (applicationId:password); answers are XML.
 * <ul>
 * <li>GET activateNewInstallation?deviceId=... answers &lt;authToken&gt;installation id&lt;/authToken&gt;</li>
 * <li>POST processBusinessCard?language=...&amp;exportFormat=... with the image as the body, and
 * GET getTaskStatus?taskId=... answer a &lt;task id status resultUrl&gt; element</li>
 * <li>GET resultUrl returns the recognized document</li>
 * </ul>
 */
public class Client {

	private static final String SERVER_URL = "https://cloud.ocrsdk.com";
	private static final int TIMEOUT_MS = 60 * 1000;

	public String applicationId;
	public String password;

	/**
	 * Registers this device with the service and returns the installation id it assigns.
	 */
	public String activateNewInstallation(String deviceId) throws Exception {
		URL url = new URL(SERVER_URL + "/activateNewInstallation?deviceId="
				+ URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8"));
		HttpURLConnection connection = openConnection(url, "GET", true);
		Document document = readXml(connection);
		NodeList tokens = document.getElementsByTagName("authToken");
		if (tokens.getLength() == 0) {
			throw new Exception("No installation id in the server answer");
		}
		return tokens.item(0).getTextContent().trim();
	}

	/**
	 * Uploads the image file for business-card recognition and returns the created task.
	 */
	public Task processBusinessCard(String filePath, BusCardSettings settings) throws Exception {
		URL url = new URL(SERVER_URL + "/processBusinessCard?" + settings.asUrlParams());
		byte[] fileData = readFile(filePath);

		HttpURLConnection connection = openConnection(url, "POST", true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setFixedLengthStreamingMode(fileData.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(fileData);
		} finally {
			out.close();
		}
		return readTask(connection);
	}

	public Task getTaskStatus(String taskId) throws Exception {
		URL url = new URL(SERVER_URL + "/getTaskStatus?taskId=" + URLEncoder.encode(taskId, "UTF-8"));
		HttpURLConnection connection = openConnection(url, "GET", true);
		return readTask(connection);
	}

	/**
	 * Copies the result of a completed task to outputStream. The stream is not closed here.
	 */
	public void downloadResult(Task task, OutputStream outputStream) throws Exception {
		if (task.Status != Task.TaskStatus.Completed || task.DownloadUrl == null
				|| task.DownloadUrl.isEmpty()) {
			throw new IllegalArgumentException("Task has no result to download");
		}
		// The result URL is usually absolute; a relative one is taken from the service.
		URL url = new URL(new URL(SERVER_URL), task.DownloadUrl);
		HttpURLConnection connection = openConnection(url, "GET", false);
		try {
			checkResponse(connection);
			InputStream in = connection.getInputStream();
			try {
				copy(in, outputStream);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection openConnection(URL url, String method, boolean authenticate)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setUseCaches(false);
		if (authenticate) {
			String credentials = applicationId + ":" + password;
			String encoded = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", "Basic " + encoded);
		}
		return connection;
	}

	private Task readTask(HttpURLConnection connection) throws Exception {
		Document document = readXml(connection);
		NodeList tasks = document.getElementsByTagName("task");
		if (tasks.getLength() == 0) {
			throw new Exception("No task in the server answer");
		}
		return new Task((Element) tasks.item(0));
	}

	private Document readXml(HttpURLConnection connection) throws Exception {
		try {
			checkResponse(connection);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.toByteArray()));
		} finally {
			connection.disconnect();
		}
	}

	private void checkResponse(HttpURLConnection connection) throws Exception {
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			String message = "";
			InputStream err = connection.getErrorStream();
			if (err != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try {
					copy(err, body);
				} finally {
					err.close();
				}
				message = body.toString("UTF-8");
			}
			throw new Exception("Server returned HTTP " + code + " " + message);
		}
	}

	private static byte[] readFile(String filePath) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(filePath);
		try {
			copy(in, data);
		} finally {
			in.close();
		}
		return data.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
