/*
 * Carries one referring doctor found by a referral lookup as six public string fields. For each
 * field it also holds a static property context, fetched once when the class loads, so other code
 * can reach that field through its context.
 */
package com.valraria.core.virtualmanager;

import java.io.Serializable;

import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/** One referring doctor found by a referral lookup. */
public class ReferralDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;

	/**
	 * Each context is looked up by the field's name as a string, so renaming a field means
	 * changing its string here as well.
	 */
	public static final IPropertyContext $id = BeanContainer.get().getContext(ReferralDTO.class).getProperty("id");
	public static final IPropertyContext $name = BeanContainer.get().getContext(ReferralDTO.class).getProperty("name");
	public static final IPropertyContext $address = BeanContainer.get().getContext(ReferralDTO.class).getProperty("address");
	public static final IPropertyContext $city = BeanContainer.get().getContext(ReferralDTO.class).getProperty("city");
	public static final IPropertyContext $state = BeanContainer.get().getContext(ReferralDTO.class).getProperty("state");
	public static final IPropertyContext $zip = BeanContainer.get().getContext(ReferralDTO.class).getProperty("zip");
}
