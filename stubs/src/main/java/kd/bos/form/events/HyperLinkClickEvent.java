/*
 * Stand-in for the platform's hyperlink click event.
 */
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
