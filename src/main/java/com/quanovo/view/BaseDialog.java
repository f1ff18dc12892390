/*
 * Each button gets a listener from buttonListener that forwards the button's fixed index. The
 * ActionListener is looked up at click time, so setListener may be called before or after the
 * buttons are set.
 */
package com.quanovo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog: the cancel button is index 0, the other buttons 1 and 2.
 */
public class BaseDialog extends AlertDialog {
	private static final int[] OTHER_BUTTONS = { BUTTON_POSITIVE, BUTTON_NEUTRAL };
	private ActionListener listener;

	public interface ActionListener {
		void onClick(BaseDialog dialog, int buttonIndex);
	}

	public BaseDialog(Context context) {
		super(context);
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void setCancelButton(int resId) {
		setButton(BUTTON_NEGATIVE, getContext().getString(resId), buttonListener(0));
	}

	public void setOtherButtons(String[] names) {
		// Names after the second are ignored: ["Retry","Help","More"] sets positive to Retry
		// (index 1) and neutral to Help (index 2).
		for (int i = 0; i < names.length && i < OTHER_BUTTONS.length; i++) {
			setButton(OTHER_BUTTONS[i], names[i], buttonListener(i + 1));
		}
	}

	private DialogInterface.OnClickListener buttonListener(final int index) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no listener set, the click is not reported to anything.
				if (listener != null) {
					listener.onClick(BaseDialog.this, index);
				}
			}
		};
	}
}
