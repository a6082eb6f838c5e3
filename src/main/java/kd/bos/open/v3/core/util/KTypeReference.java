/*
 * Lets JacksonHelper callers capture generic target types through anonymous subclasses.
 */
package kd.bos.open.v3.core.util;

import com.fasterxml.jackson.core.type.TypeReference;

public class KTypeReference<T> extends TypeReference<T>
{}
