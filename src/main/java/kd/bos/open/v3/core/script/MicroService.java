/*
 * Holds the target and arguments of one microservice call and records whether the cloud id carried
 * an "@isv" suffix. Every field is fixed by the constructor except proxyUser, which is set
 * afterwards.
 */
package kd.bos.open.v3.core.script;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;

public class MicroService {

    private boolean isv;

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    private Object[] params;

    private String proxyUser;

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public MicroService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        initCloudId(cloudId);
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.params = params;
    }

    private void initCloudId(String cloudId) {
        Assert.notNull(cloudId,ResManager.loadKDString("微服务的cloudId不能为空!","MicroService_0","bos-open-v3-core"));
        // A marker counts only after position 0, so "fi@isv" gives cloudId "fi" with isv true.
        // "@isv" alone, at index 0, is kept whole with isv false. Any text after the last marker
        // is dropped: "fi@isvX" becomes "fi".
        int index = cloudId.lastIndexOf("@isv");
        if (index > 0){
            isv = true;
            this.cloudId = cloudId.substring(0,index);
        } else {
            this.cloudId = cloudId;
        }
    }

    public MicroService(String appId, String serviceName, String methodName, Object[] params) {
        // The four-argument form always targets the "bos" cloud.
        this("bos",appId,serviceName,methodName,params);
    }

    public boolean isIsv() {
        return isv;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParams() {
        return params;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getServiceURL() {
        return "xapi://" + cloudId + '.' + appId + '.' + serviceName + '.' + methodName;
    }

    @Override
    public String toString() {
        return "Service{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                '}';
    }

}
