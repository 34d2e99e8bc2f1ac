/*
 * Stand-in for the platform's bill plug-in base: a form plug-in attached to a bill.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
