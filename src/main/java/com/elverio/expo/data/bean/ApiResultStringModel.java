/*
 * Reply envelope whose Data is a String, null when the JSON omits it.
 */
package com.elverio.expo.data.bean;

public class ApiResultStringModel extends APIResultBase {


    public String getData() {
        return this.Data;
    }

    public void setData(String value) {
        this.Data = value;
    }

    public String Data;

}
