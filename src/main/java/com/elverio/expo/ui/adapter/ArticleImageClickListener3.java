package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

/**
 * Same routing as ArticleImageClickListener: the click goes to the image holder's handler with the
 * stored item.
 */
final class ArticleImageClickListener3 implements View.OnClickListener {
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
        ((ArticleListAdpater.ArticleImageViewHolder)holder).
                onCardClick((ArticleList.ListBean)item,view);
    }

    public ArticleImageClickListener3(Object holder, Object item) {
        this.holder = holder;
        this.item = item;
    }
}
