/*
 * Stand-in for the platform's confirm buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
