/*
 * Holds the views of one text card, found once by id so TextCardAdapter can bind text and attach
 * click listeners without repeated lookups.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.valvavio.FeelMyLoveMarathi.widgets.WPTextView;
import com.valvavio.hindiStatus.R;

public class TextCardViewHolder extends RecyclerView.ViewHolder {
    public WPTextView iconView;
    public WPTextView dateView;
    public WPTextView titleView;
    public ImageView shareButton;
    public ImageView commentButton;
    public ImageView likeButton;
    public ImageView telButton;
    public ImageView copyButton;

    /**
     * The three text ids must be WPTextView widgets in the inflated layout, or these casts throw
     * ClassCastException.
     */
    public TextCardViewHolder(View v) {
        super(v);
        dateView = (WPTextView) v.findViewById(R.id.textdate);
        iconView = (WPTextView) v.findViewById(R.id.icon);
        titleView = (WPTextView) v.findViewById(R.id.titleText);
        copyButton = (ImageView) v.findViewById(R.id.copy);
        likeButton = (ImageView) v.findViewById(R.id.like);
        telButton = (ImageView) v.findViewById(R.id.tel);
        commentButton = (ImageView) v.findViewById(R.id.comment);
        shareButton = (ImageView) v.findViewById(R.id.share);
    }
}
