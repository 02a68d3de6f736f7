/*
 * Runs a business-card recognition job on a background thread and reports the outcome to a
 * listener. doInBackground takes the input image path, an output file name and a Context, uploads
 * the image through Client with English and XML settings, and polls the task until it is no longer
 * active. It then streams the result into a private app file. On first run it obtains an
 * installation id and keeps it in the default shared preferences for later runs. Progress text is
 * logged in onProgressUpdate, and the boolean result reaches the listener in onPostExecute.
 */
package com.belrinia.abbyyOCR;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belrinia.rpinterface.RPScanListener;
import com.belrinia.utility.RPUtility;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ScanCardAsyncProcess extends AsyncTask<Object, String, Boolean> {

	/**
	 * A weak reference lets the listener be collected while the task runs; onPostExecute then
	 * skips the callback and the result goes nowhere.
	 */
	private WeakReference<RPScanListener> weakReference = null;

	public ScanCardAsyncProcess(RPScanListener scanInterface) {
		weakReference = new WeakReference<RPScanListener>(scanInterface);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (weakReference.get() != null) {
			weakReference.get().onScanCompletedCallback(result);
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		// Params are positional: input path, output file name, then a Context. These reads sit
		// outside the try, so a short array or a null entry throws instead of returning false.
		String inputFile = params[0].toString();
		String outputFile = params[1].toString();
		Context ctx = (Context) params[2];
		boolean isSuccess = false;

		try {
			Client restClient = new Client();

			restClient.applicationId = "YOUR_APPLICATION_ID";
			restClient.password = "YOUR_APPLICATION_PASSWORD";
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			String instIdName = "installationId";
			// If it's first run, ask new installation ID from server
			if (!settings.contains(instIdName)) {
				String deviceId = Settings.Secure.getString(
						ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

				publishProgress("First run: obtaining installation id..");
				String installationId = restClient
						.activateNewInstallation(deviceId);
				publishProgress("Done. Installation id is '" + installationId
						+ "'");
				// commit writes synchronously, so the key exists before the read below and later
				// runs skip the branch above.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(instIdName, installationId);
				editor.commit();

			}

			String installationId = settings.getString(instIdName, "");
			// The client's applicationId becomes the fixed id followed by the installation id.
			restClient.applicationId += installationId;

			// Process the card
			// Set image path
			String filePath = inputFile;

			publishProgress("Uploading image...");
			// If we want to process in English
			String language = "English";

			// Modify the settings to process the card:
			// language you want to use and xml output
			publishProgress("Uploading..");
			BusCardSettings busCardSettings = new BusCardSettings();
			busCardSettings.setLanguage(language);
			busCardSettings
					.setOutputFormat(BusCardSettings.OutputFormat.xml);

			Task task = restClient.processBusinessCard(filePath,
					busCardSettings);

			// Each loop sleeps before it checks the status, so a task that is still active costs
			// at least 5 seconds. There is no limit: the loop ends only when the task stops being
			// active or a call throws.
			while (task.isTaskActive()) {
				// Wait some time -- image will be processed
				Thread.sleep(5000);
				// Check the processing status
				publishProgress("Waiting..");
				task = restClient.getTaskStatus(task.Id);
			}

			if (task.Status == Task.TaskStatus.Completed) {

				publishProgress("Downloading..");

				FileOutputStream fos = ctx.openFileOutput(outputFile,
						Context.MODE_PRIVATE);
				// finally closes the file even if downloadResult throws; that exception still
				// reaches the outer catch, and isSuccess stays false.
				try {
					restClient.downloadResult(task, fos);
				} finally {
					fos.close();
				}

				publishProgress("Ready");

				isSuccess = true;

			} else if (task.Status == Task.TaskStatus.NotEnoughCredits) {
				throw new Exception(
						"Not enough credits to process task. Add more pages to your application's account.");
			} else {
				throw new Exception("Task failed");
			}

		} catch (Exception e) {
			// Every failure ends here, including an interrupted sleep and the two thrown task
			// statuses. It is reported as a progress message and the method returns false.
			String text = "Error: " + e.getMessage();
			publishProgress(text);
		}

		return isSuccess;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		RPUtility.CCDisplayLog("Msg" + progress[0]);
	}

}
