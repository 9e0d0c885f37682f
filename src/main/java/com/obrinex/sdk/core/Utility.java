/*
 * Static helpers for an Android client: keyboard and dialog control, text and file copying, asset
 * extraction, zip unpacking, version persistence, an update request and a resumable zip download.
 * The download runs from downloadZipFile or resumeDownload into startZipDownload. That method
 * writes appzip.zip under ZCommPath and leaves its CRC32 in checksum_value and its location in
 * zipDownloadPath. validateZipChecksum, getZipDownloadPath and deleteZipFile then read that shared
 * static state. pauseDownload and cancelDownload act on the same output stream and byte count from
 * other threads, and the isPaused and isDownloadInProgress flags report where the download stands.
 */
package com.obrinex.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {

	/**
	 * Chunk size for zip extraction only; the other copy loops use their own 1024-byte buffers.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Absolute path of the last completed download; empty until one finishes, and empty again
	 * after deleteZipFile.
	 */
	static String zipDownloadPath = "";
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	static long lastClsPollTime = 0;

	/**
	 * Resolved once when the class loads, so ConnectionManager.getActivityContext() must already
	 * return a context the first time Utility is touched, or the static initializer fails.
	 */
	public static String ZCommPath = "/data/data/"
			+ ConnectionManager.getActivityContext().getPackageName()
			+ "/files";

	static URLConnection conexion;
	/**
	 * Stream of the running download; pauseDownload and cancelDownload close it from outside the
	 * download thread, which makes the running write loop fail and stop.
	 */
	static OutputStream output;
	/**
	 * Bytes of appzip.zip received so far, used as the resume offset; it returns to zero only
	 * through cancelDownload or deleteZipFile.
	 */
	static int count = 0;
	private static boolean isPaused = false;
	private static boolean isDownloadInProgress = false;
	/**
	 * CRC32 of the whole appzip.zip after the last finished download; zero means none has been
	 * computed yet.
	 */
	static long checksum_value = 0;

	public static void showSoftKeyboard(Context context, View viewFocus) {
		try {
			InputMethodManager inputMgr = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(viewFocus,
					InputMethodManager.SHOW_FORCED);
		} catch (Exception ex) {
			Log.w("MainScreen", "showSoftKeyboard->" + ex.toString());
		}
	}

	public static void hideSoftKeyboard(Context context, View viewFocus,
			IBinder windowToken) {

		try {
			InputMethodManager inputMgr = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A given view's own window token takes priority; windowToken is used only when
			// viewFocus is null.
			if (viewFocus != null)
				inputMgr.hideSoftInputFromWindow(
						viewFocus.getApplicationWindowToken(), 0);
			else
				inputMgr.hideSoftInputFromWindow(windowToken, 0);
		} catch (Exception ex) {
			Log.w("MainScreen", "hideSoftKeyboard->" + ex.toString());
		}
	}

	// Scrolls the view to the top and redraws the web view
	public void scrollToTop(ScrollView getFocus, WebView getwebviewFocus) {

		getFocus.fullScroll(ScrollView.FOCUS_UP);

		getwebviewFocus.invalidate();
		Logger.debug("Webview invalidate is called****************************");

	}

	// Reads the whole stream into a string
	public static String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {

		}
		// toString decodes with the platform default charset; after a read error the result holds
		// only the bytes read before it, because the exception is swallowed.
		return outputStream.toString();
	}

	public static void unzip(String zipFilePath, String destDirectory) {
		// mkdir creates a single level, so the parent of destDirectory must already exist.
		File destDir = new File(destDirectory);
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		try {
			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(
					zipFilePath));
			ZipEntry entry = null;
			try {
				entry = zipIn.getNextEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// iterates over entries in the zip file
			Logger.debug("Entering unzip");
			while (entry != null) {
				Logger.debug("zip file path: " + destDirectory);
				Logger.debug("zip file name: " + entry.getName());
				String filePath = destDirectory + File.separator
						+ entry.getName();
				// entries must stay inside the destination directory
				boolean insideDest;
				// Canonical paths resolve .. segments and links, so an entry such as ../x lands
				// outside destDir and is skipped; the added separator keeps a sibling such as
				// dest2 from matching dest.
				try {
					insideDest = new File(filePath).getCanonicalPath()
							.startsWith(destDir.getCanonicalPath() + File.separator);
				} catch (IOException e) {
					// A path that cannot be resolved counts as outside and is skipped.
					insideDest = false;
				}
				if (!insideDest) {
					Logger.debug("skipping zip entry outside destination: " + entry.getName());
				} else if (!entry.isDirectory()) {
					// if the entry is a file, extracts it
					extractFile(zipIn, filePath);
				} else {
					// if the entry is a directory, make the directory
					File dir = new File(filePath);
					// Directories are made one level at a time, and extractFile creates no
					// parents, so a file entry depends on its directory entry having come earlier
					// in the archive.
					if (!dir.isDirectory()) {
						dir.mkdir();
					}
				}
				try {
					zipIn.closeEntry();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					entry = zipIn.getNextEntry();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				zipIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies until read returns -1, which ZipInputStream reports at the end of the current entry,
	 * not of the whole archive.
	 */
	private static void extractFile(ZipInputStream zipIn, String filePath) {
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(filePath);
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			try {
				while ((read = zipIn.read(bytesIn)) != -1) {
					fout.write(bytesIn, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to copy an asset file or folder into the given directory
	 * 
	 * @param path
	 * @param dir_in
	 */
	public static void copyAsset(String path, File dir_in) {
		AssetManager assetManager = ConnectionManager.getActivityContext()
				.getAssets();
		String[] assets_contents = null;
		try {
			assets_contents = assetManager.list(path);
			// AssetManager.list gives no names for a plain file, so an empty or null listing is
			// turned into an IOException and the catch copies the path as one file; folders
			// recurse with each child path, which rebuilds the asset tree under dir_in.
			if (assets_contents == null || assets_contents.length == 0) {
				throw new IOException();
			}

			File dir = new File(dir_in, path);
			dir.mkdirs();
			for (String fileName : assets_contents) {
				copyAsset(path + "/" + fileName, dir_in);
			}
		} catch (IOException e) {
			copyFileAsset(path, dir_in);
		}

	}

	/**
	 * Method to copy a single asset file into the given directory.
	 * 
	 * @param path
	 * @param dir_in
	 */
	private static void copyFileAsset(String path, File dir_in) {
		File file = new File(dir_in, path);
		// the host may list a folder's files with their sub-paths, skipping the sub-folders
		file.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = ConnectionManager.getActivityContext().getAssets().open(path);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Method to persist minor version of bundle read from its version file
	 * 
	 * @param config_path
	 */
	public static void persistMinorVersion(String config_path) {
		// The version file is read from config_path/version_info/<service name>/version.txt, with
		// the service name taken from the settings_servicename setting.
		String version_file_path = config_path + "/version_info/"
				+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "/version.txt";
		try {
			// Everything after the last BUILD_MINOR_VERSION= marker, whose length is the 20 added
			// below, becomes the minor version; text ending in BUILD_MINOR_VERSION=7 yields 7, and
			// any trailing newline is kept.
			InputStream inputStream = new FileInputStream(version_file_path);
			// reading the version text
			String versionFileText = Utility.readTextFile(inputStream);

			// Splitting the text to get the minor version alone
			String minor_version = versionFileText.substring(
					versionFileText.lastIndexOf("BUILD_MINOR_VERSION=") + 20,
					versionFileText.length());
			Logger.debug("Minor Version: " + minor_version);
			// persisting the minor version
			ConfigManager.getInstance().set(
					"settings_appMinorVersion", minor_version);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method to persist major version of bundle
	 * 
	 * @param major_version
	 */
	public static void persistMajorVersion(String major_version) {
		ConfigManager.getInstance().set(
				"settings_appMajorVersion", major_version);
	}

	/**
	 * checkSum must be decimal digits, as Long.parseLong throws NumberFormatException otherwise;
	 * before any download has finished the stored value is zero and the result is false.
	 */
	public static boolean validateZipChecksum(String checkSum) {
		Logger.debug("validateZipChecksum: " + checksum_value);
		return checksum_value != 0 ? checksum_value == Long.parseLong(checkSum)
				: false;
	}

	public static void prepareAndSendUpgradeZebraToCLS(
			String major_version_value, String minor_version_value,
			Handler upgradeResponseHandler) {
		// The username is the literal text null; the service comes from settings_servicename, and
		// the event names the remote method, with both version numbers carried as zevent items.
		Zebra fetchAppVersionZebra = new Zebra(
				"null",
				ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString())
						.toString(), "com.requestec.smg.zebra.Gateway#checkAppUpdate");

		fetchAppVersionZebra.setZEventKeyValue("major", major_version_value);
		fetchAppVersionZebra.setZEventKeyValue("minor", minor_version_value);

		// Without a handler nothing is sent at all.
		if (upgradeResponseHandler != null) {
			ConnectionManager.sendZebratoCLS(fetchAppVersionZebra,
					upgradeResponseHandler);
		} else {
			Logger.debug("upgradeResponseHandler is null");
		}

	}

	/**
	 * Closing output makes the download loop's next write throw, and its catch ends the download;
	 * isPaused then stops startZipDownload from running until resumeDownload clears it.
	 */
	public static void pauseDownload() {
		Logger.debug("Pausing ongoing download");

		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isPaused = true;
		isDownloadInProgress = false;
	}

	/**
	 * Deleting appzip.zip and zeroing count makes the next start request from byte 0 and overwrite
	 * the file; isPaused is left unchanged, so a paused download stays paused.
	 */
	public static void cancelDownload() {
		Logger.debug("Canceling ongoing download");
		// To delete the partially downloaded file
		File dir = new File(ZCommPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "appzip.zip");
		file.delete();
		count = 0;
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isDownloadInProgress = false;
	}

	/**
	 * Runs on a new thread and acts only when some bytes were already received; with count at
	 * zero, isPaused stays set and nothing is downloaded.
	 */
	public static void resumeDownload(final String downloadUrl) {
		Logger.debug("Resuming paused download");

		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (count > 0) {
					isPaused = false;
					Utility.startZipDownload(downloadUrl);
				}
			}
		});
		thread.start();
	}

	public static boolean isPaused() {
		return isPaused;
	}

	/**
	 * Works on the caller's thread and blocks until the whole body has been read or a failure
	 * occurs.
	 */
	private static void startZipDownload(String downloadUrl) {
		if (!isPaused) {
			isDownloadInProgress = true;
			try {
				File dir = new File(ZCommPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, "appzip.zip");

				URL url = new URL(downloadUrl);
				HttpURLConnection ucon = (HttpURLConnection) url
						.openConnection();

				// The file on disk overrides count as the resume offset; a 3000-byte partial file
				// sends Range: bytes=3000- and count restarts at 3000.
				if (file.exists()) {
					count = (int) file.length();
					ucon.setRequestProperty("Range", "bytes=" + file.length()
							+ "-");
				} else {
					ucon.setRequestProperty("Range", "bytes=" + count + "-");
				}
				ucon.setRequestProperty("Accept", "*/*");
				int lengthOfFile = ucon.getContentLength();
				Log.d("ANDRO_ASYNC", "Length of file: " + lengthOfFile);
				InputStream is = ucon.getInputStream();
				Log.d("ANDRO_ASYNC", "Response Code: " + ucon.getResponseCode());

				// This CRC covers only bytes received in this session, which is why the stored
				// checksum is recomputed over the whole file below.
				CheckedInputStream checksum = new CheckedInputStream(is,
						new CRC32());

				// a resumed download appends to the part already on disk
				output = new FileOutputStream(file, count > 0);

				byte data[] = new byte[1024];
				int current = 0;
				// count grows with each chunk, so after a pause it equals the bytes written so
				// far.
				while ((current = checksum.read(data)) != -1) {
					count += current;

					output.write(data, 0, current);
				}
				isDownloadInProgress = false;
				try {
					output.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// CRC32 of the whole downloaded file, used for checksum verification
				CheckedInputStream whole = new CheckedInputStream(new FileInputStream(file), new CRC32());
				while (whole.read(data) != -1);
				whole.close();
				checksum_value = whole.getChecksum().getValue();
				Log.d("ANDRO_ASYNC", "checksum in download: " + checksum_value);

				// Set only after the full read and the whole-file checksum, so a non-empty path
				// means a completed download.
				zipDownloadPath = file.getAbsolutePath();
			} catch (Exception ee) {
				ee.printStackTrace();
				// Every failure ends here, including the close done by pauseDownload; the
				// in-progress flag is cleared, while count keeps the bytes already written.
				isDownloadInProgress = false;
			}

		}
	}

	public static boolean isZipDownloadInProgress() {
		return isDownloadInProgress;
	}

	/**
	 * Downloads on the calling thread and returns only when done or failed; while isPaused is set
	 * it returns at once.
	 */
	public static void downloadZipFile(String downloadUrl) {
		startZipDownload(downloadUrl);
	}

	public static String getZipDownloadPath() {
		return zipDownloadPath;
	}

	public static void deleteZipFile() {
		Logger.debug("Downloaded Zip Path: " + zipDownloadPath);
		File file = new File(zipDownloadPath);
		if (file.exists())
			file.delete();

		zipDownloadPath = "";
		// the next download starts from the beginning
		count = 0;
	}

	public static void showAlertSingleButton(Context ctxt, String title,
			String message, int timeout) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctxt);

		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();

		// timeout is in seconds: 5 gives a 5000 ms timer ticking each second, and onFinish
		// dismisses the dialog whether or not OK was pressed; 0 dismisses it almost at once.
		new CountDownTimer(timeout * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				// not using tick time
				Logger.debug("Timer Tick");
			}

			public void onFinish() {
				if (alertDialog != null)
					alertDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Paths are joined by plain concatenation, so inputPath and outputPath must end with a
	 * separator; an existing output file is overwritten.
	 */
	private static void copyFile(String inputPath, String inputFile,
			String outputPath) {
		InputStream in = null;
		OutputStream out = null;

		try {

			// create output directory if it doesn't exist
			File dir = new File(outputPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath + inputFile);
			out = new FileOutputStream(outputPath + inputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;

		}

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}

		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	// Returns whether the active network is connected
	public static boolean isNetworkConnectionAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, reported as not connected.
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		return (network == NetworkInfo.State.CONNECTED);
	}

}
