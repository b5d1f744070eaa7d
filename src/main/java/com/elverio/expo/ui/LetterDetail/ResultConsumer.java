/*
 * RxJava success callback for the read-letter request. accept passes the result through a private
 * helper to the presenter, which lowers the stored unread count and broadcasts the change. It may
 * throw, as Consumer allows.
 */
package com.elverio.expo.ui.LetterDetail;

import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.functions.Consumer;

/**
 * Forwards read-letter results to LetterDetailPresenter.onReadLetter.
 */
final class ResultConsumer implements Consumer<APIResultBase> {
    private final LetterDetailPresenter presenter;

    public ResultConsumer(LetterDetailPresenter presenter) {
        this.presenter = presenter;
    }

    public final void accept(APIResultBase result) throws Exception {
        onReadLetter(result);
    }

    private final void onReadLetter(APIResultBase result) throws Exception {
        this.presenter.onReadLetter(result);
    }
}
