/*
 * Drives the sfc_studycontent form through host scripts and checks what it prints. openUrl reports
 * an empty or blank address as an error and shows a given address, and the operation ends
 * cancelled in each case. Choosing a user copies the professiona of that user's person record.
 * Choosing a workcard joins the engine models of its breakers.
 */
package kd.mmc.sfc.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class StudyContentEditPluginTest {
    /**
     * Person 51 ties user 7 to professiona 31. User 8 gets no person record, and the second test
     * relies on that.
     */
    private static final String PERSON = "data mpdm_manuperson {\"id\": 51, \"user\": {\"id\": 7}, \"professiona\": {\"id\": 31}}";

    @Test
    void openUrlOpensTheAddressOrShowsAnErrorAndIsCancelledEitherWay() {
        String output = HostScript.run("open sfc_studycontent", "op openUrl",
            "set openurl \"   \"", "op openUrl", "set openurl https://example.com/course", "op openUrl");
        // The first two runs are checked as one block, so an address of three spaces gets the same
        // error as an unset one.
        assertTrue(output.contains("> op openUrl\n[error] 访问地址为空。\n[op] openUrl cancelled\n"
            + "> set openurl \"   \"\n> op openUrl\n[error] 访问地址为空。\n[op] openUrl cancelled\n"));
        assertTrue(output.endsWith("[url] https://example.com/course\n[op] openUrl cancelled\n"));
    }

    @Test
    void choosingAUserCopiesTheProfessionaOfThatUsersPersonRecord() {
        // Row 1 gets user 7. Row 0 gets professiona 32 by hand and then user 8.
        String output = HostScript.run("data bos_user [{\"id\": 7}, {\"id\": 8}]", "data mpdm_profession [{\"id\": 31}, {\"id\": 32}]",
            PERSON, "open sfc_studycontent", "addrow entryentity", "addrow entryentity",
            "set user 7 1", "print professiona 0", "print professiona 1",
            "set professiona 32 0", "set user 8 0", "print professiona 0");
        // Row 0 is still null here because only row 1's user has been set so far.
        assertTrue(output.contains("[value] professiona = null\n> print professiona 1\n[value] professiona = 31\n"));
        // User 8 has no person record, so row 0 keeps the 32 that was set by hand.
        assertTrue(output.endsWith("[value] professiona = 32\n"));
    }

    @Test
    void choosingAWorkcardJoinsTheDistinctEngineModelsOfItsValidCircuitBreakers() {
        // Only workcard 61's breakers with status C and enable 1 count, so DRAFT and OFF are left
        // out. Their models B737, A320, B737 and C919 are joined with the repeat dropped, in
        // first-seen order.
        String output = HostScript.run("data mpdm_workcard [{\"id\": 61}, {\"id\": 62}]",
            "data mpdm_cbreaker {\"cardnumber\": {\"id\": 61}, \"status\": \"C\", \"enable\": \"1\", \"cbentry\": "
                + "[{\"enginemodel\": {\"number\": \"B737\"}}, {\"enginemodel\": {\"number\": \"A320\"}}, {\"enginemodel\": {\"number\": \"B737\"}}]}",
            "data mpdm_cbreaker {\"cardnumber\": {\"id\": 61}, \"status\": \"C\", \"enable\": \"1\", \"cbentry\": [{\"enginemodel\": {\"number\": \"C919\"}}]}",
            "data mpdm_cbreaker {\"cardnumber\": {\"id\": 61}, \"status\": \"B\", \"enable\": \"1\", \"cbentry\": [{\"enginemodel\": {\"number\": \"DRAFT\"}}]}",
            "data mpdm_cbreaker {\"cardnumber\": {\"id\": 61}, \"status\": \"C\", \"enable\": \"0\", \"cbentry\": [{\"enginemodel\": {\"number\": \"OFF\"}}]}",
            "open sfc_studycontent", "addrow entryentity", "set workcard 61 0", "print enginetype 0",
            "set workcard 62 0", "print enginetype 0");
        assertTrue(output.contains("[value] enginetype = B737, A320, C919\n"));
        // Workcard 62 has no breakers, and choosing it leaves the earlier joined text in place.
        assertTrue(output.endsWith("> print enginetype 0\n[value] enginetype = B737, A320, C919\n"));
    }
}
