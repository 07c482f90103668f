/*
 * Loads a configuration of field lengths and a fixed-width text file, cuts each data line into
 * fields, and shows the fields in a table that can be filtered and saved as an XLSX workbook.
 * Files are picked with dialogs or dropped on the window and kept in two fields, and processFile
 * needs both to be set. splitDataLine turns each line into one list, and populateTableView
 * rebuilds the columns from the first row. filterRows and writeXLSX both work on whatever items
 * the table holds at that moment, so a second filter narrows the rows further and an export saves
 * only the rows shown.
 */
package com;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FixedRecParser extends Application {

    /**
     * Set by chooseConfigFile or by a drop and null until then; processFile refuses to run while
     * either file is null.
     */
    private File configFile;
    private File dataFile;
    /**
     * Each item is one parsed line, and its values feed the numbered columns by position.
     */
    private TableView<List<String>> tableView;

    public static void main(String[] args) {
        // launch builds an instance of this class and calls start on the JavaFX application
        // thread.
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        HBox topBox = createTopBox();
        root.setTop(topBox);

        tableView = new TableView<>();
        root.setCenter(tableView);

        root.setOnDragOver(event -> {
            // Drags that start from this pane are refused, and any other drag carrying files is
            // accepted whatever the file names are.
            if (event.getGestureSource() != root && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });

        root.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                List<File> files = db.getFiles();
                // Each dropped file replaces one of the two selections, so when several data files
                // are dropped at once the last one in the list wins. A drop only stores files; the
                // table changes when Process File is pressed.
                for (File file : files) {
                    if (isConfigurationFile(file)) {
                        configFile = file;
                        System.out.println("Configuration File: " + configFile.getAbsolutePath());
                    } else if (isDataFile(file)) {
                        dataFile = file;
                        System.out.println("Data File: " + dataFile.getAbsolutePath());
                    }
                }
                // Reported as completed whenever files were present, since every file falls into
                // one of the two branches.
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });

        Scene scene = new Scene(root, 800, 600);
        primaryStage.setScene(scene);
        primaryStage.setTitle("Fixed Record Parser");
        primaryStage.show();
    }

    private boolean isConfigurationFile(File file) {
        // Matches ".cfg" anywhere in the name, so "a.cfg.txt" counts as a configuration and
        // "a.CFG" does not.
        return file.getName().contains(".cfg");
    }

    private boolean isDataFile(File file) {
        return !isConfigurationFile(file);
    }

    private HBox createTopBox() {
        HBox topBox = new HBox(10);
        topBox.setPadding(new Insets(5));

        Button configFileButton = new Button("Choose Configuration File");
        configFileButton.setOnAction(e -> chooseConfigFile());

        Button dataFileButton = new Button("Choose Data File");
        dataFileButton.setOnAction(e -> chooseDataFile());

        Button exportButton = new Button("Export to XLSX");
        exportButton.setOnAction(e -> exportToXLSX());

        Button processButton = new Button("Process File");
        processButton.setOnAction(e -> processFile());

        TextField filterTextField = new TextField();
        filterTextField.setPromptText("Filter rows...");

        Button filterButton = new Button("Filter");
        filterButton.setOnAction(e -> filterRows(filterTextField.getText()));

        topBox.getChildren().addAll(configFileButton, dataFileButton, exportButton, processButton, filterTextField, filterButton);

        return topBox;
    }

    private void filterRows(String filterCriteria) {
        ObservableList<List<String>> tableData = tableView.getItems();
        ObservableList<List<String>> filteredData = FXCollections.observableArrayList();

        for (List<String> rowData : tableData) {
            boolean match = false;
            for (String value : rowData) {
                // Matching ignores case and succeeds as soon as one value contains the text; an
                // empty text keeps every row that has at least one value.
                if (value.toLowerCase().contains(filterCriteria.toLowerCase())) {
                    match = true;
                    break;
                }
            }
            if (match) {
                filteredData.add(rowData);
            }
        }

        // This replaces the table's items, so the next filter starts from these rows, and pressing
        // Process File again brings the full rows back. If no row matches, the table is emptied
        // and the "No data found." warning shows.
        populateTableView(filteredData);
    }

    private void chooseConfigFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose Configuration File");
        File chosenFile = fileChooser.showOpenDialog(null);
        // A cancelled dialog returns null and keeps the earlier choice. A file picked here gets no
        // name check, while a dropped file is sorted by its name.
        if (chosenFile != null) {
            configFile = chosenFile;
            System.out.println("Configuration File: " + configFile.getAbsolutePath());
        }
    }

    private void chooseDataFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose Data File");
        File chosenFile = fileChooser.showOpenDialog(null);
        if (chosenFile != null) {
            dataFile = chosenFile;
            System.out.println("Data File: " + dataFile.getAbsolutePath());
        }
    }

    private void exportToXLSX() {
        // Checks the rows shown, so after a filter that matched nothing the export stops here.
        if (tableView.getItems().isEmpty()) {
            showAlert("No data to export.", Alert.AlertType.WARNING);
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save as XLSX");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLSX Files (*.xlsx)", "*.xlsx"));
        File outputFile = fileChooser.showSaveDialog(null);

        if (outputFile != null) {
            System.out.println("Exporting data to: " + outputFile.getAbsolutePath());
            writeXLSX(outputFile);
        }
    }

    // Writes the rows shown, one sheet row per table row and one text cell per value
    private void writeXLSX(File outputFile) {
        // Both resources close when the block ends, the stream first and then the workbook, even
        // if writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(outputFile.toPath())) {
            Sheet sheet = workbook.createSheet();
            List<List<String>> tableData = tableView.getItems();
            for (int r = 0; r < tableData.size(); r++) {
                // Rows start at sheet row 0 and no header row is written, so the table's column
                // titles do not appear in the file.
                Row row = sheet.createRow(r);
                List<String> rowData = tableData.get(r);
                for (int c = 0; c < rowData.size(); c++) {
                    row.createCell(c).setCellValue(rowData.get(c));
                }
            }
            workbook.write(out);
        } catch (IOException e) {
            showAlert("Error writing file: " + e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    private void processFile() {
        if (configFile != null && dataFile != null) {
            try {
                // Both files are read again on each press, so edits made since the last run are
                // picked up. A read failure shows an error before populateTableView is reached, so
                // the previous table stays.
                List<String> configLines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);
                List<String> dataLines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);

                ObservableList<List<String>> tableData = FXCollections.observableArrayList();

                // Every line becomes a row, blank ones included. Example: with lengths 3 and 4, a
                // blank line has length 0, so 0+3 > 0 and 3+4 > 0 and the row is ["", ""].
                for (String dataLine : dataLines) {
                    List<String> rowData = splitDataLine(dataLine, configLines);
                    tableData.add(rowData);
                }

                populateTableView(tableData);
            } catch (IOException e) {
                showAlert("Error reading files: " + e.getMessage(), Alert.AlertType.ERROR);
            }
        } else {
            showAlert("Please select both the configuration file and the data file.", Alert.AlertType.WARNING);
        }
    }

    // Each configuration line is "name,length"; fields are cut from the line in order
    private List<String> splitDataLine(String dataLine, List<String> configLines) {
        List<String> rowData = new ArrayList<>();
        int currentPosition = 0;

        // Each row gets exactly one entry per non-blank configuration line, so all rows have the
        // same size. Characters past the summed lengths are ignored. Spaces around a length are
        // allowed; any other line without a comma or with a non-numeric length throws, and
        // processFile catches only IOException.
        for (String configLine : configLines) {
            if (configLine.isBlank()) {
                continue;
            }
            String[] configParts = configLine.split(",");
            String columnName = configParts[0];
            int columnLength = Integer.parseInt(configParts[1].trim());

            // A field that does not fit adds "", and every field still starts at its own fixed
            // offset. Example: with a 5-character line and lengths 3, 4, 2, the first field takes
            // characters 0–3, and the second (3+4=7 > 5) and third (7+2=9 > 5) are empty.
            if (currentPosition + columnLength <= dataLine.length()) {
                String columnValue = dataLine.substring(currentPosition, currentPosition + columnLength).trim();
                rowData.add(columnValue);
            } else {
                rowData.add("");
            }
            currentPosition += columnLength;
        }

        return rowData;
    }

    private void populateTableView(ObservableList<List<String>> tableData) {
        // Items and columns are cleared first, so data with a different field count leaves no old
        // columns behind.
        tableView.getItems().clear();
        tableView.getColumns().clear();

        if (tableData.isEmpty()) {
            showAlert("No data found.", Alert.AlertType.WARNING);
            return;
        }

        // The column count comes from the first row, and the headers are "Column 1", "Column 2"
        // and so on.
        int numColumns = tableData.get(0).size();

        for (int i = 0; i < numColumns; i++) {
            // A copy made on each pass, since the lambda can only capture an effectively final
            // variable.
            int columnIndex = i;

            TableColumn<List<String>, String> column = new TableColumn<>("Column " + (i + 1));

            column.setCellValueFactory(cellData -> {
                List<String> row = cellData.getValue();
                // A row shorter than the first shows an empty cell here instead of throwing
                // IndexOutOfBoundsException.
                if (columnIndex >= 0 && columnIndex < row.size()) {
                    return new SimpleStringProperty(row.get(columnIndex));
                } else {
                    return new SimpleStringProperty("");
                }
            });

            tableView.getColumns().add(column);
        }

        // The given list itself becomes the items, and filterRows and writeXLSX later read it from
        // there.
        tableView.setItems(tableData);
    }

    private void showAlert(String message, Alert.AlertType alertType) {
        Alert alert = new Alert(alertType);
        alert.setTitle("Fixed Record Parser");
        // A null header leaves only the title and the message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user closes the dialog, so the caller goes on only after that.
        alert.showAndWait();
    }
}
