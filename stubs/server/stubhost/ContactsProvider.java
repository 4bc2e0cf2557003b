/*
 * Stands in for the device's address book (Android's contacts provider, authority
 * com.android.contacts), a part of the host that is not rebuilt: a few contacts, read-only. The
 * start and the tests register it with Robolectric.setupContentProvider.
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final String[] NAMES = {"王芳", "李强", "陈静", "赵磊"};

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The contacts' rows with the columns asked for (_ID and DISPLAY_NAME). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Selection, sort order and the URI are ignored, unlike Android's contacts provider, which
		// filters by them.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < NAMES.length; i++) {
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				row[c] = ContactsContract.Contacts._ID.equals(projection[c]) ? Integer.valueOf(i + 1)
						: ContactsContract.Contacts.DISPLAY_NAME.equals(projection[c]) ? NAMES[i] : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return ContactsContract.Contacts.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}
}
