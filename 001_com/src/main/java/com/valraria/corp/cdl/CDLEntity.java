/*
 * Groups a company, a division and an optional location into one serializable value. It is filled
 * once by the constructor and only read back through the getters; RuleManager takes the company
 * from it.
 */
package com.valraria.corp.cdl;

import java.io.Serializable;

import com.valraria.corp.Company;
import com.valraria.corp.Division;
import com.valraria.corp.Location;

/** A company, division and location together; the location may be null. */
public class CDLEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Company _company;
	private final Division _division;
	private final Location _location;

	public CDLEntity(Company company, Division division, Location location) {
		_company = company;
		_division = division;
		_location = location;
	}

	public Company getCompany() {
		return _company;
	}

	public Division getDivision() {
		return _division;
	}

	public Location getLocation() {
		return _location;
	}
}
