/*
 * Pins down how ChangeSet folds changes to one bean. An update of a pending insert stays an
 * insert, and a delete of a pending insert removes it altogether. A delete of an updated bean
 * replaces the update with a delete. The second test also records the listener's calls in order.
 */
package com.valraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pending changes the coding window saves: how inserts, updates and deletes fold together. */
public class ChangeSetTest {

	@Test
	public void updatesAndDeletesFoldIntoPendingInserts() {
		ChangeSet<String> changes = ChangeSet.create();
		changes.insert("new");
		changes.update("new");
		assertEquals(Arrays.asList("new"), new ArrayList<String>(changes.getInserts()));
		assertTrue(changes.getUpdates().isEmpty());
		changes.delete("new");
		// Size counts every pending insert, update and delete; it is zero here because the delete
		// cancelled the insert.
		assertEquals(0, changes.size());
		assertFalse(changes.hasNewRecords());
	}

	@Test
	public void aDeletedSavedRowDropsItsUpdateAndTheListenerHearsEveryChange() {
		ChangeSet<String> changes = ChangeSet.create();
		final List<String> heard = new ArrayList<String>();
		changes.setChangeListener(new ChangeSet.ChangeListener<String>() {
			public void insert(String bean) {
				heard.add("insert " + bean);
			}

			public void update(String bean) {
				heard.add("update " + bean);
			}

			public void delete(String bean) {
				heard.add("delete " + bean);
			}
		});
		changes.update("a");
		changes.update("b");
		changes.delete("a");
		assertEquals(Arrays.asList("b"), new ArrayList<String>(changes.getUpdates()));
		assertEquals(Arrays.asList("a"), new ArrayList<String>(changes.getDeletes()));
		// The two pending changes are b's update and a's delete; a's earlier update no longer
		// counts.
		assertEquals(2, changes.size());
		// The listener hears each call as it is made, including a's update, which the later delete
		// folds away.
		assertEquals(Arrays.asList("update a", "update b", "delete a"), heard);
	}
}
