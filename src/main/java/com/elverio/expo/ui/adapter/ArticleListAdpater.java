/*
 * Turns a paged ArticleList into RecyclerView rows: each article becomes one of three card
 * layouts, and one extra footer row at the end shows the loading state. getItemViewType picks the
 * layout from the article's picture and flags, and onCreateViewHolder inflates the matching
 * holder. onBindViewHolder then hands article rows to their holder's bindItem and the footer to
 * FooterViewHolder, using the status last set by updateLoadStatus. Every article card is stretched
 * to the screen width and opens ArticleDetailActivity when tapped.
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
import com.elverio.expo.data.bean.ArticleList;
import com.elverio.expo.ui.ArticleDetail.ArticleDetailActivity;
import com.elverio.expo.util.GlideRoundTransform;
import com.elverio.expo.util.ScreenUtil;
import com.elverio.expo.util.StringUtils;
import com.bumptech.glide.Glide;

public class ArticleListAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types are negative constants. onCreateViewHolder treats any type other than image,
     * text or top as the footer.
     */
    private static final int TYPE_IMAGE = -1;
    private static final int TYPE_TEXT = -2;
    private static final int TYPE_FOOTER = -3;
    private static final int TYPE_TOP = -4;

    private ArticleList articleList;
    private Context context;
    /**
     * Footer state used by every footer bind. It starts as pull-to-load and changes only through
     * updateLoadStatus.
     */
    private int status = FooterViewHolder.STATUS_LOAD_PULL_TO;

    public ArticleListAdpater(Context context, ArticleList articleList) {
        this.context = context;
        this.articleList = articleList;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer. For example, 3 articles give 4 rows, and an empty list
        // still gives 1 row, which is the footer alone.
        return articleList.getList().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer. With 3 articles, position 3 gives 3 + 1 == 4, the item
        // count, so it returns TYPE_FOOTER, while positions 0 to 2 read their article.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            ArticleList.ListBean bean = articleList.getList().get(position);
            // Without a picture the row is always plain text, even when flags is Flags_Top; the top
            // layout is used only for pictured rows with Flags_Top.
            if (StringUtils.isNullOrEmpty(bean.getPic())) {
                return TYPE_TEXT;
            } else {
                if (bean.getFlags() == ArticleList.ListBean.Flags_Top) {
                    return TYPE_TOP;
                } else {
                    return TYPE_IMAGE;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The three article holders implement BaseViewHolder and FooterViewHolder does not, so the
        // footer always falls to the second branch.
        if (holder instanceof BaseViewHolder) {

            ((BaseViewHolder) holder).bindItem(position);

        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.bindItem(this.status);
            // This runs after bindItem, so with one page or fewer the footer is hidden whatever
            // status bindItem just applied.
            if (articleList.getTotalPageCount() <= 1) {
                footerHolder.hide();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_IMAGE) {
            View view = View.inflate(parent.getContext(), R.layout.item_article_img, null);
            return new ArticleImageViewHolder(view);
        } else if (viewType == TYPE_TEXT) {
            View view = View.inflate(parent.getContext(), R.layout.item_article_text, null);
            return new ArticleTextViewHolder(view);
        } else if (viewType == TYPE_TOP) {
            View view = View.inflate(parent.getContext(), R.layout.item_article_top, null);
            return new ArticleTopViewHolder(view);
        } else {
            View view = View.inflate(parent.getContext(), R.layout.common_view_footer, null);
            return new FooterViewHolder(view, context);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, not just the footer, so each status change redraws
     * the whole list.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }


    /**
     * Card for an article without a picture, showing its title, classify name and publish time.
     */
    class ArticleTextViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder {
        CardView cardView;
        TextView tvTitle;
        TextView tvClassify;
        TextView tvTime;

        public ArticleTextViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_article);
            tvTitle = (TextView) view.findViewById(R.id.tv_article_title);
            tvClassify = (TextView) view.findViewById(R.id.tv_article_classify);
            tvTime = (TextView) view.findViewById(R.id.tv_article_time);

            // The card width is set once, when the holder is created, and is reused each time the
            // holder is recycled.
            ScreenUtil screenUtil = ScreenUtil.instance(context);
            int screen_width = screenUtil.getScreenWidth();
            cardView.setLayoutParams(new LinearLayout.LayoutParams(screen_width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void bindItem(int position) {
            ArticleList.ListBean bean = articleList.getList().get(position);
            tvTitle.setText(bean.getTitle());
            tvClassify.setText(bean.getClassifyName());
            tvTime.setText(bean.getPublicTime());

            // Each bind replaces the listener with one built from this holder and the current
            // bean, so a recycled card does not keep the article it showed before.
            cardView.setOnClickListener(new ArticleTextClickListener(this, bean));
        }

        void onCardClick(ArticleList.ListBean bean, View view) {
            context.startActivity(ArticleDetailActivity.newIntent(context, bean));
        }
    }


    /**
     * Card for a pictured article that is not Flags_Top. It shows the same texts as the text card
     * plus the picture.
     */
    class ArticleImageViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder {
        CardView cardView;
        TextView tvTitle;
        ImageView ivArticle;
        TextView tvClassify;
        TextView tvTime;

        public ArticleImageViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_article);
            tvTitle = (TextView) view.findViewById(R.id.tv_article_title);
            ivArticle = (ImageView) view.findViewById(R.id.iv_article_img);
            tvClassify = (TextView) view.findViewById(R.id.tv_article_classify);
            tvTime = (TextView) view.findViewById(R.id.tv_article_time);

            ScreenUtil screenUtil = ScreenUtil.instance(context);
            int screen_width = screenUtil.getScreenWidth();
            cardView.setLayoutParams(new LinearLayout.LayoutParams(screen_width, ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        @Override
        public void bindItem(int position) {
            ArticleList.ListBean bean = articleList.getList().get(position);
            tvTitle.setText(bean.getTitle());
            tvClassify.setText(bean.getClassifyName());
            tvTime.setText(bean.getPublicTime());
            // Glide loads the picture into ivArticle and applies GlideRoundTransform to it.
            Glide.with(context).load(bean.getPic()).transform(new GlideRoundTransform(context, 5)).into(ivArticle);

            cardView.setOnClickListener(new ArticleImageClickListener(this, bean));
        }

        void onCardClick(ArticleList.ListBean bean, View view) {
            context.startActivity(ArticleDetailActivity.newIntent(context, bean));
        }
    }


    /**
     * Card for pictured Flags_Top articles. It shows only the title and picture, with no classify
     * name or time.
     */
    class ArticleTopViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder {
        private CardView cardView;
        private TextView tvTitle;
        private ImageView ivArticle;

        public ArticleTopViewHolder(View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.card_article);
            tvTitle = (TextView) view.findViewById(R.id.tv_article_title);
            ivArticle = (ImageView) view.findViewById(R.id.iv_article_img);

            ScreenUtil screenUtil = ScreenUtil.instance(context);
            int screen_width = screenUtil.getScreenWidth();
            cardView.setLayoutParams(new LinearLayout.LayoutParams(screen_width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }


        @Override
        public void bindItem(int position) {
            ArticleList.ListBean bean = articleList.getList().get(position);
            tvTitle.setText(bean.getTitle());
            // getItemViewType gives TYPE_TOP only when the picture is non-empty, so for rows this
            // adapter creates, the load always runs.
            if (!StringUtils.isNullOrEmpty(bean.getPic())) {
                Glide.with(context).load(bean.getPic()).transform(new GlideRoundTransform(context, 5)).into(ivArticle);
            }
            cardView.setOnClickListener(new ArticleTopClickListener(this, bean));
        }

        void onCardClick(ArticleList.ListBean bean, View view) {
            context.startActivity(ArticleDetailActivity.newIntent(context, bean));
        }
    }

}
