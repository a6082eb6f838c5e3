/*
 * Streams query results as maps in two phases. The constructor runs a paged id query, with an
 * optional total count. read then pulls ids from the open DataSet in batches of fetchSize and
 * loads full records for each batch through DynamicObjectReader. Callers read until null and must
 * call close to release the DataSet. innerRead loads a single record by key, outside this
 * batching.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ListAsReader;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OpenApiObjectReader implements ObjectReader<Map<String, Object>> {

	private static final String OPEN_RETRIEVE_DATA = "open_v3_retrievedata";

	private ListAsReader<Map<String, Object>> batchData;

	private static final String OPEN_REST_BATCH_QUERY_SIZE = "open_rest_batch_query_size";

	private DataSet rows;

	private int fetchSize;

	private String entity;

	private Map<String, Object> requires;

	private int count;

	OpenApiObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String select,
			String orderBys, boolean hasEntryFilter, int from, int length, boolean withTotal) {
		this.entity = entity;
		
		int size = D.i(ContextUtil.getTenantProperty(OPEN_REST_BATCH_QUERY_SIZE));
		// A tenant setting that yields 0 falls back to batches of 100.
		fetchSize = size == 0 ? 100 : size;
		
		// Forces id into the requested fields; the caller's own map is modified in place.
		requires.put(ID, 1);
		this.requires = requires;
		ORM orm = ORM.create();
		if (hasEntryFilter) {
			// Entry filters go through DistinctChecker for both the count and the query; a count
			// of -1 means no count was requested.
			this.count = withTotal
					? orm.count(OPEN_RETRIEVE_DATA, entity, select, qFilters, DistinctChecker.INSTANCE)
					: -1;
			this.rows = orm.queryDataSet(OPEN_RETRIEVE_DATA, entity, select, qFilters, orderBys, from, length,
					DistinctChecker.INSTANCE);
			batchData = fetchBatch();
		} else {
			this.count = withTotal ? orm.count(OPEN_RETRIEVE_DATA, entity, qFilters) : -1;
			this.rows = orm.queryDataSet(OPEN_RETRIEVE_DATA, entity, select, qFilters, orderBys, from, length);
			batchData = fetchBatch();
		}

	}

	@Override
	public int getTotalCount() {
		return count;
	}

	@Override
	public Map<String, Object> read() {
		Map<String, Object> read = batchData.read();
		if (read != null)
			return read;
		// The used-up batch is dropped, and the recursion keeps fetching until a batch yields a
		// record or the DataSet runs out, so a batch that loads nothing is skipped.
		batchData = null;
		if (rows.hasNext()) {
			batchData = fetchBatch();
			return read();
		}
		return null;
	}

	private ListAsReader<Map<String, Object>> fetchBatch() {
		List<Object> ids = new ArrayList<Object>(fetchSize);
		// Takes at most fetchSize ids, e.g. 250 matching rows with a size of 100 load as batches
		// of 100, 100 and 50.
		for (int i = 0; rows.hasNext() && (i < fetchSize); i++) {
			ids.add(formatPkValue(rows.next().get(ID)));
		}
		// An empty id list skips DynamicObjectReader and yields an empty reader.
		Collection<Map<String, Object>> batch = ids.isEmpty() ? new ArrayList<Map<String, Object>>()
				: DynamicObjectReader.read(entity, ids, requires);
		return new ListAsReader<Map<String, Object>>(batch);
	}

	public Map<String, Object> innerRead(Object key) {
		// When the system property OPEN_READ_NEW_TX is "true", the read runs in a new transaction,
		// which try-with-resources closes after the result is returned.
		if ("true".equals(System.getProperty("OPEN_READ_NEW_TX"))) {
			try (TXHandle tx = TX.requiresNew()) {
				return executeQuery(key);
			}
		} else {
			return executeQuery(key);
		}
	}

	private Map<String, Object> executeQuery(Object key) {
		return DynamicObjectReader.read(entity, key, requires);
	}

	@Override
	public void close() {
		rows.close();
	}

	private static final String ID = "id";

	private static Object formatPkValue(Object v) {
		if (v == null) {
			throw new RestApiException(ResManager.loadKDString("根据条件查询到主键为null！", "SelfObjectReader_0",
					"isc-iscb-platform-core"), HttpStatusCode.INTERNAL_SERVER_ERROR);
		}
		if (v instanceof Number) {
			// Numeric keys become long and all others become string, so a key read as Integer is
			// passed on as a long.
			return D.l(v);
		} else {
			return D.s(v);
		}
	}
}
