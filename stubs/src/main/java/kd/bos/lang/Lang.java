/*
 * Stand-in for the host platform: the languages, named by their locale codes. get() is the language
 * of the current request context, or the default (zh_CN) when there is none or it has none.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? defaultLang() : lang;
    }
}
