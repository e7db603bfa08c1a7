/*
 * Plain name/type/value holder with all fields null until set; StationFilterAdpter shows each
 * entry's getName() as an option label.
 */
package com.dralavia.entity;

/**
 * 系统字典项（站点筛选条件）：type 为 "type"、"status" 或 "order"
 */
public class SystemDictEntity {
	private String name;
	private String type;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
