/*
 * Builds its layout through CustomDialog.setUp and setUpButton, so it shares that dialog's look,
 * its handling of a null title and its rule that only a button closes it. The input is prefilled
 * and limited before the buttons are wired. The positive button hands the current text to an
 * OnTestListening. Neither button dismisses the dialog by itself, so each listener has to.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog asking for a text: a title, a message, an input prefilled with the current value and
 * limited to a maximum length, and two buttons. The positive button hands the typed text on.
 */
public class CustomEditDialog extends android.app.Dialog {

	public interface OnTestListening {
		/**
		 * which is BUTTON_POSITIVE on every call from this dialog; value is the raw text,
		 * untrimmed and possibly empty.
		 */
		void TestListening(DialogInterface dialog, int which, String value);
	}

	public CustomEditDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String returnValue;
		/**
		 * 0, the default, means no length limit.
		 */
		private int maxLen;
		private String positiveButtonText;
		private String negativeButtonText;
		private OnTestListening positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setReturnValue(String returnValue) {
			this.returnValue = returnValue;
			return this;
		}

		public Builder setMaxLen(int maxLen) {
			this.maxLen = maxLen;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, OnTestListening listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomEditDialog create() {
			final CustomEditDialog dialog = new CustomEditDialog(context);
			View layout = CustomDialog.setUp(dialog, R.layout.custom_edit_dialog, title, message);

			final EditText input = (EditText) layout.findViewById(R.id.custom_edit_dialog_input);
			if (returnValue != null) {
				input.setText(returnValue);
				// Places the cursor after the prefilled text, so typing continues at its end.
				input.setSelection(input.getText().length());
			}
			// The filter is set after setText, so a longer prefill stays whole: 12 characters with
			// maxLen 10 stay 12, and only new input is blocked; setFilters also replaces any
			// filters the layout gave the input.
			if (maxLen > 0) {
				input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
			}

			// A null positive text hides the button, which then never calls the listener.
			CustomDialog.setUpButton(layout, R.id.custom_dialog_positive, positiveButtonText, new View.OnClickListener() {
				public void onClick(View v) {
					if (positiveButtonListener != null) {
						positiveButtonListener.TestListening(dialog, DialogInterface.BUTTON_POSITIVE,
								input.getText().toString());
					}
				}
			});
			CustomDialog.setUpButton(layout, R.id.custom_dialog_negative, negativeButtonText, new View.OnClickListener() {
				public void onClick(View v) {
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
			return dialog;
		}
	}
}
