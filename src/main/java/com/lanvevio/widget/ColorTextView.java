package com.lanvevio.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that colours the part of its text that a search matched.
 */
public class ColorTextView extends TextView {
	private static final int HIGHLIGHT = Color.rgb(0xE6, 0x51, 0x00);

	public ColorTextView(Context context) {
		super(context);
	}

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows text with the first occurrence of highlight, ignoring case, coloured.
	 */
	public void setText(String text, String highlight) {
		int start = (text == null || highlight == null || highlight.length() == 0) ? -1
				: text.toLowerCase().indexOf(highlight.toLowerCase());
		if (start < 0) {
			setText(text);
			return;
		}
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(HIGHLIGHT), start, start + highlight.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(span);
	}

	/**
	 * Colours the characters of shortText in order, each at its next occurrence in text ignoring
	 * case: "ZS" lights up Z and S in "ZhangSan".
	 */
	public void setShortText(String text, String shortText) {
		if (text == null || shortText == null) {
			setText(text);
			return;
		}
		SpannableString span = new SpannableString(text);
		String lower = text.toLowerCase();
		int from = 0;
		for (char ch : shortText.toLowerCase().toCharArray()) {
			int at = lower.indexOf(ch, from);
			if (at >= 0) {
				span.setSpan(new ForegroundColorSpan(HIGHLIGHT), at, at + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				from = at + 1;
			}
		}
		setText(span);
	}
}
