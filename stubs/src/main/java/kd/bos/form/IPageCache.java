/* Stand-in for the host platform: the string cache of one open form page. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
