/*
 * Stand-in for the platform's multilingual values: rows holding one text per language.
 */
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
}
