/*
 * One page of articles, returned by GetCollectList and getArticleList: the server's paging
 * counters plus the items in List. Gson writes the private fields directly by name and does not go
 * through the setters. Both the page and its items implement Serializable, so a whole page can go
 * through Java serialization.
 */
package com.elverio.expo.data.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes only this class's fields. Code, CacheTimeOut and Msg from the
 * non-serializable base come back as 0, 0 and null, because the base's no-arg constructor runs
 * instead.
 */
public class ArticleList extends APIResultBase implements Serializable {


    public int getCurrentPageIndex() {
        return CurrentPageIndex;
    }

    public List<ListBean> getList() {
        return List;
    }

    public int getPageSize() {
        return PageSize;
    }

    public int getTotalItemCount() {
        return TotalItemCount;
    }

    public int getTotalPageCount() {
        return TotalPageCount;
    }

    public void setCurrentPageIndex(int value) {
        this.CurrentPageIndex = value;
    }

    public void setList(List<ListBean> list) {
        this.List = list;
    }

    public void setPageSize(int value) {
        this.PageSize = value;
    }

    public void setTotalItemCount(int value) {
        this.TotalItemCount = value;
    }

    public void setTotalPageCount(int value) {
        this.TotalPageCount = value;
    }

    /**
     * Counters are copied from the server as sent; nothing here checks them against the size of
     * List.
     */
    private int CurrentPageIndex;
    private int PageSize;
    private int TotalItemCount;
    private int TotalPageCount;
    /**
     * Stays null when the JSON has no List key. Otherwise Gson fills it with an ArrayList, which
     * serializes together with the page.
     */
    private List<ListBean> List;

    /**
     * One article row. It is Serializable on its own, so a single row can be serialized without
     * its page.
     */
    public static class ListBean implements Serializable {


        /**
         * Int codes whose names pair with the Target field. The class itself never checks Target
         * against them.
         */
        public static final int Target_ThisPage =0;
        public static final int Target_SourcePage= 1;

        /**
         * Int codes whose names pair with the Flags field. An absent Flags value reads 0, the same
         * as Flags_None.
         */
        public static final int Flags_None= 0;
        public static final int Flags_Recommend= 1;
        public static final int Flags_Top= 2;


        private String ClassifyName;
        private String DetailPic;
        /**
         * False when the JSON omits it, and read through isHasCollect().
         */
        private boolean HasCollect;
        private int Id;
        private String Pic;
        /**
         * Kept as the server's text; nothing here parses it as a date.
         */
        private String PublicTime;
        private String ShareUrl;
        private String SourceLink;
        private int Target;
        private String Title;
        private String Url;
        private int Flags;

        public String getClassifyName() {
            return ClassifyName;
        }

        public String getDetailPic() {
            return DetailPic;
        }

        public int getFlags() {
            return Flags;
        }

        public int getId() {
            return Id;
        }

        public String getPic() {
            return Pic;
        }

        public String getPublicTime() {
            return PublicTime;
        }

        public String getShareUrl() {
            return ShareUrl;
        }

        public String getSourceLink() {
            return SourceLink;
        }

        public int getTarget() {
            return Target;
        }

        public String getTitle() {
            return Title;
        }

        public String getUrl() {
            return Url;
        }

        public boolean isHasCollect() {
            return HasCollect;
        }

        public void setClassifyName(String value) {
            this.ClassifyName = value;
        }

        public void setDetailPic(String value) {
            this.DetailPic = value;
        }

        public void setFlags(int value) {
            this.Flags = value;
        }

        public void setHasCollect(boolean value) {
            this.HasCollect = value;
        }

        public void setId(int value) {
            this.Id = value;
        }

        public void setPic(String value) {
            this.Pic = value;
        }

        public void setPublicTime(String value) {
            this.PublicTime = value;
        }

        public void setShareUrl(String value) {
            this.ShareUrl = value;
        }

        public void setSourceLink(String value) {
            this.SourceLink = value;
        }

        public void setTarget(int value) {
            this.Target = value;
        }

        public void setTitle(String value) {
            this.Title = value;
        }

        public void setUrl(String value) {
            this.Url = value;
        }
    }
}
