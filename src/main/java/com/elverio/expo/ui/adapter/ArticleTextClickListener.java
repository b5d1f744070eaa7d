package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

/**
 * Forwards a click to the text view holder's handler together with the item captured when this
 * listener was built.
 */
final class ArticleTextClickListener implements View.OnClickListener {

    private final Object holder;
    private final Object item;
    @Override
    public final void onClick(View view){
        this.handleClick(view);
    }
    /**
     * The casts run on every click, so a mismatched holder or item fails only when the view is
     * tapped.
     */
    private final void handleClick(View view) {
        ((ArticleListAdpater.ArticleTextViewHolder)holder).
                onCardClick((ArticleList.ListBean)item,view);
    }

    public ArticleTextClickListener(Object holder, Object item) {
        this.holder = holder;
        this.item = item;
    }
}
