/* Stand-in for the host platform: the query context handed to a Distinctable; the plain ORM keeps nothing in it. */
package kd.bos.orm.query;

public class QContext {
}
