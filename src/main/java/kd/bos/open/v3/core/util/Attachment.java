/*
 * Contract for binding attachment ids to a bill; implementations report their kind and share one
 * SecureRandom.
 */
package kd.bos.open.v3.core.util;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface Attachment {

    String PANEL = "PANEL";
    String FIELD = "FIELD";

    SecureRandom random = new SecureRandom();

    String getName();

    void bind(DynamicObject bill, List<Object> attachIdList);

}
