/*
 * Route tree rules: literal segments beat the variable child, variable names are per method and
 * may not conflict, and one path and method binds one API.
 */
package kd.bos.open.v3.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.open.v3.common.http.HttpMethod;

class TrieNodeTest {

    /**
     * Creates or reuses one child per segment for the given method, then binds pk at the last node
     * for that method.
     */
    private static TrieNode register(TrieNode root, HttpMethod method, long pk, String... segments) {
        TrieNode node = root;
        for (String segment : segments) {
            node = node.ensureChild(method, segment);
        }
        node.addHandlerMapping(method, pk);
        return node;
    }

    @Test
    void literalBeatsVariableAndVariableNamesArePerMethod() {
        // The root is a literal node with no parent and an empty segment.
        TrieNode root = TrieNode.newLiteralNode(null, "");
        TrieNode list = register(root, HttpMethod.GET, 1L, "bill", "list");
        TrieNode byId = register(root, HttpMethod.GET, 2L, "bill", "{id}");
        // {id} for GET and {name} for POST share the same variable child, each method keeping its
        // own variable name.
        register(root, HttpMethod.POST, 3L, "bill", "{name}");

        TrieNode bill = root.getChild("bill");
        assertSame(list, bill.getChild("list"));
        // "list" matches the literal child, while "42" matches no literal and falls to the
        // variable child.
        assertSame(byId, bill.getChild("42"));
        assertEquals("id", byId.getVarName(HttpMethod.GET));
        assertEquals("name", byId.getVarName(HttpMethod.POST));
        assertEquals(3L, byId.getRestApiIdByHttpMethod(HttpMethod.POST));
        // The intermediate node "bill" has no binding of its own.
        assertNull(bill.getRestApiIdByHttpMethod(HttpMethod.GET));
        assertNull(list.getChild("x"));
        // The node path shows {var} rather than a name, since the name differs per method.
        assertEquals("/bill/{var}", byId.getCurrentNodePath());
    }

    @Test
    void conflictingVariableOrDuplicateBindingIsRefused() {
        TrieNode root = TrieNode.newLiteralNode(null, "");
        register(root, HttpMethod.GET, 1L, "user", "{id}");
        // A second variable name under the same method on the same node is refused.
        assertThrows(IllegalArgumentException.class, () -> register(root, HttpMethod.GET, 2L, "user", "{name}"));
        // The same path and method bound to another pk is refused.
        assertThrows(IllegalArgumentException.class, () -> register(root, HttpMethod.GET, 2L, "user", "{id}"));
        // Binding the same pk again is accepted and leaves the first binding in place.
        register(root, HttpMethod.GET, 1L, "user", "{id}");
        assertEquals(1L, root.getChild("user").getChild("7").getRestApiIdByHttpMethod(HttpMethod.GET));
    }
}
