/*
 * Exercises the resource-adjustment form plugin through HostScript, which takes the shared DATA
 * plus a test's own command lines and returns a text transcript. Each test then checks that
 * transcript for tips, picker lists, field values, enable states and operation results. DATA seeds
 * the records the plugin looks up, opens a new sfc_resourceadjust bill and adds one sumentry row,
 * so commands aimed at row 0 have a row to act on.
 */
package kd.mmc.sfc.formplugin.resourceadjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class ResourcesAdjustEditTest {
    /**
     * Order entry 31 owns processes 61 and 62, with 62 marked invalid, and entry 32 owns 63.
     * Process entry 201 converts by 3/2 into a base unit of precision 2.
     */
    private static final String[] DATA = {"data pom_mftorderentry [{\"id\": 31}, {\"id\": 32}]",
        "data sfc_manftech_f7 [{\"id\": 61, \"entrymftentryseq\": {\"id\": 31, \"headbillno\": \"MO-1\", \"entryseq\": 2}, \"oprinvalid\": false,"
            + "\"oprparent\": \"1\", \"oprno\": \"0010\", \"oproperation\": {\"id\": 71}, \"oprdescription\": \"cut\", \"oprworkcenter\": {\"id\": 72}},"
            + "{\"id\": 62, \"entrymftentryseq\": {\"id\": 31, \"headbillno\": \"MO-1\", \"entryseq\": 2}, \"oprinvalid\": true},"
            + "{\"id\": 63, \"entrymftentryseq\": {\"id\": 32, \"headbillno\": \"MO-1\", \"entryseq\": 3}, \"oprinvalid\": false}]",
        "data sfc_manftech {\"oprentryentity\": [{\"id\": 201, \"oprbaseunit\": {\"id\": 92, \"precision\": 2}, \"oprnumerator\": 3, \"oprdenominator\": 2}]}",
        "open sfc_resourceadjust", "addrow sumentry"};

    private static String run(String... lines) {
        return HostScript.run(DATA, lines);
    }

    @Test
    void theProcessPickerNeedsTheRowsOrderAndListsItsValidProcesses() {
        // The process picker is cancelled with a tip while only the order number is set. Once row
        // 2 is set too, it lists only 61: 62 is invalid and 63 is on row 3. After
        // manufactureentryid becomes 32, it lists 63.
        String output = run("f7 oprentry 0", "set manufacturenun MO-1 0", "f7 oprentry 0", "set manufacturerow 2 0", "f7 oprentry 0",
            "set manufactureentryid 32 0", "f7 oprentry 0", "data bos_costcenter {\"id\": 5}", "f7 ecostcenter");
        assertTrue(output.contains("> f7 oprentry 0\n[tip] 第1行分录，请先录入工单信息。\n[f7] oprentry cancelled\n> set manufacturenun MO-1 0\n"
            + "> f7 oprentry 0\n[tip] 第1行分录，请先录入工单信息。\n[f7] oprentry cancelled\n"));
        assertTrue(output.contains("> set manufacturerow 2 0\n> f7 oprentry 0\n[f7] oprentry list=sfc_manftech_f7 multi=false ids=[61]\n"));
        assertTrue(output.contains("> set manufactureentryid 32 0\n> f7 oprentry 0\n[f7] oprentry list=sfc_manftech_f7 multi=false ids=[63]\n"));
        assertTrue(output.endsWith("[f7] ecostcenter list=bos_costcenter multi=false ids=[5]\n"));
    }

    @Test
    void choosingAProcessFillsTheRowAndClearingItClearsThem() {
        // Process 61 fills oprparent, oprno, oproperation, description from oprdescription and
        // workcenter from oprworkcenter. Clearing the process gives null for oprno and workcenter.
        String output = run("set oprentry 61 0", "print oprparent 0", "print oprno 0", "print oproperation 0", "print description 0",
            "print workcenter 0", "set oprentry null 0", "print oprno 0", "print workcenter 0");
        assertTrue(output.contains("[value] oprparent = 1\n> print oprno 0\n[value] oprno = 0010\n> print oproperation 0\n[value] oproperation = 71\n"
            + "> print description 0\n[value] description = cut\n> print workcenter 0\n[value] workcenter = 72\n"));
        assertTrue(output.endsWith("[value] oprno = null\n> print workcenter 0\n[value] workcenter = null\n"));
    }

    @Test
    void choosingAnActivityPutsItsUnitOnTheRow() {
        String output = run("data bd_activity {\"id\": 81, \"unit\": {\"id\": 91, \"number\": \"pcs\"}}", "set repactivity 81 0", "print unit 0");
        assertTrue(output.endsWith("[value] unit = 91(pcs)\n"));
    }

    @Test
    void theAdjustedQuantityIsConvertedToTheProcessBaseUnit() {
        // Trace: 5 × 3 / 2 = 7.5, shown at the base unit's precision 2 as 7.50. A null quantity
        // gives null. Entry 999 is not in DATA and has no conversion, so 4 stays 4.
        String output = run("set manftechentry 201 0", "set adjustqty 5 0", "print adjustbaseqty 0", "set adjustqty null 0",
            "print adjustbaseqty 0", "set manftechentry 999 0", "set adjustqty 4 0", "print adjustbaseqty 0");
        assertTrue(output.contains("[value] adjustbaseqty = 7.50\n> set adjustqty null 0\n> print adjustbaseqty 0\n[value] adjustbaseqty = null\n"));
        assertTrue(output.endsWith("[value] adjustbaseqty = 4\n"));
    }

    @Test
    void saveAndSubmitAreRefusedWhenTwoRowsHoldTheSameProcessEntry() {
        // With the DATA row there are three rows, and rows 1 and 2 share 202. The tip names the
        // second row counted from one, and both save and submit are cancelled until row 2 takes
        // 203.
        String output = run("addrow sumentry", "addrow sumentry", "set manftechentry 201 0", "set manftechentry 202 1",
            "set manftechentry 202 2", "op save", "op submit", "set manftechentry 203 2", "op save");
        assertTrue(output.contains("> op save\n[error] 第2行工序分录重复，请删除。\n[op] save cancelled\n"
            + "> op submit\n[error] 第2行工序分录重复，请删除。\n[op] submit cancelled\n"));
        assertTrue(output.endsWith("> op save\n[op] save done\n"));
    }

    @Test
    void theDocumentTypeIsLockedWhileTheBillHasSummaryRows() {
        // The transcript must show bill 100002 opened with docbilltype enabled. It must end with
        // an opening where docbilltype is disabled, after the new bill with its one summary row
        // was saved.
        String output = run("op save", "open sfc_resourceadjust 100002");
        assertTrue(output.contains("[enable] [docbilltype] true\n[open] sfc_resourceadjust 100002\n"));
        assertTrue(output.endsWith("[enable] [docbilltype] false\n[open] sfc_resourceadjust 100002\n"));
    }
}
