/*
 * Collects unreconciled statement entries from a single bank, shows their combined value and
 * merges them into one new entry through ConciliacaoTransacaoDAO. Entries arrive one at a time,
 * through setarExtratoParaAdicionar and then adicionarRegistro (also the bAdd button), or in bulk
 * through addRegistroSelecionados and usarSelecaoDaTabela. After every change, calcular refreshes
 * the summary fields. setConciliacaoController must run before a merge so ESCOLHA is set, and
 * setStage makes hiding the window notify whichever parent controller is present. A successful
 * merge hands the new entry to EntradaController if present, clears the list, notifies
 * ConciliacaoController and closes the stage.
 */
package financeiro.conciliacao.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tempo;

import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.entrada.controller.EntradaController;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class JuntarContasBancariaController {

    @FXML
    private AnchorPane painelAgrupamento;
    @FXML
    private GridPane linhaOrigem;
    @FXML
    private GridPane linhaResumo;
    @FXML
    private Label tituloMovimentoSelecionado;
    @FXML
    private Label instrucaoRevisaoGrupo;
    @FXML
    private TextField txBanco, txData, txDescricao, txValor, txTipo;
    @FXML
    private Button bAdd;
    @FXML
    private TextField txBancoFim, txDescricaoFim, txValorFim, txTipoFim;
    @FXML
    private DatePicker txDataFim;
    @FXML
    private Button bJuntar;
    @FXML
    private TableView<ExtratoBancario> tabela;
    /**
     * Set to 2 when an EntradaController is given and to 1 otherwise, then passed unchanged to
     * juntarRegistros. It stays 0 if setConciliacaoController is never called.
     */
    private int ESCOLHA;
    private ExtratoBancario extratoSelecionado; // registro selecionado
    private final ConciliacaoTransacaoDAO transacaoDAO = new ConciliacaoTransacaoDAO();
    /**
     * Duplicate, bank and sum checks read this list; the table keeps its own item list, and every
     * add and remove updates both.
     */
    private ObservableList<ExtratoBancario> extratosSelecionados = FXCollections.observableArrayList();
    private ConciliacaoController conciliacaoController;
    private EntradaController entradaController;
    private Stage stage;

    /**
     * The stage must not be null. The handler fires on every hide, including the close in limpar,
     * so a merge is followed by encerrarAgrupamento as well as concluirAgrupamento.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            if (conciliacaoController != null) conciliacaoController.encerrarAgrupamento();
            if (entradaController != null) entradaController.encerrarAgrupamento();
        });
    }

    @FXML
    private void initialize() {
        iniciarCampo();
        inicializarTabela();
        iniciarEventos();
        linhaOrigem.widthProperty()
                .addListener((obs, anterior, atual) -> ajustarLinha(linhaOrigem));
        linhaResumo.widthProperty()
                .addListener((obs, anterior, atual) -> ajustarLinha(linhaResumo));
        AlraResponsivo.instalar(painelAgrupamento, this::ajustarLayout);
    }

    private void ajustarLayout() {
        ajustarLinha(linhaOrigem);
        ajustarLinha(linhaResumo);
    }

    private void ajustarLinha(GridPane linha) {
        // The cell width starts at 180 scaled by the UI. It rises to the widest label or button
        // inside any child container, plus 20.
        double larguraMinima = 180 * AlraRem.escala(painelAgrupamento);
        for (Node grupo : linha.getChildren()) {
            if (!(grupo instanceof Parent parent)) continue;
            for (Node filho : parent.getChildrenUnmodifiable()) {
                if (filho instanceof Label || filho instanceof Button) {
                    larguraMinima = Math.max(larguraMinima, ((Region) filho).prefWidth(-1) + 20);
                }
            }
        }

        // Chooses the largest column count whose cells and gaps fit. Example: minimum 180 and gap
        // 10 need 1130 for 6 columns, 560 for 3 and 370 for 2, so a row 700 wide gets 3 columns.
        int colunas = linha.getWidth() >= larguraMinima * 6 + linha.getHgap() * 5 ? 6
                : linha.getWidth() >= larguraMinima * 3 + linha.getHgap() * 2 ? 3
                : linha.getWidth() >= larguraMinima * 2 + linha.getHgap() ? 2
                : 1;
        // Constraints are rebuilt only when the column count changes, not on every width change.
        if (linha.getColumnConstraints().size() != colunas) {
            linha.getColumnConstraints().clear();
            for (int i = 0; i < colunas; i++) {
                ColumnConstraints coluna = new ColumnConstraints();
                coluna.setPercentWidth(100.0 / colunas);
                coluna.setMinWidth(0);
                coluna.setHgrow(Priority.ALWAYS);
                linha.getColumnConstraints().add(coluna);
            }
        }

        // Children are laid out in reading order; with 3 columns, the fifth child lands in column
        // 1 of row 1.
        for (int i = 0; i < linha.getChildren().size(); i++) {
            GridPane.setColumnIndex(linha.getChildren().get(i), i % colunas);
            GridPane.setRowIndex(linha.getChildren().get(i), i / colunas);
        }
    }

    /**
     * Seta um registro no formulário
     */
    public void setarExtratoParaAdicionar(ExtratoBancario extrato) {
        // The entry is only staged and shown here. It joins the group only when adicionarRegistro
        // runs.
        this.extratoSelecionado = extrato;
        txBanco.setText(extrato.getBanco());
        txValor.setText(FormatGeral.format2CasasVirgula(extrato.getValor()));
        txData.setText(FormatGeral.formatarData(extrato.getData()));
        txDescricao.setText(extrato.getDescricao());
        txTipo.setText(extrato.getTipo());
    }

    public void addRegistroSelecionados(List<ExtratoBancario> selecionados) {

        for (ExtratoBancario selecionado : selecionados) {
            // Entries that are not NAO_CONCILIADO, or are already grouped, are skipped without an
            // alert. A different bank still raises an alert inside adicionarRegistro.
            if (selecionado.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                    && extratosSelecionados.stream().noneMatch(
                    item -> item.getIdRegistro() == selecionado.getIdRegistro())) {
                setarExtratoParaAdicionar(selecionado);
                adicionarRegistro();
            }
        }
    }

    /**
     * Hides the single-entry origin row and its title, showing the review instruction in their
     * place.
     */
    public void usarSelecaoDaTabela(List<ExtratoBancario> selecionados) {
        addRegistroSelecionados(selecionados);
        tituloMovimentoSelecionado.setVisible(false);
        tituloMovimentoSelecionado.setManaged(false);
        linhaOrigem.setVisible(false);
        linhaOrigem.setManaged(false);
        instrucaoRevisaoGrupo.setVisible(true);
        instrucaoRevisaoGrupo.setManaged(true);
    }

    /**
     * Adiciona o registro atual na lista se não duplicado
     */
    public void adicionarRegistro() {
        if (extratoSelecionado == null) {
            System.out.println("Nenhum registro selecionado.");
            return;
        }

        // Verifica duplicidade
        boolean existe = extratosSelecionados.stream().anyMatch(e -> e.getIdRegistro() == extratoSelecionado.getIdRegistro());
        if (existe) {
            Alerta.mostrarAlerta(null, "Registro j\u00e1 adicionado: ID " + extratoSelecionado.getIdRegistro());
            return;
        }

        // Verifica banco igual
        if (!extratosSelecionados.isEmpty()) {
            // The first grouped entry fixes the bank for the group; the comparison ignores letter
            // case.
            String bancoBase = extratosSelecionados.get(0).getBanco();
            if (!extratoSelecionado.getBanco().equalsIgnoreCase(bancoBase)) {
                Alerta.mostrarAlerta(null, "Banco diferente", "Todos os registros devem ser do mesmo banco: " + bancoBase);
                return;
            }
        }

        extratosSelecionados.add(extratoSelecionado);
        tabela.getItems().add(extratoSelecionado);
        calcular();
    }

    public void setConciliacaoController(ConciliacaoController conciliacaoController, EntradaController entradaController) {
        this.conciliacaoController = conciliacaoController;
        this.entradaController = entradaController;
        if (entradaController != null) {
            ESCOLHA = 2;
        } else {
            ESCOLHA = 1;
        }
    }

    private void inicializarTabela() {
        TableColumn<ExtratoBancario, Integer> colID = new TableColumn<>("ID");
        colID.setCellValueFactory(new PropertyValueFactory<>("idRegistro"));
        TableColumn<ExtratoBancario, LocalDate> colData = new TableColumn<>("Data");
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        TableColumn<ExtratoBancario, String> colDescricao = new TableColumn<>("Descri\u00e7\u00e3o");
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        TableColumn<ExtratoBancario, BigDecimal> colValor = new TableColumn<>("Valor");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        TableColumn<ExtratoBancario, String> colTipo = new TableColumn<>("Tipo");
        colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo"));
        norvotor.ui.util.FormatGeral.formatoColLocalDate(colData);
        norvotor.ui.util.FormatGeral.formatoColDinheiro(colValor);

        // setAll replaces any columns that were defined in the FXML.
        tabela.getColumns().setAll(colID, colData, colDescricao, colValor, colTipo);

        // Define largura aproximada — o JavaFX vai redistribuir proporcionalmente
        colID.setPrefWidth(60);
        colData.setPrefWidth(120);
        colDescricao.setPrefWidth(400); // essa coluna fica maior
        colValor.setPrefWidth(140);
        colTipo.setPrefWidth(120);

        // Faz a tabela preencher a largura visível
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        ContextMenu menu = new ContextMenu();
        MenuItem itemRemover = new MenuItem("Remover");
        itemRemover.setOnAction(e -> removerRegistroSelecionado());
        menu.getItems().add(itemRemover);
        // Right-clicking a row offers removal of the selected row, which also recalculates the
        // summary.
        tabela.setContextMenu(menu);
    }

    private void iniciarEventos() {
        bAdd.setOnAction(e -> adicionarRegistro());
        bJuntar.setOnAction(e -> JuntarRegistros());
    }

    private void calcular() {
        if (extratosSelecionados.isEmpty()) {
            txBancoFim.clear();
            txDescricaoFim.clear();
            txValorFim.clear();
            txTipoFim.clear();
            return;
        }

        // A negative sum is labelled SAÍDA and zero or more ENTRADA; for example, -150.00 plus
        // 100.00 gives -50.00, which is SAÍDA.
        BigDecimal soma = extratosSelecionados.stream()
                .map(ExtratoBancario::getValor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        ExtratoBancario primeiro = extratosSelecionados.get(0);
        txBancoFim.setText(primeiro.getBanco());
        txDescricaoFim.setText("Juntado de " + extratosSelecionados.size() + " registros");
        txValorFim.setText(FormatGeral.format2CasasVirgula(soma));
        txTipoFim.setText(soma.compareTo(BigDecimal.ZERO) < 0 ? "SA\u00cdDA" : "ENTRADA");

        LocalDate dataMaisRecente = extratosSelecionados.stream()
                .map(ExtratoBancario::getData)
                .max(LocalDate::compareTo)
                .orElse(primeiro.getData());

    }

    private void removerRegistroSelecionado() {
        ExtratoBancario selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            tabela.getItems().remove(selecionado);
            extratosSelecionados.remove(selecionado);
        }
        // Recalculates even when no row was selected; this has no visible effect in that case.
        calcular();
    }

    private void JuntarRegistros() {
        if (extratosSelecionados.isEmpty()) {
            Alerta.mostrarAlerta(null, "Nenhum registro para juntar.");
            return;
        }
        // A merge needs at least two entries, so a single entry is rejected with its own message.
        if (extratosSelecionados.size() < 2) {
            Alerta.mostrarAlerta(null,"Jun\u00e7\u00e3o n\u00e3o permitida",
                    "Voc\u00ea precisa adicionar mais de um registro para realizar a jun\u00e7\u00e3o.");
            return;
        }

        BigDecimal total = extratosSelecionados.stream()
                .map(ExtratoBancario::getValor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        ExtratoBancario base = extratosSelecionados.get(0);
        // The merged entry takes the latest date among the grouped entries.
        LocalDate dataMaisRecente = extratosSelecionados.stream()
                .map(ExtratoBancario::getData)
                .max(LocalDate::compareTo)
                .orElse(base.getData());

        ExtratoBancario novoExtrato = new ExtratoBancario();
        novoExtrato.setBanco(base.getBanco());
        novoExtrato.setIdBanco(base.getIdBanco());
        novoExtrato.setData(dataMaisRecente);
        novoExtrato.setDescricao("Jun\u00e7\u00e3o de " + extratosSelecionados.size() + " registros");
        novoExtrato.setValor(total);
        novoExtrato.setTipo(total.compareTo(BigDecimal.ZERO) < 0 ? "SA\u00cdDA" : "ENTRADA");
        // The merged entry is marked NAO_CONCILIADO_MAE, while its members become CONCILIADO_FILHO
        // once the DAO succeeds.
        novoExtrato.setStatus(ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE);

        int novoId;
        try {
            // An immutable copy is passed, so the later clear in limpar does not change what the
            // DAO received. If the DAO fails, the alert returns before any local state changes, so
            // the group stays ready for another attempt.
            novoId = transacaoDAO.juntarRegistros(novoExtrato, List.copyOf(extratosSelecionados), ESCOLHA);
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, "N\u00e3o foi poss\u00edvel agrupar os registros", e.getMessage());
            return;
        }
        novoExtrato.setIdRegistro(novoId);
        // Marca todos os selecionados como filhos
        for (ExtratoBancario item : extratosSelecionados) {
            item.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO);
        }

        // Only EntradaController receives the new entry; with ConciliacaoController alone, nothing
        // is added to a table.
        atualiza(novoExtrato);
        Alerta.mostrarInfo(null, "Jun\u00e7\u00e3o realizada",
                "Novo registro criado com valor total: " + FormatGeral.format2CasasVirgula(total));

        limpar();
    }

    private void atualiza(ExtratoBancario novoExtrato) {
        if (entradaController != null) {
            entradaController.adicionarObjetoTabela(novoExtrato);
        }
    }

    /**
     * Empties both lists and blanks the summary, then notifies ConciliacaoController and closes
     * the stage, which also fires the hide handler.
     */
    private void limpar() {
        extratosSelecionados.clear();
        tabela.getItems().clear();
        calcular();
        if (conciliacaoController != null) {
            conciliacaoController.concluirAgrupamento();
        }
        if (stage != null) {
            stage.close();
        }
    }

    private void iniciarCampo() {
        // The date picker starts at today's date.
        Tempo.inicializarDataHoje(txDataFim);

        // Every text field is read-only and is filled only by code.
        txBanco.setEditable(false);
        txData.setEditable(false);
        txDescricao.setEditable(false);
        txTipo.setEditable(false);
        txValor.setEditable(false);

        txBancoFim.setEditable(false);
        txDescricaoFim.setEditable(false);
        txValorFim.setEditable(false);
        txTipoFim.setEditable(false);
    }
}
