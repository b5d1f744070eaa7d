/*
 * One page of in-app letters from GetMyLetters, with the same paging counters as ArticleList and
 * the letters in List. Gson sets the private fields by name. Unlike ArticleList, the page object
 * is not Serializable, though each letter is.
 */
package com.elverio.expo.data.bean;

import java.io.Serializable;
import java.util.List;

public class InternalLetterList extends APIResultBase {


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
     * Copied from the server as sent; nothing here relates them to the size of List.
     */
    private int CurrentPageIndex;
    private int PageSize;
    private int TotalItemCount;
    private int TotalPageCount;
    /**
     * Null when the JSON has no List key. Callers must check for that before iterating.
     */
    private List<ListBean> List;

    /**
     * Serializable on its own, so a single letter can be serialized even though its page cannot.
     */
    public static class ListBean implements Serializable{

        /**
         * Codes compared with ReadStatus.
         */
        public static final int ReadStatus_UnRead= 0;
        public static final int ReadStatus_Readed= 1;

        private int Id;
        private String LetterContent;
        /**
         * Kept as unparsed text from the server.
         */
        private String PushTime;
        /**
         * An absent value reads 0, which matches ReadStatus_UnRead.
         */
        private int ReadStatus;
        /**
         * Plain int user ids as sent by the server; they are not related to UserApiModel's long Id
         * here.
         */
        private int ReceiveUserId;
        private int SendUserId;
        private String Title;

        public int getId() {
            return Id;
        }

        public String getLetterContent() {
            return LetterContent;
        }

        public String getPushTime() {
            return PushTime;
        }

        public int getReadStatus() {
            return ReadStatus;
        }

        public int getReceiveUserId() {
            return ReceiveUserId;
        }

        public int getSendUserId() {
            return SendUserId;
        }

        public String getTitle() {
            return Title;
        }

        public void setId(int value) {
            this.Id = value;
        }

        public void setLetterContent(String value) {
            this.LetterContent = value;
        }

        public void setPushTime(String value) {
            this.PushTime = value;
        }

        public void setReadStatus(int value) {
            this.ReadStatus = value;
        }

        public void setReceiveUserId(int value) {
            this.ReceiveUserId = value;
        }

        public void setSendUserId(int value) {
            this.SendUserId = value;
        }

        public void setTitle(String value) {
            this.Title = value;
        }
    }
}
