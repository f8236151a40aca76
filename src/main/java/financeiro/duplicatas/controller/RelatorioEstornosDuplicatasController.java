/*
 * Controller of a report tab that lists receipt reversals for a date range and filters them by
 * free text. carregar runs the DAO query on a daemon thread, and only the newest query's result
 * reaches exibir. Rows flow from registros to filtrados, which applies the text filter, and then
 * to a SortedList bound to the table's sort order. The resumo label reports in turn the initial
 * prompt, period errors, progress, failures and the filtered count. initialize runs no query; rows
 * appear only after carregar or exibir.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Tempo;

import financeiro.duplicatas.dao.EstornoRecebimentoDuplicataDAO;
import financeiro.duplicatas.model.EstornoDuplicataModel;
import financeiro.ui.BotoesFinanceiros;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public final class RelatorioEstornosDuplicatasController {

    @FXML private Parent raizDuplicatas;
    /**
     * Includes seconds and serves both the date column and the text search, so searches match the
     * displayed form.
     */
    private static final DateTimeFormatter DATA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    @FXML private DatePicker inicio;
    @FXML private DatePicker fim;
    @FXML private Button pesquisar;
    @FXML private TextField filtro;
    @FXML private TableView<EstornoDuplicataModel> tabela;
    @FXML private TextArea detalhe;
    @FXML private Label resumo;

    private final ObservableList<EstornoDuplicataModel> registros = FXCollections.observableArrayList();
    /**
     * registros is the only list written to. filtrados follows its changes, and its visible
     * contents are changed only through setPredicate.
     */
    private final FilteredList<EstornoDuplicataModel> filtrados = new FilteredList<>(registros);
    /**
     * Holds the most recently started query. The callbacks compare themselves against it to drop
     * superseded results.
     */
    private Task<List<EstornoDuplicataModel>> consulta;

    @FXML private void initialize() {

        BotoesTemaInvertido.instalar(raizDuplicatas);

        LocalDate hoje = LocalDate.now();

        // The default period runs from the first day of the current month through today.
        inicio.setValue(hoje.withDayOfMonth(1));

        fim.setValue(hoje);

        Tempo.configurarFormatoBrasileiro(inicio);
        Tempo.configurarFormatoBrasileiro(fim);

        BotoesFinanceiros.ajustarLargura(
                pesquisar
        );

        tabela.getColumns().addAll(
                coluna("Estorno", r -> String.valueOf(r.id()), 80),
                coluna("Recebimento", r -> String.valueOf(r.recebimento()), 110),
                coluna("Duplicatas estornadas", EstornoDuplicataModel::duplicatas, 180),
                coluna("Cliente", EstornoDuplicataModel::cliente, 240),
                coluna("Data / hora do estorno", r -> DATA.format(r.dataHora()), 185),
                coluna("Quem estornou", EstornoDuplicataModel::funcionario, 190),
                coluna("Terminal", r -> String.valueOf(r.terminal()), 80),
                coluna("Débito recomposto", r -> FormatGeral.formatoDinheiro(r.debitoReposto()), 150),
                coluna("Motivo", EstornoDuplicataModel::motivo, 350)
        );

        // Table sorting reorders through this SortedList, whose comparator follows the table's.
        // This leaves filtrados and registros in load order.
        SortedList<EstornoDuplicataModel> ordenados = new SortedList<>(filtrados);

        ordenados.comparatorProperty().bind(tabela.comparatorProperty());

        tabela.setItems(ordenados);

        tabela.getSelectionModel().selectedItemProperty()
                .addListener((obs, anterior, atual) -> detalhe.setText(atual == null ? "" : atual.motivo()));

        filtro.textProperty().addListener((obs, anterior, atual) -> aplicarFiltro());

        resumo.setText("Abra esta aba para consultar os estornos do período.");
    }

    @FXML public void carregar() {

        // Cancels the earlier task. Even if it still finishes, its handlers see that consulta has
        // changed and return.
        if (consulta != null) {
            consulta.cancel();
        }

        LocalDate de = inicio.getValue();
        LocalDate ate = fim.getValue();

        // The period is invalid when either date is empty or the end is before the start; equal
        // dates are accepted. Setting consulta to null makes any pending task's callbacks ignore
        // their results.
        if (de == null || ate == null || ate.isBefore(de)) {

            consulta = null;

            pesquisar.setDisable(false);

            registros.clear();

            resumo.setText(
                    "Informe um período válido: a data final deve ser igual ou posterior à inicial."
            );

            return;
        }

        Task<List<EstornoDuplicataModel>> tarefa = new Task<>() {
            @Override
            protected List<EstornoDuplicataModel> call() throws Exception {
                // Runs on the background thread, off the JavaFX thread, using the dates captured
                // before the task started.
                return new EstornoRecebimentoDuplicataDAO().listar(de, ate);
            }
        };

        consulta = tarefa;

        // Stays disabled while a query runs. It is re-enabled on success, on failure, or on an
        // invalid period.
        pesquisar.setDisable(true);

        resumo.setText("Consultando estornos...");

        // Ignora resultados de consultas substituídas por uma mais recente
        tarefa.setOnSucceeded(evento -> {
            if (consulta != tarefa) {
                return;
            }
            // Success and failure handlers run on the JavaFX thread, so they update controls
            // directly.
            pesquisar.setDisable(false);
            exibir(tarefa.getValue());
        });

        tarefa.setOnFailed(evento -> {
            if (consulta != tarefa) {
                return;
            }
            pesquisar.setDisable(false);
            // On failure the table is emptied, so older results are not shown next to the error.
            registros.clear();
            resumo.setText("Não foi possível consultar os estornos: "
                    + tarefa.getException().getMessage());
        });

        Thread thread = new Thread(tarefa, "relatorio-estornos-duplicatas");
        // As a daemon thread, an unfinished query does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Replaces all rows. Reapplying the filter also refreshes the count in resumo.
     */
    public void exibir(List<EstornoDuplicataModel> itens) {

        registros.setAll(itens);

        aplicarFiltro();
    }

    private void aplicarFiltro() {

        // Setting a new predicate makes FilteredList re-test every row. The lambda reads the
        // current filtro text each time it runs.
        filtrados.setPredicate(registro -> corresponde(registro, filtro.getText()));

        // Counts the filtered rows only; for example, 12 loaded with 3 matching shows "3
        // estorno(s)".
        resumo.setText(filtrados.size()
                + " estorno(s) no período — selecione uma linha para ler o motivo completo.");
    }

    /**
     * A null or blank query matches all records. Otherwise the fields are joined with spaces and
     * the trimmed query is searched as a case-insensitive substring. A match can span fields: id
     * 12 and recebimento 34 give "12 34". The débito is not searched; typing "/03/" matches any
     * record dated in March.
     */
    public static boolean corresponde(EstornoDuplicataModel registro, String texto) {

        if (texto == null || texto.isBlank()) {
            return true;
        }

        String campos = registro.id() + " " + registro.recebimento() + " " + registro.duplicatas()
                + " " + registro.cliente() + " " + DATA.format(registro.dataHora())
                + " " + registro.funcionario() + " " + registro.terminal()
                + " " + registro.motivo();

        return campos.toLowerCase(Locale.ROOT).contains(texto.trim().toLowerCase(Locale.ROOT));
    }

    private TableColumn<EstornoDuplicataModel, String> coluna(
            String titulo,
            Function<EstornoDuplicataModel, String> valor,
            double largura
    ) {

        TableColumn<EstornoDuplicataModel, String> coluna = new TableColumn<>(titulo);

        // Cells hold fixed strings, so sorting is textual; an id of 100 sorts before 20.
        coluna.setCellValueFactory(
                callback -> new SimpleStringProperty(valor.apply(callback.getValue()))
        );

        coluna.setPrefWidth(largura);

        return coluna;
    }
}
