/* Stand-in for the host platform: the base of designer metadata (forms, entities). */
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
