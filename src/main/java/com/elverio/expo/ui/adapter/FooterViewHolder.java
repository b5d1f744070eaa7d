/*
 * Footer row shared by the paged list adapters. It shows a progress bar and prompt text for one of
 * four load states. bindItem sets the views from a status code, and hide lets an adapter remove
 * the row afterwards, for example when there is only one page.
 */
package com.elverio.expo.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.util.ScreenUtil;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public final static int STATUS_LOAD_MORE = 0;
    public final static int STATUS_LOAD_PULL_TO = 1;
    public final static int STATUS_LOAD_NONE = 2;
    public final static int STATUS_LOAD_END = 3;

    TextView tvLoadPromt;
    ProgressBar progress;

    private Context context;

    public FooterViewHolder(View view, Context context) {
        super(view);
        this.context = context;
        tvLoadPromt = (TextView) view.findViewById(R.id.tv_load_promt);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        // Fixes the row at the full parent width and at 40 dp, converted to pixels for the current
        // screen.
        view.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.instance(context).dip2px(40)));
    }

    public void bindItem(int status) {
        switch (status) {
            case STATUS_LOAD_MORE:
                progress.setVisibility(View.VISIBLE);
                tvLoadPromt.setText(R.string.footer_load_more);
                itemView.setVisibility(View.VISIBLE);
                break;

            case STATUS_LOAD_PULL_TO:
                progress.setVisibility(View.GONE);
                tvLoadPromt.setText(R.string.footer_load_pull_to);
                itemView.setVisibility(View.VISIBLE);
                break;

            // Unlike the first two cases, this leaves itemView's visibility unchanged, so a footer
            // hidden earlier stays hidden.
            case STATUS_LOAD_NONE:
                progress.setVisibility(View.GONE);
                tvLoadPromt.setText(R.string.footer_load_none);
                break;

            // Hides the whole row without touching the progress bar or text. A status outside
            // these four changes nothing.
            case STATUS_LOAD_END:
                itemView.setVisibility(View.GONE);
                break;
        }
    }

    public void hide(){
        itemView.setVisibility(View.GONE);
    }
}
