package com.elverio.expo.ui.LetterDetail;

import com.elverio.expo.data.bean.APIResultBase;

import io.reactivex.functions.Consumer;

/**
 * Forwards read-letter results to LetterDetailPresenter.onReadLetter. The cast fails for any other
 * object.
 */
final class ResultConsumer implements Consumer<APIResultBase> {
    private final Object presenter;

    public ResultConsumer(Object presenter) {
        this.presenter = presenter;
    }

    public final void accept(APIResultBase p1) throws Exception {
        onReadLetter(p1);
    }

    private final void onReadLetter(APIResultBase p1) throws Exception {
        ((LetterDetailPresenter) this.presenter).onReadLetter(p1);
    }
}
