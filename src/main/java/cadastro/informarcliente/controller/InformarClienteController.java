/*
 * Shows a searchable table of clients loaded from InformaClienteService and lets the user pick
 * one, register a new PF or PJ client, or, in edit mode, open and restore existing records. The
 * FXML loader calls initialize, which builds the columns and loads the list. The caller then
 * supplies the JanelaAuxiliar and owner window, may set the mode and search type, and after the
 * window closes reads the choice through getCliente. The text filter works in memory on lista,
 * which carregarTabela replaces on each reload.
 */
package cadastro.informarcliente.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.clientepf.controller.ClientePfController;
import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepj.controller.ClientePjController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.informarcliente.service.InformaClienteService;

import core.permissao.Permissao;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * pegarStageJanelaPrincipal must run before any button or menu action that opens a cadastro
 * window, because janelaCadastroCliente and restaurarCliente call methods on janelaAuxiliar.
 */
public class InformarClienteController {
    @FXML
    private TableView<InformaCliente> jTabela;
    @FXML
    private TextField txNome;
    @FXML
    private Button jButton3;
    @FXML
    private Button jButton4;
    @FXML
    private Button bPF;
    @FXML
    private CheckBox ckDeletado;
    @FXML
    private Label txItens;

    /**
     * Supplies both the client list and the company address used as the Maps destination.
     */
    InformaClienteService service = new InformaClienteService();
    /**
     * Full result of the last load. The text filter builds subsets from it and goes back to it
     * when the filter is cleared, so only carregarTabela should replace it.
     */
    private ObservableList<InformaCliente> lista = FXCollections.observableArrayList();
    private JanelaAuxiliar janelaAuxiliar;
    private TipoPesquisa tipoPesquisa = TipoPesquisa.CLIENTE_FORNECEDOR;
    private InformaCliente clienteSelecionado;
    /**
     * Owner passed to every Alerta; null until pegarStageJanelaPrincipal runs.
     */
    private Window stage;
    /**
     * Decides whether Enter and double-click pick the row and close, or open its cadastro for
     * editing.
     */
    private ModoInformarCliente modo = ModoInformarCliente.INFORMAR_CLIENTE;

    @FXML
    public void initialize() {
        // The table comes first because carregarTabela fills lista, which the filter listener set
        // up next reads from.
        inicializarTabela();
        inicializarEvento();
        configurarFiltro();
        configurarMenuContexto();
        inicializarIcones();
    }

    public void setModo(ModoInformarCliente modo) {
        this.modo = modo;
        // aplicarModo runs only through here, so without a setModo call the checkbox and buttons
        // keep the visibility given in FXML. runLater runs it on the FX thread after the current
        // event.
        Platform.runLater(this::aplicarModo);
    }

    public void setTipoPesquisa(TipoPesquisa tipoPesquisa) {
        // Null falls back to the default. Before FXML injection jTabela is null, and the load in
        // initialize uses the stored value; afterwards the list is reloaded with the new type.
        this.tipoPesquisa = tipoPesquisa != null ? tipoPesquisa : TipoPesquisa.CLIENTE_FORNECEDOR;
        if (jTabela != null) {
            Platform.runLater(this::carregarTabela);
        }
    }

    public void pegarStageJanelaPrincipal(JanelaAuxiliar janelaAuxiliar, Window stage) {
        this.janelaAuxiliar = janelaAuxiliar;
        this.stage = stage;
    }

    /**
     * All three buttons share the same image at 16 by 16.
     */
    private void inicializarIcones() {
        setButtonIcon(jButton3, "/imagens/bCliente.png", 16, 16);
        setButtonIcon(jButton4, "/imagens/bCliente.png", 16, 16);
        setButtonIcon(bPF, "/imagens/bCliente.png", 16, 16);
    }

    private void aplicarModo() {
        // Picking mode hides the deleted-records checkbox and its layout space and shows the
        // creation buttons; edit mode does the reverse.
        if (modo == ModoInformarCliente.INFORMAR_CLIENTE) {

            ckDeletado.setVisible(false);
            ckDeletado.setManaged(false);

            jButton3.setVisible(true);
            jButton4.setVisible(true);
            bPF.setVisible(true);

        } else if (modo == ModoInformarCliente.ALTERAR_CLIENTE) {

            ckDeletado.setVisible(true);
            ckDeletado.setManaged(true);

            jButton3.setVisible(false);
            jButton4.setVisible(false);
            bPF.setVisible(false);
        }
    }

    private void setButtonIcon(Button button, String caminho, double largura, double altura) {
        try {
            // getResource returns null for a missing path, so this call throws, the catch reports
            // the path and the button stays without a graphic.
            ImageView icon = new ImageView(new Image(getClass().getResource(caminho).toExternalForm()));
            icon.setFitWidth(largura);
            icon.setFitHeight(altura);
            button.setGraphic(icon);
            button.setContentDisplay(ContentDisplay.LEFT);
        } catch (Exception e) {
            System.err.println("Erro ao carregar ícone: " + caminho);
        }
    }

    private void inicializarTabela() {
        // Removes any columns declared in FXML so only the four built here appear.
        jTabela.getColumns().clear();

        TableColumn<InformaCliente, String> colNome =
                new TableColumn<>("Nome / nome fantasia");

        TableColumn<InformaCliente, String> colCpfCnpj =
                new TableColumn<>("CPF / CNPJ");

        TableColumn<InformaCliente, String> colTelefone1 =
                new TableColumn<>("Telefone 1");

        TableColumn<InformaCliente, String> colTelefone2 =
                new TableColumn<>("Telefone 2");

        // PropertyValueFactory looks up the matching getter or property on InformaCliente by name,
        // so renaming nome, cpfCnpj, tel1 or tel2 there leaves the column blank.
        colNome.setCellValueFactory(
                new PropertyValueFactory<>("nome"));

        colCpfCnpj.setCellValueFactory(
                new PropertyValueFactory<>("cpfCnpj"));

        colTelefone1.setCellValueFactory(
                new PropertyValueFactory<>("tel1"));

        colTelefone2.setCellValueFactory(
                new PropertyValueFactory<>("tel2"));

        colNome.setPrefWidth(400);
        colCpfCnpj.setPrefWidth(200);
        colTelefone1.setPrefWidth(200);
        colTelefone2.setPrefWidth(200);

        jTabela.getColumns().addAll(
                colNome,
                colCpfCnpj,
                colTelefone1,
                colTelefone2
        );

        jTabela.getSelectionModel().clearSelection();

        carregarTabela();
    }

    private void editar() throws Exception {
        // Guard order: a deleted list is refused with a message, while a missing selection or
        // missing permission returns without one.
        if (ckDeletado.isSelected()) {
            Alerta.mostrarAlerta(
                    this.stage,
                    "Não é possível editar registros deletados."
            );
            return;
        }
        InformaCliente cliente = jTabela.getSelectionModel().getSelectedItem();
        //caso não tenha selecionado um cliente
        if (cliente == null) {
            return;
        }
        //se não for permissão, retorna
        if (!Permissao.isPermCliente()) {
            return;
        }
        // The cadastro window matches the row type, and the callback hands the row's id to
        // altCadastro on the new controller.
        if (cliente.getTipo() == TipoCliente.CLIENTE_PF) {
            ClientePfController controller = janelaCadastroCliente()
                    .showComEscalaDaOrigem(
                            "Cliente",
                            "/fxml/cadastro/cliente/clientepf.fxml",
                            c -> {
                                try {
                                    c.altCadastro(cliente.getIdCliente());
                                } catch (SQLException ex) {
                                    System.getLogger(InformarClienteController.class.getName())
                                            .log(System.Logger.Level.ERROR, (String) null, ex);
                                }
                            }
                    );

            // A null controller means there is no result to read, so nothing is copied and the
            // table is not reloaded.
            if (controller == null) {
                return;
            }

            ClientePF clientePF =
                    controller.retornoCliente();

            // The edited record is copied into clienteSelecionado, but the dialog stays open; a
            // later pick or new registration replaces it.
            if (clientePF != null) {
                clienteSelecionado =
                        new InformaCliente();

                clienteSelecionado.setIdCliente(clientePF.getIdCliente());
                clienteSelecionado.setNome(clientePF.getNome());
                clienteSelecionado.setCpfCnpj(clientePF.getCpf());
                clienteSelecionado.setEmail(clientePF.getEmail());
                clienteSelecionado.setObs(clientePF.getObservacao());
                clienteSelecionado.setAtacado(clientePF.getAtacado() == 1);
                clienteSelecionado.setTel1(clientePF.getTelefone1());
                clienteSelecionado.setEnderecoCliente(clientePF.getEndereco());
                clienteSelecionado.setTipo(TipoCliente.CLIENTE_PF);
            }

            // Reload so the table shows the saved changes; the current filter text is not
            // reapplied.
            carregarTabela();

        } else if (cliente.getTipo() == TipoCliente.CLIENTE_PJ) {
            ClientePjController controller = janelaCadastroCliente()
                    .showComEscalaDaOrigem(
                            "Cliente",
                            "/fxml/cadastro/cliente/clientepj.fxml",
                            c -> {
                                try {
                                    c.altCadastro(cliente.getIdCliente());
                                } catch (Exception ex) {
                                    System.getLogger(InformarClienteController.class.getName())
                                            .log(System.Logger.Level.ERROR, (String) null, ex);
                                }
                            }
                    );
            if (controller == null) {
                return;
            }

            ClientePJObjeto clientePj =
                    controller.retornoClienteCad();

            if (clientePj != null) {
                clienteSelecionado =
                        new InformaCliente();

                // For PJ rows getFantasia fills the name and the CNPJ fills the document field.
                clienteSelecionado.setNome(
                        clientePj.getFantasia()
                );

                clienteSelecionado.setTipo(TipoCliente.CLIENTE_PJ);
                clienteSelecionado.setIdCliente(clientePj.getIdCliente());
                clienteSelecionado.setCpfCnpj(clientePj.getCnpj());
                clienteSelecionado.setEmail(clientePj.getEmail());
                clienteSelecionado.setObs(clientePj.getObservacao());
                clienteSelecionado.setAtacado(
                        clientePj.getAtacado() == 1
                );
                clienteSelecionado.setTel1(clientePj.getTelefone1());
                clienteSelecionado.setEnderecoCliente(clientePj.getEndereco());
            }

            carregarTabela();

        } else if (cliente.getTipo() == TipoCliente.FORNECEDOR) {
            //Fornecedor

        }
    }

    private void carregarTabela() {
        try {
            // The checkbox state and tipoPesquisa go to the service as they are. A new list then
            // replaces both lista and the table items, so any filtered view is dropped and the
            // counter shows the full result. On failure the stack trace is printed and the
            // previous list stays.
            boolean mostrarDeletados = ckDeletado.isSelected();
            this.lista = FXCollections.observableArrayList(
                    service.retornaLista(mostrarDeletados, tipoPesquisa));
            jTabela.setItems(lista);
            atualizarContador();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configurarFiltro() {
        // Runs on every keystroke and filters lista in memory without querying the service.
        txNome.textProperty().addListener((obs, oldValue, newValue) -> {
            String filtro = normalizarTextoPesquisa(newValue);
            // Empty text, or text made only of dots, dashes, slashes and surrounding spaces,
            // restores the full list.
            if (filtro.isEmpty()) {
                jTabela.setItems(lista);
            } else {
                ObservableList<InformaCliente> filtrada = FXCollections.observableArrayList();
                for (InformaCliente c : lista) {
                    // correspondeFiltro normalizes the raw text itself, so passing newValue gives
                    // the same result as passing filtro.
                    if (correspondeFiltro(c, newValue)) {
                        filtrada.add(c);
                    }
                }
                jTabela.setItems(filtrada);
            }
            atualizarContador();
        });
    }

    /**
     * Static and package-private, it needs no controller instance. It first tries name and
     * CPF/CNPJ after normalization, then falls back to digits-only phone matching. Example:
     * "123.456-78" becomes "12345678" and matches a CPF stored as "123.456.789-00", which
     * normalizes to "12345678900".
     */
    static boolean correspondeFiltro(InformaCliente cliente, String pesquisa) {
        if (cliente == null) {
            return false;
        }
        String filtro = normalizarTextoPesquisa(pesquisa);
        if (filtro.isEmpty()) {
            return true;
        }
        // Both sides go through the same normalization, so punctuation and letter case never block
        // a match.
        if (normalizarTextoPesquisa(cliente.getNome()).contains(filtro)
                || normalizarTextoPesquisa(cliente.getCpfCnpj()).contains(filtro)) {
            return true;
        }

        // The phone fallback compares digits only. "(11) 2345" gives "112345", which is found in
        // tel1 "(11) 2345-6789", stored as "1123456789". Text without digits, such as a plain
        // name, stops here.
        String numeros = somenteNumeros(pesquisa);
        if (numeros.isEmpty()) {
            return false;
        }
        return somenteNumeros(cliente.getTel1()).contains(numeros)
                || somenteNumeros(cliente.getTel2()).contains(numeros);
    }

    /**
     * Null becomes empty. Upper-casing uses Locale.ROOT so results do not vary with the system
     * language. Dots, dashes and slashes are removed before trimming, so "ana-maria " becomes
     * "ANAMARIA"; inner spaces stay.
     */
    private static String normalizarTextoPesquisa(String texto) {
        return texto == null
                ? ""
                : texto.toUpperCase(Locale.ROOT)
                .replace(".", "")
                .replace("-", "")
                .replace("/", "")
                .trim();
    }

    /**
     * Null becomes empty so the contains checks never see null.
     */
    private static String somenteNumeros(String texto) {
        return texto == null
                ? ""
                : texto.replaceAll("[^0-9]", "");
    }

    /**
     * Counts what the table currently shows, filtered or not: 1 gives "1 item", while 0 and 2 give
     * "0 itens" and "2 itens".
     */
    private void atualizarContador() {
        int total = jTabela.getItems().size();

        txItens.setText(
                total + (total == 1 ? " item" : " itens")
        );
    }

    private void abrir() {
        // This is the result for picking mode; the caller reads it through getCliente after the
        // window closes.
        clienteSelecionado = jTabela.getSelectionModel().getSelectedItem();
        if (clienteSelecionado == null) {
            return;
        }
        fechar();
    }

    private void acionarClienteSelecionado() {
        // In edit mode, errors from editar are logged and shown in an alert, and the window stays
        // open.
        if (modo == ModoInformarCliente.ALTERAR_CLIENTE) {
            try {
                editar();
            } catch (Exception e) {
                System.getLogger(InformarClienteController.class.getName())
                        .log(System.Logger.Level.ERROR, "Erro ao abrir cadastro do cliente", e);
                Alerta.mostrarAlerta(
                        this.stage,
                        "Erro ao abrir cadastro do cliente:\n" + e.getMessage());
            }
            return;
        }
        abrir();
    }

    /**
     * Null when the dialog is closed with nothing chosen. An InformaCliente with no data set when
     * closed through clienteNaoInformado. Otherwise the picked, edited or newly registered client,
     * or the row last used for WhatsApp.
     */
    public InformaCliente getCliente() {
        return clienteSelecionado;
    }

    private void fechar() {
        // Closes the window that contains the table; the result stays in clienteSelecionado.
        Stage stage = (Stage) jTabela.getScene().getWindow();
        stage.close();
    }

    private JanelaAuxiliar janelaCadastroCliente() {
        // When the table sits in a Stage, cadastro windows get that Stage as owner; otherwise the
        // JanelaAuxiliar from pegarStageJanelaPrincipal is used as given.
        if (jTabela != null
                && jTabela.getScene() != null
                && jTabela.getScene().getWindow() instanceof Stage owner) {
            return janelaAuxiliar.comOwner(owner);
        }
        return janelaAuxiliar;
    }

    private void novoCliente() {
        // Without permission nothing opens, but the window still closes at the end and
        // clienteSelecionado keeps its value.
        if (Permissao.isPermCliente()) {
            try {
                // The empty callback opens the form without loading any record.
                ClientePfController controller = janelaCadastroCliente()
                        .showComEscalaDaOrigem(
                                "Cliente",
                                "/fxml/cadastro/cliente/clientepf.fxml",
                                c -> {
                                }
                        );

                // Returning here skips fechar, so this dialog stays open when no controller comes
                // back.
                if (controller == null) {
                    return;
                }

                // Only a non-null result from the form replaces clienteSelecionado; otherwise the
                // earlier value, possibly null, is what getCliente returns.
                ClientePF clientecadas =
                        controller.retornoClienteCad();

                if (clientecadas != null) {
                    clienteSelecionado =
                            new InformaCliente();

                    clienteSelecionado.setNome(
                            clientecadas.getNome()
                    );

                    clienteSelecionado.setTipo(
                            TipoCliente.CLIENTE_PF
                    );

                    clienteSelecionado.setIdCliente(
                            clientecadas.getIdCliente()
                    );

                    clienteSelecionado.setCpfCnpj(
                            clientecadas.getCpf()
                    );

                    clienteSelecionado.setEmail(
                            clientecadas.getEmail()
                    );

                    clienteSelecionado.setObs(
                            clientecadas.getObservacao()
                    );

                    clienteSelecionado.setAtacado(
                            clientecadas.getAtacado() == 1
                    );

                    clienteSelecionado.setTel1(
                            clientecadas.getTelefone1()
                    );

                    clienteSelecionado.setEnderecoCliente(
                            clientecadas.getEndereco()
                    );

                    clienteSelecionado.setTipo(
                            TipoCliente.CLIENTE_PF
                    );
                }

            } catch (Exception e) {
                Alerta.mostrarAlerta(
                        this.stage,
                        e.getMessage()
                );
            }
        }
        // Reached after a null result, a failure alert or missing permission alike.
        fechar();
    }

    private void novoClientePJ() {
        // FORNECEDOR searches go to novoFornecedorPJ; any other type opens the PJ form.
        if (!tipoPesquisa.equals(TipoPesquisa.FORNECEDOR)) {
            try {
                try {
                    ClientePjController controller = janelaCadastroCliente()
                            .showComEscalaDaOrigem(
                                    "Cadastro de cliente pessoa jurídica",
                                    "/fxml/cadastro/cliente/clientepj.fxml",
                                    c -> {
                                    }
                            );

                    // A null controller skips fechar, as in novoCliente.
                    if (controller == null) {
                        return;
                    }

                    ClientePJObjeto clientepjnovo =
                            controller.retornoClienteCad();

                    if (clientepjnovo != null) {
                        clienteSelecionado =
                                new InformaCliente();

                        clienteSelecionado.setNome(
                                clientepjnovo.getFantasia()
                        );

                        clienteSelecionado.setTipo(
                                TipoCliente.CLIENTE_PJ
                        );

                        clienteSelecionado.setIdCliente(
                                clientepjnovo.getIdCliente()
                        );

                        clienteSelecionado.setCpfCnpj(
                                clientepjnovo.getCnpj()
                        );

                        clienteSelecionado.setEmail(
                                clientepjnovo.getEmail()
                        );

                        clienteSelecionado.setObs(
                                clientepjnovo.getObservacao()
                        );

                        clienteSelecionado.setAtacado(
                                clientepjnovo.getAtacado() == 1
                        );

                        clienteSelecionado.setTel1(
                                clientepjnovo.getTelefone1()
                        );

                        clienteSelecionado.setEnderecoCliente(
                                clientepjnovo.getEndereco()
                        );
                    }

                } catch (Exception e) {
                    Alerta.mostrarAlerta(
                            this.stage,
                            e.getMessage()
                    );
                }
            } catch (Exception e) {
                Alerta.mostrarAlerta(this.stage, e.getMessage());
            }
        } else {
            novoFornecedorPJ();
        }
        // Runs after either branch, so the dialog closes even when novoFornecedorPJ returned
        // early.
        fechar();
    }

    private void novoFornecedorPJ() {
        // Needs a selected row and permission, and records nothing in clienteSelecionado.
        InformaCliente cliente = jTabela.getSelectionModel().getSelectedItem();
        //caso não tenha selecionado um cliente
        if (cliente == null) {
            return;
        }

        //se não for permissão, retorna
        if (!Permissao.isPermCliente()) {
            return;
        }
        fechar();
    }

    private void inicializarEvento() {
        // jButton4 registers a PJ client, bPF registers a PF client, and jButton3 closes with an
        // empty client.
        jButton4.setOnAction(e -> novoClientePJ());
        bPF.setOnAction(e -> novoCliente());
        jButton3.setOnAction(e -> clienteNaoInformado());

        // Enter acts on the selected row according to modo. Escape closes and keeps whatever
        // clienteSelecionado already holds.
        jTabela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                acionarClienteSelecionado();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                fechar();
            }
        });

        // Only a primary-button double-click acts; single clicks just select.
        jTabela.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY
                    && event.getClickCount() == 2) {
                acionarClienteSelecionado();
            }
        });

        // Enter in the search box moves focus to the first row, so a second Enter picks it through
        // the table handler.
        txNome.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (!jTabela.getItems().isEmpty()) {
                    jTabela.requestFocus();
                    jTabela.getSelectionModel().selectFirst();
                }
            }
        });

        // Toggling deleted records reloads from the service.
        ckDeletado.setOnAction(e -> carregarTabela());
    }

    private void configurarMenuContexto() {

        // One menu instance is shared by all rows. Its handlers act on the selected item, which
        // the row handler sets before showing the menu.
        ContextMenu menu = new ContextMenu();
        MenuItem itemWhats = new MenuItem("WhatsApp");
        MenuItem itemMaps = new MenuItem("Google Maps");
        MenuItem itemEditar = new MenuItem("Editar");
        MenuItem itemRestaurar = new MenuItem("Restaurar cliente");
        itemWhats.setOnAction(e -> abrirWhatsApp());
        itemMaps.setOnAction(e -> enderecoGoogle());
        itemEditar.setOnAction(e -> {
            try {
                editar();
            } catch (Exception ex) {
                System.getLogger(InformarClienteController.class.getName())
                        .log(System.Logger.Level.ERROR, (String) null, ex);
            }
        });
        itemRestaurar.setOnAction(e -> restaurarCliente());


        // Visibility is recomputed each time the menu opens: with deleted records only Restaurar
        // shows, otherwise only the other three.
        menu.setOnShowing(e -> {
            boolean deletados = ckDeletado.isSelected();
            itemEditar.setVisible(!deletados);
            itemRestaurar.setVisible(deletados);
            itemWhats.setVisible(!deletados);
            itemMaps.setVisible(!deletados);
        });
        menu.getItems().addAll(
                itemWhats,
                itemMaps,
                itemEditar,
                itemRestaurar
        );

        // The table creates rows and reuses them as it scrolls, so the handler reads row.getIndex
        // at click time rather than holding an item.
        jTabela.setRowFactory(tv -> {

            TableRow<InformaCliente> row =
                    new TableRow<>();

            row.setOnContextMenuRequested(e -> {
                // Right-clicks on empty filler rows are ignored and the selection is left
                // unchanged.
                if (row.isEmpty()) {
                    return;
                }
                jTabela.getSelectionModel()
                        .select(row.getIndex());
                menu.show(
                        row,
                        e.getScreenX(),
                        e.getScreenY()
                );
            });
            return row;
        });
    }

    private void restaurarCliente() {
        // Restoring needs the deleted view, a selected row and permission, checked in that order,
        // with no message when a check fails.
        if (!ckDeletado.isSelected()) {
            return;
        }
        InformaCliente cliente = jTabela.getSelectionModel().getSelectedItem();
        if (cliente == null) {
            return;
        }
        if (!Permissao.isPermCliente()) {
            return;
        }
        try {
            if (cliente.getTipo() == TipoCliente.CLIENTE_PF) {
                // Opens the matching form through janelaAuxiliar without an owner and calls
                // restaurarCadastro with the row id; an SQLException is rethrown as a
                // RuntimeException.
                janelaAuxiliar.<ClientePfController>showComEscalaDaOrigem(
                        "Restaurar cliente",
                        "/fxml/cadastro/cliente/clientepf.fxml",
                        c -> {
                            try {
                                c.restaurarCadastro(cliente.getIdCliente());
                            } catch (SQLException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                );
                // Reload so the list reflects the restore.
                carregarTabela();
                return;
            }
            if (cliente.getTipo() == TipoCliente.CLIENTE_PJ) {
                janelaAuxiliar.<ClientePjController>showComEscalaDaOrigem(
                        "Restaurar cliente",
                        "/fxml/cadastro/cliente/clientepj.fxml",
                        c -> c.restaurarCadastro(cliente.getIdCliente())
                );
                carregarTabela();
                return;
            }
            // Rows of any other type, such as FORNECEDOR, get this message.
            Alerta.mostrarAlerta(this.stage, "Restauração disponível apenas para clientes PF/PJ.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(
                    this.stage,
                    "Erro ao restaurar cliente:\n" + e.getMessage());
        }
    }

    private void abrirWhatsApp() {
        // Stores the row in clienteSelecionado, which getCliente returns if the dialog is later
        // closed without a new pick.
        clienteSelecionado =
                jTabela.getSelectionModel().getSelectedItem();

        if (clienteSelecionado == null) {
            return;
        }
        String telefone =
                clienteSelecionado.getTel1();
        if (telefone == null || telefone.isBlank()) {
            Alerta.mostrarAlerta(this.stage, "Cliente não possui telefone cadastrado.");
            return;
        }
        // Only tel1 is used. Non-digits are stripped and 55 is put in front, so "(11) 2345-6789"
        // ends the wa.me address as 551123456789. Desktop failures show an alert.
        telefone = telefone.replaceAll("[^0-9]", "");
        String url =
                "https://wa.me/55" + telefone;
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException ex) {
            Alerta.mostrarAlerta(
                    this.stage,
                    "Erro ao abrir WhatsApp: " + ex.getMessage()
            );
        }
    }

    private void enderecoGoogle() {
        InformaCliente cliente = jTabela.getSelectionModel().getSelectedItem();
        if (cliente == null) {
            return;
        }

        // Spaces become plus signs and slashes are removed so the address fits as one path
        // segment. " Rua A 10/B " becomes "Rua+A+10B", followed by a slash and the company address
        // from the service.
        String endereco = cliente.getEnderecoCliente();
        endereco = endereco.trim();
        endereco = endereco.replace(" ", "+");
        endereco = endereco.replace("/", "");
        String enderecoEmpresa = service.retornaEnderecoEmpresa();
        try {
            Desktop
                    .getDesktop()
                    .browse(
                            new URI(
                                    "https://www.google.com/maps/dir/" +
                                            endereco +
                                            "/" +
                                            enderecoEmpresa));
        } catch (URISyntaxException | IOException ex) {
            Alerta.mostrarAlerta(this.stage, ex.getMessage());
        }
    }

    private void clienteNaoInformado() {
        // An InformaCliente with nothing set lets callers tell this choice apart from a close with
        // nothing chosen, which leaves null.
        clienteSelecionado = new InformaCliente();
        fechar();
    }

}
