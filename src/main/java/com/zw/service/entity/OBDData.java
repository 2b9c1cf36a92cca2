/*
 * Carries one OBD data report: a list of instruction-id and value pairs, a stream count, and flags
 * for important and abnormal data. It is a plain serializable holder with no logic, and nothing
 * ties streamSum to the list's actual size.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.util.List;

/**
 * obd数据实体
 */
public class OBDData implements Serializable {

	private static final long serialVersionUID = 3637391275542527026L;

	/**
	 * Serializable because its instances sit in streamList, which is written along with the outer
	 * object. Being package-private, the type cannot be named outside this package.
	 */
	static class OBDValues implements Serializable {
		//指令id
		private int id;
		//值
		private String value;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}
	//是否有重要数据:0|否,1|是
	private Integer important;
	//数据流列表
	private List<OBDValues> streamList;
	//流总数 
	private Integer streamSum;
	//异常数据:0|否,1|是
	private Integer unusual;
	
	public Integer getImportant() {
		return important;
	}
	public void setImportant(Integer important) {
		this.important = important;
	}
	public List<OBDValues> getStreamList() {
		return streamList;
	}
	public void setStreamList(List<OBDValues> streamList) {
		this.streamList = streamList;
	}
	public Integer getStreamSum() {
		return streamSum;
	}
	public void setStreamSum(Integer streamSum) {
		this.streamSum = streamSum;
	}
	public Integer getUnusual() {
		return unusual;
	}
	public void setUnusual(Integer unusual) {
		this.unusual = unusual;
	}
	
}
