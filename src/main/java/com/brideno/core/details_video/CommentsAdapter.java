/*
 * Shows Comment items as rows with a name, the comment text and a round avatar. The ViewHolder
 * sets the text colour and font once when it is created, because these never differ between items.
 * bind fills only the parts that depend on the item and loads the avatar from data.medium through
 * Glide.
 */
package com.brideno.core.details_video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.Comment;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.base.BaseAdapter;
import com.brideno.core.base.BaseHolder;
import com.makeramen.roundedimageview.RoundedImageView;

public class CommentsAdapter extends BaseAdapter<Comment, BaseHolder> {

    private final Context context;
    /**
     * Applied to both labels in each ViewHolder's constructor.
     */
    private int textColor;

    public CommentsAdapter(LayoutInflater inflater, Context context, int textColor) {
        super(inflater);

        this.context = context;
        this.textColor  =	 textColor;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params only; the row is not attached here.
        return new ViewHolder(inflater.inflate(R.layout.item_comment_video, parent, false));
    }

    class ViewHolder extends BaseHolder<Comment> {

        TextView labelName;
        TextView labelContent;
        RoundedImageView ivAvatar;


        public ViewHolder(View rowView) {
            super(rowView);

            labelName = (TextView) rowView.findViewById(R.id.labelName);
            labelContent = (TextView) rowView.findViewById(R.id.labelContent);
            ivAvatar = (RoundedImageView) rowView.findViewById(R.id.ivAvatar);
            // The oval crop is set once because every avatar in the list is round.
            ivAvatar.setOval(true);

            labelName.setTextColor(textColor);
            labelName.setTypeface(LVATabUtilities.latoRegular);

            labelContent.setTextColor(textColor);
            labelContent.setTypeface(LVATabUtilities.latoRegular);

        }

        @Override
        public void bind(final Comment data, final int position) {
            super.bind(data, position);


            // The literal string "null" counts as a missing name. In that case the label is
            // cleared.
            if(data.name != null && !data.name.equals("null")){
                labelName.setText(data.name);
            } else {
                labelName.setText("");
            }
            if(data.content != null && !data.content.equals("null")){
                // Content has surrounding whitespace trimmed. A null or "null" content clears the
                // label.
                labelContent.setText(data.content.trim());
            } else {
                labelContent.setText("");
            }

            // With no avatar URL, any earlier request for this view is replaced and the image is cleared.
            if(data.medium != null){
                // centerCrop fills the round view, cutting off the parts of a non-square image
                // that fall outside it.
                Glide.with(context)
                        .load(data.medium)
                        .centerCrop()
                        .into(ivAvatar);

            } else {
                Glide.clear(ivAvatar);
                ivAvatar.setImageDrawable(null);
            }

        }

    }
}
