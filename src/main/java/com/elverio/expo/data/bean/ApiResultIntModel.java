/*
 * Reply envelope with a primitive int Data, which reads 0 when the JSON omits it.
 */
package com.elverio.expo.data.bean;

public class ApiResultIntModel extends APIResultBase {


    public int getData() {
        return this.Data;
    }

    public void setData(int value) {
        this.Data = value;
    }

    public int Data;

}
