/*
 * Shows the device contacts in a list and returns the tapped contact's display name to the caller,
 * echoing back the caller's "child_index" so it can tell which entry the result belongs to.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists contacts and returns the chosen display name to the caller under "contact_name", with the
 * "child_index" it was started with.
 */
public class ContactPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Column order matters: index 1 is DISPLAY_NAME, which setStringConversionColumn(1) uses.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME};

    private SimpleCursorAdapter mAdapter;
    private ListView mListView;
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_activity);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        // managedQuery ties the cursor's lifecycle to the activity.
        mCursor = managedQuery(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        mAdapter.setStringConversionColumn(1);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // The shared cursor is moved to the tapped row so convertToString reads that contact's
        // name.
        mCursor.moveToPosition(pos);
        CharSequence displayName = mAdapter.convertToString(mCursor);
        if (displayName != null) {
            String name = displayName.toString();
            Intent intent = new Intent();
            intent.putExtra("contact_name", name);
            // A caller that sent no "child_index" gets 0 back.
            intent.putExtra("child_index", getIntent().getIntExtra("child_index", 0));
            setResult(RESULT_OK, intent);
            exit();
        }
    }
}
