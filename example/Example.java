import quicktime.QTSession;
import quicktime.util.QTHandle;
import quicktime.util.QTPointerRef;

/** Opens a QuickTime session, fills a handle, reads it back through a pointer view, and closes. */
public class Example {
	public static void main(String[] args) throws Exception {
		QTSession.open();
		try {
			QTHandle handle = new QTHandle("Hello, QuickTime".getBytes());
			QTPointerRef view = handle.toQTPointer();
			byte[] back = new byte[view.getSize()];
			view.copyToArray(0, back, 0, back.length);
			System.out.println("handle of " + handle.getSize() + " bytes reads back: " + new String(back));
		} finally {
			QTSession.close();
		}
	}
}
