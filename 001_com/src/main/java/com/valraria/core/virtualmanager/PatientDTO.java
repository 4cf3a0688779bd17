/*
 * A serializable holder of a patient's fields as public strings, paired with static property
 * contexts that the BeanContainer gives for each field by name.
 */
package com.valraria.core.virtualmanager;

import java.io.Serializable;

import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/** One patient found by a patient lookup. */
public class PatientDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is plain text, including the birth date, so no format is checked here.
	 */
	public String number;
	public String first;
	public String middle;
	public String last;
	public String ssn;
	public String chartNumber;
	public String birthDate;
	public String homePhone;

	/**
	 * Each context is looked up once, when the class loads, by the name of its field, so renaming
	 * a field means changing its string too. Being static, the contexts are not serialized with
	 * the patient.
	 */
	public static final IPropertyContext $number = BeanContainer.get().getContext(PatientDTO.class).getProperty("number");
	public static final IPropertyContext $first = BeanContainer.get().getContext(PatientDTO.class).getProperty("first");
	public static final IPropertyContext $middle = BeanContainer.get().getContext(PatientDTO.class).getProperty("middle");
	public static final IPropertyContext $last = BeanContainer.get().getContext(PatientDTO.class).getProperty("last");
	public static final IPropertyContext $ssn = BeanContainer.get().getContext(PatientDTO.class).getProperty("ssn");
	public static final IPropertyContext $chartNumber = BeanContainer.get().getContext(PatientDTO.class).getProperty("chartNumber");
	public static final IPropertyContext $birthDate = BeanContainer.get().getContext(PatientDTO.class).getProperty("birthDate");
	public static final IPropertyContext $homePhone = BeanContainer.get().getContext(PatientDTO.class).getProperty("homePhone");
}
