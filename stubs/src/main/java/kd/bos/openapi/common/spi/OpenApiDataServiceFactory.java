/*
 * Stand-in for the host platform: gives the open API platform's services (one plain instance of
 * each): OpenApiDataService (settings, permission and repeat checks), OpenApiBillService (licence
 * check, which always refuses), OpenApiLimitService (flow limits) and OpenQueueMgrService (queue).
 */
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {

    private static final OpenApiDataService DATA_SERVICE = new OpenApiDataService();
    private static final OpenApiBillService BILL_SERVICE = new OpenApiBillService();
    private static final OpenApiLimitService LIMIT_SERVICE = new OpenApiLimitService();
    private static final OpenQueueMgrService QUEUE_MGR_SERVICE = new OpenQueueMgrService();

    public static OpenApiDataService getOpenApiDataService() {
        return DATA_SERVICE;
    }

    public static OpenApiBillService getOpenApiBillService() {
        return BILL_SERVICE;
    }

    public static OpenApiLimitService getOpenApiLimitService() {
        return LIMIT_SERVICE;
    }

    public static OpenQueueMgrService getOpenQueueMgrService() {
        return QUEUE_MGR_SERVICE;
    }
}
