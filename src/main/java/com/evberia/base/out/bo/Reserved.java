/*
 * Serializable bean holding a reserved id and value as two independent strings with plain
 * accessors; toString prints both, showing null for unset fields.
 */
package com.evberia.base.out.bo;

import java.io.Serializable;

/**
 * 预留字段
 *
 */
public class Reserved implements Serializable{
	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6575213236817281277L;
	private String reservedValue;
	private String reservedId;
	public String getReservedValue() {
		return reservedValue;
	}
	public void setReservedValue(String reservedValue) {
		this.reservedValue = reservedValue;
	}
	public String getReservedId() {
		return reservedId;
	}
	public void setReservedId(String reservedId) {
		this.reservedId = reservedId;
	}
	@Override
	public String toString() {
		return "Reserved [reservedValue=" + reservedValue + ", reservedId="
				+ reservedId + "]";
	}
}
