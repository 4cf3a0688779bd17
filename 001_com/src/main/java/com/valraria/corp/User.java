package com.valraria.corp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.valraria.corp.rules.UserRole;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * A user of the system: login, the companies, divisions, locations and batch types the user may
 * work with, and the roles that decide what the user may do. Equal by id.
 */
public class User extends BaseBusinessBean<User> {

	private static final long serialVersionUID = 1L;

	/** Describes the properties (columns, sort keys); not a real user. */
	public static final User Meta = new User();

	public final Property<Long> id = new ObservableProperty<Long>(this);
	public final Property<String> loginName = new ObservableProperty<String>(this);
	/** The user's full name, shown in lists. */
	public final Property<String> description = new ObservableProperty<String>(this);
	public final IndexedProperty<Company> allowedCompanies = new IndexedProperty<Company>(this);
	public final IndexedProperty<Division> allowedDivisions = new IndexedProperty<Division>(this);
	public final IndexedProperty<Location> allowedLocations = new IndexedProperty<Location>(this);
	public final IndexedProperty<BatchType> batchTypes = new IndexedProperty<BatchType>(this);
	public final IndexedProperty<BusinessEntity> businessEntities = new IndexedProperty<BusinessEntity>(this);
	public final IndexedProperty<UserRole> roles = new IndexedProperty<UserRole>(this);

	public static List<User> selectAll() {
		return ScanningDao.Impl.get().selectAll(User.class);
	}

	public Long getId() {
		return id.get();
	}

	public String getLoginName() {
		return loginName.get();
	}

	public Iterable<BusinessEntity> getBusinessEntities() {
		return businessEntities.get();
	}

	/** The allowed divisions of that company. */
	public List<Division> getAuthorizedDivisions(Company company) {
		List<Division> divisions = new ArrayList<Division>();
		for (Division division : allowedDivisions) {
			if (division.company.get().equals(company)) {
				divisions.add(division);
			}
		}
		return divisions;
	}

	/** The allowed locations of that division. */
	public List<Location> getAuthorizedLocations(Division division) {
		List<Location> locations = new ArrayList<Location>();
		for (Location location : allowedLocations) {
			if (location.division.get().equals(division)) {
				locations.add(location);
			}
		}
		return locations;
	}

	public boolean isCoder() {
		return hasRole(UserRole.CODER);
	}

	/** Only managers may cancel a patient file. */
	public boolean isManager() {
		return hasRole(UserRole.MANAGER);
	}

	/** Only data entry users may complete data entry. */
	public boolean canDoDataEntry() {
		return hasRole(UserRole.DATA_ENTRY);
	}

	/** Coders and data entry users may enter charges. */
	public boolean canEnterCharges() {
		return isCoder() || canDoDataEntry();
	}

	private boolean hasRole(String roleId) {
		for (UserRole role : roles) {
			if (roleId.equals(role.id.get())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof User && Objects.equals(getId(), ((User) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return description.get() != null ? description.get() : getLoginName();
	}
}
