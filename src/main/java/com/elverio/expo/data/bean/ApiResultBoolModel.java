/*
 * Reply envelope whose Data is a boxed Boolean, which stays null when the JSON omits it.
 */
package com.elverio.expo.data.bean;

public class ApiResultBoolModel extends APIResultBase {


    public Boolean getData() {
        return this.Data;
    }

    public void setData(Boolean value) {
        this.Data = value;
    }

    public Boolean Data;

}
