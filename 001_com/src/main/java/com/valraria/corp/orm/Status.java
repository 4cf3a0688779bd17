package com.valraria.corp.orm;

/**
 * Status of a stored row. Pages are Active, original documents Hidden, and an image replaced by a
 * rescan is Superceded.
 */
public enum Status {
	Active, Hidden, Superceded
}
