/*
 * Checks the sfc_staffneeds form on a shared data set. Each entry row's staffpoolamount counts the
 * enabled, status-C person records of that row's category whose professiona is the header's or
 * lies below it in the longnumber tree. The header's workhours come from the daily plans of the
 * chosen project and professiona. Each test's commands run after DATA, which loads the records and
 * opens the form.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.sfc.formplugin.HostScript;

class StaffNeedsEditPluginTest {
    /**
     * For category 41 and professiona 31 (longnumber 01.02), the pool holds the person at 01.02
     * and the one at 01.02.01. It leaves out 01.020, which only shares the text prefix, and the
     * disabled person, giving 2. Category 42 gives 1. Category 43 has status A. The plan with
     * taskstatus C carries 100 hours, which appear in no sum.
     */
    private static final String[] DATA = {"data bos_org {\"id\": 1}", "data bd_project {\"id\": 81}",
        "data mpdm_profession [{\"id\": 31, \"longnumber\": \"01.02\"}, {\"id\": 32, \"longnumber\": \"01.03\"}]",
        "data mpdm_category [{\"id\": 41, \"status\": \"C\", \"enable\": true}, {\"id\": 42, \"status\": \"C\", \"enable\": true}, {\"id\": 43, \"status\": \"A\", \"enable\": true}]",
        "data mpdm_manuperson [{\"category\": {\"id\": 41}, \"status\": \"C\", \"enable\": true, \"professiona\": {\"id\": 31, \"longnumber\": \"01.02\"}},"
            + "{\"category\": {\"id\": 41}, \"status\": \"C\", \"enable\": true, \"professiona\": {\"id\": 33, \"longnumber\": \"01.02.01\"}},"
            + "{\"category\": {\"id\": 41}, \"status\": \"C\", \"enable\": true, \"professiona\": {\"id\": 34, \"longnumber\": \"01.020\"}},"
            + "{\"category\": {\"id\": 41}, \"status\": \"C\", \"enable\": false, \"professiona\": {\"id\": 31, \"longnumber\": \"01.02\"}},"
            + "{\"category\": {\"id\": 42}, \"status\": \"C\", \"enable\": true, \"professiona\": {\"id\": 31, \"longnumber\": \"01.02\"}}]",
        "data sfc_dailyplan [{\"taskstatus\": \"A\", \"oprentryentity\": [{\"profession\": {\"id\": 31}, \"project\": {\"id\": 81}, \"workhour\": 8},"
            + "{\"profession\": {\"id\": 32}, \"project\": {\"id\": 81}, \"workhour\": 4}],"
            + "\"planentryentity\": [{\"planstarttime\": \"2026-12-01 10:00:00\", \"planendtime\": \"2026-12-03 09:00:00\"}]},"
            + "{\"taskstatus\": \"B\", \"oprentryentity\": [{\"profession\": {\"id\": 31}, \"project\": {\"id\": 81}, \"workhour\": 5}]},"
            + "{\"taskstatus\": \"C\", \"oprentryentity\": [{\"profession\": {\"id\": 31}, \"project\": {\"id\": 81}, \"workhour\": 100}]}]",
        "open sfc_staffneeds"};

    /**
     * Prepends DATA, so every test starts on a freshly opened form.
     */
    private static String run(String... lines) {
        return HostScript.run(DATA, lines);
    }

    @Test
    void changingProfessionaCountsTheStaffPoolOfEveryRowWithACategory() {
        // Row 1 gets no category and counts 0 even after professiona changes. Professiona 32
        // (01.03) has no persons, so row 0 drops to 0.
        String output = run("set org 1", "addrow entryentity", "set category 41 0", "addrow entryentity", "addrow entryentity",
            "set category 42 2", "set professiona 31", "print staffpoolamount 0", "print staffpoolamount 1", "print staffpoolamount 2",
            "set professiona 32", "print staffpoolamount 0");
        assertTrue(output.contains("[value] staffpoolamount = 2\n> print staffpoolamount 1\n[value] staffpoolamount = 0\n"
            + "> print staffpoolamount 2\n[value] staffpoolamount = 1\n"));
        assertTrue(output.endsWith("[value] staffpoolamount = 0\n"));
    }

    @Test
    void changingCategoryRecountsTheSelectedRows() {
        // A person is added after row 0 was counted. Row 1 then counts 3 while row 0 stays at 2.
        // Once both rows are selected, changing row 1's category recounts row 0 as well, and the
        // new person is included.
        String output = run("set org 1", "set professiona 31", "addrow entryentity", "addrow entryentity", "set category 41 0",
            "data mpdm_manuperson {\"category\": {\"id\": 41}, \"status\": \"C\", \"enable\": true, \"professiona\": {\"id\": 31}}",
            "set category 41 1", "print staffpoolamount 0", "print staffpoolamount 1", "select entryentity 0 1", "set category 42 1",
            "print staffpoolamount 0");
        assertTrue(output.contains("[value] staffpoolamount = 2\n> print staffpoolamount 1\n[value] staffpoolamount = 3\n"));
        assertTrue(output.endsWith("[value] staffpoolamount = 3\n"));
    }

    @Test
    void changingProjectSumsTheOpenDailyPlansHoursPerPlannedDay() {
        // Setting the project before an org gives only a tip. Professiona 31 then sums to 11.00
        // and 32 to 6.00. Professiona 35 has no plan rows, so workhours becomes null.
        String output = run("set project 81", "set org 1", "set professiona 31", "print workhours", "set professiona 32",
            "print workhours", "data mpdm_profession {\"id\": 35}", "set professiona 35", "print workhours");
        assertTrue(output.contains("> set project 81\n[tip] 请先选择创建组织。\n"));
        assertTrue(output.contains("[value] workhours = 11.00\n> set professiona 32\n> print workhours\n[value] workhours = 6.00\n"));
        assertTrue(output.endsWith("[value] workhours = null\n"));
    }

    @Test
    void newuserentryAddsARowPerChosenCategory() {
        // The picker offers only categories 41 and 42, because 43 has status A. Returning both
        // adds one row for each, counted 2 and 1. An empty return leaves no third row with a
        // category.
        String output = run("set org 1", "set professiona 31", "op newuserentry", "return 41 42", "print category 1",
            "print staffpoolamount 0", "print staffpoolamount 1", "op newuserentry", "return", "print category 2");
        assertTrue(output.contains("[form] bos_listf7 caption=人员类型列表 list=mpdm_category multi=true ids=[41, 42] callback=newuserentry\n"));
        assertTrue(output.contains("[value] category = 42\n> print staffpoolamount 0\n[value] staffpoolamount = 2\n"
            + "> print staffpoolamount 1\n[value] staffpoolamount = 1\n"));
        assertTrue(output.endsWith("> print category 2\n[value] category = null\n"));
    }
}
