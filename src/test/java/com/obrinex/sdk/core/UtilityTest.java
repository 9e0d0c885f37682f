package com.obrinex.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.UserConstants;
import com.ralsanex.RalsanexLite.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bundle upgrade and the small UI helpers. */
public class UtilityTest extends AppTestBase {

	private File zip;

	@Before
	public void freshInstall() {
		// sets the activity context that Utility's static ZCommPath is built from
		ConfigManager.getInstance().performInitialConfiguration(app, UserConstants.DEFAULT_TEXT_PARTNER);
		// the app's files directory, here in the test's sandbox; a new process starts with no download
		Utility.ZCommPath = app.getFilesDir().getPath();
		zip = new File(Utility.ZCommPath, "appzip.zip");
		zip.delete();
		// These are static in Utility, so without the reset they would carry over from one test to
		// the next.
		Utility.count = 0;
		Utility.checksum_value = 0;
	}

	@Test
	public void anUpgradeCheckReachesTheClsAndItsZipDownloadsValidatesAndUnzips() throws Exception {
		HttpConnectionTest.Recorder r = new HttpConnectionTest.Recorder();
		Utility.prepareAndSendUpgradeZebraToCLS("1", "0", r);
		waitFor("the checkAppUpdate answer", 10000, r::done);
		// The first line of the answer is parsed as a zebra, and its "url" and "crc" drive the
		// download and the check below.
		Zebra answer = Zebra.ParseZEBRAMessage(((String[]) r.last)[0]);
		assertEquals("com.requestec.smg.zebra.Gateway#checkAppUpdate", answer.getEventType());
		assertEquals("minor", answer.getZEventKeyValue("upgrade"));

		Utility.downloadZipFile(answer.getZEventKeyValue("url"));
		assertTrue(Utility.validateZipChecksum(answer.getZEventKeyValue("crc")));
		File out = new File(app.getFilesDir(), "bundle");
		Utility.unzip(Utility.getZipDownloadPath(), out.getPath());
		assertEquals("1.2\n", read(new File(out, "version.txt")));
		assertTrue(new File(out, "www/index.html").isFile());

		// once the unpacked zip is deleted, the next upgrade downloads it whole again
		long size = zip.length();
		Utility.deleteZipFile();
		Utility.downloadZipFile(answer.getZEventKeyValue("url"));
		assertEquals(size, zip.length());
	}

	@Test
	public void aPausedDownloadResumesFromThePartOnDiskAndValidates() throws Exception {
		byte[] whole;
		try (InputStream in = new URL("http://localhost/bundle/app.zip").openStream()) {
			whole = in.readAllBytes();
		}
		// Only the first 100 bytes are written, to play the part of a download that stopped
		// midway.
		Files.write(zip.toPath(), Arrays.copyOf(whole, 100));
		Utility.downloadZipFile("http://localhost/bundle/app.zip");
		// Matching the whole file shows the rest was fetched from byte 100 onward and appended.
		assertArrayEquals(whole, Files.readAllBytes(zip.toPath()));
		CRC32 crc = new CRC32();
		crc.update(whole);
		// The checksum is passed as the decimal string of the CRC32 value.
		assertTrue(Utility.validateZipChecksum(String.valueOf(crc.getValue())));
	}

	@Test
	public void aFailedDownloadIsNoLongerInProgress() {
		Utility.downloadZipFile("http://localhost/bundle/missing.zip");
		assertFalse(Utility.isZipDownloadInProgress());
	}

	@Test
	public void unzipRefusesAnEntryThatClimbsOutOfTheTarget() throws Exception {
		File evil = new File(app.getFilesDir(), "evil.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
			// "../x" would resolve to filesDir/x, one level above the target directory.
			for (String name : new String[] { "inside.txt", "../x" }) {
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		File target = new File(app.getFilesDir(), "target");
		Utility.unzip(evil.getPath(), target.getPath());
		// The ordinary entry is still written even though the other entry is refused.
		assertEquals("inside.txt", read(new File(target, "inside.txt")));
		assertFalse(new File(app.getFilesDir(), "x").exists());
	}

	@Test
	public void versionsPersistFromTheCopiedVersionAsset() {
		File dir = new File(app.getFilesDir(), "config");
		// Copies the version_info asset into dir. persistMinorVersion then reads the minor version
		// from that directory.
		Utility.copyAsset("version_info", dir);
		Utility.persistMinorVersion(dir.getPath());
		Utility.persistMajorVersion("1");
		// The minor version "0" comes from the copied asset, and the major version "1" is the
		// value that was passed in.
		assertEquals("0", ConfigManager.getInstance().get("settings_appMinorVersion"));
		assertEquals("1", ConfigManager.getInstance().get("settings_appMajorVersion"));
	}

	@Test
	public void theAlertClosesItselfAfterItsTimeout() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The timeout is 3 seconds, so the alert is still showing at 2 seconds and closed by 4.
		Utility.showAlertSingleButton(a, "Upgrade", "The bundle is up to date", 3);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(alert.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(alert.isShowing());
	}

	@Test
	public void theNetworkCheckFollowsTheConnectivityState() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A connected network gives true, while a disconnected network or no active network gives
		// false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utility.isNetworkConnectionAvailable(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Utility.isNetworkConnectionAvailable(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utility.isNetworkConnectionAvailable(app));
	}

	@Test
	public void theKeyboardShowsAndHides() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(a);
		a.setContentView(field);
		InputMethodManager imm = a.getSystemService(InputMethodManager.class);
		Utility.showSoftKeyboard(a, field);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The helper is called with null as its third argument, and the keyboard still hides.
		Utility.hideSoftKeyboard(a, field, null);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
