/*
 * Reply to login and Register, carrying the user's Id, RealName, Email and HeadImg. Gson fills it
 * directly by field name. parse instead rebuilds one from a Gson LinkedTreeMap, the form Gson
 * produces when JSON is read without a target class.
 */
package com.elverio.expo.data.bean;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class UserApiModel extends APIResultBase implements Serializable {
    /**
     * Gson runs this no-arg constructor, so keys missing from the JSON keep 0 and empty strings
     * instead of null.
     */
    public UserApiModel ()
    {
        Id= 0;
        RealName= "";
        Email = "";
        HeadImg= "";
    }
    /**
     * All four keys must be present and non-null. Map.get returns null for a missing key, and the
     * following toString then throws NullPointerException. Only these four fields are copied, so
     * Code, CacheTimeOut and Msg keep their defaults.
     */
    public static UserApiModel parse( LinkedTreeMap userMap)
    {
        UserApiModel userApiModel= new UserApiModel ();
        // Gson maps hold JSON numbers as doubles, so "12.0" is parsed as a double and cut to 12.
        userApiModel.Id = (long)Double.parseDouble(userMap.get("Id").toString());
        userApiModel.RealName = userMap.get("RealName").toString();
        userApiModel.Email = userMap.get("Email").toString();
        userApiModel.HeadImg= userMap.get("HeadImg").toString();
        return userApiModel;
    }

    public String getEmail() {
        return Email;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public long getId() {
        return Id;
    }

    public String getRealName() {
        return RealName;
    }

    public void setEmail(String value) {
        this.Email = value;
    }

    public void setHeadImg(String value) {
        this.HeadImg = value;
    }

    public void setId(long value) {
        this.Id = value;
    }

    public void setRealName(String value) {
        this.RealName = value;
    }

    public long Id;
    public String RealName;
    public String Email;
    public String HeadImg;

}
