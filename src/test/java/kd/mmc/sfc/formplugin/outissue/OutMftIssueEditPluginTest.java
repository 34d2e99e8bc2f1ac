/*
 * Checks the two pickers on sfc_outissuebill entry rows. The purchase order list is narrowed by
 * the header supplier and the row's process. The process list is narrowed by the row's work order
 * entry, and invalid processes are left out.
 */
package kd.mmc.sfc.formplugin.outissue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class OutMftIssueEditPluginTest {
    @Test
    void theOrderBillPickerNeedsASupplierAndListsItsOrdersForTheSelectedRowsProcess() {
        // Supplier 11 has order 51 (techid 21) and order 52 (techids 22 and 0). Order 53 uses
        // techid 21 but belongs to supplier 12.
        String output = HostScript.run("data bd_supplier [{\"id\": 11}, {\"id\": 12}]", "data sfc_manftech {\"id\": 21}",
            "data pm_om_purorderbill [{\"id\": 51, \"supplier\": {\"id\": 11}, \"billentry\": [{\"techid\": 21}]},"
                + "{\"id\": 52, \"supplier\": {\"id\": 11}, \"billentry\": [{\"techid\": 22}, {\"techid\": 0}]},"
                + "{\"id\": 53, \"supplier\": {\"id\": 12}, \"billentry\": [{\"techid\": 21}]}]",
            "open sfc_outissuebill", "addrow entry", "addrow entry", "f7 purorderbillid 0", "set supplier 11",
            "f7 purorderbillid 0", "set manftechid 21 1", "f7 purorderbillid 1");
        assertTrue(output.contains("[tip] 请先填写“供应商”。\n[f7] purorderbillid cancelled\n"));
        // Row 0 has no process, and the list offers 52, the supplier's order that has an entry
        // with techid 0.
        assertTrue(output.contains("[f7] purorderbillid list=pm_om_purorderbill multi=false ids=[52]\n"));
        // With process 21 on row 1, only order 51 is offered. Order 53 matches the process but not
        // the supplier.
        assertTrue(output.endsWith("[f7] purorderbillid list=pm_om_purorderbill multi=false ids=[51]\n"));
    }

    @Test
    void theProcessPickerNeedsTheRowsOrderEntryAndListsItsValidProcesses() {
        // Work order entry 31 has valid process 61 and invalid process 62. Process 63 belongs to
        // entry 32.
        String output = HostScript.run("data pom_mftorderentry [{\"id\": 31}, {\"id\": 32}]",
            "data sfc_manftech_f7 [{\"id\": 61, \"entrymftentryseq\": {\"id\": 31}, \"oprinvalid\": false},"
                + "{\"id\": 62, \"entrymftentryseq\": {\"id\": 31}, \"oprinvalid\": true}, {\"id\": 63, \"entrymftentryseq\": {\"id\": 32}, \"oprinvalid\": false}]",
            "open sfc_outissuebill", "addrow entry", "addrow entry", "f7 manftechentry 1", "set manubillentryid 31 1", "f7 manftechentry 1");
        // The tip counts rows from 1, so row index 1 appears as row 2.
        assertTrue(output.contains("[tip] 第2行分录，请先录入工单信息。\n[f7] manftechentry cancelled\n"));
        assertTrue(output.endsWith("[f7] manftechentry list=sfc_manftech_f7 multi=false ids=[61]\n"));
    }
}
