package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

/**
 * Forwards a click to the image view holder's handler with the item captured at construction, so
 * the handler sees that item even after the row is rebound.
 */
final class ArticleImageClickListener implements View.OnClickListener {
    public ArticleImageClickListener(Object holder, Object item) {
        this.holder = holder;
        this.item = item;
    }

    /**
     * Both fields are cast on each click; a holder or item of another type throws
     * ClassCastException here, not at construction.
     */
    private final void handleClick(View view) {
        ((ArticleListAdpater.ArticleImageViewHolder) holder)
                .onCardClick((ArticleList.ListBean) item
                        , view);
    }

    private final Object holder;
    private final Object item;
    @Override
    public final void onClick(View view){
        this.handleClick(view);
    }
}
