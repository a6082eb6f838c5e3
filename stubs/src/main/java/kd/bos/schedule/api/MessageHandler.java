/*
 * Stand-in for the host platform: the handler a scheduled task may name for its job's messages.
 * The plain scheduler sends no job messages, so it declares nothing.
 */
package kd.bos.schedule.api;

public interface MessageHandler {
}
