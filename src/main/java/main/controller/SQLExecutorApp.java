/*
 * Modal window that runs one typed SQL statement against the connection from ConexaoBD and shows
 * the outcome. executarSQL runs the statement in a background Task. For a query, the column labels
 * and rows are collected there and handed to montarTabela on the JavaFX thread; a statement
 * without a result set only shows the affected-row count. The constructor builds the window but
 * does not show it, so the caller must.
 */
package main.controller;

import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class SQLExecutorApp extends Stage {

    private final TextField sqlField = new TextField();
    private final Button executeButton = new Button("Executar SQL");
    private final TableView<List<Object>> resultTable = new TableView<>();
    private final Window ownerPai;

    public SQLExecutorApp(Window owner) {
        setTitle("SQL Executor");
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setWidth(800);
        setHeight(600);
        Image icon = new Image(getClass().getResourceAsStream("/imagens/icone da janela.png"));
        this.getIcons().add(icon);

        // Layout básico
        HBox input = new HBox(8, sqlField, executeButton);
        input.setPadding(new Insets(8));
        HBox.setHgrow(sqlField, Priority.ALWAYS);

        BorderPane root = new BorderPane();
        root.setTop(input);
        root.setCenter(resultTable);

        Scene scene = new Scene(root);
        setScene(scene);

        // Esta janela é a dona dos alertas
        ownerPai = this;
        // Ação do botão
        executeButton.setOnAction(e -> executarSQL(sqlField.getText()));
        // Enter is caught at scene level and acts only while the SQL field has focus, so it does
        // the same as the button.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && sqlField.isFocused()) {
                executarSQL(sqlField.getText());
            }
        });

        setOnCloseRequest(ev -> close());
    }

    private void executarSQL(String sql) {
        // Blank input does nothing; each run gets its own daemon thread, so a running statement
        // does not keep the application alive.
        if (sql == null || sql.isBlank()) return;

        Task<Void> task = new Task<>() {
            // Filled on the worker thread in call and read in succeeded, which Task runs on the
            // JavaFX thread after call returns.
            List<String> colNames;
            List<List<Object>> rows;

            @Override
            protected Void call() throws Exception {
                // The connection taken from a new ConexaoBD is closed when call ends, whether the
                // statement succeeded or threw.
                try (Connection conn = new ConexaoBD().conexao_2) {
                    try (Statement stmt = conn.createStatement()) {
                        boolean hasResultSet = stmt.execute(sql);
                        if (!hasResultSet) {
                            // call runs off the JavaFX thread, so the alert goes through runLater;
                            // the empty lists set next make succeeded clear the table of any
                            // previous result.
                            int count = stmt.getUpdateCount();
                            Platform.runLater(() -> Alerta.mostrarInfo(ownerPai,"Comando executado. Linhas afetadas: " + count));
                            colNames = List.of();
                            rows = List.of();
                            return null;
                        }
                        try (ResultSet rs = stmt.getResultSet()) {
                            ResultSetMetaData md = rs.getMetaData();
                            int cols = md.getColumnCount();

                            colNames = new ArrayList<>(cols);
                            // JDBC columns are numbered from 1, while colNames and each row list
                            // are 0-based; getColumnLabel returns a column's alias when the query
                            // gives one.
                            for (int i = 1; i <= cols; i++) {
                                colNames.add(md.getColumnLabel(i));
                            }

                            rows = new ArrayList<>();
                            while (rs.next()) {
                                List<Object> row = new ArrayList<>(cols);
                                for (int i = 1; i <= cols; i++) {
                                    row.add(rs.getObject(i));
                                }
                                rows.add(row);
                            }
                        }
                    }
                    return null;
                }
            }

            @Override
            protected void succeeded() {
                montarTabela(colNames, rows);
            }

            @Override
            protected void failed() {
                // Connection, SQL and driver errors end here, shown with the exception message.
                Throwable ex = getException();
                Alerta.mostrarAlerta(ownerPai,"Erro ao executar SQL: " +
                        (ex != null ? ex.getMessage() : "desconhecido"));
            }
        };

        Thread t = new Thread(task, "sql-exec");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Monta colunas dinamicamente e preenche as linhas.
     */
    private void montarTabela(List<String> colNames, List<List<Object>> data) {
        resultTable.getColumns().clear();
        resultTable.getItems().clear();

        // cabeçalho
        for (int i = 0; i < colNames.size(); i++) {
            final int colIndex = i;
            TableColumn<List<Object>, Object> col = new TableColumn<>(colNames.get(i));
            // Each column reads its own index from the row list, giving null if a row is shorter
            // than the header.
            col.setCellValueFactory(cell ->
                    new ReadOnlyObjectWrapper<>(colIndex < cell.getValue().size() ? cell.getValue().get(colIndex) : null));
            col.setPrefWidth(150);
            resultTable.getColumns().add(col);
        }

        // dados
        resultTable.getItems().addAll(data);
    }
}
