package com.valraria.corp.dto;

/** A procedure modifier code. */
public class CptModifier extends CptCode {

	private static final long serialVersionUID = 1L;
}
