package com.elverio.expo.ui.ArticleList;

import com.elverio.expo.data.bean.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Same as ArticleListConsumer: passes a loaded page to the presenter, which must be an
 * ArticleListPresenter.
 */
final class ArticleListConsumer2<T> implements Consumer<ArticleList> {
    private final Object presenter;

    private final void apply(ArticleList articleList) throws Exception {
        ((ArticleListPresenter) this.presenter).onArticleListLoaded(articleList);
    }

    public ArticleListConsumer2(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(ArticleList articleList) throws Exception {
        apply(articleList);
    }
}
