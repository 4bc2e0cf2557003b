/*
 * Stands in for the device's picture store (Android's media provider, authority media), a part of
 * the host that is not rebuilt; Robolectric's own is empty. A gallery pick answers with a picture's
 * file, and a camera request given a file to write gets the scan Android asks for. The start and
 * the tests install it.
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicturesProvider extends ContentProvider {
	private static final List<String> sFiles = new ArrayList<String>();

	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(PicturesProvider.class).create(info);
	}

	/** Puts the file in the store: the URI a gallery pick of it answers with. */
	public static Uri add(String file) {
		sFiles.add(file);
		return Uri.parse("content://media/external/images/media/" + sFiles.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Only the DATA column of the URI's row is returned, whatever the projection or selection;
		// Android's media provider honours both.
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		cursor.addRow(new Object[] {sFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
		return cursor;
	}

	@Override
	public Bundle call(String method, String file, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
