/*
 * Stand-in for the platform's control of a field that references a bill.
 */
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
    public RefBillEdit(String key) {
        super(key);
    }
}
