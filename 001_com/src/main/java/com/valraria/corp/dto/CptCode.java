package com.valraria.corp.dto;

import java.io.Serializable;

/** A code of a company's code tables with its description. */
public abstract class CptCode implements Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/** Whether this is that code; the stored and the given code may be padded with spaces. */
	boolean hasCode(String code) {
		return this.code.trim().equals(code.trim());
	}
}
