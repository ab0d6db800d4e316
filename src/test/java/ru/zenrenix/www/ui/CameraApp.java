/*
 * Plays the part of the outside camera app in photo tests under Robolectric. install registers a
 * provider under the MediaStore authority whose call answers with a file URI built from the path
 * it is given. takePhoto reads the capture intent the photo dialog started, writes a small JPEG at
 * its EXTRA_OUTPUT path and delivers RESULT_OK. The tests call install before opening the
 * worksheet.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The camera app, another app: it takes the photo that an intent asks for. */
class CameraApp {

	/**
	 * Android hands a file:// output of an app that targets SDK 28 to the media scanner, which
	 * Robolectric lacks: here it keeps the file as it is.
	 */
	static void install() {
		ContentProvider scanner = new SearchRecentSuggestionsProvider() {
			@Override
			public boolean onCreate() {
				// Returning true lets the provider count as created once attached.
				return true;
			}

			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				// The arg string is taken as a file path and returned as a file URI, so the photo
				// stays at the path the camera wrote.
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
		// Registering under MediaStore.AUTHORITY routes the app's calls on that authority to this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
	}

	/** Writes a photo where the photo dialog's intent asked for it and answers OK. */
	static void takePhoto(PhotoDialogAct dialog) throws IOException {
		Intent camera = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A blank 64×48 RGB image is enough for a valid JPEG; a failed write surfaces as the
		// declared IOException.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		// Answers the pending request with the same intent and no result data, as a camera does
		// after writing the output file.
		shadowOf(dialog).receiveResult(camera, Activity.RESULT_OK, null);
	}
}
