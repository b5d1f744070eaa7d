/*
 * Fills the letter detail screen and reports when an unread letter is read. The constructor grabs
 * the three text views, and subscribe runs displayData. displayData checks that the letter belongs
 * to the stored user, sets the text, and sends a read request for an unread letter. Success lowers
 * the saved unread count and broadcasts a change, while failures go through ErrorConsumer to
 * error.
 */
package com.elverio.expo.ui.LetterDetail;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.InternalLetterList;
import com.elverio.expo.util.PrefUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class LetterDetailPresenter implements LetterDetailContact.Presenter {

    private ExpoApi expoApi;
    private LetterDetailContact.View view;

    private InternalLetterList.ListBean letter;

    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvContent;
    private Activity mActivity;

    public LetterDetailPresenter(LetterDetailContact.View view, Activity activity) {
        this.expoApi = ApiFactory.getExpoApiSingleton();
        this.view = view;
        this.mActivity = activity;

        // Reads the text views during construction, so the activity must bind them before it
        // creates the presenter.
        initView();
    }

    private void displayData() {

        letter = view.getLetter();
        if (letter == null) {
            return;
        }

        // A letter addressed to a user other than the one saved in preferences shows an error and
        // leaves the fields empty.
        if (letter.getReceiveUserId() != PrefUtils.getUserId()) {
            view.showErrorMsg(R.string.msg_error);
            return;
        }

        tvTitle.setText(letter.getTitle());
        tvTime.setText(letter.getPushTime());
        tvContent.setText(letter.getLetterContent());

        // Only unread letters (ReadStatus_UnRead) trigger the request, so the local
        // count is not decremented twice for the same letter.
        if (letter.getReadStatus() == InternalLetterList.ListBean.ReadStatus_UnRead) {
            expoApi.ReadLetter(letter.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> readLetterCallback(result),
                            new ErrorConsumer(this)
                    );
        }
    }

    private void readLetterCallback(APIResultBase result) {
        Log.d("readLetter","result");
        // Each successful read lowers the count by one, for example from 3 to 2; no lower bound is
        // applied here.
        PrefUtils.setUnReadCount(PrefUtils.getUnReadCount() - 1);

        // This implicit broadcast lets receivers registered for the action know that the unread
        // count changed.
        Intent intent = new Intent("com.elverio.expo.action.UnReadChange");

        mActivity.sendBroadcast(intent);
    }

    private void error(Throwable e) {
        e.printStackTrace();
        Log.e("Retrofit load error", String.valueOf(e.getMessage()));
        // Shows an operation-failed message and leaves the stored unread count unchanged.
        view.showErrorMsg(R.string.operate_fail);
    }

    private void initView() {
        tvTime = view.getTvTime();
        tvTitle = view.getTvTitle();
        tvContent = view.getTvContent();
    }

    @Override
    public void subscribe() {
        displayData();
    }

    @Override
    public void unsubscribe() {
    }

    /**
     * Package-private, so that ResultConsumer can reach it.
     */
    void onReadLetter(APIResultBase result) throws Exception {
        readLetterCallback(result);
    }



    void onError(Throwable throwable) {
        error(throwable);
    }
}
