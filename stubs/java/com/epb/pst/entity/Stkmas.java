/*
 * Stand-in for the entity Stkmas of the scale maker's persistence library, which can't be had:
 * one row of STKMAS, whose fields LocalPersistence fills from the columns of the same name.
 */
package com.epb.pst.entity;

public class Stkmas {

	private Character weighingFlg;
	private Integer warrantyDuration;
	private String cat7Id;

	public Character getWeighingFlg() {
		return weighingFlg;
	}

	public Integer getWarrantyDuration() {
		return warrantyDuration;
	}

	public String getCat7Id() {
		return cat7Id;
	}
}
