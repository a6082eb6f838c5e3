/*
 * Provides the shared machinery for configured query APIs. The constructor reads the filter and
 * sort entries of the API configuration once. From them it builds the filter rows, the order-by
 * string, the select list and a flag telling whether any filter goes through an entry property.
 * innerHandle opens a read/write-splitting context only when none is active and then hands off to
 * the subclass's innerQuery. Subclasses call buildQFilters to join the configured filters with
 * permission and base-data control filters, and getResult to read one page with has-more detection
 * and a cap on payload size.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.service.debug.DebugContext;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.OpenApiObjectReader;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.open.v3.core.util.rest.HttpUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * @描述: 抽象查询接口
 */
public abstract class AbstractQueryApi extends AbstractRestApi {

    public static final String FILTER_LINK = "filter_link";
    public static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    public static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    public static final String FILTER_VALUE = "filter_var";
    public static final String FILTER_COMPARE = "filter_compare";
    public static final String FILTER_CONSTANT = "filter_constant";
    public static final String FILTER_COLUMN = "filter_column";
    /** 排序字段名 */
    static final String SORT_FIELD = "sort_field";
    /** 排序模式 */
    static final String SORT_MODE = "sort_mode";
    /** 偏移 */
    static final String OFFSET = "offset";
    /** 限制 */
    static final String LIMIT = "limit";
    /** 计数 */
    static final String COUNT = "count";
    /** 显示总条数 */
    static final String WITH_TOTAL = "with_total";
    /** 数据 */
    static final String DATA = "data";
    /* 是否有下一页 */
    static final String HASMORE = "has_more";
    /** 分页信息 */
    static final String PAGINATION = "pagination";
    /** 总条数 */
    static final String TOTAL = "total";

    /**
     * Field initializers run after super(cfg) returns and before the constructor body, so entityId
     * is already set when the constructor calls checkIfContainsEntryFilter.
     */
    String entityId = getEntityId();

    Map<String, Object> requires;
    String orderBys;
    boolean hasEntryFilter;
    /**
     * Holds "id" followed by each distinct sort field, joined by commas.
     */
    String select;// 生成最终的select
    List<Map<String, Object>> filterList;

    /**
     * Invalid filter rows make prepareFilters throw IscBizException here, so a misconfigured API
     * fails when it is constructed, not when a request is served.
     */
    protected AbstractQueryApi(DynamicObject cfg) {
        super(cfg);
        DynamicObjectCollection filter = cfg.getDynamicObjectCollection("open_rest_filter_entry");
        // This check scans the raw filter entries, so it also looks at rows that prepareFilters
        // later skips.
        hasEntryFilter = checkIfContainsEntryFilter(entityId, filter);
        // 加工过滤条件: 跳过未设置字段的行, 并校验比较值
        filterList = prepareFilters();
        List<Map<String, String>> orderBy = prepareOrderBy();
        // For example, sort rows (number, asc) and (date, desc) produce orderBys "number asc,date
        // desc" and select "id,number,date".
        orderBys = parseOrderBys(orderBy);
        select = parseSelect(orderBy);
        // 添加默认响应类型: 409 冲突, 404 未找到
        OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.CONFLICT);
        OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.NOT_FOUND);
    }

    /**
     * 返回字段映射
     *
     * @return 字段映射
     */
    protected Map<String, Object> getRequires() {
        return requires;
    }

    /**
     * 返回OrderBy
     *
     * @return 排序
     */
    protected String getOrderBys() {
        return orderBys;
    }

    /**
     * 返回是否有分录过滤
     *
     * @return 是否有分录过滤
     */
    protected boolean hasEntryFilter() {
        return hasEntryFilter;
    }

    /**
     * 返回select参数, 即id及排序字段
     *
     * @return select
     */
    protected String getSelect() {
        return select;
    }

    protected List<Map<String, Object>> getFilterList() {
        return filterList;
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        RW rw = DB.rw();
        // A null resource is allowed in try-with-resources and is never closed. An outer context
        // that is already active is therefore reused and left open, and only a context created
        // here is closed after the query.
        try (RWContext context = rw.hasExist() ? null : rw.create(RWScenes.openapi, getEntityId2())) {
            return innerQuery(formatPath, formatQueryParam, formatBody, formatHeaders);
        }
    }

    protected abstract RestApiResponse<Object> innerQuery(Map<String, Object> formatPath,
                                                          Map<String, Object> formatQueryParam, Object formatBody, Map<String, Object> formatHeaders);

    /**
     * 把字段列表转换为Map表示, 带'.'的路径按分录属性展开
     *
     * @param requiresFields 字段列表
     * @return 字段映射
     */
    protected Map<String, Object> prepareRequires(List<String> requiresFields) {
        // TreeMap keeps the keys sorted. A plain field maps to 1, and a dotted path such as
        // "entry.qty" is split into ["entry","qty"] and passed to SQLUtil.addEntryProperty. Null
        // entries are ignored.
        Map<String, Object> requires = new TreeMap<>();
        for (String readerField : requiresFields) {
            if (readerField == null) {
                continue;
            }
            if (readerField.indexOf('.') < 0) {
                requires.put(readerField, 1);
                continue;
            }
            String[] path = readerField.split("\\.");
            SQLUtil.addEntryProperty(requires, path);
        }
        return requires;
    }


    /**
     * 从排序配置分录中读取排序字段及排序模式
     *
     * @return 排序
     */
    private List<Map<String, String>> prepareOrderBy() {
        DynamicObjectCollection dynamicObjectCollection = cfg.getDynamicObjectCollection("open_rest_sort_entry");
        List<Map<String, String>> orderBy = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject object : dynamicObjectCollection) {
            String sortField = D.s(object.get(SORT_FIELD));
            // Rows that have no sort field are dropped, so they appear in neither orderBys nor
            // select.
            if (sortField == null) {
                continue;
            }
            Map<String, String> item = new HashMap<String, String>(2);
            item.put(SORT_FIELD, sortField);
            item.put(SORT_MODE, D.s(object.get(SORT_MODE)));
            orderBy.add(item);
        }
        return orderBy;
    }

    private String parseOrderBys(List<Map<String, String>> orderByList) {
        if (CollectionUtils.isEmpty(orderByList)) {
            // Returns null, not an empty string, when no sort rows remain, so callers can tell
            // that no ordering is configured.
            return null;
        }
        StringBuilder sBuilder = new StringBuilder();
        for (Map<String, String> order : orderByList) {
            if (sBuilder.length() > 0) {
                sBuilder.append(',');
            }
            sBuilder.append(order.get(SORT_FIELD)).append(' ').append(order.get(SORT_MODE));
        }
        return sBuilder.toString();
    }

    /*
     * 检查过滤字段路径, 看是否含有分录属性, 如A.B, 此处A就是分录
     *
     * @param entity 实体编码
     * @param filter 过滤条件分录
     * @return 有分录属性返回true
     */
    private boolean checkIfContainsEntryFilter(String entity, DynamicObjectCollection filter) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject obj : filter) {
            String filter_column = D.s(obj.get(FILTER_COLUMN));
            if (filter_column == null) {
                continue;
            }
            // Only the first path segment is checked. "entry.qty" counts only if "entry" resolves
            // to an EntryProp, so a dotted path through any other property type does not set the
            // flag.
            int index = filter_column.indexOf('.');
            if (index >= 0) {
                String entryName = filter_column.substring(0, index);
                DynamicProperty property = entityType.getProperty(entryName);
                if (property instanceof EntryProp) {
                    // Returns on the first match, and the remaining rows are not examined.
                    return true;
                }
            }
        }
        return false;
    }

    private String parseSelect(List<Map<String, String>> orderByList) {
        if (CollectionUtils.isEmpty(orderByList)) {
            return "id";
        }
        // LinkedHashSet keeps "id" first and drops repeats. For example, sort fields id and number
        // give "id,number", not "id,id,number".
        Set<String> selectStr = new LinkedHashSet<>();
        selectStr.add("id");
        for (Map<String, String> order : orderByList) {
            String sort_field = D.s(order.get(SORT_FIELD));
            if (sort_field != null) {
                selectStr.add(sort_field);
            }
        }
        return StringUtil.join(selectStr, ",");
    }

    protected void beforeQuery() {
        long currUserId = RequestContext.get().getCurrUserId();
        // Delegates the view-permission check for the current user on this app and entity to
        // ViewPermUtil.
        ViewPermUtil.check(currUserId, appId, entityId);
    }

    private List<Map<String, Object>> prepareFilters() {
        DynamicObjectCollection dynamicObjectCollection = cfg.getDynamicObjectCollection("open_rest_filter_entry");
        List<Map<String, Object>> filter = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject object : dynamicObjectCollection) {
            Object filterColumn = object.get(FILTER_COLUMN);
            // The column is tested as a raw object here, unlike checkIfContainsEntryFilter, which
            // converts it with D.s first.
            if (filterColumn == null) {
                continue;
            }
            Object compare = object.get(FILTER_COMPARE);
            String filterValue = D.s(object.get(FILTER_VALUE));
            String filterConstant = D.s(object.get(FILTER_CONSTANT));
            // Validates each row before storing it. The value and the constant are stored as
            // converted strings, while the brackets, compare operator and link are stored as read.
            checkFilterValue(filterColumn, compare, filterValue, filterConstant);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(FILTER_LEFT_BRACKET, object.get(FILTER_LEFT_BRACKET));
            item.put(FILTER_COLUMN, filterColumn);
            item.put(FILTER_COMPARE, compare);
            item.put(FILTER_VALUE, filterValue);
            item.put(FILTER_CONSTANT, filterConstant);
            item.put(FILTER_RIGHT_BRACKET, object.get(FILTER_RIGHT_BRACKET));
            item.put(FILTER_LINK, object.get(FILTER_LINK));
            filter.add(item);
        }
        return filter;
    }

    public void checkFilterValue(Object filterColumn, Object compare, Object filterValue, String filterConstant) {
        // A row must carry either a value or a constant. The only exceptions are the IS_NULL and
        // IS_NOT_NULL operators, which take no operand.
        if (filterValue == null && filterConstant == null &&
                !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
            throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值！",
                    "DataRetrieverApplication_10", "isc-iscb-platform-core"), filterColumn));
        }
    }

    /**
     * read一页内容, 先读取limit+1条, 以判断是否有下页
     *
     * @param reader 读取器
     * @param limit  页大小
     * @return 含有HasMore:boolean 及 data:array
     * 的map
     */
    protected Map<String, Object> getResult(ObjectReader reader, int limit) {
        // The reader must be an OpenApiObjectReader, because the cast happens before the try
        // block.
        OpenApiObjectReader openApiObjectReader = (OpenApiObjectReader) reader;
        Map<String, Object> map = new HashMap<String, Object>(2);
        long maxPayloadSize = HttpUtil.getMaxPayloadSize();
        long currentSize = 0;
        List<Map<String, Object>> rowList = new ArrayList<>();
        boolean hasMore;
        try {
            Map<String, Object> row = openApiObjectReader.read();
            int i = 0;
            // Reads up to limit rows and always one more as a lookahead. With limit 2 and three
            // rows available, r1 and r2 are kept, r3 is read, and the loop stops at i=2 with
            // has_more true. With limit 0, no rows are kept and has_more only reports whether any
            // row exists.
            while (row != null && i < limit) {
                // Size accumulates over the kept rows only; the lookahead row is never counted.
                // The first row that pushes the total past the maximum aborts the page.
                currentSize = checkTotalBytes(currentSize, row, maxPayloadSize);
                rowList.add(row);
                row = openApiObjectReader.read();
                i++;
            }
            hasMore = row != null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        map.put(HASMORE, hasMore);
        map.put(DATA, rowList);
        return map;
    }

    /**
     * Adds the object's estimated size to the running total and checks the new total. It returns
     * the new total so the caller can carry it into the next row.
     */
    private static long checkTotalBytes(long totalBytes, Object item, long maxPayloadSize) {
        totalBytes += DbUtil.getObjectSize(item);
        checkTotalBytes(totalBytes, maxPayloadSize);
        return totalBytes;
    }

    private static void checkTotalBytes(long totalBytes, long maxPayloadSize) {
        // Exceeding the limit fails the whole request with 413 PAYLOAD_TOO_LARGE, and no partial
        // page is returned.
        if (totalBytes > maxPayloadSize) {
            throw new RestApiException(String.format(ResManager.loadKDString("查询结果超过了“%s”字节，此措施是为了限制查询结果集的大小以降低系统OOM的风险。" +
                            "建议解决办法：调整业务实现为分批处理避免一次查询太多数据，或联系管理员调整租户参数 open_rest_max_payload_size 提高上限。",
                    "AbstractQueryApi_1",
                    "bos-open-v3-core"),
                    maxPayloadSize), HttpStatusCode.PAYLOAD_TOO_LARGE);
        }
    }

    private String getEntityId() {
        DynamicObject obj = (DynamicObject) cfg.get("bizobject");
        // The entity id is the primary key of the configured bizobject reference, converted with
        // D.s.
        return D.s(obj.getPkValue());
    }

    /**
     * Exposes the field initialized from the private getEntityId.
     */
    protected String getEntityId2() {
        return this.entityId;
    }

    protected QFilter[] buildQFilters(List<Map<String, Object>> filter, Map<String, Object> param, Map<String, Object> header) {
        // Configured filters come first in the resulting array, followed by the permission and
        // base-data control filters. Either part may be absent.
        QFilter[] qFilters = OpenApiRetrieveData.parseFilter(entityId, filter, param);
        // 构建权限及基础资料控制的过滤条件
        ArrayList<QFilter> list = new ArrayList<>();
        if (qFilters != null) {
            Collections.addAll(list, qFilters);
        }

        // 权限基础资料控制
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // getParams returns null when the org-id header is missing, so no custom parameters are
        // passed in that case.
        List<QFilter> permAndBdCtrlFilter = permissionService.getPermAndBdCtrlFilter(appId, entityId, getParams(header));

        if (permAndBdCtrlFilter != null && !permAndBdCtrlFilter.isEmpty()) {
            list.addAll(permAndBdCtrlFilter);
        }

        QFilter[] filters = list.toArray(new QFilter[0]);
        // The final filter array is written to DebugContext before it is returned.
        DebugContext.log("filters: " + Arrays.toString(filters));
        return filters;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getParams(Map<String, Object> header) {
        // The X-BD-CTRL-ORGIDS header is parsed as JSON and cast to a list of ids without
        // checking. It is passed on as bdCtrl_useOrgIds; for example, "[100,200]" gives
        // bdCtrl_useOrgIds = [100,200].
        List<Long> ids = (List<Long>) Json.toObject(D.s(header.get("X-BD-CTRL-ORGIDS")));
        if (ids == null) {
            return null;
        }
        Map<String, Object> customParam = new HashMap<>(1);
        customParam.put("bdCtrl_useOrgIds", ids);
        return customParam;
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
