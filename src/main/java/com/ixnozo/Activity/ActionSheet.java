/*
 * Builds a sheet anchored to the bottom of the screen entirely from a Bundle of arguments, so the
 * sheet can be rebuilt from its arguments alone. Builder.show packs the cancel title, the other
 * titles and the touch-outside flag into that Bundle, attaches the listener and shows the fragment
 * under the tag "actionSheet". onCreateDialog turns the titles into buttons. A tap on one of them
 * clears isCancel, reports its index and dismisses, and onDismiss then tells the listener how the
 * sheet closed. The listener lives only in a field, not in the arguments, so a fragment the
 * framework recreates has none until setActionSheetListener is called again.
 */
package com.ixnozo.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A sheet of buttons at the bottom of the screen with a cancel button under them. A tap on one
 * of the other buttons reports its index (from 0) and closes the sheet.
 */
public class ActionSheet extends DialogFragment {

	/**
	 * onOtherButtonClick comes first for a button tap; onDismiss comes on every close.
	 */
	public interface ActionSheetListener {
		/**
		 * isCancel is false only when one of the other buttons closed the sheet; the cancel
		 * button, back and a touch outside all give true.
		 */
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		/**
		 * index counts only the other buttons, from 0 in the order passed to setOtherButtonTitles;
		 * the cancel button never reaches this method.
		 */
		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	/**
	 * Bundle keys that Builder.show writes and onCreateDialog reads back.
	 */
	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String TAG = "actionSheet";

	private ActionSheetListener mListener;
	// Stays true unless one of the other buttons closed the sheet.
	private boolean isCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void setActionSheetListener(ActionSheetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Expects the arguments set by Builder.show; a sheet created any other way has none to
		// read.
		Bundle args = getArguments();
		Dialog dialog = new Dialog(getActivity());
		// The title feature has to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_sheet, null);
		LinearLayout buttons = (LinearLayout) view.findViewById(R.id.action_sheet_buttons);
		String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
		if (titles != null) {
			// 48 dp converted to pixels for this screen, e.g. 96 px at density 2.0; every other
			// button gets this height.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
					getResources().getDisplayMetrics());
			for (int i = 0; i < titles.length; i++) {
				// A 1-pixel divider goes before every button except the first, so n titles give
				// n-1 lines: three titles lay out as button, line, button, line, button.
				if (i > 0) {
					View line = new View(getActivity());
					line.setBackgroundColor(Color.parseColor("#DDDDDD"));
					buttons.addView(line, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
				Button button = new Button(getActivity());
				button.setText(titles[i]);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				button.setTextColor(Color.parseColor("#1E88E5"));
				button.setBackgroundColor(Color.WHITE);
				// Copying into a final local gives each anonymous listener its own index, not the
				// loop's last value.
				final int index = i;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before dismiss, because dismiss leads to onDismiss, which must
						// already see false.
						isCancel = false;
						if (mListener != null) {
							mListener.onOtherButtonClick(ActionSheet.this, index);
						}
						dismiss();
					}
				});
				buttons.addView(button, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height));
			}
		}

		Button cancel = (Button) view.findViewById(R.id.action_sheet_cancel);
		// A null cancel title leaves this button with no text; the button is not hidden.
		cancel.setText(args.getString(ARG_CANCEL_BUTTON_TITLE));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCancel = true;
				dismiss();
			}
		});

		dialog.setContentView(view);
		// The Builder's flag defaults to false, so a touch outside closes the sheet only when it
		// was turned on.
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
		Window window = dialog.getWindow();
		// A transparent background removes the default dialog frame, so only the inflated layout
		// shows.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Bottom gravity plus full width and content height pins the sheet across the bottom edge.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	/**
	 * Nothing is validated: with no other titles the sheet holds only the cancel button.
	 */
	public static class Builder {
		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * The settings go into arguments before showing; the returned sheet can be kept and
		 * dismissed later.
		 */
		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.setArguments(args);
			actionSheet.setActionSheetListener(mListener);
			actionSheet.show(mFragmentManager, TAG);
			return actionSheet;
		}
	}
}
