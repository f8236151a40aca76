/*
 * Runs the dialog for entering or changing one expense: group, subgroup and expense come from
 * cascading combo boxes filled by JLancamentoDespesaDAO, and the amount may be split into
 * installments listed in the table. The installment list is rebuilt from txParcela, txValor and
 * txVencimento when the count, amount or date changes. Every rebuild, and every change to the
 * starting month or distribution, re-stamps each row's accounting month. receber validates, writes
 * through the DAO, refreshes the parent listing and closes the window. idContasPg "0" means
 * inclusion, and any other id set by alterar means editing.
 */
package financeiro.despesas.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import financeiro.despesa.model.CompetenciaDespesa;
import financeiro.despesas.dao.JLancamentoDespesaDAO;
import financeiro.despesas.model.CategoriaDespesaIds;
import financeiro.despesas.model.LancamentoDespesaParcela;
import financeiro.despesas.service.JLancamentoDespesaService;
import financeiro.ui.BotoesFinanceiros;

import fiscal.nfe.Duplicata;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class JLancamentoDespesaController {

    // FXML fields
    @FXML
    private Button btRegistrar;
    @FXML
    private Button jButton1;
    @FXML
    private ComboBox<String> cbDespesa;
    @FXML
    private ComboBox<String> cbGrupo;
    @FXML
    private ComboBox<String> cbSubGrupo;
    @FXML
    private MenuItem jMenuItem1;
    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private AnchorPane panelPrincipal;
    @FXML
    private VBox panelParcelas;
    @FXML
    private VBox panelValores;
    @FXML
    private GridPane panelValoresInterno;
    @FXML
    private TableView<LancamentoDespesaParcela> tabela;
    @FXML
    private TextField txObs;
    @FXML
    private TextField txParcela;
    @FXML
    private TextField txValor;
    @FXML
    private DatePicker txVencimento;
    @FXML
    private TextField txCompetencia;
    @FXML
    private ComboBox<CompetenciaDespesa.Distribuicao> cbCompetencia;

    // infrastructure
    private final JLancamentoDespesaDAO dao = new JLancamentoDespesaDAO();
    private final JLancamentoDespesaService service = new JLancamentoDespesaService();
    private final ObservableList<LancamentoDespesaParcela> parcelas = FXCollections.observableArrayList();
    /**
     * Optional parent listing; when it is null receber skips the refresh and its messages fall
     * back to this dialog's window.
     */
    private LancamentoDespesasController lancamentoDespesasController;

    /**
     * Id of the entry being edited, kept as text; "0" means a new entry and selects the insert
     * path in receber.
     */
    private String idContasPg = "0";
    /**
     * Stays false until carregarComboBoxGrupo has filled listGrupo, so cbGrupo's action handler
     * does not look up subgroups before the map exists.
     */
    private boolean listaCarregada = false;
    /**
     * Amount read when txValor gains focus; on focus loss the installments are rebuilt only if the
     * amount moved away from it.
     */
    private BigDecimal valorAoEditar = BigDecimal.ZERO;
    /**
     * Maps display names to ids; insertion order keeps the combo box items in the order the DAO
     * returned them.
     */
    private LinkedHashMap<String, Integer> listGrupo = new LinkedHashMap<>();
    /**
     * Replaced on every subgroup load and read by carregarDespesa to turn the chosen subgroup name
     * into its id.
     */
    private LinkedHashMap<String, Integer> listSubGrupo = new LinkedHashMap<>();

    /**
     * Listeners for the accounting month are attached first, so the installment rebuilds later in
     * this method already stamp months on the rows. The count is set before carregarParcela reads
     * it.
     */
    @FXML
    private void initialize() {
        txCompetencia.setText(CompetenciaDespesa.formatar(LocalDate.now()));
        cbCompetencia.getItems().setAll(CompetenciaDespesa.Distribuicao.values());
        cbCompetencia.setValue(CompetenciaDespesa.Distribuicao.UNICA);
        txCompetencia.textProperty().addListener((obs, oldValue, newValue) -> atualizarCompetencias());
        cbCompetencia.valueProperty().addListener((obs, oldValue, newValue) -> atualizarCompetencias());
        // Any structural change to the list, including the clear and setAll in carregarParcela,
        // recomputes every row's month.
        parcelas.addListener((ListChangeListener<Object>) c -> atualizarCompetencias());
        Tempo.configurarFormatoBrasileiro(txVencimento);
        configurarTabela();
        configurarEventos();
        carregarComboBoxGrupo();
        txParcela.setText("1");
        setValor(BigDecimal.ZERO);
        // This change also fires the date listener from configurarEventos; the explicit call below
        // still rebuilds the list when the date was already today and no change event fires.
        txVencimento.setValue(LocalDate.now());
        carregarParcela();
    }

    public void setLancamentoDespesasController(LancamentoDespesasController lancamentoDespesasController) {
        this.lancamentoDespesasController = lancamentoDespesasController;
    }

    /**
     * Preenche uma nova despesa a partir dos dados de uma entrada de estoque.
     */
    public void preencherObdeVia(String grupo, String subGrupo, String despesa,
                                        String nota, ArrayList<Duplicata> duplicatas, BigDecimal valor) {
        // Opens as a new entry (id "0") with an empty date, so the due date starts as today unless
        // the duplicates passed in set it.
        alterar(despesa, nota, "", valor, "0", subGrupo, grupo, duplicatas);
    }

    /**
     * Preenche o diálogo no modo inclusão (idContasPg "0") ou alteração de um lançamento existente.
     */
    public void alterar(String despesa, String obs, String data, BigDecimal valor, String idContasPg,
                        String subGrupo, String grupo, ArrayList<Duplicata> listDup) {
        // Set first because the edit-mode check below and later receber both depend on it.
        this.idContasPg = idContasPg == null ? "0" : idContasPg;
        txObs.setText(obs == null ? "" : obs);
        // Order matters: selecting a group fires cbGrupo's handler, which reloads and preselects
        // subgroups, and selecting a subgroup reloads the expenses, so each later value is chosen
        // in the freshly loaded list. A null group leaves all three combo boxes as they are.
        if (grupo != null) {
            selecionarValor(cbGrupo, grupo);
            selecionarValor(cbSubGrupo, subGrupo);
            selecionarValor(cbDespesa, despesa);
        }
        if (data != null && !data.isBlank()) {
            txVencimento.setValue(service.parseDataView(data));
        } else {
            txVencimento.setValue(LocalDate.now());
        }
        setValor(valor == null ? BigDecimal.ZERO : valor);

        // Edit mode: the stored accounting month is loaded; if that fails the field is emptied and
        // an alert shown, but the dialog stays usable. Installment count, distribution and
        // jButton1 are locked, and receber then writes a single row through atualizar.
        if (!"0".equals(this.idContasPg)) {
            try {
                txCompetencia.setText(CompetenciaDespesa.formatar(dao.consultarCompetencia(this.idContasPg)));
            } catch (Exception e) {
                txCompetencia.clear();
                Alerta.mostrarAlerta(owner(), "Não foi possível carregar a competência: " + mensagemErro(e));
            }
            cbCompetencia.setDisable(true);
            txParcela.setDisable(true);
            jButton1.setDisable(true);
            btRegistrar.setText("Alterar");
        } else {
            txParcela.setDisable(false);
            jButton1.setDisable(false);
            btRegistrar.setText("Registrar");
        }

        // Runs last so the duplicates' dates and amounts override the date and value set above.
        if (listDup != null) {
            carregarDuplicatas(listDup);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void configurarTabela() {
        // Columns are taken by position, so the FXML must declare parcel, due date, value and bank
        // due date in that order. The bank-format date column is hidden, but its property is what
        // receber parses when saving each installment. The month column is created here.
        tabela.setItems(parcelas);
        // As colunas vêm do FXML sem o tipo do valor, por isso são tratadas como Object
        TableColumn<LancamentoDespesaParcela, Object> colParcela = (TableColumn<LancamentoDespesaParcela, Object>) tabela.getColumns().get(0);
        TableColumn<LancamentoDespesaParcela, Object> colVencimento = (TableColumn<LancamentoDespesaParcela, Object>) tabela.getColumns().get(1);
        TableColumn<LancamentoDespesaParcela, Object> colValor = (TableColumn<LancamentoDespesaParcela, Object>) tabela.getColumns().get(2);
        TableColumn<LancamentoDespesaParcela, Object> colVencimentoBanco = (TableColumn<LancamentoDespesaParcela, Object>) tabela.getColumns().get(3);

        colParcela.setCellValueFactory(data -> (ObservableValue) data.getValue().parcelaProperty());
        colVencimento.setCellValueFactory(data -> (ObservableValue) data.getValue().vencimentoProperty());
        colValor.setCellValueFactory(data -> (ObservableValue) data.getValue().valorProperty());
        colVencimentoBanco.setCellValueFactory(data -> (ObservableValue) data.getValue().vencimentoBancoProperty());
        colVencimentoBanco.setVisible(false);
        TableColumn<LancamentoDespesaParcela, String> colCompetencia =
                new TableColumn<>("Competência");
        colCompetencia.setCellValueFactory(data -> data.getValue().competenciaProperty());
        tabela.getColumns().add(colCompetencia);

        // A right click on a filled row selects it first, so the context menu item acts on the row
        // under the pointer.
        tabela.setRowFactory(tv -> {
            TableRow<LancamentoDespesaParcela> row = new TableRow<>();
            row.setOnMousePressed(event -> {
                if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
    }

    /**
     * Enter moves focus along cbDespesa, txObs, txValor, btRegistrar, and from txParcela to the
     * date picker; each filter consumes the key so it goes no further.
     */
    private void configurarEventos() {
        btRegistrar.setOnAction(event -> receber());
        btRegistrar.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                receber();
                event.consume();
            }
        });

        // On focus the text switches to plain decimal form and is selected after the focus change
        // completes; on focus loss it is reformatted as currency.
        txValor.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                valorAoEditar = valorAtual();
                txValor.setText(service.formatarDecimal(valorAtual()));
                Platform.runLater(txValor::selectAll);
            } else {
                BigDecimal valor = valorAtual();
                // compareTo < 1 means zero or less, so a typed -5 is reset to 0.
                if (valor.compareTo(BigDecimal.ZERO) < 1) {
                    valor = BigDecimal.ZERO;
                }
                setValor(valor);
                // Leaving the field without changing the amount keeps any installment rows edited
                // by hand.
                if (valor.compareTo(valorAoEditar) != 0) {
                    carregarParcela();
                }
            }
        });
        // Any due-date change regenerates all installments and discards manual edits to the rows.
        txVencimento.valueProperty().addListener((obs, oldValue, newValue) -> carregarParcela());
        txValor.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                btRegistrar.requestFocus();
                event.consume();
            }
        });
        txObs.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                txValor.requestFocus();
                event.consume();
            }
        });
        cbDespesa.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                txObs.requestFocus();
                event.consume();
            }
        });

        // Leaving the count field checks it against the amount and rebuilds the installments.
        txParcela.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                Platform.runLater(txParcela::selectAll);
            } else {
                focoParcela();
            }
        });
        txParcela.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                txVencimento.requestFocus();
                event.consume();
            }
        });
        jButton1.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                btRegistrar.requestFocus();
                event.consume();
            }
        });

        // Names missing from listGrupo, such as one added by selecionarValor, leave the subgroup
        // list untouched.
        cbGrupo.setOnAction(event -> {
            if (listaCarregada) {
                Integer idGrupo = listGrupo.get(cbGrupo.getValue());
                if (idGrupo != null) {
                    carregarSubGrupo(idGrupo);
                }
            }
        });
        cbSubGrupo.setOnAction(event -> carregarDespesa());

        jMenuItem1.setOnAction(event -> alterarParcelaSelecionada());
        // Deferred because the scene is not attached yet during initialize; if it is still missing
        // then, the Escape handler is never installed.
        Platform.runLater(() -> {
            if (panelPrincipal.getScene() != null) {
                panelPrincipal.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.ESCAPE) {
                        fechar();
                        event.consume();
                    }
                });
            }
        });
    }

    /**
     * The flag is raised before the first item is selected, so that selection cascades through
     * cbGrupo's handler into loading subgroups and expenses.
     */
    private void carregarComboBoxGrupo() {
        listGrupo = dao.carregarGrupoDespesa();
        cbGrupo.getItems().setAll(listGrupo.keySet());
        listaCarregada = true;
        if (!cbGrupo.getItems().isEmpty()) {
            cbGrupo.getSelectionModel().select(0);
        }
    }

    private void carregarSubGrupo(int idGrupo) {
        cbSubGrupo.getItems().clear();
        listSubGrupo = dao.carregarSubGrupoPorGrupo(idGrupo);
        cbSubGrupo.getItems().setAll(listSubGrupo.keySet());
        if (!cbSubGrupo.getItems().isEmpty()) {
            cbSubGrupo.getSelectionModel().select(0);
        }
    }

    private void carregarDespesa() {
        cbDespesa.getItems().clear();
        // Null when nothing is selected or when the name came from selecionarValor and is not in
        // the map; the expense list then stays empty.
        Integer idSubGrupo = listSubGrupo.get(cbSubGrupo.getValue());
        if (idSubGrupo == null) {
            return;
        }
        cbDespesa.getItems().setAll(dao.carregarDespesasPorSubGrupo(idSubGrupo.intValue()));
        if (!cbDespesa.getItems().isEmpty()) {
            cbDespesa.getSelectionModel().select(0);
        }
    }

    /**
     * A single duplicate fills the due date and amount fields directly. With several, the count is
     * set and the installments are rebuilt from the total, then each row is overwritten with its
     * duplicate's date and amount; duplicates beyond the row count are ignored.
     */
    private void carregarDuplicatas(List<Duplicata> duplicatas) {
        int quantidade = duplicatas.size();
        if (quantidade == 0) {
            return;
        }
        if (quantidade == 1) {
            Duplicata duplicata = duplicatas.get(0);
            LocalDate vencimento = service.parseDataBanco(duplicata.getdVenc());
            txVencimento.setValue(vencimento);
            setValor(new BigDecimal(duplicata.getvDup()));
        } else {
            txParcela.setText(String.valueOf(quantidade));
            focoParcela();
            // Also bounded by the rows, because focoParcela may have forced the count back to one,
            // which leaves the list empty.
            for (int i = 0; i < quantidade && i < parcelas.size(); i++) {
                Duplicata duplicata = duplicatas.get(i);
                LocalDate vencimento = service.parseDataBanco(duplicata.getdVenc());
                // Setting the first due date fires the date listener and rebuilds the list, so
                // this happens before any row is fetched; later rows come from that rebuilt list.
                if (i == 0) {
                    txVencimento.setValue(vencimento);
                }
                LancamentoDespesaParcela parcela = parcelas.get(i);
                parcela.setVencimento(service.formatarDataView(vencimento));
                // Swaps the decimal point for a comma, so "150.00" is stored as "150,00".
                parcela.setValor(duplicata.getvDup().replace(".", ","));
                parcela.setVencimentoBanco(duplicata.getdVenc());
            }
        }
    }

    /**
     * A zero amount is reported and the count forced back to one; the normalized count is written
     * back before rebuilding.
     */
    private void focoParcela() {
        BigDecimal valor = valorAtual();
        int parcela = service.normalizarParcela(txParcela.getText());
        if (BigDecimal.ZERO.compareTo(valor) == 0) {
            Alerta.mostrarAlerta(owner(), "Informe o valor lançamento");
            parcela = 1;
        }
        txParcela.setText(String.valueOf(parcela));
        carregarParcela();
    }

    /**
     * Always clears first, so with one installment the list stays empty and the panel is hidden
     * and unmanaged to free its space. Otherwise the rows are built by the service from the
     * current amount, the count and the due date.
     */
    private void carregarParcela() {
        parcelas.clear();
        int quantidade = service.normalizarParcela(txParcela.getText());
        if (quantidade == 1) {
            panelParcelas.setVisible(false);
            panelParcelas.setManaged(false);
            return;
        }
        panelParcelas.setVisible(true);
        panelParcelas.setManaged(true);
        parcelas.setAll(service.gerarParcelas(valorAtual(), quantidade, txVencimento.getValue()));
    }

    /**
     * Edits the selected row in a modal dialog; nothing changes unless OK is pressed and the month
     * parses. An unreadable month shows CompetenciaDespesa's message and leaves the row as it was.
     */
    private void alterarParcelaSelecionada() {
        LancamentoDespesaParcela parcela = tabela.getSelectionModel().getSelectedItem();
        if (parcela == null) {
            return;
        }
        DatePicker txVencimentoAlterar = new DatePicker(service.parseDataView(parcela.getVencimento()));
        Tempo.configurarFormatoBrasileiro(txVencimentoAlterar);
        TextField txValorAlterar = new TextField(parcela.getValor());
        TextField competenciaAlterar = new TextField(parcela.getCompetencia());
        competenciaAlterar.setPromptText("MM/AAAA");
        txValorAlterar.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                Platform.runLater(txValorAlterar::selectAll);
            } else {
                // Reformats the typed amount as currency when the field loses focus; that text is
                // stored on the row as it is.
                txValorAlterar.setText(service.formatarMoeda(service.parseValor(txValorAlterar.getText())));
            }
        });

        VBox conteudo = new VBox(8,
                new Label("Vencimento"), txVencimentoAlterar,
                new Label("Valor"), txValorAlterar,
                new Label("Competência (mês/ano)"), competenciaAlterar);
        conteudo.setPrefWidth(190);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Parcela");
        dialog.getDialogPane().setContent(conteudo);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Alterar");
        Window owner = owner();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        Tema.aplicar(dialog.getDialogPane());
        BotoesFinanceiros.ajustarDialogo(dialog);
        dialog.showAndWait().filter(ButtonType.OK::equals).ifPresent(buttonType -> {
            final LocalDate competencia;
            try {
                competencia = CompetenciaDespesa.ler(competenciaAlterar.getText());
            } catch (IllegalArgumentException e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
                return;
            }
            LocalDate vencimento = txVencimentoAlterar.getValue();
            String valor = txValorAlterar.getText();
            // The row keeps both a display date and a bank-format date, both taken from the same
            // picked value.
            parcela.setVencimento(service.formatarDataView(vencimento));
            parcela.setValor(valor);
            parcela.setVencimentoBanco(service.formatarDataBanco(vencimento));
            parcela.setCompetencia(CompetenciaDespesa.formatar(competencia));
        });
    }

    /**
     * Each row's month is derived from the starting month, its parcel number and the chosen
     * distribution. A parse error stops the update, so rows keep their earlier months while the
     * input is incomplete.
     */
    private void atualizarCompetencias() {
        try {
            LocalDate inicial = CompetenciaDespesa.ler(txCompetencia.getText());
            for (LancamentoDespesaParcela item : parcelas) {
                item.setCompetencia(CompetenciaDespesa.formatar(CompetenciaDespesa.daParcela(
                        inicial, item.getParcela(), cbCompetencia.getValue())));
            }
        } catch (IllegalArgumentException ignored) {
            // Mantém os valores digitados pelo usuário durante uma entrada ainda incompleta.
        }
    }

    /**
     * Every month is parsed before anything is written, so a bad month ends in an alert with no
     * write. If the category lookup returns null nothing is saved and the dialog stays open
     * without a message.
     */
    private void receber() {
        if (!validar()) {
            return;
        }

        Window janelaLancamento = owner();
        Window janelaListagem = janelaListagem();
        boolean registroEfetuado = false;
        boolean pesquisaAtualizada = true;

        try {
            CategoriaDespesaIds categoria = dao.buscarCategoria(cbGrupo.getValue(), cbSubGrupo.getValue(), cbDespesa.getValue());
            if (categoria != null) {
                BigDecimal valor = valorAtual();
                int parcela = service.normalizarParcela(txParcela.getText());
                String observacao = service.normalizarObservacao(txObs.getText());
                LocalDate competencia = CompetenciaDespesa.ler(txCompetencia.getText());
                for (LancamentoDespesaParcela item : parcelas) {
                    CompetenciaDespesa.ler(item.getCompetencia());
                }

                if ("0".equals(idContasPg)) {
                    // A single entry uses the header fields; with installments each row supplies
                    // its own amount, bank due date and month, and observacaoParcela adds the
                    // parcel numbering to the note.
                    if (parcela == 1) {
                        dao.inserir(valor, observacao, txVencimento.getValue(), categoria, competencia);
                    } else {
                        for (LancamentoDespesaParcela item : parcelas) {
                            BigDecimal valorParcela = service.parseValor(item.getValor());
                            LocalDate vencimento = service.parseDataBanco(item.getVencimentoBanco());
                            dao.inserir(valorParcela,
                                    service.observacaoParcela(txObs.getText(), item.getParcela(), parcela),
                                    vencimento, categoria, CompetenciaDespesa.ler(item.getCompetencia()));
                        }
                    }
                } else {
                    dao.atualizar(idContasPg, valor, observacao, txVencimento.getValue(), categoria, competencia);
                }
                // Set only after all writes succeed; the finally block keys everything on it.
                registroEfetuado = true;
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaLancamento, mensagemErro(e));
            // The return still runs the finally block, but with registroEfetuado false it does
            // nothing.
            return;
        } finally {
            // A failed refresh is reported on the listing window and suppresses the success
            // message, but the dialog still closes because the data was saved.
            if (registroEfetuado && lancamentoDespesasController != null) {
                try {
                    lancamentoDespesasController.carregarPesquisa();
                } catch (Exception e) {
                    pesquisaAtualizada = false;
                    Alerta.mostrarAlerta(janelaListagem == null ? janelaLancamento : janelaListagem, mensagemErro(e));
                }
            }
            if (registroEfetuado) {
                fechar();
            }
            if (registroEfetuado && pesquisaAtualizada) {
                Window janelaInfo = janelaListagem == null ? janelaLancamento : janelaListagem;
                // Posted for later so the message appears after this window has been hidden.
                Platform.runLater(() -> Alerta.mostrarInfo(janelaInfo, "Registro efetuado"));
            }
        }
    }

    /**
     * Checks subgroup, expense and amount in that order and stops at the first failure with an
     * alert.
     */
    private boolean validar() {
        if (cbSubGrupo.getSelectionModel().getSelectedIndex() < 0) {
            Alerta.mostrarAlerta(owner(), "Informe o campo subgrupo");
            return false;
        }
        if (cbDespesa.getSelectionModel().getSelectedIndex() < 0) {
            Alerta.mostrarAlerta(owner(), "Informe o campo despesa");
            return false;
        }
        if (valorAtual().compareTo(BigDecimal.ZERO) == 0) {
            Alerta.mostrarAlerta(owner(), "Informe o valor da despesa");
            txValor.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * txValor holds currency text except while focused; valorAtual parses it back through the same
     * service.
     */
    private void setValor(BigDecimal valor) {
        txValor.setText(service.formatarMoeda(valor));
    }

    private BigDecimal valorAtual() {
        return service.parseValor(txValor.getText());
    }

    /**
     * Values missing from the list are appended so a stored name still shows; null or blank leaves
     * the current selection.
     */
    private void selecionarValor(ComboBox<String> comboBox, String valor) {
        if (valor != null && !valor.isBlank()) {
            if (!comboBox.getItems().contains(valor)) {
                comboBox.getItems().add(valor);
            }
            comboBox.getSelectionModel().select(valor);
        }
    }

    /**
     * Hides this dialog's window; without a scene or window it does nothing.
     */
    private void fechar() {
        Window window = owner();
        if (window != null) {
            window.hide();
        }
    }

    /**
     * Falls back to a generic text when the exception carries no usable message.
     */
    private String mensagemErro(Exception e) {
        return e == null || e.getMessage() == null || e.getMessage().isBlank()
                ? "Erro ao registrar lancamento de despesa."
                : e.getMessage();
    }

    /**
     * Null until the pane is placed in a scene shown in a window.
     */
    private Window owner() {
        return panelPrincipal == null || panelPrincipal.getScene() == null ? null : panelPrincipal.getScene().getWindow();
    }

    private Window janelaListagem() {
        return lancamentoDespesasController == null ? null : lancamentoDespesasController.janela();
    }

}
