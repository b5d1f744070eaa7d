/*
 * Forwards a click on an article card to its image-type view holder, handing the holder's
 * onCardClick the list item captured at construction together with the clicked view.
 */
package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

final class ArticleImageClickListener implements View.OnClickListener {
    public ArticleImageClickListener(ArticleListAdpater.ArticleImageViewHolder holder, ArticleList.ListBean item) {
        this.holder = holder;
        this.item = item;
    }

    private final void handleClick(View view) {
        holder.onCardClick(item, view);
    }

    private final ArticleListAdpater.ArticleImageViewHolder holder;
    private final ArticleList.ListBean item;
    @Override
    public final void onClick(View view){
        this.handleClick(view);
    }
}
