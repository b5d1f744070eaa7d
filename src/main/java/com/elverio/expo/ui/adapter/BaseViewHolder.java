/*
 * Lets adapters bind any article-style holder by position alone.
 */
package com.elverio.expo.ui.adapter;

public interface BaseViewHolder {
    void bindItem(int position);
}
