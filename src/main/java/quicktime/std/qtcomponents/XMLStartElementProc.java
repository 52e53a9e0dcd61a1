/*
 * Callback for each element start: the element name plus its attributes as strings.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLStartElementProc {
	public void execute(String name, String[] attributes) throws QTException;
}
