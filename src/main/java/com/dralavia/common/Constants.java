/*
 * Two global flags, both starting true, that any class can read and reset.
 */
package com.dralavia.common;

/**
 * 列表是否需要刷新
 */
public class Constants {
	public static boolean isStationUpdate = true;
	public static boolean isDownUpdate = true;
}
