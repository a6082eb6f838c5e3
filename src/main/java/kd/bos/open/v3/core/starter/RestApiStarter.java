/*
 * Startup hook that loads the RouteRegistry class by name so that its static initialization runs
 * when the application starts.
 */
package kd.bos.open.v3.core.starter;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RestApiStarter implements AppStarter {

    private static Log logger = LogFactory.getLog(RestApiStarter.class);

    @Override
    public void start() {
        // Any Throwable, such as a missing class or a failing initializer, is logged at info level
        // and not rethrown, so application start goes on.
        try {
            /* 引擎初始化 */
            Class.forName("kd.bos.open.v3.core.engine.RouteRegistry");
            logger.info("RestAPI引擎初始化成功");
        } catch (Throwable e) {
            logger.info("RestAPI引擎初始化失败", e);
        }
    }
}
