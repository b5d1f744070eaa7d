package com.elverio.expo.ui.ArticleList;

import com.elverio.expo.data.bean.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Routes a loaded page to the presenter; the object passed in must be an ArticleListPresenter or
 * accept throws a ClassCastException.
 */
final class ArticleListConsumer<T> implements Consumer<ArticleList> {
    private final Object presenter;

    private final void apply(ArticleList articleList) throws Exception {
        ((ArticleListPresenter) this.presenter).onArticleListLoaded(articleList);
    }

    public ArticleListConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(ArticleList articleList) throws Exception {
        apply(articleList);

    }
}
