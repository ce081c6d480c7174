/*
 * Shows a text message to the user as a short Toast on the WtlInstance context.
 */
package com.ixlevan.wtl.internal;

import android.widget.Toast;

import com.ixlevan.wtl.WtlInstance;

public class ErrorHandler {

	public static void error(String text) {
		 Toast t = Toast.makeText(WtlInstance.getContext(), text, Toast.LENGTH_SHORT);
		 t.show();
	}
}
