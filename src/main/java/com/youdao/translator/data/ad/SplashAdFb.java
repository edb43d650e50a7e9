/*
 * Collects splash ad feedback values and writes them out as a JSON string in toString.
 */
package com.youdao.translator.data.ad;

public class SplashAdFb {
	/**
	 * The setters ignore null and keep these empty-string defaults, so no field is ever null.
	 */
	private String entity = "";
	private String advType = "";
	private String memberid = "";
	private String strategy = "";
	private long imprTime[] = new long[1];

	public void setEntity(String entity) {
		if (entity != null) {
			this.entity = entity;
		}
	}

	public void setAdvType(String advType) {
		if (advType != null) {
			this.advType = advType;
		}
	}

	public void setMemberid(String memberid) {
		if (memberid != null) {
			this.memberid = memberid;
		}
	}

	public void setStrategy(String strategy) {
		if (strategy != null) {
			this.strategy = strategy;
		}
	}

	/**
	 * Copies only element 0, so imprTime must be non-null and non-empty.
	 */
	public void setImprTime(long[] imprTime) {
		this.imprTime[0] = imprTime[0];
	}

	@Override
	public String toString() {
		// Values go in without escaping. For example, an imprTime of {5} ends the string with
		// "imprTime":[5]}.
		return "{\"entity\":\"" + entity + "\"," + "\"advType\":\"" + advType
				+ "\"," + "\"memberid\":\"" + memberid + "\","
				+ "\"strategy\":\"" + strategy + "\"," + "\"imprTime\":["
				+ imprTime[0] + "]" + "}";
	}
}
