/*
 * The builder is filled once at construction. Each call to show then builds and shows a new dialog
 * with the same message and an OK button that only closes it.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A dialog with a message and an OK button.
 */
public class MessageBox {
	private final AlertDialog.Builder m_builder;

	public MessageBox(Activity activity, String message) {
		m_builder = new AlertDialog.Builder(activity);
		m_builder.setMessage(message);
		m_builder.setPositiveButton(R.string.OKButton, null);
	}

	public void show() {
		m_builder.show();
	}
}
