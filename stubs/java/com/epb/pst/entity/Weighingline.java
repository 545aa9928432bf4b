/*
 * Stand-in for the entity Weighingline of the scale maker's persistence library, which can't be had:
 * one row of WEIGHINGLINE, whose fields LocalPersistence fills from the columns of the same name.
 */
package com.epb.pst.entity;

import java.math.BigDecimal;

public class Weighingline {

	private String stkId;
	private String uomId;
	private String lineRef;
	private String pluId;
	private BigDecimal netPrice;
	private String name;

	public String getStkId() {
		return stkId;
	}

	public String getUomId() {
		return uomId;
	}

	public String getLineRef() {
		return lineRef;
	}

	public String getPluId() {
		return pluId;
	}

	public BigDecimal getNetPrice() {
		return netPrice;
	}

	public String getName() {
		return name;
	}
}
