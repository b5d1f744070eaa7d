package com.elverio.expo.ui.LetterDetail;

import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.functions.Consumer;

/**
 * Same as ResultConsumer: it forwards results to LetterDetailPresenter.onReadLetter, and the cast
 * fails for any other object.
 */
final class SecondResultConsumer implements Consumer<APIResultBase> {
    private final Object presenter;

    public SecondResultConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(APIResultBase p1) throws Exception {
        onReadLetter(p1);
    }

    private final void onReadLetter(APIResultBase p1) throws Exception {
        ((LetterDetailPresenter) this.presenter).onReadLetter(p1);
    }
}
