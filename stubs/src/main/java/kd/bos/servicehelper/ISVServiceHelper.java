/*
 * Stand-in for the host platform: the developer (ISV) identity of this environment. Its id is the
 * system property "isv.id" (default "dev"). isKingdeeISV tells whether that id is the platform
 * maker's own ISV id, named by the system property "isv.platform.id"; when that is unset no id
 * counts as the maker's.
 */
package kd.bos.servicehelper;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "dev"));
    }

    public static boolean isKingdeeISV() {
        String platformIsv = System.getProperty("isv.platform.id");
        return platformIsv != null && platformIsv.equals(getISVInfo().getId());
    }

    /** The ISV identity of this environment. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
