/*
 * Carries one patient's account data to the IVR page, which
 * StandaloneAppTaskPluginHelper.showIvrPage takes as its argument. Every field is final and is set
 * once by the constructor. The constructor checks nothing, so a null passes straight through to
 * its getter.
 */
package com.valraria.scanning.app.client.beans;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** What the IVR page shows of a patient's account. */
public class IvrInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _patientName;
	private final String _patientID;
	private final BigDecimal _accountBalance;
	private final String _company;
	private final String _division;
	private final String _statementID;
	private final Date _lastPaymentDate;
	private final BigDecimal _lastPaymentAmount;

	/**
	 * Stores each argument as given. The Date and BigDecimal values are kept as the same objects,
	 * so a caller that later changes the Date also changes what getLastPaymentDate returns.
	 */
	public IvrInfo(String patientName, String patientID, BigDecimal accountBalance, String company, String division,
			String statementID, Date lastPaymentDate, BigDecimal lastPaymentAmount) {
		_patientName = patientName;
		_patientID = patientID;
		_accountBalance = accountBalance;
		_company = company;
		_division = division;
		_statementID = statementID;
		_lastPaymentDate = lastPaymentDate;
		_lastPaymentAmount = lastPaymentAmount;
	}

	public String getPatientName() {
		return _patientName;
	}

	public String getPatientID() {
		return _patientID;
	}

	public BigDecimal getAccountBalance() {
		return _accountBalance;
	}

	public String getCompany() {
		return _company;
	}

	public String getDivision() {
		return _division;
	}

	public String getStatementID() {
		return _statementID;
	}

	public Date getLastPaymentDate() {
		return _lastPaymentDate;
	}

	public BigDecimal getLastPaymentAmount() {
		return _lastPaymentAmount;
	}
}
