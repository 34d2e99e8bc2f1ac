/*
 * Drives the process-plan change form (sfc_xmanftech) through HostScript transcripts. It checks
 * the default transaction type per org, the plan picker's filter by org and type, and the guard on
 * clearing or switching the type. It also checks what a chosen plan copies into a sequence row and
 * how rows are renumbered, the pre-checks on draw, new sequence and save, and when closing asks
 * about unsaved data. DATA seeds two orgs, user 1 in org 1, four transaction types and three
 * plans, then opens the form as user 1.
 */
package kd.mmc.sfc.formplugin.xmanftech;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class XMftTechnicsEditPluginTest {
    /**
     * TYPE is left open at the createorg id, so each use appends an org id and the closing braces.
     */
    private static final String TYPE = "\"isfault\": \"1\", \"pomorom\": \"P\", \"transactiontype\": 738166303168232448, \"status\": \"C\", "
        + "\"ismanufetchchange\": \"1\", \"createorg\": {\"id\": ";
    /**
     * Type 301 is disabled, 302 is enabled in org 1, 303 is enabled in org 2, and 304 lacks TYPE's
     * fields. Plan 21 (org 1, type 302) holds sequence numbers 1 and 20. Plan 22 (org 1, type 304)
     * holds 3, and plan 23 is in org 2.
     */
    private static final String[] DATA = {"data bos_org [{\"id\": 1}, {\"id\": 2}]", "data bos_user {\"id\": 1, \"org\": {\"id\": 1}}",
        "data mpdm_transactproduct [{\"id\": 301, \"number\": \"T-OFF\", \"enable\": \"0\", " + TYPE + "1}},"
            + "{\"id\": 302, \"number\": \"T-OK\", \"enable\": \"1\", " + TYPE + "1}}, {\"id\": 303, \"number\": \"T-2\", \"enable\": \"1\", " + TYPE + "2}},"
            + "{\"id\": 304, \"number\": \"T-OTHER\", \"createorg\": {\"id\": 1}}]",
        "data sfc_manftech [{\"id\": 21, \"org\": {\"id\": 1}, \"transactiontype\": {\"id\": 302}, \"mftentryseq\": 5001, \"qty\": 10, \"baseqty\": 20,"
            + "\"planstarttime\": \"2026-12-01 08:00:00\", \"planfinishtime\": \"2026-12-05 17:00:00\", \"proentryentity\": [{\"processseq\": 1}, {\"processseq\": 20}]},"
            + "{\"id\": 22, \"org\": {\"id\": 1}, \"transactiontype\": {\"id\": 304}, \"proentryentity\": [{\"processseq\": 3}]},"
            + "{\"id\": 23, \"org\": {\"id\": 2}, \"transactiontype\": {\"id\": 302}}]",
        "user 1", "open sfc_xmanftech"};

    private static String run(String... lines) {
        return HostScript.run(DATA, lines);
    }

    @Test
    void aNewBillGetsTheDefaultTransactionTypeOfItsOrg() {
        // User 1 gets 302, since 301 is disabled and 303 belongs to org 2. User 2 has no bos_user
        // record in DATA, so the new bill has no type.
        String output = run("print transactiontype", "user 2", "open sfc_xmanftech", "print transactiontype");
        assertTrue(output.contains("[value] transactiontype = 302(T-OK)\n"));
        assertTrue(output.endsWith("[value] transactiontype = null\n"));
    }

    @Test
    void thePlanPickerListsThePlansOfTheOrgAndTransactionType() {
        // Under type 302 only plan 21 fits org 1. After switching to 304, only plan 22 does.
        String output = run("f7 promanftechid", "set transactiontype 304", "f7 promanftechid");
        assertTrue(output.contains("[f7] promanftechid list=sfc_manftech multi=false ids=[21]\n"));
        assertTrue(output.endsWith("[f7] promanftechid list=sfc_manftech multi=false ids=[22]\n"));
    }

    @Test
    void theTransactionTypeCannotBeClearedAndAChangeIsConfirmed() {
        // Clearing is refused and 302 stays. Switching to 304 with only a sequence row and an
        // oprentryentity1 row asks nothing. Once an oprentryentity row exists, switching asks:
        // "no" keeps 304, "yes" sets 302 and row 0's processseqtype then prints null.
        String output = run("set transactiontype null", "print transactiontype", "addrow proentryentity", "addrow oprentryentity1",
            "set transactiontype 304", "addrow oprentryentity", "set transactiontype 302", "answer no", "print transactiontype",
            "set transactiontype 302", "answer yes", "print transactiontype", "print processseqtype 0");
        assertTrue(output.contains("[tip] 事务类型不允许清空。\n> print transactiontype\n[value] transactiontype = 302(T-OK)\n"));
        assertTrue(output.contains("> set transactiontype 304\n> addrow oprentryentity\n"));
        assertTrue(output.contains("[confirm] 事务类型切换，将清除工序序列和工序信息，是否确认切换？\n> answer no\n> print transactiontype\n"
            + "[value] transactiontype = 304(T-OTHER)\n"));
        assertTrue(output.endsWith("> answer yes\n> print transactiontype\n[value] transactiontype = 302(T-OK)\n"
            + "> print processseqtype 0\n[value] processseqtype = null\n"));
    }

    @Test
    void choosingAPlanNumbersTheSequenceRowAndCopiesThePlansValues() {
        // Trace: 20 is the highest sequence number in plan 21, so row 0 gets 21. After row 0 is
        // set to 30, row 1 with the same plan gets 31. Row 0 also copies mftentryseq, baseqty and
        // planfinishtime.
        String output = run("addrow proentryentity", "set promanftechid 21 0", "print processseq 0",
            "print proorderentryid 0", "print baseprocessseqqty 0", "print processplanendtime 0",
            "set processseq 30 0", "addrow proentryentity", "select proentryentity 0 1", "set promanftechid 21 1", "print processseq 1");
        assertTrue(output.contains("[value] processseq = 21\n> print proorderentryid 0\n[value] proorderentryid = 5001\n"
            + "> print baseprocessseqqty 0\n[value] baseprocessseqqty = 20\n> print processplanendtime 0\n[value] processplanendtime = 2026-12-05 17:00:00\n"));
        assertTrue(output.endsWith("[value] processseq = 31\n"));
    }

    @Test
    void drawNewSequenceAndSaveAreCheckedBeforeTheyRun() {
        // User 2's bill has no transaction type, so draw and newentry_pro are cancelled. Saving
        // with plans 21 and 22 in two rows is refused; with both rows on plan 21 it goes through.
        String output = run("user 2", "open sfc_xmanftech", "op draw", "op newentry_pro", "close", "addrow proentryentity",
            "addrow proentryentity", "set promanftechid 21 0", "set promanftechid 22 1", "op save", "set promanftechid 21 1", "op save");
        assertTrue(output.contains("[tip] “事务类型”为空，不允许选单。\n[op] draw cancelled\n"));
        assertTrue(output.contains("[tip] “事务类型”为空，不允许新增工序序列。\n[op] newentry_pro cancelled\n"));
        assertTrue(output.contains("[tip] 工序计划变更仅支持一张工序计划单据进行变更。\n[op] save cancelled\n"));
        assertTrue(output.endsWith("> op save\n[op] save done\n"));
    }

    @Test
    void aNewSequenceRowIsTypeBAndDeletingRenumbersThePlansRows() {
        // Plan 22's highest number is 3, giving row 1 the number 4, and row 2's second use of plan
        // 21 gets 22. Deleting row 0 shifts the rows up: plan 22's row keeps 4, and plan 21's
        // remaining row is renumbered from 22 to 21.
        String output = run("addrow oprentryentity1", "set oprno1 kept 0", "addrow proentryentity", "print processseqtype 0", "print oprno1 0",
            "addrow proentryentity", "addrow proentryentity", "set promanftechid 21 0", "set promanftechid 22 1",
            "set promanftechid 21 2", "print processseq 2", "addrow proentryentity", "set promanftechid 23 3", "delrow proentryentity 0", "print processseq 0", "print processseq 1");
        assertTrue(output.contains("[value] processseqtype = B\n> print oprno1 0\n[value] oprno1 = null\n"));
        assertTrue(output.contains("[value] processseq = 22\n> addrow proentryentity\n"));
        assertTrue(output.endsWith("[value] processseq = 4\n> print processseq 1\n[value] processseq = 21\n"));
    }

    @Test
    void closingAsksAboutUnsavedDataOnlyWhenTheCacheSaysSoAndTheBillIsOpen() {
        // Close reports checkDataChange true only when the cache flag is set and the bill status
        // is not B.
        String output = run("close", "open sfc_xmanftech", "cache checkDataChange true", "close",
            "open sfc_xmanftech", "cache checkDataChange true", "set billstatus B", "close");
        assertTrue(output.contains("> close\n[close] checkDataChange=false\n"));
        assertTrue(output.contains("> cache checkDataChange true\n> close\n[close] checkDataChange=true\n"));
        assertTrue(output.endsWith("> set billstatus B\n> close\n[close] checkDataChange=false\n"));
    }
}
