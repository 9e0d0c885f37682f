/*
 * Creates, fetches by name and by id, updates, deletes and lists name/value rows in one table of a
 * SQLite database, in the Robolectric sandbox.
 */
package com.obrinex.sdk.persistence;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Name/value rows in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void rowsAreCreatedFetchedUpdatedDeletedAndListed() {
		// Each test gets a fresh sandbox database, so the three rows get ids 1, 2 and 3, and the
		// fetches below depend on that.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), "sdk.db", "settings");
		db.createRow(0, "a", "1");
		db.createRow(0, "b", "2");
		db.createRow(0, "c", "3");

		DBHelper.Row c = db.fetchRowbyName("c");
		assertEquals("3", c.getRowId());
		assertEquals("3", c.getValue());
		assertEquals("b", db.fetchRowbyId(2).getName());

		db.updateRow("b", "20");
		assertEquals("20", db.fetchRowbyName("b").getValue());
		db.deleteRow("a");
		// A name that is missing still gives a Row object whose row id is null, not a null Row.
		assertNull(db.fetchRowbyName("a").getRowId());

		Cursor all = db.GetAllRows();
		assertEquals(2, all.getCount());
		all.close();
		db.close();
	}
}
