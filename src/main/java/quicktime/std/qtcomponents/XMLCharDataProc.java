/*
 * Callback that XMLParser.setCharDataHandler installs; it receives character data as a String.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLCharDataProc {
	public void execute(String charData) throws QTException;
}
