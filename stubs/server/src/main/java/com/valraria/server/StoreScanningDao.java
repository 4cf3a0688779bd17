// Stand-in for the application server: its data access, over an in-memory store seeded at start.
package com.valraria.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.valraria.core.virtualmanager.PatientDTO;
import com.valraria.core.virtualmanager.ReferralDTO;
import com.valraria.corp.CodingCharge;
import com.valraria.corp.Division;
import com.valraria.corp.PatientFile;
import com.valraria.corp.PatientFileTransaction;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.User;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.Property;
import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;
import net.model3.chrono.DateTime;
import net.model3.lang.ExceptionPropagator;

/**
 * Keeps one canonical object graph per batch (its patient files, images, charges, notes and
 * history) and one list of rows per bean class. What goes in is copied and linked to the stored
 * beans; what comes out is a deep copy, so callers never share the stored beans.
 */
public class StoreScanningDao implements ClientScanningDao {

	/** The user of the session the current call came from (set by the server for each call). */
	static final ThreadLocal<User> caller = new ThreadLocal<User>();

	final Map<String, String> settings = new HashMap<String, String>();
	final List<Map<String, String>> practiceGroups = new ArrayList<Map<String, String>>();
	final Map<Class<?>, List<Object>> _tables = new HashMap<Class<?>, List<Object>>();
	/** Values kept beside a seeded bean, like a user's password or a patient's division. */
	final Map<Object, Map<String, Object>> _meta = new IdentityHashMap<Object, Map<String, Object>>();
	final Map<Class<?>, Long> _controlNumbers = new HashMap<Class<?>, Long>();

	synchronized void seed(Object bean, Map<String, Object> meta) {
		table(bean.getClass()).add(bean);
		attach(bean, true);
		if (!meta.isEmpty()) {
			_meta.put(bean, meta);
		}
	}

	synchronized User authenticate(String loginName, String password) {
		for (Object user : table(User.class)) {
			if (((User) user).getLoginName().equals(loginName) && meta(user, "password").equals(password)) {
				return (User) user;
			}
		}
		return null;
	}

	private final long _startedAt = System.currentTimeMillis() / 1000;

	@Override
	public synchronized Long nextControlNumber(Class<?> entityClass) {
		// numbers start at this start's second, so a restart never hands out an id again (clients cache images by id)
		Long next = _controlNumbers.getOrDefault(entityClass, _startedAt) + 1;
		_controlNumbers.put(entityClass, next);
		return next;
	}

	@Override
	public synchronized void insert(Object bean) {
		Object row = copy(bean);
		relink(row);
		table(row.getClass()).add(row);
		attach(row, true);
	}

	/** Copies the single values of the bean into the stored one; lists are kept by inserts and deletes. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public synchronized void update(Object bean) {
		Object row = find(bean);
		if (row == null) {
			throw new IllegalArgumentException("not stored: " + bean);
		}
		Object incoming = copy(bean);
		relink(incoming);
		for (IPropertyContext ctx : properties(row.getClass())) {
			Object property = ctx.getProperty(row);
			if (property instanceof Property && !(property instanceof IndexedProperty) && ctx.getType() != RuleManager.class) {
				((Property) property).set(((RProperty<?>) ctx.getProperty(incoming)).get());
			}
		}
	}

	@Override
	public synchronized void delete(Object bean) {
		Object row = find(bean);
		if (row == null) {
			throw new IllegalArgumentException("not stored: " + bean);
		}
		attach(row, false);
		table(row.getClass()).remove(row);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> List<T> selectAll(Class<T> type) {
		return (List<T>) copy(new ArrayList<Object>(table(type)));
	}

	@Override
	public synchronized void finishScanBatch(Long batchId, boolean cancel, boolean newlyCreatedBatch, Date dateOfService,
			int expectedImageCount, int expectedVisitCount, User nextUser) {
		ScanBatch batch = batch(batchId);
		if (cancel) {
			// closing an existing batch without saving leaves it as it is
			if (newlyCreatedBatch) {
				cancel(batch);
			}
			return;
		}
		batch.dateOfService.set(dateOfService);
		batch.expectedImageCount.set(expectedImageCount);
		batch.expectedVisitCount.set(expectedVisitCount);
		// empty patient files still being scanned are not counted by the client: they go
		for (PatientFile patientFile : new ArrayList<PatientFile>(batch.getPatientFiles())) {
			if (patientFile.getAllImages().isEmpty() && patientFile.getStage().equals(Stage.ScanningInProgress.get())) {
				delete(patientFile);
			}
		}
		finishScanning(batch, batch.getRuleManager().getRuleSet().getPostScanningRule().getStage(), nextUser);
	}

	@Override
	public synchronized void updateStage(PatientFile patientFile, Stage stage, User user) {
		move(patientFile(patientFile.getId()), stage, user);
	}

	@Override
	public synchronized boolean practiceGroupExists(Long batchId, String doctorId, String locationId) {
		String companyId = batch(batchId).location.get().getCDLEntity().getCompany().getId();
		for (Map<String, String> group : practiceGroups) {
			if (group.get("company").equals(companyId) && group.get("doctor").equalsIgnoreCase(doctorId.trim())
					&& group.get("location").equalsIgnoreCase(locationId.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The patients of the division that have every word of the text in their number or names. */
	@Override
	public synchronized List<PatientDTO> patientLookup(Division division, String searchText) {
		List<Object> found = new ArrayList<Object>();
		for (Object row : table(PatientDTO.class)) {
			PatientDTO p = (PatientDTO) row;
			if (division.equals(meta(p, "division")) && matches(searchText, p.number, p.first, p.middle, p.last, p.chartNumber)) {
				found.add(p);
			}
		}
		return copy(found);
	}

	/** The referring doctors of the division that have every word of the text in their id, name or city. */
	@Override
	public synchronized List<ReferralDTO> referralLookup(Division division, String searchText) {
		List<Object> found = new ArrayList<Object>();
		for (Object row : table(ReferralDTO.class)) {
			ReferralDTO r = (ReferralDTO) row;
			if (division.equals(meta(r, "division")) && matches(searchText, r.id, r.name, r.city)) {
				found.add(r);
			}
		}
		return copy(found);
	}

	@Override
	public synchronized boolean useImageEncryption() {
		return Boolean.parseBoolean(settings.get("useImageEncryption"));
	}

	@Override
	public synchronized ScanBatch loadScanBatch(long batchId, long patientFileId) {
		if (patientFileId != 0) {
			PatientFile patientFile = patientFile(patientFileId);
			return patientFile == null ? null : copy(patientFile.getBatch());
		}
		return copy(batch(batchId));
	}

	@Override
	public synchronized void cancelScanBatch(ScanBatch scanBatch) {
		cancel(batch(scanBatch.getId()));
	}

	/** Moves the batch and its patient files still being scanned to the stage, given to the user. */
	@Override
	public synchronized void finishScanning(ScanBatch scanBatch, Stage nextStage, User coder) {
		ScanBatch batch = batch(scanBatch.getId());
		for (PatientFile patientFile : batch.getPatientFiles()) {
			if (patientFile.getStage().equals(Stage.ScanningInProgress.get())) {
				move(patientFile, nextStage, coder);
			}
		}
		batch.stage.set((Stage) find(nextStage));
	}

	/** A new patient file after the given one, at that stage, holding its pages from pageNumber on. */
	@Override
	public synchronized void splitPatientFile(PatientFile patientFile, int pageNumber, Stage stage) {
		PatientFile original = patientFile(patientFile.getId());
		PatientFile split = new PatientFile();
		split.id.set(nextControlNumber(PatientFile.class));
		split.batch.set(original.getBatch());
		table(PatientFile.class).add(split);
		attach(split, true);
		for (ScannedImage image : original.getAllImages()) {
			if (image.getPageNumber() != null && image.getPageNumber() >= pageNumber) {
				image.patientFileId.set(split.getId());
				image.setPageNumber(image.getPageNumber() - pageNumber + 1);
			}
		}
		move(split, stage, original.user.get());
	}

	/** The settings of the batch's company; the defaults when the company has none. */
	@Override
	public synchronized ScanBatchDTO getScanBatchDTO(Long batchId) {
		Object company = batch(batchId).location.get().getCDLEntity().getCompany();
		for (Object dto : table(ScanBatchDTO.class)) {
			if (company.equals(meta(dto, "company"))) {
				return copy(dto);
			}
		}
		return new ScanBatchDTO();
	}

	/** The server keeps no client session. */
	@Override
	public void resetSession() {
	}

	/** Whether the calling user may work at the location of the patient file's (or batch's) batch. */
	@Override
	public synchronized Boolean validateUserToObject(Class<?> type, Long id) {
		ScanBatch batch;
		if (type == PatientFile.class) {
			PatientFile patientFile = patientFile(id);
			batch = patientFile == null ? null : patientFile.getBatch();
		}
		else {
			batch = batch(id);
		}
		if (batch == null) {
			return null;
		}
		User user = caller.get();
		return user != null && user.allowedLocations.get().contains(batch.location.get());
	}

	void cancel(ScanBatch batch) {
		for (PatientFile patientFile : batch.getPatientFiles()) {
			move(patientFile, Stage.Canceled.get(), patientFile.user.get());
		}
		batch.stage.set((Stage) find(Stage.Canceled.get()));
	}

	/** Sets the file's stage and user and records the change in its history. */
	void move(PatientFile patientFile, Stage stage, User user) {
		stage = (Stage) find(stage);
		user = (User) find(user);
		patientFile.stage.set(stage);
		patientFile.user.set(user);
		PatientFileTransaction transaction = new PatientFileTransaction();
		transaction.patientFileId.set(patientFile.getId());
		transaction.creationTimestamp.set(new DateTime());
		transaction.creationUser.set((User) find(caller.get()));
		transaction.stage.set(stage);
		if (stage.equals(Stage.ReworkOut.get())) {
			transaction.reworker.set(user);
		}
		else if (stage.equals(Stage.CodingQueue.get())) {
			transaction.coder.set(user);
		}
		else if (stage.equals(Stage.DataEntryQueue.get())) {
			transaction.dataEntryUser.set(user);
		}
		table(PatientFileTransaction.class).add(transaction);
		attach(transaction, true);
	}

	ScanBatch batch(Long id) {
		for (Object batch : table(ScanBatch.class)) {
			if (((ScanBatch) batch).getId().equals(id)) {
				return (ScanBatch) batch;
			}
		}
		return null;
	}

	PatientFile patientFile(Long id) {
		for (Object patientFile : table(PatientFile.class)) {
			if (((PatientFile) patientFile).getId().equals(id)) {
				return (PatientFile) patientFile;
			}
		}
		return null;
	}

	static boolean matches(String searchText, String... values) {
		for (String word : searchText.trim().toLowerCase().split("\\s+")) {
			boolean found = false;
			for (String value : values) {
				found |= value != null && value.toLowerCase().contains(word);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	Object meta(Object bean, String key) {
		Map<String, Object> meta = _meta.get(bean);
		return meta == null ? null : meta.get(key);
	}

	List<Object> table(Class<?> cls) {
		return _tables.computeIfAbsent(cls, c -> new ArrayList<Object>());
	}

	static List<IPropertyContext> properties(Class<?> cls) {
		return BeanContainer.get().getContext(cls).getProperties();
	}

	/** The stored bean that is the same row as the given one; null when none is. */
	Object find(Object bean) {
		if (bean == null || !_tables.containsKey(bean.getClass())) {
			return null;
		}
		for (Object row : table(bean.getClass())) {
			if (sameRow(row, bean)) {
				return row;
			}
		}
		return null;
	}

	/** By the class's equals; a charge by patient file and sequence; else by the id property. */
	static boolean sameRow(Object row, Object bean) {
		try {
			if (row instanceof CodingCharge) {
				CodingCharge a = (CodingCharge) row, b = (CodingCharge) bean;
				return Objects.equals(a.patientFileId.get(), b.patientFileId.get()) && Objects.equals(a.sequence.get(), b.sequence.get());
			}
			if (row.getClass().getMethod("equals", Object.class).getDeclaringClass() != Object.class) {
				return row.equals(bean);
			}
			for (IPropertyContext ctx : properties(row.getClass())) {
				if (ctx.getName().equals("id")) {
					return Objects.equals(((RProperty<?>) ctx.getProperty(row)).get(), ((RProperty<?>) ctx.getProperty(bean)).get());
				}
			}
			return row == bean;
		}
		catch (NoSuchMethodException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	/** Points the bean's references (single and in lists) at the stored beans they name. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void relink(Object bean) {
		for (IPropertyContext ctx : properties(bean.getClass())) {
			Object property = ctx.getProperty(bean);
			if (property instanceof IndexedProperty) {
				List<Object> list = ((IndexedProperty) property).get();
				for (int i = 0; i < list.size(); i++) {
					Object stored = find(list.get(i));
					if (stored != null) {
						list.set(i, stored);
					}
				}
			}
			else if (property instanceof Property) {
				Object stored = find(((Property) property).get());
				if (stored != null) {
					((Property) property).set(stored);
				}
			}
		}
	}

	/**
	 * Adds the row to (or removes it from) the lists of its parents that hold its class: the beans
	 * it refers to, and the patient file of its patientFileId.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void attach(Object row, boolean add) {
		List<Object> parents = new ArrayList<Object>();
		for (IPropertyContext ctx : properties(row.getClass())) {
			Object value = ((RProperty<?>) ctx.getProperty(row)).get();
			if (ctx.getName().equals("patientFileId") && value != null) {
				value = patientFile((Long) value);
			}
			if (value != null && _tables.containsKey(value.getClass())) {
				parents.add(value);
			}
		}
		for (Object parent : parents) {
			for (IPropertyContext ctx : properties(parent.getClass())) {
				Object property = ctx.getProperty(parent);
				if (property instanceof IndexedProperty && ctx.getType() == row.getClass()) {
					List<Object> list = ((IndexedProperty) property).get();
					list.remove(row);
					if (add) {
						list.add(row);
					}
				}
			}
		}
	}

	/** A deep copy, made by serialization. */
	@SuppressWarnings("unchecked")
	static <T> T copy(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
