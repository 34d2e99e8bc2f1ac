/*
 * Stand-in for the platform's formula engine: a formula is evaluated with commons-jexl3 over the
 * given variables (a record's values are read by name, its entries by index), and the registered
 * function sets can be called in a formula by their method names.
 */
package kd.bos.formula.platform.engine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {
    private static final Map<String, Object> FUNCTIONS = new HashMap<>();

    public static void registerFunctions(Object... functionSets) {
        for (Object functionSet : functionSets) {
            FUNCTIONS.put(null, functionSet);
        }
    }

    public static Object runFormula(String formula, Map<String, Object> variables) {
        JexlEngine engine = new JexlBuilder().namespaces(FUNCTIONS).permissions(JexlPermissions.UNRESTRICTED)
            .strict(true).silent(false).create();
        return engine.createExpression(formula).evaluate(new MapContext(new HashMap<>(variables)));
    }
}
