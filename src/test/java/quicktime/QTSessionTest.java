/*
 * Checks how the session guards its objects. Closing the session unregisters and refuses them,
 * reopening does not revive them, and disposing one removes it from the object table.
 */
package quicktime;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import quicktime.util.QTHandle;

public class QTSessionTest {
	/**
	 * Each test ends with the session closed, which the first test's opening assertFalse relies
	 * on.
	 */
	@After
	public void close() {
		QTSession.close();
	}

	@Test
	public void sessionRefusesObjectsOfAClosedSessionAndDisposesWhatIsLeft() throws Exception {
		assertFalse(QTSession.isInitialized());
		QTSession.open();
		assertTrue(QTSession.isInitialized());
		QTHandle kept = new QTHandle(16, true);
		int id = QTObject.ID(kept);
		assertTrue(QTObjectManagement.isMember(id));
		assertEquals(16, kept.getSize());

		QTSession.close();
		assertFalse(QTSession.isInitialized());
		assertFalse("still registered after close", QTObjectManagement.isMember(id));
		try {
			kept.getSize();
			fail("an object is refused once its session is closed");
		} catch (QTNullPointerException e) {
			assertTrue(e.getMessage().startsWith("QuickTime MUST be initialized"));
		}

		// In the new session the old handle gets a different message than under a closed session,
		// so the two cases are told apart.
		QTSession.open();
		try {
			kept.getSize();
			fail("an object of an earlier session is refused");
		} catch (QTNullPointerException e) {
			assertTrue(e.getMessage().startsWith("This QTJava object was allocated in a previous QTSession"));
		}
		assertEquals(8, new QTHandle(8, false).getSize());
	}

	@Test
	public void disposedObjectIsRefusedAndLeavesTheTable() throws Exception {
		QTSession.open();
		QTHandle h = new QTHandle(4, true);
		int id = QTObject.ID(h);
		// Disposal alone, without closing the session, takes the id out of the table.
		h.disposeQTObject();
		assertFalse(QTObjectManagement.isMember(id));
		try {
			h.getSize();
			fail();
		} catch (QTNullPointerException e) {
			assertTrue(e.getMessage().contains("no longer valid"));
		}
	}
}
