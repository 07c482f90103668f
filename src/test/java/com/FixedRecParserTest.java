/*
 * UI tests that drive FixedRecParser through TestFX and check the table and alerts it shows.
 * Before each test, the start method builds a fresh app on the test stage. The helpers write
 * temporary input files, put them into the app's private file fields by reflection and click the
 * app's buttons. They then read back the table rows or the alert text. The export test calls the
 * private writeXLSX and compares the workbook it writes with the table.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class FixedRecParserTest {

    private FixedRecParser app;

    @TempDir
    Path dir;

    @Start
    void start(Stage stage) {
        // Each test gets its own app, so the table and the chosen files never carry over between
        // tests.
        app = new FixedRecParser();
        app.start(stage);
    }

    /**
     * Writes content to a file in the temp dir and stores it in the private File field named by
     * field, so no dialog has to be used.
     */
    private void choose(String field, String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, content);
        Field f = FixedRecParser.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(app, file.toFile());
    }

    private void processPeople(FxRobot robot) throws Exception {
        // A blank line and a length padded with spaces are allowed in the configuration.
        choose("configFile", "people.cfg", "id,3\nname, 10\n\ncountry,2\n");
        // With lengths 3, 10 and 2, the name of "001Alice     FR" spans offsets 3 to 13 and the
        // country spans 13 to 15.
        choose("dataFile", "people.txt", "001Alice     FR\n002Bob       GB\n003Eve\n");
        robot.clickOn("Process File");
    }

    private List<List<String>> rows(FxRobot robot) {
        TableView<List<String>> table = robot.lookup(".table-view").query();
        // Copies the items so the result is a snapshot that later filtering cannot change.
        return new ArrayList<>(table.getItems());
    }

    // Reads the alert's message and closes it with its OK button.
    private String alertText(FxRobot robot) {
        String text = robot.lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        robot.clickOn("OK");
        return text;
    }

    @Test
    void processCutsEachFieldAtItsFixedOffset(FxRobot robot) throws Exception {
        processPeople(robot);
        // "003Eve" ends before the name field is complete, yet the name and the country both come
        // out as empty strings and the row is kept.
        assertEquals(List.of(List.of("001", "Alice", "FR"), List.of("002", "Bob", "GB"), List.of("003", "", "")),
                rows(robot));
    }

    @Test
    void processWithoutFilesWarnsAndLeavesTableEmpty(FxRobot robot) {
        robot.clickOn("Process File");
        assertEquals("Please select both the configuration file and the data file.", alertText(robot));
        assertTrue(rows(robot).isEmpty());
    }

    @Test
    void filterKeepsMatchingRowsIgnoringCaseAndClearsOnNoMatch(FxRobot robot) throws Exception {
        processPeople(robot);
        // The query "bOB" matches only the name "Bob", so the filter ignores case.
        robot.clickOn(".text-field").write("bOB").clickOn("Filter");
        assertEquals(List.of(List.of("002", "Bob", "GB")), rows(robot));

        robot.clickOn(".text-field").write("zzz").clickOn("Filter");
        assertEquals("No data found.", alertText(robot));
        assertTrue(rows(robot).isEmpty());
    }

    @Test
    void exportWritesTheRowsShown(FxRobot robot) throws Exception {
        processPeople(robot);
        File out = dir.resolve("out.xlsx").toFile();
        Method write = FixedRecParser.class.getDeclaredMethod("writeXLSX", File.class);
        write.setAccessible(true);
        // Runs on the JavaFX thread. The checked reflection exception is wrapped because the
        // lambda cannot throw it.
        robot.interact(() -> {
            try {
                write.invoke(app, out);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        List<List<String>> written = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> values = new ArrayList<>();
                row.forEach(cell -> values.add(cell.getStringCellValue()));
                written.add(values);
            }
        }
        // Equality needs one sheet row per table row in the same order, with string cells only and
        // no header row.
        assertEquals(rows(robot), written);
    }
}
