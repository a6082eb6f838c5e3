/*
 * Holds one node of a route tree. To register a route, the caller walks it segment by segment with
 * ensureChild and then binds the final node with addHandlerMapping. To look a path up, the caller
 * walks it with getChild, where a literal child beats the variable child, and then reads
 * getRestApiIdByHttpMethod on the node it reaches. A node has at most one variable child, and that
 * child stores its variable name separately for each HTTP method. Parent links let
 * getCurrentNodePath rebuild a path for error messages, and toTreeString renders the subtree as
 * text.
 */
package kd.bos.open.v3.core.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.http.HttpMethod;

/**
 * 前缀树节点，支持:
 * 1. 固定路径匹配(如: /user/login)
 * 2. 变量路径匹配(如: /bill/{id})
 */
public class TrieNode {

    /**
     * 父节点
     */
    private TrieNode parent;

    /**
     * 当前节点路径部分
     */
    private String segment;
    
    /**
     * 变量节点(最多一个)
     */
    private TrieNode variableChild;
    
    /**
     * 字面量节点(支持多个)，按路径分段值索引，
     * 查找时优先于变量节点匹配
     */
    private final Map<String, TrieNode> literalChild = new HashMap<>();
    
    /**
     * restApiID(参数：restApiPk)，映射到当前节点
     */
    private final Map<HttpMethod, Long> httpMethodToRestApiId = new HashMap<>();
    
    /**
     * 变量名(路径包含变量的情况下才有值)
     */
    private final Map<HttpMethod, String> varNames = new HashMap<>();

    /**
     * 创建一个非变量节点
     *
     * @param parent  父节点实例
     * @param segment 当前路径分段值
     * @return 新建的固定节点
     */
    public static TrieNode newLiteralNode(TrieNode parent, String segment) {
        // A literal node gets a null varName, so its varNames map stays empty and isVariableNode
        // reports false.
        return new TrieNode(parent, segment, null, null);
    }

    /**
     * 指定变量名
     *
     * @param parent    父节点
     * @param varName   变量名称
     * @param httpMethod 请求方法
     * @return 新建的变量节点
     */
    public static TrieNode newVariableNode(TrieNode parent, String varName, HttpMethod httpMethod) {
        // Every variable child uses the placeholder segment "{var}", so paths and tree output show
        // "{var}" and never the real name, which lives in varNames keyed by method.
        return new TrieNode(parent, "{var}", varName, httpMethod);
    }

    private TrieNode(TrieNode parent, String segment, String varName, HttpMethod httpMethod) {
        this.parent = parent;
        this.segment = segment;
        // varNames is filled only when a name is given, which is how literal and variable nodes
        // are told apart.
        if (varName != null) {
            this.varNames.put(httpMethod, varName);
        }
    }

    /**
     * 确保一个子节点存在，不存在则新建<br>
     * 同时，判定路径是否由于variable name的不同而产生冲突, 例如：尝试将 /user/{id} 注册为 /user/{name}<br>
     * 同一路径只支持不同的请求方法，即：如果请求方法相同的情况下变量名不能不同<br>
     * /user/bill/{id}、/user/bill/list、/user/bill/info: /user/bill中变量只能用id
     *
     * @param httpMethod 请求方法
     * @param segment    当前路径分段值
     * @return 子节点实例
     */
    public TrieNode ensureChild(HttpMethod httpMethod, String segment) {
        // A segment counts as a variable only if it both starts with "{" and ends with "}".
        // Segments such as "{id" or "id}" become literal children.
        if (isVariablePart(segment)) {
            // 如果是变量
            return ensureVariableChild(httpMethod, segment);
        } else {
            // 如果是字面量
            return ensureLiteralChild(segment);
        }
    }

    /**
     * 判断当前节点是否为变量节点(至少绑定了一个变量名)
     *
     * @return 是否为变量节点
     */
    public boolean isVariableNode() {
        return !varNames.isEmpty();
    }

    /**
     * 确保存在一个变量节点<br/>
     * 它会把传入的segment的{}去除<br/>
     * 并且同一节点必须以同一个变量名称为准<br/>
     *
     * @param httpMethod 请求方法
     * @param segment    路径分段
     * @return 已存在或新建的变量子节点
     */
    private TrieNode ensureVariableChild(HttpMethod httpMethod, String segment) {
        String varName = extractVarName(segment);
        // The single variable child at this position is shared by every route and every method
        // that uses a variable here.
        if (this.variableChild == null) {
            this.variableChild = TrieNode.newVariableNode(this, varName, httpMethod);
        } else {
            String existedVarName = this.variableChild.getVarName(httpMethod);
            // The conflict check is made per method. GET /user/{id} followed by GET /user/{name}
            // throws, but POST /user/{name} is accepted and stored next to GET=id on the same
            // child. Re-registering the same name is only an overwrite.
            if (existedVarName != null && !existedVarName.equals(varName)) {
                throw new IllegalArgumentException(getCurrentNodePath() + "path variable conflict for " + httpMethod + ": " + existedVarName + " vs " + varName);
            }
            this.variableChild.varNames.put(httpMethod, varName);
        }
        return this.variableChild;
    }

    /**
     * 确保指定路径分段的字面量子节点存在<br/>
     *
     * @param segment 路径分段
     * @return 已存在或新建的字面量子节点
     */
    private TrieNode ensureLiteralChild(String segment) {
        // computeIfAbsent builds the child once and returns the existing node on later
        // registrations, so routes with a shared prefix share their nodes.
        return literalChild.computeIfAbsent(segment, k -> TrieNode.newLiteralNode(this, segment));
    }

    /**
     * 绑定请求方法，如果该请求方法已经绑定了其他接口，抛出异常<br/>
     *
     * @param httpMethod 请求方法
     * @param restApiPk  接口主键
     */
    public void addHandlerMapping(HttpMethod httpMethod, Long restApiPk) {
        this.httpMethodToRestApiId.compute(httpMethod, (key, existing) -> {
            // Binding the same method to the same restApiPk again is allowed and changes nothing.
            // A different pk throws inside compute, so the existing mapping is kept and the
            // exception reaches the caller.
            if (existing != null && !existing.equals(restApiPk)) {
                // 相同路径，相同请求方法，不同接口
                throw new IllegalArgumentException("duplicate register method " + httpMethod + ", path: " + getCurrentNodePath());
            }
            return restApiPk;
        });
    }

    /**
     * 获取指定路径分段的字面量节点<br>
     * 如果没找到字面量的节点，就返回变量节点，都不存在时返回{@code null}<br/>
     * @param segment 路径分段
     * @return 子节点
     */
    public TrieNode getChild(String segment) {
        // With children "list" and {id}, the segment "list" returns the literal node, "42" returns
        // the variable child, and null comes back only when neither exists. Only one child is ever
        // chosen; both branches are not tried.
        TrieNode node = literalChild.get(segment);
        if (node != null) {
            return node;
        }
        return variableChild;
    }

    /**
     * 获取当前TrieNode节点绑定的ApiId，适用于整条链路已经匹配到叶子节点<br/>
     * @param httpMethod 请求方法
     * @return 接口主键，未绑定时返回{@code null}
     */
    public Long getRestApiIdByHttpMethod(HttpMethod httpMethod) {
        // Returns null when the method is not bound here, for example on an intermediate node of a
        // longer route.
        return httpMethodToRestApiId.get(httpMethod);
    }

    public String getVarName(HttpMethod httpMethod) {
        return varNames.get(httpMethod);
    }
    
     /**
     * 获取完整路径<br>
     * 例如：<br>
     * - /{var}<br>
     * - /{var}/info<br>
     * - /user/profile<br>
     * - /user<br>
     * @return 从根节点到当前节点的路径
     */
    public String getCurrentNodePath() {
        if (parent == null) {
            return "/";
        }
        LinkedList<String> pathSegments = new LinkedList<>();
        TrieNode current = this;
        // The loop stops at the root, whose parent is null, so the root's own segment is never
        // added. Root → "user" → variable child gives "/user/{var}".
        while (current != null && current.parent != null) { // 根节点的parent == null
            pathSegments.addFirst(current.segment); // 插到头部，确保从根节点到当前节点的顺序
            current = current.parent; // 向上回溯
        }
        return "/" + String.join("/", pathSegments);
    }

    /**
     * 判断是否为变量路径分段，以"{"开头，以"}"结尾
     *
     * @param segment 路径分段
     * @return 是否为变量段
     */
    private boolean isVariablePart(String segment) {
        return segment.startsWith("{") && segment.endsWith("}");
    }

    /**
     * 从形如"{varName}"中提取变量名
     *
     * @param segment 变量路径段
     * @return 提取的变量名
     */
    private String extractVarName(String segment) {
        // Drops the first and last characters, so "{id}" becomes "id" before it goes to D.s. A
        // null result aborts the registration.
        String varName = D.s(segment.substring(1, segment.length() - 1));
        if (varName == null) {
            throw new IllegalArgumentException("varName must not be null");
        }
        return varName;
    }

    /**
     * prefix is the indentation built up from the ancestors. It goes before each child's connector
     * line, not before this node's own line.
     */
    public String toTreeString(String prefix) {
        StringBuilder treeBuilder = new StringBuilder();

        // 节点基础信息（带变量高亮）
        String nodeInfo = buildNodeInfo();
        treeBuilder.append(nodeInfo).append("\n");

        // 准备子节点列表（字面量节点+变量节点）
        List<TrieNode> children = buildChildrenList();

        // 遍历处理子节点
        handleEachChild(prefix, treeBuilder, children);

        return treeBuilder.toString();
    }

    private static void handleEachChild(String prefix, StringBuilder treeBuilder, List<TrieNode> children) {
        for (int i = 0; i < children.size(); i++) {
            TrieNode child = children.get(i);
            boolean isLast = (i == children.size() - 1);

            String connector = isLast ? "└── " : "├── ";
            // The last child gets "└── " and its descendants are indented with blanks. The other
            // children get "├── " and a "│   " guide, so the vertical line runs on down to the
            // later siblings.
            String childPrefix = prefix + (isLast ? "    " : "│   ");

            treeBuilder.append(prefix).append(connector);
            treeBuilder.append(child.toTreeString(childPrefix)); // 递归打印子树
        }
    }

    private String buildNodeInfo() {
        // The line format is the segment, then "(vars: GET=id)" for a variable node, then the
        // bound methods in brackets, for example "{var} (vars: GET=id) [GET]".
        StringBuilder nodeBuilder = new StringBuilder(segment);

        // 变量节点高亮显示变量名
        if (isVariableNode()) {
            nodeBuilder.append(" (vars: ").append(formatVarNames()).append(")");
        }

        // 显示处理的HTTP方法
        Set<HttpMethod> methods = httpMethodToRestApiId.keySet();
        if (!methods.isEmpty()) {
            nodeBuilder.append(" [").append(formatHttpMethods(methods)).append("]");
        }

        return nodeBuilder.toString();
    }

    private String formatVarNames() {
        StringJoiner joiner = new StringJoiner(", ");
        for (Map.Entry<HttpMethod, String> e : varNames.entrySet()) {
            joiner.add(e.getKey() + "=" + e.getValue());
        }
        return joiner.toString();
    }

    private String formatHttpMethods(Set<HttpMethod> methods) {
        StringJoiner joiner = new StringJoiner(", ");
        for (HttpMethod method : methods) {
            joiner.add(method.name());
        }
        return joiner.toString();
    }

    private List<TrieNode> buildChildrenList() {
        List<TrieNode> children = new ArrayList<>(literalChild.values());
        // Literal children are sorted by segment so the output is stable. The variable child is
        // always appended last.
        children.sort(Comparator.comparing(n -> n.segment)); // 字母排序

        if (variableChild != null) {
            children.add(variableChild); // 变量节点放最后
        }
        return children;
    }
}
