/*
 * Common envelope of every API reply: a status Code to compare with the Code_ constants, plus
 * CacheTimeOut and Msg.
 */
package com.elverio.expo.data.bean;

public class APIResultBase {
    public static final int  Code_OK= 0;
    public static final int  Code_Failed= 1;
    public static final int  Code_NotFound= 2;
    public static final int  Code_NoAuth= 3;


    public int Code;
    public int CacheTimeOut;
    public String Msg;
}
