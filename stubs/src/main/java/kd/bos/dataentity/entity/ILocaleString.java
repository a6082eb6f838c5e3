/* Stand-in for the host platform: a text in several languages, keyed by language name (e.g. zh_CN, en_US). */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language (falling back to another language when absent). */
    String getLocaleValue();

    /** Sets the text of the current language. */
    void setLocaleValue(String value);
}
