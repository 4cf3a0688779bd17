package com.valraria.corp;

import java.util.Objects;

import com.valraria.corp.dto.CompanyCPTCodes;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** A client company; its divisions hold the locations and doctors. Equal by id. */
public class Company extends BaseBusinessBean<Company> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> name = new ObservableProperty<String>(this);

	public String getId() {
		return id.get();
	}

	/** The company's code tables for charge entry; null when the store has none for it. */
	public CompanyCPTCodes getCPTCodes() {
		for (CompanyCPTCodes codes : ScanningDao.Impl.get().selectAll(CompanyCPTCodes.class)) {
			if (getId().equals(codes.getCompanyCode())) {
				return codes;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Company && Objects.equals(getId(), ((Company) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return getId() + " - " + name.get();
	}
}
