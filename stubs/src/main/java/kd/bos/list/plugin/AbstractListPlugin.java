/*
 * Stand-in for the platform's list plug-in base: a form plug-in attached to a list.
 */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
