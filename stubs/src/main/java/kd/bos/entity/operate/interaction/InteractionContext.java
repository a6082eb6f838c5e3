/* Stand-in for the host platform: a question an operation puts back to the user; here it only carries its message. */
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
