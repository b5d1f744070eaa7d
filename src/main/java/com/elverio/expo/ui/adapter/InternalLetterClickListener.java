/*
 * Relays a click on an internal letter row to its text view holder, passing the captured item, the
 * position given at construction and the clicked view to onCardClick.
 */
package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.InternalLetterList;

final class InternalLetterClickListener implements View.OnClickListener {

    private final InternalLetterListAdpater.LetterTextViewHolder holder;
    private final InternalLetterList.ListBean item;
    private final int position;
    @Override
    public final void onClick(View view){
        this.handleClick(view);
    }

    private final void handleClick(View view) {
        holder.onCardClick(item,position,view);
    }

    /**
     * Position comes first here, ahead of holder and item, unlike the field order.
     */
    public InternalLetterClickListener(int position, InternalLetterListAdpater.LetterTextViewHolder holder, InternalLetterList.ListBean item) {
        this.position = position;
        this.holder = holder;
        this.item = item;
    }
}
