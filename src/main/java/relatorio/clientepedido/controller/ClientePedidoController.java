/*
 * Runs a report screen that lists orders of one status per client between two dates and narrows
 * them with a text filter. On load it sets up the date pickers, the sort radio buttons and the
 * table, then maximizes the window once the scene exists. The generate button sends the chosen
 * sort option and the dates to the service, and the returned rows replace the contents of
 * baseList. The table shows dadosFiltrados, a filtered view over that list, so every query and
 * every keystroke in the filter field reach the table through the same predicate.
 */
package relatorio.clientepedido.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Tempo;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import relatorio.clientepedido.model.ClientePedido;
import relatorio.clientepedido.service.ClientePedidoService;

public class ClientePedidoController {

    @FXML
    private AnchorPane jPanel1;
    @FXML
    private AnchorPane jPanel2;
    @FXML
    private TextField txFiltro;
    @FXML
    private DatePicker txAno1;
    @FXML
    private DatePicker txAno2;
    @FXML
    private Button btnGerarrelatoriuo;
    @FXML
    private RadioButton radioNome;
    @FXML
    private RadioButton radioData;
    @FXML
    private RadioButton radioProduto;
    @FXML
    private RadioButton radioValor;
    @FXML
    private Button btnExportaPDF;
    @FXML
    private Button btnEportarExcel;
    @FXML
    private Label label1;
    @FXML
    private TableView<ClientePedido> tabela;


    /**
     * Window that holds this view. It stays null until the deferred block in initialize runs, and
     * it is passed to every alert.
     */
    private Stage stage;
    private final ClientePedidoService service = new ClientePedidoService();
    /**
     * Holds the rows of the last query. The filtered view wraps this list and starts with a
     * predicate that accepts every row, so all rows show until text is typed.
     */
    private final ObservableList<ClientePedido> baseList = FXCollections.observableArrayList();
    private final FilteredList<ClientePedido> dadosFiltrados = new FilteredList<>(baseList, p -> true);


    @FXML
    private void initialize() {
        iniciarCampos();
        iniciarEventos();
        iniciarTabela();

        // Deferred because FXML calls initialize before the loaded root is placed in a scene, so
        // getScene() would still be null at this point.
        Platform.runLater(() -> {
            stage = (Stage) jPanel2.getScene().getWindow();
            stage.setResizable(true);
            stage.setMaximized(true);
            stage.setOnCloseRequest(e -> stage.close());
       });
    }

    private void iniciarEventos() {
         btnGerarrelatoriuo.setOnAction(e -> pesquisar());
         btnEportarExcel.setOnAction(e   -> botaoExportarExcel());
         btnExportaPDF.setOnAction(e     -> botaoExportarPDF());
         
         // Refilters on each text change, so the table narrows as the user types without running a
         // new query.
         txFiltro.textProperty().addListener((obs, oldVal, newVal) -> aplicarFiltro());
    }

    private void pesquisar() {
        try {
            // Only one radio can be on at a time (see grupoRadios), so the service receives at
            // most one true flag. Any failure, including an empty date picker, ends in an alert
            // and leaves the table as it was.
            ArrayList<ClientePedido> lista = service.retornarClientePedido(
                    radioData.isSelected(),
                    radioNome.isSelected(),
                    radioProduto.isSelected(),
                    radioValor.isSelected(),
                    txAno1.getValue(),
                    txAno2.getValue());

            carregarTabela(lista);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarTabela(ArrayList<ClientePedido> lista) {
        // Replaces the whole list rather than appending to it, then reapplies the current filter
        // text to the new rows.
        baseList.setAll(lista);
        aplicarFiltro();

        // Counts every returned row, not only the rows the filter lets through.
        label1.setText(lista.size() + " Registros");

        if (lista.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Sem registro");
        }
    }

    private void aplicarFiltro() {
        // The service compares this text against lowercased fields and does not normalize it
        // itself, so it is lowercased and trimmed here. A null text counts as empty, which shows
        // all rows.
        String texto = txFiltro.getText() == null ? "" : txFiltro.getText().toLowerCase().trim();
        service.aplicarFiltro(dadosFiltrados, texto);
    }

    private void iniciarCampos() {
        Tempo.inicializarDatas(txAno1, txAno2, 1, 0);
        grupoRadios();
    }

    private void grupoRadios() {
        // The group lets only one of the four radios be selected at a time. Nome starts selected,
        // so a query always has a sort choice.
        ToggleGroup grupoFiltro = new ToggleGroup();
        radioNome.setToggleGroup(grupoFiltro);
        radioData.setToggleGroup(grupoFiltro);
        radioProduto.setToggleGroup(grupoFiltro);
        radioValor.setToggleGroup(grupoFiltro);
        radioNome.setSelected(true);
    }

    private void iniciarTabela() {
       // Removes any columns defined in the FXML, so only the columns built below appear.
       tabela.getColumns().clear();
        
        TableColumn<ClientePedido, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClientePedido, String> colNome = new TableColumn<>("CLIENTE");
        TableColumn<ClientePedido, String> colCnpj = new TableColumn<>("CPF/CNPJ");
        TableColumn<ClientePedido, String> colTel1 = new TableColumn<>("TEL1");
        TableColumn<ClientePedido, String> colTel2 = new TableColumn<>("TEL2");
        TableColumn<ClientePedido, String> colEmail = new TableColumn<>("EMAIL");
        TableColumn<ClientePedido, LocalDate> colData = new TableColumn<>("DATA PEDIDO");
        TableColumn<ClientePedido, Integer> colidpedido = new TableColumn<>("N° PEDIDO");
        TableColumn<ClientePedido, String> colValorLiquido = new TableColumn<>("PRODUTO");

        // Each name must match a getter on ClientePedido, so "data" reads getData(). A name with
        // no matching getter leaves the cell empty without failing.
        colId.setCellValueFactory(new PropertyValueFactory<>("idcliente"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCnpj.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        colTel1.setCellValueFactory(new PropertyValueFactory<>("tel1"));
        colTel2.setCellValueFactory(new PropertyValueFactory<>("tell2"));
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colidpedido.setCellValueFactory(new PropertyValueFactory<>("idpedido"));
        colValorLiquido.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));

       
        FormatGeral.formatoColLocalDate(colData);
        FormatGeral.formatoColCpfCnpj(colCnpj);
        FormatGeral.formatoColTelefone(colTel1);
        FormatGeral.formatoColTelefone(colTel2);

       
        tabela.getColumns().addAll(
                colId, colNome, colCnpj, colTel1, colTel2,
                colEmail, colData, colidpedido, colValorLiquido
        );
        // The table shows the filtered view, so each query and each filter change reaches it.
        tabela.setItems(dadosFiltrados);
    }

    private void botaoExportarExcel() {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    private void botaoExportarPDF() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
