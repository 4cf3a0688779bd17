package com.valraria.corp;

import java.io.Serializable;

import com.valraria.scanning.dao.ScanningDao;

/**
 * Common superclass of the persisted beans. Persistence goes through the DAO, which on the client
 * sends the bean to the server.
 */
public abstract class BaseBusinessBean<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public void insert() {
		ScanningDao.Impl.get().insert(this);
	}

	public void update() {
		ScanningDao.Impl.get().update(this);
	}
}
