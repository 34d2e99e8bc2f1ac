/*
 * Checks the sfc_processreportbill edit form against one shared data set. That set includes report
 * bill 1000 with two summary rows, work order 500, process entry 201 with its base-unit
 * conversion, and warehouses, materials, activities and formulas. The tests cover the header
 * mirroring the selected summary row, base-unit conversion, rework quantities, hours per activity,
 * warehouse and position rules, and by-product defaults. They also cover process selection, picker
 * filters, the batch check on save, and the defaults for new rows and bills.
 */
package kd.mmc.sfc.formplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class SFCProcessReportBillEditTest {
    /**
     * Org 1 reaches quality org 4 through a fisqc relation with reltype 06, and org 2 reaches
     * owner 3 through an owner relation. Entry 201 converts at 3/2 into unit 92, which has
     * precision 2, and has 100 rework units, of which 60 are already reported. Material 801 is
     * lot-controlled and 802 is not. Warehouse 701 of org 2 has locations 711 and 712, and 702 has
     * none. Activity 81 counts in minutes and 82 in seconds. Formula 96 cannot be parsed.
     */
    private static final String[] DATA = {"user 1", "data bos_org [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}, {\"id\": 4}]",
        "data bos_org_biz_relation [{\"org\": {\"id\": 1}, \"toorg\": {\"id\": 4}, \"view\": \"fisqc\", \"reltype\": \"06\"},"
            + "{\"org\": {\"id\": 2}, \"toorg\": {\"id\": 3}, \"view\": \"owner\"}]",
        "data bd_measureunits [{\"id\": 91, \"precision\": 2, \"precisionaccount\": \"1\"}, {\"id\": 92, \"precision\": 2}]",
        "data sfc_manftech {\"oprentryentity\": [{\"id\": 201, \"oprbaseunit\": {\"id\": 92, \"precision\": 2}, \"oprnumerator\": 3,"
            + "\"oprdenominator\": 2, \"oprtotalreworkqty\": 100, \"pushreworkreportqty\": 60}]}",
        "data pom_mftorderentry {\"id\": 31}", "data bd_location [{\"id\": 711}, {\"id\": 712}, {\"id\": 713}]",
        "data bd_material [{\"id\": 801, \"masterid\": {\"id\": 901, \"enablelot\": true}}, {\"id\": 802, \"masterid\": {\"id\": 902}}]",
        "data bd_materialinventoryinfo [{\"id\": 901, \"enablelot\": true}, {\"id\": 902, \"enablelot\": false}]",
        "data bd_warehouse [{\"id\": 701, \"org\": {\"id\": 2}, \"isopenlocation\": true, \"entryentity\": [{\"location\": {\"id\": 711}}, {\"location\": {\"id\": 712}}]},"
            + "{\"id\": 702, \"org\": {\"id\": 2}, \"isopenlocation\": false}]",
        "data pom_mftorder {\"id\": 500, \"treeentryentity\": [{\"id\": 5001, \"pid\": 31, \"seq\": 3, \"producttype\": \"B\", \"material\": {\"id\": 801},"
            + "\"unit\": {\"id\": 92}, \"inwardept\": {\"id\": 2}, \"warehouse\": {\"id\": 701}, \"location\": {\"id\": 711}, \"batchno\": \"L1\"},"
            + "{\"id\": 5002, \"pid\": 31, \"seq\": 2, \"producttype\": \"A\", \"material\": {\"id\": 801}, \"unit\": {\"id\": 92}, \"inwardept\": {\"id\": 2},"
            + "\"warehouse\": {\"id\": 702}, \"batchno\": \"L2\"}, {\"id\": 5003, \"pid\": 31, \"producttype\": \"C\", \"material\": {\"id\": 802}},"
            + "{\"id\": 5004, \"pid\": 99, \"producttype\": \"A\", \"material\": {\"id\": 802}}]}",
        "data bd_activity [{\"id\": 81, \"unit\": {\"number\": \"minute\"}}, {\"id\": 82, \"unit\": {\"number\": \"second\"}}]",
        "data mpdm_activityformula [{\"id\": 95, \"formula\": \"sum(sfc_processreportbill.sumentry, 'completqty') * 2\"}, {\"id\": 96, \"formula\": \"bad(((\"}]",
        "data sfc_manftech_f7 [{\"id\": 61, \"entrymftentryseq\": {\"id\": 31, \"headbillno\": \"MO-1\", \"entryseq\": 1}, \"oprinvalid\": false,"
            + "\"oprparent\": \"1\", \"oprno\": \"0010\", \"oproperation\": {\"id\": 71}, \"oprdescription\": \"cut\", \"oprworkcenter\": {\"id\": 72}},"
            + "{\"id\": 62, \"entrymftentryseq\": {\"id\": 32, \"headbillno\": \"MO-1\", \"entryseq\": 1}}]",
        "data sfc_processreportbill {\"id\": 1000, \"billno\": \"PR-1\", \"org\": {\"id\": 1}, \"sumentry\": [{\"id\": 1100, \"manufacturenun\": \"MO-1\","
            + "\"manufacturerow\": 1, \"manufactureid\": 500, \"manufactureentryid\": {\"id\": 31}, \"oprentryid\": \"201\", \"remarks\": \"first\","
            + "\"isreworkreport\": true, \"completqty\": 25, \"workunit\": {\"id\": 91}, \"repsubentryentity\": [{\"repactivity\": {\"id\": 81},"
            + "\"actstandardformula\": {\"id\": 96}}, {\"repactivity\": {\"id\": 82}, \"actstandardformula\": {\"id\": 95}}, {}],"
            + "\"childreportentity\": [{\"opactivity\": \"A\", \"actconsumedhours\": 1.5}, {\"opactivity\": \"B\", \"actconsumedhours\": 0.5}],"
            + "\"subentryentity1\": [{\"material3\": {\"id\": 801}}, {\"material3\": {\"id\": 802}}, {\"material3\": {\"id\": 801}, \"batchno3\": \"B1\"}]},"
            + "{\"id\": 1101, \"manufacturenun\": \"MO-2\", \"manufacturerow\": 3, \"remarks\": \"second\"}]}"};

    /**
     * Each test runs after DATA, which logs in user 1 and loads the records but opens no form.
     */
    private static String run(String... lines) {
        return HostScript.run(DATA, lines);
    }

    @Test
    void theHeaderMirrorsTheSelectedSummaryRowBothWays() {
        // Bill 1000 opens with row 0 shown in the header. Clicking row 1 brings MO-2 up, and
        // editing the header remark writes back into row 1. previousentry returns to row 0. After
        // billstatus becomes B, clicking disables the header fields.
        String output = run("open sfc_processreportbill 1000", "print entryremark", "click sumentry 1", "print entrymanufacturenun2",
            "set entryremark changed", "print remarks 1", "op previousentry", "print entryremark",
            "set billstatus B", "click sumentry 1");
        assertTrue(output.contains("[enable] [entryreporttype, entryremark] true\n"));
        assertTrue(output.contains("> print entryremark\n[value] entryremark = first\n> click sumentry 1\n"));
        assertTrue(output.contains("[value] entrymanufacturenun2 = MO-2\n> set entryremark changed\n> print remarks 1\n[value] remarks = changed\n"));
        assertTrue(output.contains("[op] previousentry done\n[enable] [entryreporttype, entryremark] true\n> print entryremark\n[value] entryremark = first\n"));
        // Once billstatus is B, selecting a row disables entryreporttype and entryremark.
        assertTrue(output.endsWith("> click sumentry 1\n[enable] [entryreporttype, entryremark] false\n"));
    }

    @Test
    void aQuantityIsConvertedToTheBaseUnitAndTheActivityFormulasRun() {
        // Sets completqty and scrapqty on summary row 0, which carries process entry 201, so each
        // quantity is converted at 3/2 into base unit 92.
        String output = run("open sfc_processreportbill 1000", "set completqty 10 0", "print completbaseqty 0", "print entrycompletbaseqty",
            "print repactualqty 1", "set scrapqty 3 0", "print scrapbaseqty 0", "print entryscrapbaseqty");
        // Activity row 1 has unparsable formula 96 and row 3 has no formula, so both fail. Row 0
        // has no process chosen, which is why the tips show null for the sequence and number.
        assertTrue(output.contains("> set completqty 10 0\n[tip] 工序活动分录第1行活动公式执行失败,请检查公式语法是否正确（工序序列：null；工序号：null）。\n"
            + "[tip] 工序活动分录第3行活动公式执行失败,请检查公式语法是否正确（工序序列：null；工序号：null）。\n> print"));
        // 10 × 3 / 2 = 15.00 at unit 92's precision of 2, and the header mirrors it. Formula 95
        // sums completqty over both summary rows and doubles it: (10 + 0) × 2 = 20.
        assertTrue(output.contains("[value] completbaseqty = 15.00\n> print entrycompletbaseqty\n[value] entrycompletbaseqty = 15.00\n"
            + "> print repactualqty 1\n[value] repactualqty = 20\n"));
        // Scrap converts the same way: 3 × 3 / 2 = 4.50.
        assertTrue(output.endsWith("[value] scrapbaseqty = 4.50\n> print entryscrapbaseqty\n[value] entryscrapbaseqty = 4.50\n"));
    }

    @Test
    void aReworkReportTakesTheRemainingReworkQuantity() {
        // A new bill's row with entry 201 and rework gets 100 − 60 = 40, and its qualifyqty
        // matches. In bill 1000, row 0 already reports 25 as rework. Switching rework off and on
        // again yields 65, equal to 100 − 60 + 25. With firstinspection set, qualifyqty stays 0.
        String output = run("open sfc_processreportbill", "addrow sumentry", "set oprentryid 201 0", "set inspectiontype 1011 0",
            "set isreworkreport true 0", "print completqty 0", "print qualifyqty 0",
            "open sfc_processreportbill 1000", "set isreworkreport false 0", "set firstinspection true 0", "set isreworkreport true 0",
            "print completqty 0", "print qualifyqty 0");
        assertTrue(output.contains("[value] completqty = 40\n> print qualifyqty 0\n[value] qualifyqty = 40\n"));
        assertTrue(output.endsWith("[value] completqty = 65\n> print qualifyqty 0\n[value] qualifyqty = 0\n"));
    }

    @Test
    void workedHoursAreTakenFromTheTimesAndSummedPerActivity() {
        String output = run("open sfc_processreportbill 1000", "addrow childreportentity", "set starttime \"2026-12-01 08:00:00\" 2",
            "set closetime \"2026-12-01 10:20:00\" 2", "print actconsumedhours 2", "print totalconsumedhours 0",
            "set opactivity A 2", "print totalconsumedhours 0", "print totalinspectionhours 0", "print actchours 0", "print actihours 1",
            "print actchours 2", "select childreportentity 0", "op deleteentryuser", "print totalconsumedhours 0", "print actchours 0");
        // 08:00 to 10:20 is 140 minutes, so 140 / 60 = 2.33 hours. The total stays 1.5 until the
        // new row gets activity A, because only A rows count toward it.
        assertTrue(output.contains("[value] actconsumedhours = 2.33\n> print totalconsumedhours 0\n[value] totalconsumedhours = 1.5\n"));
        // A rows sum to 1.5 + 2.33 = 3.83 and the B row gives 0.5. Activity 81 counts in minutes,
        // so 3.83 × 60 = 229.80. Activity 82 counts in seconds, so 0.5 × 3600 = 1800.0. The third
        // activity row has no activity and shows 0.
        assertTrue(output.contains("[value] totalconsumedhours = 3.83\n> print totalinspectionhours 0\n[value] totalinspectionhours = 0.5\n"
            + "> print actchours 0\n[value] actchours = 229.80\n> print actihours 1\n[value] actihours = 1800.0\n> print actchours 2\n[value] actchours = 0\n"));
        // Deleting the 1.5-hour row leaves 2.33 hours, and 2.33 × 60 = 139.80.
        assertTrue(output.endsWith("[value] totalconsumedhours = 2.33\n> print actchours 0\n[value] actchours = 139.80\n"));
    }

    @Test
    void aWarehouseWithLocationsUnlocksItsPositionAndAnOrgChangeClearsIt() {
        // Warehouse 702 has no locations, so position2 is disabled, though a value typed into it
        // is kept. Warehouse 701 enables it. Changing inwarehouseorg3 from 2 to 3 disables
        // position3 and clears warehouse3.
        String output = run("open sfc_processreportbill 1000", "addrow subentryentity", "set warehouse2 702 0", "set position2 711 0",
            "print position2 0", "set warehouse2 701 0", "set inwarehouseorg3 2 0", "set warehouse3 701 0", "set inwarehouseorg3 3 0",
            "print warehouse3 0");
        assertTrue(output.contains("> set warehouse2 702 0\n[enable] [position2] row 0 false\n"));
        assertTrue(output.contains("[value] position2 = 711\n> set warehouse2 701 0\n[enable] [position2] row 0 true\n"));
        assertTrue(output.endsWith("> set inwarehouseorg3 3 0\n[enable] [position3] row 0 false\n> print warehouse3 0\n[value] warehouse3 = null\n"));
    }

    @Test
    void aByProductIsFilledFromTheEarliestMatchingWorkOrderEntry() {
        // Material 801 matches work order entries 5001 (seq 3, type B) and 5002 (seq 2, type A)
        // under order entry 31. The lower seq, 5002, supplies the defaults, and owner org 3 comes
        // from org 2's owner relation. Changing the output type to B clears the material and the
        // quantity. Clearing the material empties what it filled.
        String output = run("open sfc_processreportbill 1000", "addrow subentryentity", "set material2 801 0", "print material2 0",
            "print outputtype2 0", "print produceunit2 0", "print inwarehouseorg2 0", "print ownertype2 0", "print inwarconsigner2 0", "print warehouse2 0",
            "print batchno2 0", "print srcorderid2 0", "print srcorderentryid2 0", "set completqty2 5 0", "set outputtype2 B 0",
            "print material2 0", "print completqty2 0", "set material2 801 0", "print position2 0", "set material2 null 0",
            "print warehouse2 0", "print inwarconsigner2 0");
        assertTrue(output.contains("[value] material2 = 801\n> print outputtype2 0\n[value] outputtype2 = A\n> print produceunit2 0\n[value] produceunit2 = 92\n> print inwarehouseorg2 0\n"
            + "[value] inwarehouseorg2 = 2\n> print ownertype2 0\n[value] ownertype2 = bos_org\n> print inwarconsigner2 0\n[value] inwarconsigner2 = 3\n"
            + "> print warehouse2 0\n[value] warehouse2 = 702\n> print batchno2 0\n[value] batchno2 = L2\n> print srcorderid2 0\n"
            + "[value] srcorderid2 = 500\n> print srcorderentryid2 0\n[value] srcorderentryid2 = 5002\n"));
        assertTrue(output.contains("> print material2 0\n[value] material2 = null\n> print completqty2 0\n[value] completqty2 = 0\n"));
        // With output type B, choosing 801 again gives location 711, which is the location of
        // entry 5001.
        assertTrue(output.contains("> print position2 0\n[value] position2 = 711\n"));
        assertTrue(output.endsWith("[value] warehouse2 = null\n> print inwarconsigner2 0\n[value] inwarconsigner2 = null\n"));
    }

    @Test
    void choosingAProcessFillsTheRowAndTheHeader() {
        // Process 61 fills the row from its order entry's sequence, its operation and its work
        // center. Row 0 is the selected row, so the header mirrors it. Clearing the process
        // empties the row and the header.
        String output = run("open sfc_processreportbill 1000", "set oprentry 61 0", "print processseq 0", "print opra 0",
            "print workcenter 0", "print entryoprno", "print entryopra", "set oprentry null 0", "print description 0", "print entryprocessseq");
        assertTrue(output.contains("[value] processseq = 1\n> print opra 0\n[value] opra = 71\n> print workcenter 0\n[value] workcenter = 72\n"
            + "> print entryoprno\n[value] entryoprno = 0010\n> print entryopra\n[value] entryopra = 71\n"));
        assertTrue(output.endsWith("[value] description = null\n> print entryprocessseq\n[value] entryprocessseq = null\n"));
    }

    @Test
    void thePickersAreNarrowedToWhatTheRowAllows() {
        // Runs the pickers in sequence: oprentry on an empty, a filled and a hand-filled row; then
        // warehouse3, position3, qualityorg and material2; and finally qualityorg on a new bill.
        String output = run("open sfc_processreportbill 1000", "addrow sumentry", "f7 oprentry 2", "f7 oprentry 0", "set manufacturenun MO-1 1",
            "set manufacturerow 1 1", "f7 oprentry 1", "select sumentry 0", "addrow subentryentity1", "f7 warehouse3", "set inwarehouseorg3 2", "f7 warehouse3",
            "set inwarehouseorg3 4", "f7 warehouse3", "f7 position3", "set warehouse3 701", "f7 position3",
            "f7 qualityorg 0", "addrow subentryentity", "f7 material2 0", "open sfc_processreportbill", "f7 qualityorg");
        assertTrue(output.contains("[tip] 第3行分录，请先录入工单信息。\n[f7] oprentry cancelled\n"));
        assertTrue(output.contains("[f7] oprentry list=sfc_manftech_f7 multi=false ids=[61]\n> set manufacturenun MO-1 1\n"));
        // A row identified only by bill number MO-1 and row 1 matches processes of both order
        // entries 31 and 32. Process 62 sets no oprinvalid and is still offered.
        assertTrue(output.contains("> f7 oprentry 1\n[f7] oprentry list=sfc_manftech_f7 multi=false ids=[61, 62]\n"));
        assertTrue(output.contains("[tip] 请先填写“入库组织”的值。\n[f7] warehouse3 cancelled\n"));
        assertTrue(output.contains("[f7] warehouse3 list=bd_warehouse multi=false ids=[701, 702] params={isIncludeAllSub=true}\n"));
        // Org 4 owns no warehouse, so the list is empty.
        assertTrue(output.contains("[f7] warehouse3 list=bd_warehouse multi=false ids=[] params={isIncludeAllSub=true}\n"));
        assertTrue(output.contains("[tip] 仓库为空，或此仓库未启用仓位。\n[f7] position3 cancelled\n"));
        assertTrue(output.contains("[f7] position3 list=bd_location multi=false ids=[711, 712] params={isIncludeAllSub=true}\n"));
        // Bill org 1 reaches only org 4 through the fisqc relation with reltype 06.
        assertTrue(output.contains("[f7] qualityorg list=bos_org multi=false ids=[4] params={isIncludeAllSub=true}\n"));
        // Material 802 is not offered, although order entry 31's row 5003 uses it.
        assertTrue(output.contains("[f7] material2 list=bd_material multi=false ids=[801]\n"));
        // A new bill with no org lists every org.
        assertTrue(output.endsWith("[f7] qualityorg list=bos_org multi=false ids=[1, 2, 3, 4] params={isIncludeAllSub=true}\n"));
    }

    @Test
    void saveNeedsTheBatchOfLotControlledInboundRowsAndAuditPassesItsOption() {
        // The batch number is enabled only on the inbound rows of lot-controlled material 801.
        // Inbound row 1 has 801 and no batch, so the save is refused, while row 3 already has
        // batch B1. Audit passes processreportaudit as an option.
        String output = run("open sfc_processreportbill 1000", "op save", "op audit");
        assertTrue(output.contains("[enable] [batchno3] row 0 true\n[enable] [batchno3] row 1 false\n[enable] [batchno3] row 2 true\n"));
        assertTrue(output.contains("> op save\n[error] 工序汇报单（编号：PR-1）汇总明细第1行的完工入库列表第1行，请填写“批号”。\n[op] save cancelled\n"));
        assertTrue(output.endsWith("[op] audit done option={processreportaudit=true}\n"));
    }

    @Test
    void newRowsAndBillsTakeTheirDefaultsAndClosingNeverAsks() {
        // A new activity row takes summary row 0's workunit 91 and person 51 of user 1. Closing
        // skips the data-change check. A new bill opened from a list given billFormId
        // sfc_mroprocessreport and isOmSfc true gets the alternate title and staffreport hours.
        // From the plain list, staffreport stays null.
        String output = run("data mpdm_manuperson {\"id\": 51, \"user\": {\"id\": 1}}", "open sfc_processreportbill 1000",
            "addrow childreportentity", "print repworkunit 2", "print operator 2", "close",
            "list sfc_processreportbill_list billFormId=sfc_mroprocessreport isOmSfc=true", "open sfc_processreportbill", "print staffreport",
            "close", "close", "list sfc_processreportbill_list", "open sfc_processreportbill", "print staffreport");
        assertTrue(output.contains("[value] repworkunit = 91\n> print operator 2\n[value] operator = 51\n> close\n[close] checkDataChange=false\n"));
        assertTrue(output.contains("[title] 工序委外汇报单\n[open] sfc_processreportbill 100"));
        assertTrue(output.contains("[value] staffreport = hours\n"));
        assertTrue(output.endsWith("[value] staffreport = null\n"));
    }
}
