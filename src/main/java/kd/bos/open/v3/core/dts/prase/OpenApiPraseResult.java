/*
 * Keeps running tallies for a batch over files and APIs. It counts total, completed and omitted
 * files and total, successful, failed, ignored and illegal APIs, and also holds two sequence
 * counters, a per-file progress pair, a string map of entities and two sets of imported keys.
 * Builder gathers starting values in plain collections, and build() copies them into atomic
 * counters and concurrent collections. After construction, state only grows: counters rise through
 * increment methods, lists, maps and sets take additions, and getters expose read-only views.
 */
package kd.bos.open.v3.core.dts.prase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OpenApiPraseResult {
    /**
     * 状态
     */
    /**
     * 总的文件数
     */
    private final AtomicInteger totalFiles = new AtomicInteger(0);
    /**
     * 完成文件数
     */
    private final AtomicInteger completedFiles = new AtomicInteger(0);
    /**
     * 忽略的文件数
     */
    private final AtomicInteger omittedFiles = new AtomicInteger(0);
    /**
     * 忽略的文件名称
     */
    private final CopyOnWriteArrayList<String> omittedFileNames = new CopyOnWriteArrayList<>();
    /**
     * 总的接口数
     */
    private final AtomicInteger totalApi = new AtomicInteger(0);
    /**
     * 处理成功的接口数
     */
    private final AtomicInteger successApi = new AtomicInteger(0);
    /**
     * 处理失败的接口数
     */
    private final AtomicInteger failedApi = new AtomicInteger(0);
    /**
     * 忽略的接口数
     */
    private final AtomicInteger ignoreApi = new AtomicInteger(0);
    /**
     * 非法的接口数
     */
    private final AtomicInteger illegalApi = new AtomicInteger(0);
    /**
     * 异常信息
     */
    private final StringBuffer illegalApiReasons = new StringBuffer();

    /**
     * mainSeq
     */
    private final AtomicInteger mainSeq = new AtomicInteger(0);
    /**
     * refSeq
     */
    private final AtomicInteger refSeq = new AtomicInteger(0);
    /**
     * 当前处理的接口（文件）
     */
    private final String currentFile;
    /**
     * 总的子接口数
     */
    private final AtomicInteger currentCount = new AtomicInteger(0);
    /**
     * 当前完成子接口数
     */
    private final AtomicInteger currentCompleted = new AtomicInteger(0);

    /**
     * 缓存的关联对象
     */
    private final Map<String, String> entities = new ConcurrentHashMap<>(32);

    /**
     * 数据包已导入数据索引
     */
    private final Set<String> refImported = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * 主数据已导入数据索引
     */
    private final Set<String> mainImported = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * 构造函数，通过 Builder 创建实例
     */
    private OpenApiPraseResult(Builder builder) {
        // currentFile is final and has no setter, so the file name is fixed for the life of the
        // instance; currentCount and currentCompleted have no builder fields and always start at
        // zero.
        this.currentFile = builder.currentFile;
        this.totalFiles.set(builder.totalFiles);
        this.completedFiles.set(builder.completedFiles);
        this.omittedFiles.set(builder.omittedFiles);
        this.totalApi.set(builder.totalApi);
        this.successApi.set(builder.successApi);
        this.failedApi.set(builder.failedApi);
        this.ignoreApi.set(builder.ignoreApi);
        this.illegalApi.set(builder.illegalApi);
        this.mainSeq.set(builder.mainSeq);
        this.refSeq.set(builder.refSeq);
        // Contents are copied, so later edits to the builder's list, map or sets do not reach the
        // built instance; a null list, map or set passed to a builder setter fails here with a
        // NullPointerException.
        this.omittedFileNames.addAll(builder.omittedFileNames);
        this.illegalApiReasons.append(builder.illegalApiReasons);
        // ConcurrentHashMap rejects null keys and values, so an entities map with a null entry,
        // which HashMap accepts in the builder, throws at build time; the imported sets reject
        // null items the same way.
        this.entities.putAll(builder.entities);
        this.refImported.addAll(builder.refImported);
        this.mainImported.addAll(builder.mainImported);
    }

    /**
     * 静态内部类 Builder，用于创建 OpenApiPraseResult 实例
     */
    public static class Builder {
        private int totalFiles;
        private int completedFiles;
        private int omittedFiles;
        /**
         * Unset builder fields leave counters at zero and collections empty, so new
         * Builder().build() gives a blank tally.
         */
        private List<String> omittedFileNames = new ArrayList<>();
        private int totalApi;
        private int successApi;
        private int failedApi;
        private int ignoreApi;
        private int illegalApi;
        private StringBuilder illegalApiReasons = new StringBuilder();
        private String currentFile;
        private Map<String, String> entities = new HashMap<>(32);
        private Set<String> refImported = new HashSet<>(256);
        private Set<String> mainImported = new HashSet<>(256);
        private int mainSeq;
        private int refSeq;

        public Builder setCurrentFile(String currentFile) {
            this.currentFile = currentFile;
            return this;
        }

        public Builder setTotalFiles(int totalFiles) {
            this.totalFiles = totalFiles;
            return this;
        }

        public Builder setCompletedFiles(int completedFiles) {
            this.completedFiles = completedFiles;
            return this;
        }

        public Builder setOmittedFiles(int omittedFiles) {
            this.omittedFiles = omittedFiles;
            return this;
        }

        /**
         * Keeps the caller's list by reference; its contents are read only when build() runs, so
         * items added before that call are included.
         */
        public Builder setOmittedFileNames(List<String> omittedFileNames) {
            this.omittedFileNames = omittedFileNames;
            return this;
        }

        public Builder setTotalApi(int totalApi) {
            this.totalApi = totalApi;
            return this;
        }

        public Builder setSuccessApi(int successApi) {
            this.successApi = successApi;
            return this;
        }

        public Builder setFailedApi(int failedApi) {
            this.failedApi = failedApi;
            return this;
        }

        public Builder setIgnoreApi(int ignoreApi) {
            this.ignoreApi = ignoreApi;
            return this;
        }

        public Builder setIllegalApi(int illegalApi) {
            this.illegalApi = illegalApi;
            return this;
        }

        public Builder setIllegalApiReasons(StringBuilder illegalApiReasons) {
            this.illegalApiReasons = illegalApiReasons;
            return this;
        }

        public Builder setEntities(Map<String, String> entities) {
            this.entities = entities;
            return this;
        }

        public Builder setRefImported(Set<String> refImported) {
            this.refImported = refImported;
            return this;
        }

        public Builder setMainImported(Set<String> mainImported) {
            this.mainImported = mainImported;
            return this;
        }

        public Builder setMainSeq(int mainSeq) {
            this.mainSeq = mainSeq;
            return this;
        }

        public Builder setRefSeq(int refSeq) {
            this.refSeq = refSeq;
            return this;
        }

        /**
         * Each call makes a separate instance from the builder's current values, so one builder
         * can seed several results.
         */
        public OpenApiPraseResult build() {
            return new OpenApiPraseResult(this);
        }
    }

    public int getTotalFiles() {
        return totalFiles.get();
    }

    public int getMainSeq() {
        return mainSeq.get();
    }

    public int getRefSeq() {
        return refSeq.get();
    }

    /**
     * Raises by delta, which is fixed at one; two calls on a counter seeded with 5 leave it at 7.
     */
    public void incrementMainSeq() {
        mainSeq.addAndGet(delta);
    }

    public void incrementRefSeq() {
        refSeq.addAndGet(delta);
    }

    /**
     * Unlike the no-argument increments, takes the step from the caller; addAndGet also accepts a
     * negative delta, which lowers the count.
     */
    public void incrementTotalFiles(int delta) {
        this.totalFiles.addAndGet(delta);
    }

    public int getCompletedFiles() {
        return completedFiles.get();
    }

    public void incrementCompletedFiles() {
        this.completedFiles.addAndGet(delta);
    }

    public int getOmittedFiles() {
        return omittedFiles.get();
    }

    public void incrementOmittedFiles() {
        this.omittedFiles.addAndGet(delta);
    }

    /**
     * Wraps the live list read-only, so names added later still show through the returned view
     * while callers cannot modify it.
     */
    public List<String> getOmittedFileNames() {
        return Collections.unmodifiableList(omittedFileNames);
    }

    public void addOmittedFileName(String fileName) {
        this.omittedFileNames.add(fileName);
    }

    public int getTotalApi() {
        return totalApi.get();
    }

    public void incrementTotalApi(int delta) {
        this.totalApi.addAndGet(delta);
    }

    public int getSuccessApi() {
        return successApi.get();
    }

    public void incrementSuccessApi() {
        this.successApi.addAndGet(delta);
    }

    public int getFailedApi() {
        return failedApi.get();
    }

    public void incrementFailedApi() {
        this.failedApi.addAndGet(delta);
    }

    public int getIgnoreApi() {
        return ignoreApi.get();
    }

    public void incrementIgnoreApi() {
        this.ignoreApi.addAndGet(delta);
    }

    public int getIllegalApi() {
        return illegalApi.get();
    }

    public void incrementIllegalApi() {
        this.illegalApi.addAndGet(delta);
    }

    public String getIllegalApiReasons() {
        // Returns the text as it stands at the call; later appends do not change the returned
        // string.
        return illegalApiReasons.toString();
    }

    /**
     * Adds the reason directly after the previous one with no separator, so callers supply any
     * delimiter themselves.
     */
    public void appendIllegalApiReasons(String reason) {
        this.illegalApiReasons.append(reason);
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public int getCurrentCount() {
        return currentCount.get();
    }

    /**
     * Takes an explicit step, unlike incrementCurrentCompleted, which always adds one.
     */
    public void incrementCurrentCount(int delta) {
        this.currentCount.addAndGet(delta);
    }

    public int getCurrentCompleted() {
        return currentCompleted.get();
    }

    public void incrementCurrentCompleted() {
        this.currentCompleted.addAndGet(delta);
    }

    /**
     * Step shared by every no-argument increment method; being static, it is set before any
     * instance exists even though it is declared after those methods.
     */
    private static final int delta = 1;

    /**
     * Read-only live view: entries put later through putEntity appear in it.
     */
    public Map<String, String> getEntities() {
        return Collections.unmodifiableMap(entities);
    }

    /**
     * A second put for the same key replaces the earlier value; null keys or values throw
     * NullPointerException.
     */
    public void putEntity(String key, String value) {
        this.entities.put(key, value);
    }

    public Set<String> getRefImported() {
        return Collections.unmodifiableSet(refImported);
    }

    /**
     * Returns false when the key was already recorded, so among concurrent callers adding the same
     * key only one gets true and can act on it.
     */
    public boolean addRefImported(String item) {
        return this.refImported.add(item);
    }

    public Set<String> getMainImported() {
        return Collections.unmodifiableSet(mainImported);
    }

    /**
     * Same once-only rule as addRefImported, but kept in a separate set, so one key can be
     * recorded in both.
     */
    public boolean addMainImported(String item) {
        return this.mainImported.add(item);
    }
}
