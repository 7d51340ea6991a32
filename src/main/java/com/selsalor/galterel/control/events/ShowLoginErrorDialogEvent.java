package com.selsalor.galterel.control.events;

/**
 * Asks the screen in front to show a login error. Title and message are string resource ids.
 */
public class ShowLoginErrorDialogEvent {

	private final int title;
	private final int message;
	private final boolean showButton;

	public ShowLoginErrorDialogEvent(int title, int message, boolean showButton) {
		this.title = title;
		this.message = message;
		this.showButton = showButton;
	}

	public int getTitle() {
		return title;
	}

	public int getMessage() {
		return message;
	}

	public boolean getShowButton() {
		return showButton;
	}
}
