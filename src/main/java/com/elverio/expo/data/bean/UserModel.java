/*
 * Reply to GetUserInfo with the user's Email, HeadImg and RealName as public fields that Gson
 * fills by name. Unlike UserApiModel it has no Id and no constructor defaults, so absent keys stay
 * null.
 */
package com.elverio.expo.data.bean;

public class UserModel extends APIResultBase {

    public String getEmail() {
        return Email;
    }

    public String getHeadImg() {
        return HeadImg;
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

    public void setRealName(String value) {
        this.RealName = value;
    }

    public String Email;
    public String HeadImg;
    public String RealName;
}
