/*
 * JavaFX dialog controller for choosing or typing a service and its value for a service order.
 * initialize builds two columns, loads every registered service into a filtered, sorted list and
 * wires the mouse and keyboard events. Typing a description filters the table unless edit mode is
 * on. Confirming stores the choice in servicoSelecionado and closes the window, so the caller
 * reads getServico after the dialog returns. The second button opens service registration and
 * reloads the list when that window closes.
 */
package cadastro.os.osDetalhes.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Valor;

import cadastro.os.CadastroServico.controller.CadastroServicoController;
import cadastro.os.osDetalhes.model.ServicoOS;

import conexao.ConexaoBD;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class OsDetalhesController {

    @FXML private TextField txDisc;
    @FXML private TextField txValor;

    @FXML private TableView<ServicoOS> tabela;

    @FXML private Button jButton1;
    @FXML private Button jButton2;

    private ServicoOS servicoSelecionado;
    private Stage  stage;
    /**
     * Once true, it is never reset in this controller, so text changes stop filtering for the rest
     * of the dialog.
     */
    private boolean modoEdicao = false;
    private int rowEdicao = -1;

    private ObservableList<ServicoOS> listaBase;
    private FilteredList<ServicoOS> listaFiltrada;

    // =========================
    // INIT
    // =========================
    @FXML
    public void initialize() {

        // Deferred because the button is not yet attached to a window while FXML is loading.
        Platform.runLater(() ->
                stage = (Stage) jButton1.getScene().getWindow()
        );


        inicializarTabela();
        carregarTabela();
        iniciarEventos();

        Valor.campoValor(txValor);
    }

    public void setServicoParaEdicao(ServicoOS servico, int row) {
        this.modoEdicao = true;
        // modoEdicao is set before setText, so the text listener sees it and skips filtering.
        this.rowEdicao = row;
        txDisc.setText(servico.getServico());
        txValor.setText(servico.getValor());
        txDisc.requestFocus();
    }

    private void inicializarTabela() {

        // Clearing the columns drops any columns declared in FXML, so only these two remain.
        tabela.getColumns().clear();

        tabela.setColumnResizePolicy(
                TableView.UNCONSTRAINED_RESIZE_POLICY
        );

        TableColumn<ServicoOS, String> colServico = new TableColumn<>("Serviço");
        colServico.setCellValueFactory(new PropertyValueFactory<>("servico"));
        colServico.setPrefWidth(600);

        TableColumn<ServicoOS, String> colValor = new TableColumn<>("Valor");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colValor.setPrefWidth(150);

        tabela.getColumns().addAll(
                colServico,
                colValor
        );
    }

    // =========================
    // CARREGAR TABELA
    // =========================
    private void carregarTabela() {

        // Each call builds new lists, so a reload after registration also drops the current filter
        // predicate.
        listaBase = FXCollections.observableArrayList();

        listaFiltrada = new FilteredList<>(listaBase, p -> true);

        // Database errors are only printed, and the table keeps whatever rows were read before the
        // failure.
        try (ConexaoBD cx = new ConexaoBD()) {

            cx.codSQL("SELECT servico, preco FROM tbl_servicocadastrado ORDER BY servico");

            while (cx.rs.next()) {

                ServicoOS s = new ServicoOS();

                s.setServico(cx.rs.getString("servico"));
                s.setValor(cx.rs.getString("preco"));

                listaBase.add(s);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The SortedList wraps the filtered list and follows the table's comparator, so clicking a
        // header sorts the rows without reordering listaBase.
        SortedList<ServicoOS> listaOrdenada =
                new SortedList<>(listaFiltrada);

        listaOrdenada.comparatorProperty()
                .bind(tabela.comparatorProperty());

        tabela.setItems(listaOrdenada);
    }


    // =========================
    // SELEÇÃO
    // =========================
    private void selecionarServico() {

        ServicoOS s = tabela
                .getSelectionModel()
                .getSelectedItem();

        if (s == null)
            return;

        txDisc.setText(s.getServico());
        txValor.setText(s.getValor());

        txValor.requestFocus();
    }
    // =========================
    // EVENTOS
    // =========================
    private void iniciarEventos() {

        // A double-click returns the selected row object itself and ignores the text fields.
        tabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                confirmarServicoSelecionado();
            }
        });

        // botão OK
        jButton1.setOnAction(e -> informar());

        // filtro texto
        txDisc.textProperty().addListener(
                (obs, oldText, newText) -> {

                    if (modoEdicao) return; // NÃO filtra na edição

                    // Both sides are uppercased and stripped of spaces, so "tro ca" matches "TROCA
                    // DE TELA".
                    String filtro =
                            newText == null
                                    ? ""
                                    : newText.toUpperCase();

                    listaFiltrada.setPredicate(
                            servico -> {

                                if (filtro.isEmpty())
                                    return true;

                                return servico
                                        .getServico()
                                        .toUpperCase()
                                        .replace(" ", "")
                                        .contains(
                                                filtro.replace(" ", "")
                                        );
                            }
                    );
                }
        );

        txDisc.setOnKeyPressed(e -> {

            switch (e.getCode()) {

                case ENTER ->
                        txValor.requestFocus();

                // DOWN moves into the table and selects the first visible row, which is the first
                // row after filtering and sorting.
                case DOWN -> {
                    tabela.requestFocus();
                    tabela.getSelectionModel().selectFirst();
                }

                default -> {
                }
            }
        });

        // enter no valor move o foco para o botão OK
        txValor.setOnKeyPressed(e -> {

            if (e.getCode() == KeyCode.ENTER) {
                jButton1.requestFocus();
            }
        });

        // enter na tabela confirma
        tabela.setOnKeyPressed(e -> {

            if (e.getCode() == KeyCode.ENTER) {
                confirmarServicoSelecionado();
            }
        });


        jButton2.setOnAction(e -> abrirCadastroServico());
    }

    // =========================
    // AÇÕES
    // =========================
    private void informar() {

        // An empty description refocuses the field instead of closing.
        if (txDisc.getText().trim().isEmpty()) {

            txDisc.requestFocus();
            return;
        }

        ServicoOS s = new ServicoOS();

        // Typed text is uppercased and trimmed, while the value is kept exactly as typed.
        s.setServico(
                txDisc.getText()
                        .toUpperCase()
                        .trim()
        );

        s.setValor(txValor.getText());

        servicoSelecionado = s;

        fechar();
    }

    public ServicoOS getServico() {
        return servicoSelecionado;
    }

    private void fechar() {
        // The stage is read again from the table's scene, so closing does not depend on the
        // deferred assignment in initialize.
        stage = (Stage) tabela.getScene().getWindow();
        stage.close();
    }

    private void confirmarServicoSelecionado() {

        ServicoOS s = tabela
                .getSelectionModel()
                .getSelectedItem();

        if (s == null)
            return;

        servicoSelecionado = s;
        fechar();
    }


    private void abrirCadastroServico() {

        // The stage field becomes the owner of the registration window.
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);

        try {
            // The close callback reloads the table, so newly registered services appear in the
            // list.
            CadastroServicoController controller = janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro de serviços",
                    "/fxml/cadastro/ordemServico/cadastroServico.fxml",
                    c -> c.setAoFechar(() -> carregarTabela())
            );

        } catch (Exception e) {

            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro", e.getMessage());
        }
    }

    public void setServicoParaEdicao(ServicoOS servico) {

        if (servico == null) return;

        this.modoEdicao = true;

        txDisc.setText(servico.getServico());
        txValor.setText(servico.getValor());

        txDisc.requestFocus();

        // EVITA que o filtro oculte o item editado
        listaFiltrada.setPredicate(p -> true);

    }
}
