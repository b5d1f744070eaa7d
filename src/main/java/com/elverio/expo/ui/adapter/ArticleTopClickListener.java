/*
 * Captures a top-type article holder and its list item when created; each click calls that
 * holder's onCardClick with the captured item and the view that received the click.
 */
package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

final class ArticleTopClickListener implements View.OnClickListener {
    private final ArticleListAdpater.ArticleTopViewHolder holder;
    private final ArticleList.ListBean item;

    @Override
    public final void onClick(View view) {
        this.handleClick(view);
    }

    private final void handleClick(View view) {
        holder.onCardClick(item,view);
    }

    public ArticleTopClickListener(ArticleListAdpater.ArticleTopViewHolder holder, ArticleList.ListBean item) {
        this.holder = holder;
        this.item = item;
    }
}
