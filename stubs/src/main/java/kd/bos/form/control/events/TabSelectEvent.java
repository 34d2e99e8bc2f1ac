/*
 * Stand-in for the platform's tab selection event.
 */
package kd.bos.form.control.events;

public class TabSelectEvent {
}
