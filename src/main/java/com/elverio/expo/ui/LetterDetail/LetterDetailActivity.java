/*
 * Screen that shows one internal letter. newIntent packs the letter into the launching intent, and
 * initView binds the three text views. initData reads the letter back and starts the presenter,
 * which gets the letter and the views through this class's getters, fills in the text and marks an
 * unread letter as read.
 */
package com.elverio.expo.ui.LetterDetail;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.data.bean.InternalLetterList;

public class LetterDetailActivity extends BaseActivity<LetterDetailPresenter> implements LetterDetailContact.View {

    private InternalLetterList.ListBean letter;

    private TextView tvContent;
    private TextView tvTime;
    private TextView tvTitle;
    public static final String LetterKey = "LetterKey";

    public static Intent newIntent(Context context, InternalLetterList.ListBean letter) {
        Intent intent = new Intent(context, LetterDetailActivity.class);
        // The letter travels as a Serializable extra, which matches the getSerializableExtra call
        // in initData.
        intent.putExtra(LetterKey, letter);
        return intent;
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_letter_detail;
    }

    @Override
    protected LetterDetailPresenter createPresenter() {
        // This activity serves both as the view and as the Activity the presenter sends its
        // broadcast from.
        return new LetterDetailPresenter(this, this);
    }

    @Override
    public InternalLetterList.ListBean getLetter() {
        return letter;
    }

    @Override
    public TextView getTvContent() {
        return tvContent;
    }

    @Override
    public TextView getTvTime() {
        return tvTime;
    }

    @Override
    public TextView getTvTitle() {
        return tvTitle;
    }

    @Override
    protected void initData() {
        letter = (InternalLetterList.ListBean) getIntent().getSerializableExtra(LetterKey);

        // If the extra is missing, the user sees a message and the screen closes; the return keeps
        // the presenter from running.
        if (letter == null) {
            showErrorMsg(R.string.msg_none);
            finish();
            return;
        }

        mPresenter.subscribe();
    }

    @Override
    protected void initView() {

        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) findViewById(R.id.tv_time);
    }
}
