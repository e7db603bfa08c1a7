/*
 * Plain holder with public fields and no logic: the booleans start false and the strings null.
 */
package com.dralavia;

/**
 * WebHepler 的请求结果
 */
public class WebHelperResponse {
	public boolean IsOk;
	public boolean IsError;
	public String ResponseText;
	public String ErrMsg;
}
