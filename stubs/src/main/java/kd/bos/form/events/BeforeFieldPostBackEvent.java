/*
 * Stand-in for the platform's event before a field's value is posted back.
 */
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {
}
