/*
 * Callback that XMLParser.setCommentHandler installs; it receives each comment's text as a String.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLCommentProc {
	public void execute(String comment) throws QTException;
}
