/*
 * Plain holder of one user's profile strings, with no validation or logic; every field is null
 * until its setter runs.
 */
package com.dralavia.user;

/**
 * 用户资料
 */
public class UserInfo {
	private String logid;// 用户编号
	private String name;// 姓名
	private String phone;// 手机号
	private String email;// 邮箱
	private String addr;// 联系地址
	private String certno;// 证件号码
	private String qq;// QQ

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getCertno() {
		return certno;
	}

	public void setCertno(String certno) {
		this.certno = certno;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
