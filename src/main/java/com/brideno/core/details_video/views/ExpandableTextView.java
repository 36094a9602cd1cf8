package com.brideno.core.details_video.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description text that starts collapsed to its first lines and can be expanded to the full text.
 * The toggle button is only shown when there is more text than the collapsed part; the caller
 * switches its icon and calls expand() or collapse().
 */
public class ExpandableTextView extends TextView {

    /**
     * The collapsed text ends at this many characters or at this many lines, whichever comes
     * first, followed by an ellipsis.
     */
    private static final int COLLAPSED_LENGTH = 150;
    private static final int COLLAPSED_LINES = 3;
    private static final String ELLIPSIS = "...";

    private CharSequence fullText = "";
    private CharSequence collapsedText = "";
    private boolean trimmed = false;
    private boolean expanded = false;
    private ImageView toggleButton;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToggleButton(ImageView toggleButton) {
        this.toggleButton = toggleButton;
        updateToggleButton();
    }

    /**
     * Holds the full text, given as HTML like the back end's descriptions, and shows it in the
     * current state.
     */
    public void setCharSequence(CharSequence text) {
        fullText = text == null ? "" : Html.fromHtml(text.toString()).toString().trim();

        int end = Math.min(fullText.length(), COLLAPSED_LENGTH);
        int lineBreak = -1;
        for (int i = 0; i < COLLAPSED_LINES; i++) {
            lineBreak = fullText.toString().indexOf('\n', lineBreak + 1);
            if (lineBreak < 0) {
                break;
            }
        }
        if (lineBreak >= 0 && lineBreak < end) {
            end = lineBreak;
        }
        trimmed = end < fullText.length();
        collapsedText = trimmed ? fullText.subSequence(0, end) + ELLIPSIS : fullText;

        setText(expanded ? fullText : collapsedText);
        updateToggleButton();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        setText(fullText);
    }

    public void collapse() {
        expanded = false;
        setText(collapsedText);
    }

    private void updateToggleButton() {
        if (toggleButton != null) {
            toggleButton.setVisibility(trimmed ? View.VISIBLE : View.GONE);
        }
    }
}
