/*
 * Manages one client's alternative delivery addresses in a filterable table with edit and delete
 * actions. configurar sets the client and triggers the first load. Every later search, edit or
 * deletion reloads the list from EnderecoAlternativoService and reapplies the text filter. Editing
 * opens a separate window through JanelaAuxiliar, and deletion asks for confirmation first. The
 * alterado flag records that at least one address changed, so the opener can read isAlterado after
 * this window closes.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.PedidoEntregaDados;
import operacional.entrega.service.EnderecoAlternativoService;

public class EnderecosAlternativosController {

    @FXML private BorderPane raiz;
    @FXML private Label labelCliente;
    @FXML private TextField campoPesquisa;
    @FXML private TableView<EnderecoEntrega> tabela;
    @FXML private Button botaoEditar, botaoExcluir;

    private final EnderecoAlternativoService service;
    private PedidoEntregaDados cliente;
    private Stage stage;
    private boolean alterado;

    public EnderecosAlternativosController() {
        this(new EnderecoAlternativoService());
    }

    /**
     * Package-private constructor for supplying another EnderecoAlternativoService instance.
     */
    EnderecosAlternativosController(EnderecoAlternativoService service) {
        this.service = service;
    }

    @FXML
    private void initialize() {
        AlraResponsivo.instalar(raiz);
        coluna("Nome", EnderecoEntrega::nomeEnderecoEntrega);
        coluna("Endereço", EnderecoEntrega::descricaoCompleta);
        coluna("Complemento", EnderecoEntrega::complemento);
        coluna("Contato", EnderecoEntrega::contatoNome);
        coluna("Telefone", EnderecoEntrega::contatoTelefone);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        botaoEditar.disableProperty().bind(tabela.getSelectionModel().selectedItemProperty().isNull());
        botaoExcluir.disableProperty().bind(tabela.getSelectionModel().selectedItemProperty().isNull());
        tabela.setRowFactory(tv -> {
            TableRow<EnderecoEntrega> linha = new TableRow<>();
            linha.setOnMouseClicked(e -> {
                // A primary double click on a filled row selects that row's item first, so editar
                // finds it even if the click did not change the selection. Empty filler rows are
                // ignored.
                if (!linha.isEmpty() && e.getButton() == MouseButton.PRIMARY
                        && e.getClickCount() == 2) { tabela.getSelectionModel().select(linha.getItem()); editar(); }
            });
            return linha;
        });
    }

    /**
     * Each column shows the string the given accessor returns, wrapped in a read-only property
     * because cells are not edited in place.
     */
    private void coluna(String titulo, Function<EnderecoEntrega, String> valor) {
        TableColumn<EnderecoEntrega, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(valor.apply(c.getValue())));
        tabela.getColumns().add(coluna);
    }

    public void setStage(Stage stage) { this.stage = stage; }
    public boolean isAlterado() { return alterado; }

    public void configurar(PedidoEntregaDados cliente) {
        this.cliente = cliente;
        labelCliente.setText("Cliente: " + cliente.cliente());
        pesquisar();
    }

    @FXML
    private void pesquisar() {
        // Guards against the search action firing before configurar has set a client.
        if (cliente == null) return;
        try {
            // The filter is trimmed and lower-cased, then matched as a substring of name, full
            // description, complement, contact and phone joined by spaces. For example, typing "
            // Centro " keeps any address whose joined text contains "centro". An empty filter
            // keeps every address.
            String filtro = campoPesquisa.getText().trim().toLowerCase(Locale.ROOT);
            // Each search queries the service again instead of filtering a cached list, so the
            // table shows the data as it is stored at that moment.
            tabela.getItems().setAll(service.listar(cliente).stream()
                    .filter(e -> (e.nomeEnderecoEntrega() + " " + e.descricaoCompleta()
                            + " " + e.complemento() + " " + e.contatoNome()
                            + " " + e.contatoTelefone()).toLowerCase(Locale.ROOT).contains(filtro))
                    .toList());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    @FXML
    private void editar() {
        EnderecoEntrega selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;
        try {
            EditarEnderecoAlternativoController editor = new JanelaAuxiliar(stage)
                    .showComEscalaDaOrigem("Editar endereço alternativo",
                            "/fxml/operacional/entrega/editarEnderecoAlternativo.fxml",
                            c -> c.configurar(cliente, selecionado));
            // A null editor controller, or a window closed without saving, leaves the table as is.
            // Only a successful save marks the list as changed and reloads it.
            if (editor != null && editor.isSalvo()) { alterado = true; pesquisar(); }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    @FXML
    private void excluir() {
        EnderecoEntrega selecionado = tabela.getSelectionModel().getSelectedItem();
        // Nothing happens without a selection or when the user declines the confirmation.
        if (selecionado == null || !confirmarExclusao(selecionado)) return;
        try {
            service.excluir(cliente, selecionado);
            alterado = true;
            pesquisar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private boolean confirmarExclusao(EnderecoEntrega endereco) {
        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        alerta.setTitle("Excluir endereço alternativo");
        alerta.setHeaderText(null);
        alerta.setContentText("Excluir o endereço alternativo “" + endereco.nomeEnderecoEntrega()
                + "”?\nEle deixará de aparecer nas próximas seleções. As entregas já cadastradas e seu histórico serão preservados.");
        ButtonType excluir = new ButtonType("Excluir endereço", ButtonBar.ButtonData.OK_DONE);
        alerta.getButtonTypes().setAll(excluir, ButtonType.CANCEL);
        // Applies the application's label style to every label the alert pane already contains.
        for (Node node : alerta.getDialogPane().lookupAll(".label")) {
            if (node instanceof Label label) label.getStyleClass().add("letra-secundaria-h2");
        }
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alerta, stage);
        // Cancelar é o padrão para evitar exclusão acidental com Enter
        ((Button) alerta.getDialogPane().lookupButton(excluir)).setDefaultButton(false);
        ((Button) alerta.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        // Closing the alert without pressing a button counts as Cancel, so only an explicit click
        // on Excluir endereço returns true.
        return alerta.showAndWait().orElse(ButtonType.CANCEL) == excluir;
    }

    @FXML private void fechar() { if (stage != null) stage.close(); }
}
