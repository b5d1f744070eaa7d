/*
 * Forwards each ArticleList emitted by the list request to the presenter's onArticleListLoaded, on
 * the thread where the subscriber delivers it, which is the main thread for loadArticleList's
 * request.
 */
package com.elverio.expo.ui.ArticleList;

import com.elverio.expo.data.bean.ArticleList;

import io.reactivex.functions.Consumer;

/**
 * Routes a loaded page to the presenter.
 */
final class ArticleListConsumer implements Consumer<ArticleList> {
    private final ArticleListPresenter presenter;

    private final void apply(ArticleList articleList) throws Exception {
        this.presenter.onArticleListLoaded(articleList);
    }

    public ArticleListConsumer(ArticleListPresenter presenter) {
        this.presenter = presenter;
    }

    public final void accept(ArticleList articleList) throws Exception {
        apply(articleList);

    }
}
