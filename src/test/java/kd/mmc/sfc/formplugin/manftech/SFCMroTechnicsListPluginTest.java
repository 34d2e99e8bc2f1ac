/*
 * Exercises the sfc_mromanuftech list as user 1 on two bills. The tests cover the dispatch log
 * list for a single selected entry and the dispatch form opened with the selected process entries.
 * They also check that a returned dispatch is written to the entries and their logs, and that
 * group row selections are passed as an operation option. A failing save is shown to leave both
 * the bills and the logs as they were.
 */
package kd.mmc.sfc.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class SFCMroTechnicsListPluginTest {
    /**
     * Bill 900 holds process entries 101 and 102 (only 101 has an oprno) and group rows 7 and 9.
     * Bill 901 holds entry 103.
     */
    private static final String[] DATA = {"user 1", "data bos_user [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]",
        "data sfc_mromanuftech {\"id\": 900, \"billno\": \"MRO-1\", \"oprentryentity\": [{\"id\": 101, \"oprno\": \"10\"}, {\"id\": 102}], \"groentryentity\": [{\"id\": 7}, {\"id\": 9}]}",
        "data sfc_mromanuftech {\"id\": 901, \"billno\": \"MRO-2\", \"oprentryentity\": [{\"id\": 103}]}",
        "list sfc_mromanuftech_list"};
    /**
     * A dispatch result for entries 101 to 103, with assignor 2, receivers 2 and 3, and plan begin
     * and end times. The entry ids arrive as one JSON text.
     */
    private static final String DISPATCH = "return {\"entryids\": \"[101,102,103]\", \"assignor\": 2, \"receiver\": [2, 3], "
        + "\"planbegintime\": \"2026-12-20 08:00:00\", \"planendtime\": \"2026-12-21 17:00:00\"}";

    private static String run(String... lines) {
        return HostScript.run(DATA, lines);
    }

    @Test
    void dispatchlogShowsTheLogListOfOneEntryOnly() {
        // Selecting two entries is refused with a message. Selecting one lists only log 5, whose
        // oprentryid is 101.
        String output = run("data sfc_mrodispatchlog [{\"id\": 5, \"oprentryid\": 101}, {\"id\": 6, \"oprentryid\": 102}]",
            "op dispatchlog 900/oprentryentity/101 900/oprentryentity/102", "op dispatchlog 900/oprentryentity/101");
        assertTrue(output.contains("[message] 此操作只支持单条分录\n[op] dispatchlog cancelled\n"));
        assertTrue(output.endsWith("[form] bos_list list=sfc_mrodispatchlog multi=false ids=[5]\n"));
    }

    @Test
    void processdispatchShowsTheDispatchFormWithTheSelectedProcessEntries() {
        // Four rows are selected, but only real process entries pass. Entry id 0 and group row 7
        // are dropped, leaving 101 and 103.
        String output = run("op processdispatch 900/oprentryentity/101 900/oprentryentity/0 900/groentryentity/7 901/oprentryentity/103");
        assertTrue(output.endsWith("[form] sfc_processdispatch params={entryids=[101,103]} callback=dispatchCallback\n"));
    }

    @Test
    void aReturnedDispatchIsSavedOnTheEntriesWithTheirLogs() {
        // The first dispatch covers entries 101, 102 and 103. The second covers 101 alone, with
        // assignor 3 and a receiver given as a single id rather than a list. The two logs are read
        // back as records 100001 and 100002.
        String output = run("op processdispatch 900/oprentryentity/101 900/oprentryentity/102 901/oprentryentity/103", DISPATCH,
            "show sfc_mromanuftech 900", "op processdispatch 900/oprentryentity/101",
            "return {\"entryids\": \"[101]\", \"assignor\": 3, \"receiver\": 3}",
            "op dispatchlog 900/oprentryentity/101", "show sfc_mrodispatchlog 100001", "show sfc_mrodispatchlog 100002");
        assertTrue(output.contains("[invoke] refresh\n[success] 派工完成。\n> show"));
        String dispatched = "\"oprassignor\":{\"id\":2},\"oprmulreceiver\":[{\"id\":2,\"seq\":1},{\"id\":3,\"seq\":2}],"
            + "\"oprplanbegintime\":\"2026-12-20 08:00:00\",\"oprplanfinishtime\":\"2026-12-21 17:00:00\",";
        // Both entries of bill 900 carry the dispatched values and user 1 as oprmodifier, and
        // entry 101 keeps its oprno.
        assertTrue(output.contains("[{\"id\":101,\"oprno\":\"10\",\"seq\":1," + dispatched + "\"oprmodifier\":{\"id\":1}},"
            + "{\"id\":102,\"seq\":2," + dispatched + "\"oprmodifier\":{\"id\":1}}],"));
        assertTrue(output.contains("\"modifier\":{\"id\":1},\"modifytime\":"));
        // After two dispatches, entry 101 still has one log, so the second dispatch updated that
        // log instead of adding another.
        assertTrue(output.contains("[form] bos_list list=sfc_mrodispatchlog multi=false ids=[100001]\n"));
        // The log's src fields hold the first dispatch's values, which the entry held just before
        // the second dispatch. Its opr fields hold assignor 3, and the single receiver id has
        // become a one-member list.
        assertTrue(output.contains("[record] {\"oprentryid\":101,\"billid\":900,\"srcbillno\":\"MRO-1\",\"oprno\":\"10\","
            + "\"srcassignor\":{\"id\":2},\"srcmulreceiver\":[{\"id\":2,\"seq\":1},{\"id\":3,\"seq\":2}],\"srcplanbegintime\":\"2026-12-20 08:00:00\","
            + "\"srcplanfinishtime\":\"2026-12-21 17:00:00\",\"oprassignor\":{\"id\":3},\"oprmulreceiver\":[{\"id\":3,\"seq\":1}],"
            + "\"dispatcher\":{\"id\":1},\"dispatchtime\":"));
        // Entry 102 had no oprno and no earlier dispatch, so its log shows neither an oprno nor
        // any src value, only the dispatched ones.
        assertTrue(output.contains("[record] {\"oprentryid\":102,\"billid\":900,\"srcbillno\":\"MRO-1\"," + dispatched + "\"dispatcher\":{\"id\":1},"));
    }

    @Test
    void aFailingSaveOrNoReturnedDataLeavesTheStoreAsItWas() {
        String stored = "[record] {\"id\":900,\"billno\":\"MRO-1\",\"oprentryentity\":[{\"id\":101,\"oprno\":\"10\",\"seq\":1},"
            + "{\"id\":102,\"seq\":2}],\"groentryentity\":[{\"id\":7,\"seq\":1},{\"id\":9,\"seq\":2}]}\n";
        // A return with no data changes nothing. Bill 902 then takes billno MRO-2, so saving bill
        // 901 fails. Bill 900's dispatch from the same run is not stored, and neither is any log.
        String output = run("op processdispatch 900/oprentryentity/101", "return", "show sfc_mromanuftech 900",
            "data sfc_mromanuftech {\"id\": 902, \"billno\": \"MRO-2\"}", "op processdispatch 900/oprentryentity/101 901/oprentryentity/103",
            DISPATCH, "show sfc_mromanuftech 900", "show sfc_mrodispatchlog 100001");
        assertTrue(output.contains("> return\n> show sfc_mromanuftech 900\n" + stored));
        assertTrue(output.endsWith("[error] billno MRO-2 is already used\n> show sfc_mromanuftech 900\n" + stored
            + "> show sfc_mrodispatchlog 100001\n[record] null\n"));
    }

    @Test
    void groupOperationsPassTheSelectedGroupRowsAsTheirOption() {
        // Only group rows become the option: 7 and 9 pass and entry 101 does not. With no group
        // row selected, the option is empty.
        String output = run("op groupassign 900/groentryentity/7 900/groentryentity/9 900/oprentryentity/101",
            "op groupassign 900/oprentryentity/101");
        assertTrue(output.contains("[op] groupassign done option={groupOperateOption=[7,9]}\n"));
        assertTrue(output.endsWith("[op] groupassign done option={groupOperateOption=}\n"));
    }
}
