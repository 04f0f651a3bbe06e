/*
 * Checks that FolderTree.write and FolderTree.read round-trip. A two-level tree read from XML,
 * then written and read again, keeps the child's name, links the child back to its parent, and
 * writes the same XML. HostRunner runs it without the AppTest harness.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class FolderTreeTest {
	static final String XML = "<folderTree><root><guid>0</guid><name>Home</name><string>11</string>"
			+ "<root><guid>1</guid><name>Sales</name><string>12</string><string>13</string></root></root></folderTree>";

	@Test
	public void writeIsTheInverseOfRead() {
		FolderTree tree = FolderTree.read(XML);
		assertNotNull(tree);
		FolderTree again = FolderTree.read(FolderTree.write(tree));
		assertEquals("Sales", again.getRoot().getChildren().get(0).getName());
		assertEquals(again.getRoot(), again.getRoot().getChildren().get(0).getParent());
		assertEquals(FolderTree.write(tree), FolderTree.write(again));
	}
}
