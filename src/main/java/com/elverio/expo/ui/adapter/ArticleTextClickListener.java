/*
 * Forwards a click to the text-type article holder: holder and list item are fixed when the
 * listener is built, and each click passes both, plus the clicked view, to onCardClick.
 */
package com.elverio.expo.ui.adapter;

import android.view.View;

import com.elverio.expo.data.bean.ArticleList;

final class ArticleTextClickListener implements View.OnClickListener {

    private final ArticleListAdpater.ArticleTextViewHolder holder;
    private final ArticleList.ListBean item;
    @Override
    public final void onClick(View view){
        this.handleClick(view);
    }
    private final void handleClick(View view) {
        holder.onCardClick(item,view);
    }

    public ArticleTextClickListener(ArticleListAdpater.ArticleTextViewHolder holder, ArticleList.ListBean item) {
        this.holder = holder;
        this.item = item;
    }
}
