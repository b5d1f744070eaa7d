/*
 * Turns a paged InternalLetterList into RecyclerView rows: one text card per letter, plus a footer
 * row at the end whose state comes from updateLoadStatus. Each card shows the title, push time and
 * an unread marker. Tapping a card opens LetterDetailActivity and, for an unread letter, marks the
 * bean read and redraws that row. The footer is hidden when the list has one page or fewer.
 */
package com.elverio.expo.ui.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.data.bean.InternalLetterList;
import com.elverio.expo.ui.LetterDetail.LetterDetailActivity;
import com.elverio.expo.util.ScreenUtil;

public class InternalLetterListAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TEXT = -2;
    private static final int TYPE_FOOTER = -3;

    private InternalLetterList internalLetterList;
    private Context context;
    /**
     * Footer state applied on every footer bind. It starts as pull-to-load.
     */
    private int status = FooterViewHolder.STATUS_LOAD_PULL_TO;


    public InternalLetterListAdpater(Context context, InternalLetterList internalLetterList) {
        this.context = context;
        this.internalLetterList = internalLetterList;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so an empty list still shows a single footer row.
        return internalLetterList.getList().size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer. With 5 letters, position 5 is the footer and
        // positions 0 to 4 are letters.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_TEXT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // LetterTextViewHolder implements BaseViewHolder and FooterViewHolder does not, so each
        // holder reaches the right branch.
        if (holder instanceof BaseViewHolder) {

            ((BaseViewHolder) holder).bindItem(position);

        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.bindItem(this.status);
            // Applied after bindItem, so a single-page list hides the footer whatever the status.
            if (internalLetterList.getTotalPageCount() <= 1) {
                footerHolder.hide();
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than TYPE_FOOTER gets a letter card, which matches getItemViewType
        // returning only these two types.
        if (viewType == TYPE_FOOTER) {
            View view = View.inflate(parent.getContext(), R.layout.common_view_footer, null);
            return new FooterViewHolder(view, context);
        } else {
            View view = View.inflate(parent.getContext(), R.layout.item_letter_text, null);
            return new LetterTextViewHolder(view);
        }
    }

    /**
     * Rebinds every row, so the footer, and any read markers changed since the last bind, are
     * redrawn.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }

    class LetterTextViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder {
        CardView cardView;
        TextView tvTitle;
        TextView tvTime;
        ImageView ivStatus;

        public LetterTextViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            ivStatus = (ImageView) view.findViewById(R.id.iv_status);

            // The card is widened to the screen width once, when the holder is created.
            ScreenUtil screenUtil = ScreenUtil.instance(context);
            int screen_width = screenUtil.getScreenWidth();
            cardView.setLayoutParams(new LinearLayout.LayoutParams(screen_width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void bindItem(int position) {
            InternalLetterList.ListBean bean = internalLetterList.getList().get(position);
            tvTitle.setText(bean.getTitle());
            tvTime.setText(bean.getPushTime());
            // ReadStatus_Readed hides the unread marker; any other value shows it.
            if (bean.getReadStatus() == InternalLetterList.ListBean.ReadStatus_Readed) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }

            // The listener is built from this bind's position and bean. The position is later
            // passed to notifyItemChanged, so it must match the row the bean was bound at.
            cardView.setOnClickListener(new InternalLetterClickListener(position, this, bean));
        }

        void onCardClick(InternalLetterList.ListBean bean, int position, View view) {
            context.startActivity(LetterDetailActivity.newIntent(context, bean));
            // Marks the letter read locally and redraws only this row so the marker
            // disappears; only a status of exactly ReadStatus_UnRead is changed.
            if (bean.getReadStatus() == InternalLetterList.ListBean.ReadStatus_UnRead) {
                bean.setReadStatus(InternalLetterList.ListBean.ReadStatus_Readed);
                notifyItemChanged(position);
            }
        }
    }
}
