/*
 * Builds the sample-response parts of a form that describes an API. The JSON example for each
 * status code is stored in the page cache under "tabpage_<code>". Each non-200 code gets its own
 * tab page, and the response-body entry grids are filled by parsing a template map. Templates come
 * from the classpath resource httpResponseTemplates.json. They are parsed once per language, their
 * error fields are replaced with localized text, and they are cached as unmodifiable maps keyed by
 * the status-code string.
 */
package kd.bos.open.v3.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;
import kd.bos.util.Pair;

/**
 * http状态码响应相关的构造及处理
 */
public class HttpStatusUtil {

    /**
     * The full key, such as tabpage_404, serves as the page-cache key and as the tab page's id and
     * key.
     */
    public static final String HTTP_CODE_TABPAGE = "tabpage_";

    /**
     * One template map per language. It is filled under a lock on the class, and reads go through
     * the ConcurrentHashMap without locking.
     */
    private static Map<Lang, Map<String, Pair<HttpStatusCode, Map<String, Object>>>> templatesCache = new ConcurrentHashMap<>(2);

    /**
     * 通常为成功时,解析成功示例数据
     */
    public static void buildSuccessResponse(IFormView view, Map<String, Object> statusMap) {
        // HTTP状态码：成功200
        view.getPageCache().put(HTTP_CODE_TABPAGE + HttpStatusCode.OK.getValue(), JacksonHelper.writeValueAsString(statusMap));
        // The success example is written to the page cache every time, but the grid is filled only
        // under the condition below.
        final DynamicObjectCollection openRestRespBody = view.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        // 新增状态且响应参数为空时才构建
        if (openRestRespBody.isEmpty() && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            final DynamicObjectCollection entries = buildStatusEntry(HttpStatusCode.OK, view.getModel().getDataEntity(true), statusMap);
            view.getModel().setValue("open_rest_resp_body", entries);
            view.updateView("open_rest_resp_body");
        }

    }


    /**
     * 通常为异常时,解析异常示例数据
     */
    public static void buildOtherResponse(IFormView view, Map<Integer, Map<String, Object>> statusMap) {
        for (Map.Entry<Integer, Map<String, Object>> item : statusMap.entrySet()) {
            final Map<String, Object> template = item.getValue();
            final int statusCode = item.getKey();
            // 每个状态码对应一个页签
            addTabPage(view, statusCode);
            view.getPageCache().put(HTTP_CODE_TABPAGE + statusCode, JacksonHelper.writeValueAsString(template));
        }
    }

    /**
     * 给响应参数中的其他状态码页签添加
     */
    private static void addTabPage(IFormView view, int statusCode) {
        final String tabpageKey = HTTP_CODE_TABPAGE + statusCode;
        // Calling again for the same code adds no second tab.
        if (!StringUtil.isEmpty(view.getPageCache().get(tabpageKey))) {
            return;
        }
        final Tab tab = view.getControl("tabap_httpcode");
        final TabPageAp tabPage = new TabPageAp();
        // The tab title reads like "404 - " followed by that code's description.
        tabPage.setName(new LocaleString(D.s(statusCode) + " - " + HttpStatusCode.get(statusCode).getDescription()));
        tabPage.setId(tabpageKey);
        tabPage.setKey(tabpageKey);
        tabPage.setParentId("tabap_httpcode");

        //设置页签操作项
        final List<DropdownItem> dropItems = new ArrayList<>();
        final String title = ResManager.loadKDString("参数示例", "HttpStatusUtil_0", "bos-open-v3-core");
        // Each added tab carries one operation item, preview_other_resp_body, whose title is the
        // localized "参数示例".
        final DropdownItem item = new DropdownItem("preview_other_resp_body", title, "", "preview_other_resp_body", "");
        dropItems.add(item);
        tabPage.setTabPageOperationItems(dropItems);

        final List<Map<String, Object>> items = new ArrayList<>();
        items.add(tabPage.createControl());
        tab.addControls(items);
        view.updateView("tabap_httpcode");

    }

    /**
     * tabpage切换时：直接构建其他状态码响应示例参数
     */
    public static void tabChangeToBuildOtherRespBody(IFormView view, HttpStatusCode statusCode, Map<String, Object> template) {
        // The 200 case is left out here because buildSuccessResponse fills open_rest_resp_body for
        // it.
        if (statusCode != HttpStatusCode.OK) {
            final DynamicObjectCollection entries = buildStatusEntry(statusCode, view.getModel().getDataEntity(true), template);
            view.getModel().setValue("resp_body_other", entries);
            view.updateView("resp_body_other");
        }
    }

    /**
     * 通过响应参数模板的json格式示例数据解析赋值到界面参数entry
     */
    public static DynamicObjectCollection buildStatusEntry(HttpStatusCode statusCode, DynamicObject cfg, Map<String, Object> template) {
        // A 200 template is parsed into RESPONSE_BODY entries; every other code is parsed into
        // RESPONSE_BODY_OTHER entries.
        if (statusCode == HttpStatusCode.OK) {
            return FieldCollectionMeta.RESPONSE_BODY.parseJsonToEntries(cfg, JacksonHelper.writeValueAsString(template));
        } else {
            return FieldCollectionMeta.RESPONSE_BODY_OTHER.parseJsonToEntries(cfg, JacksonHelper.writeValueAsString(template));
        }
    }

    /**
     * 读取json模板文件,转换成map缓存
     * Map<'状态码',<'枚举',Map<'字段','json响应示例'>>>
     */
    public static Map<String, Pair<HttpStatusCode, Map<String, Object>>> getTemplateJsonByCode() {
        final Lang lang = Lang.get();
        // Fast path without a lock once this language has been built.
        Map<String, Pair<HttpStatusCode, Map<String, Object>>> currMap = templatesCache.get(lang);
        if (currMap != null) {
            return currMap;
        }
        synchronized (HttpStatusUtil.class) {
            // Checked again under the lock, so only one thread reads and parses the file for each
            // language.
            currMap = templatesCache.get(lang);
            if (currMap == null) {
                // 读取json文件编码json字符串
                String jsonStr;
                try (InputStream inputStream = HttpStatusUtil.class.getResourceAsStream("/httpResponseTemplates.json")) {
                    jsonStr = NetUtil.readText(inputStream);
                } catch (IOException e) {
                    // An IOException while reading the resource is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                // 解析后的json缓存
                final Map<String, Map<String, Object>> templates = JacksonHelper.readValue(jsonStr, new KTypeReference<HashMap<String, Map<String, Object>>>() {
                });
                currMap = new HashMap<>(templates.size());
                // 遍历json 缓存
                for (Map.Entry<String, Map<String, Object>> entry : templates.entrySet()) {
                    // Rewrites the parsed template in place with localized texts before it is
                    // cached.
                    multiLanguage(entry.getValue(),entry.getKey());
                    final HttpStatusCode code = getHttpStatusCode(entry.getKey());
                    currMap.put(entry.getKey(), new Pair<>(code, entry.getValue()));
                }
                // Wraps the map as unmodifiable before caching, so later readers of the cache
                // cannot add or remove codes.
                templatesCache.put(lang, Collections.unmodifiableMap(currMap));
            }
            return currMap;
        }
    }

    /**
     * 获取json数据
     * @param statusCode 状态码
     * @return json
     */
    public static Map<String, Object> getTemplateJsonByCode(String statusCode) {
        final Pair<HttpStatusCode, Map<String, Object>> pair = getTemplateJsonByCode().get(statusCode);
        // A code with no template gives an empty immutable map.
        return pair != null ? pair.getValue() : Collections.emptyMap();
    }

    /**
     * 状态码为组合时：300_00000
     */
    private static HttpStatusCode getHttpStatusCode(String statusCode) {
        final HttpStatusCode code;
        // Only the part after the last underscore is parsed. Example: "x_409" gives 409, and "404"
        // is parsed as a whole.
        if (statusCode.contains("_")) {
            code = HttpStatusCode.get(Integer.parseInt(statusCode.substring(statusCode.lastIndexOf("_") + 1)));
        } else {
            code = HttpStatusCode.get(Integer.parseInt(statusCode));
        }
        return code;
    }

    /**
     * 解析成多语言
     */
    private static void multiLanguage(Map<String, Object> map,String statusCode) {
        // Each field is replaced only when the template already has it; fields are never added.
        if (map.containsKey("error_class")) {
            map.put("error_class", ResManager.loadKDString("异常类。例如：kd.bos.open.v3.common.exception.RestApiException", "HttpStatusUtil_1", "bos-open-v3-core"));
        }
        if (map.containsKey("error_message")) {
            String v;
            // Matching uses the whole key string. "400" keeps the template's own message, turned
            // into a string, while a compound key such as "x_404" gets the generic "异常信息".
            if ("400".equals(statusCode)) {
                v = D.s(map.get("error_message"));
            } else if ("404".equals(statusCode)) {
                v = ResManager.loadKDString("根据过滤条件找不到任何数据。", "HttpStatusUtil_404", "bos-open-v3-core");
            } else if ("409".equals(statusCode)) {
                v = ResManager.loadKDString("请求因查询到多条记录、数据重复或唯一性约束冲突而无法完成。", "HttpStatusUtil_409", "bos-open-v3-core");
            } else if ("500".equals(statusCode)) {
                v = ResManager.loadKDString("根据字段flexfield的值是[samplevalue]找不到实体bos_flex_property中存在对应的基础资料。", "HttpStatusUtil_500", "bos-open-v3-core");
            } else {
                v = ResManager.loadKDString("异常信息", "HttpStatusUtil_2", "bos-open-v3-core");
            }
            map.put("error_message", v);
        }
        if (map.containsKey("stack_trace")) {
            map.put("stack_trace", ResManager.loadKDString("异常堆栈，通过OpenAPI系统参数开关`显示异常Stack`控制", "HttpStatusUtil_3", "bos-open-v3-core"));
        }
    }


}
