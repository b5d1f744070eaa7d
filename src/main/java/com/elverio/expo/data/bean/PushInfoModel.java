/*
 * Reply describing one push message, fetched by GetPushInfo for a mobile code. Its fields are
 * public and also have plain accessors. Gson fills the fields by name, ids are longs, and times
 * stay as unparsed strings.
 */
package com.elverio.expo.data.bean;

public class PushInfoModel extends APIResultBase {

    public long getCorrelativeId() {
        return CorrelativeId;
    }

    public String getCreatetime() {
        return Createtime;
    }

    public long getId() {
        return Id;
    }

    public String getInfo() {
        return Info;
    }

    public long getPushUserId() {
        return PushUserId;
    }

    public int getStatus() {
        return Status;
    }

    public String getTitle() {
        return Title;
    }

    public int getType() {
        return Type;
    }

    public void setCorrelativeId(long value) {
        this.CorrelativeId = value;
    }

    public void setCreatetime(String value) {
        this.Createtime = value;
    }

    public void setId(long value) {
        this.Id = value;
    }

    public void setInfo(String value) {
        this.Info = value;
    }

    public void setPushUserId(long value) {
        this.PushUserId = value;
    }

    public void setStatus(int value) {
        this.Status = value;
    }

    public void setTitle(String value) {
        this.Title = value;
    }

    public void setType(int value) {
        this.Type = value;
    }

    /**
     * A missing JSON value leaves 0 in Id, CorrelativeId, PushUserId, Type and Status, false in
     * IsLoginAnother, and null in the strings.
     */
    public long Id;
	/// <summary>
	/// 标题
	/// </summary>
	public String Title;
	/// <summary>
	/// 内容
	/// </summary>
	public String Info;
	/// <summary>
	/// 相关消息(系统类消息就不用管)
	/// </summary>
	public long CorrelativeId;
	/// <summary>
	/// 推送时间
	/// </summary>
	public String Createtime;
	/// <summary>
	/// 类型 
	/// </summary>
	public int Type;
	/// <summary>
	/// 是不是登录异常
	/// </summary>
	public boolean IsLoginAnother;
	/// <summary>
	/// 推送人
	/// </summary>
	public long PushUserId;
	/// <summary>
	/// 状态
	/// </summary>
	public int Status;

    /**
     * Gson maps the JSON key IsLoginAnother straight to the field; these accessors are not
     * involved.
     */
    public boolean isLoginAnother() {
        return IsLoginAnother;
    }

    /**
     * The setter name drops the Is prefix that the field and JSON key carry.
     */
    public void setLoginAnother(boolean value) {
        this.IsLoginAnother = value;
    }

}
