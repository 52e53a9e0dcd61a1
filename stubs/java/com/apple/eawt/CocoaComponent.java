package com.apple.eawt;

import java.awt.Canvas;

/**
 * Stand-in for com.apple.eawt.CocoaComponent of Apple's Java runtime for Mac OS X (not on this
 * machine): an AWT component that shows an NSView. Only the members QTJavaCocoaCanvas calls.
 */
public abstract class CocoaComponent extends Canvas {
	protected CocoaComponent() {
	}

	/** Makes the NSView this component shows and returns its pointer. */
	public abstract int createNSView();

	/** Sends a message to the component's NSView; there is no NSView on this machine to receive it. */
	protected void sendMessage(int messageID, Object message) {
	}
}
