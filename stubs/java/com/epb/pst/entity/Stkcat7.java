/*
 * Stand-in for the entity Stkcat7 of the scale maker's persistence library, which can't be had:
 * one row of STKCAT7, whose fields LocalPersistence fills from the columns of the same name.
 */
package com.epb.pst.entity;

public class Stkcat7 {

	private String cat7Id;
	private String name;
	private String remark;

	public String getCat7Id() {
		return cat7Id;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}
}
