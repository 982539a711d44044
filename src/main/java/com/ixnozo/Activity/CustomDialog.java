package com.ixnozo.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Alert dialog with a title, a message and up to two buttons. A button only calls its listener;
 * the listener decides whether the dialog closes.
 */
public class CustomDialog extends android.app.Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Lays out a dialog of this look (also CustomEditDialog's): no title bar, a transparent frame, the
	 * title (hidden when null) and the message. Only a button closes it: each caller's flow goes on
	 * from one of its buttons.
	 */
	static View setUp(android.app.Dialog dialog, int layoutId, String title, String message) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = LayoutInflater.from(dialog.getContext()).inflate(layoutId, null);
		dialog.setContentView(layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);

		TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		((TextView) layout.findViewById(R.id.custom_dialog_message)).setText(message);
		return layout;
	}

	/** Shows the button with its text and click, or hides it when it has no text. */
	static void setUpButton(View layout, int id, String text, View.OnClickListener click) {
		Button button = (Button) layout.findViewById(id);
		if (text != null) {
			button.setText(text);
			button.setOnClickListener(click);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			View layout = setUp(dialog, R.layout.custom_dialog, title, message);
			setUpButton(layout, R.id.custom_dialog_positive, positiveButtonText, new View.OnClickListener() {
				public void onClick(View v) {
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			setUpButton(layout, R.id.custom_dialog_negative, negativeButtonText, new View.OnClickListener() {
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
