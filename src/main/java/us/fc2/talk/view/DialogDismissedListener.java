/*
 * Reports that a dialog was dismissed, with its kind flag and whether an add was processed.
 */
package us.fc2.talk.view;

public interface DialogDismissedListener {
	byte FRIEND = 1;
	byte GROUP = 1 << 1;

	public void dialogGotDismissed(byte message, boolean add_processed);
}
