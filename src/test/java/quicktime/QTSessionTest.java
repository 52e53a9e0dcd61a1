package quicktime;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;

import quicktime.std.music.NoteChannel;
import quicktime.std.sg.SGDeviceList;
import quicktime.util.QTHandle;

public class QTSessionTest {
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
	public void deviceListsAndNoteChannelsOfAnOwnerAreDisposedAtClose() throws Exception {
		QTSession.open();
		QTHandle owner = new QTHandle(4, true);
		Class<?>[] kinds = { SGDeviceList.class, NoteChannel.class };
		int[] ids = new int[kinds.length];
		for (int i = 0; i < kinds.length; i++) {
			ids[i] = new QTHandle(24, true) { int copy() { return makeAndCopyHandle(); } }.copy();
			Constructor<?> made = kinds[i].getDeclaredConstructor(int.class, Object.class);
			made.setAccessible(true);
			assertTrue(QTObjectManagement.add((QTObject) made.newInstance(ids[i], owner), ids[i], QTObject.ID(owner)));
		}
		QTSession.close();
		QTSession.open();
		for (int id : ids)
			assertEquals("a handle left after close", 0, new QTHandle(id, owner, false) {}.getSize());
	}

	@Test
	public void disposedObjectIsRefusedAndLeavesTheTable() throws Exception {
		QTSession.open();
		QTHandle h = new QTHandle(4, true);
		int id = QTObject.ID(h);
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
