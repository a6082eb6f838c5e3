/*
 * Stand-in for the host platform: hints for ORM queries. Multi-language texts are stored as the
 * current language's text, so asking to load all languages reads the same value.
 */
package kd.bos.orm;

public class ORMHint {

    private boolean loadMultiLang;

    public void setLoadMultiLang(boolean loadMultiLang) {
        this.loadMultiLang = loadMultiLang;
    }
}
