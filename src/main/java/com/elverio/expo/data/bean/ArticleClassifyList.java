/*
 * Reply listing article categories, each an Id and a Name. Gson fills the private fields directly
 * by those names.
 */
package com.elverio.expo.data.bean;

import java.util.List;

public class ArticleClassifyList extends APIResultBase {


    public List<ListBean> getList() {
        return List;
    }

    public void setList(List<ListBean> list) {
        List = list;
    }

    /**
     * Inside this class, List in an expression means this field, while in type positions it still
     * means java.util.List.
     */
    private List<ListBean> List;

    /**
     * Its int Id is the value passed as classifyId to getArticleList.
     */
    public static class ListBean {

        private int Id;
        private String Name;

        public int getId() {
            return Id;
        }

        public String getName() {
            return Name;
        }

        public void setId(int value) {
            this.Id = value;
        }

        public void setName(String value) {
            this.Name = value;
        }


    }
}
