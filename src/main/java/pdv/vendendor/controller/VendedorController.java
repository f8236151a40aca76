/*
 * Controller for a window that picks a seller from a table. initialize builds the ID and name
 * columns, loads all sellers from VendendorService into lista, wires the key and mouse handlers
 * and attaches a text filter. The filter swaps the table's items for a filtered copy of lista and
 * never changes lista itself. Enter or a double-click stores the selected row and closes the
 * window, and the caller then reads it through retornaVendedor. F1 closes with no seller.
 */
package pdv.vendendor.controller;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import pdv.vendendor.model.Vendendor;
import pdv.vendendor.service.VendendorService;

public class VendedorController {
    
    @FXML
    private TableView<Vendendor> tabela;
    
    @FXML
    private TextField txCLiente;
    
    @FXML
    private Label txMensagem;

    @FXML
    private Label jLabel1;

    @FXML
    private Label jLabel2;
    
    /**
     * Full list from the service; the filter always reads from here, so clearing the filter
     * restores every row.
     */
    private ObservableList<Vendendor> lista = FXCollections.observableArrayList();
    
    private VendendorService service = new VendendorService();
    
    private Vendendor vendedorSelecionado;

    
    public void initialize(){
        inicializarTabela();
        iniciarEventos();
        configurarFiltro();
    }

    private void inicializarTabela() {
        
        // Drops any columns defined in FXML, so only the two built here are shown.
        tabela.getColumns().clear();
        
          TableColumn<Vendendor, Integer> colId= new TableColumn("ID");
                  TableColumn<Vendendor, String> colVendedor= new TableColumn("Vendedor");
         
         // PropertyValueFactory looks up the idFuncionario and nomeVendendor getters on Vendendor
         // by these names.
         colId.setCellValueFactory(new PropertyValueFactory<>("idFuncionario"));
         colVendedor.setCellValueFactory(new PropertyValueFactory<>("nomeVendendor"));
         
         colId.setPrefWidth(80);
         colVendedor.setPrefWidth(380);
         
         tabela.getColumns().addAll(colId,colVendedor);
         
          tabela.getSelectionModel().clearSelection();
          
          carregarTabela();


    }
    
    private void carregarTabela(){
        lista = FXCollections.observableArrayList(service.retornaVendedor());
        tabela.setItems(lista);
    }
    
    /**
     * Returns null unless a row was confirmed with Enter or a double-click; F1 and Escape both
     * leave it null.
     */
    public Vendendor retornaVendedor(){
        return vendedorSelecionado;
    }
    
    /**
     * With no row selected the field is reset to null, a hint is shown and the window stays open.
     */
    private void selecionarVendedor() {
        vendedorSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (vendedorSelecionado != null) {
            fechar();
        } else {
            txMensagem.setText("Selecione um vendedor na tabela.");
        }
    }
    
    private void configurarFiltro() {
        txCLiente.textProperty().addListener((obs, oldValue, newValue) -> {
                    // The filter is upper-cased, stripped of ".", "-" and "/" and trimmed, so
                    // "12.3" becomes "123", which matches ID 1234 or any name containing "123"; an
                    // empty result shows the whole list again.
                    String filtro = newValue.toUpperCase().replace(".", "").replace("-", "").replace("/", "").trim();

                    if (filtro.isEmpty()) {
                        tabela.setItems(lista);
                    } else {
                        ObservableList<Vendendor> filtrada = FXCollections.observableArrayList();

                        for (Vendendor v : lista) {
                            if (v.getNomeVendendor().toUpperCase().contains(filtro) || String.valueOf(v.getIdFuncionario()).contains(filtro)) {
                                filtrada.add(v);
                            }
                        }

                        tabela.setItems(filtrada);
                    }
                });
    }

    private void fechar() {
        Stage stage = (Stage) tabela.getScene().getWindow();
        stage.close();
    }
    
    private void iniciarEventos() {
        tabela.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                // Escape closes without touching vendedorSelecionado, which can only hold a row
                // that already closed the window.
                case ENTER -> selecionarVendedor();
                case F1 -> naoInformarVendedor();
                case ESCAPE -> fechar();
                default -> {
                }
            }
        });
        tabela.setOnMouseClicked(event->{
                    if (event.getClickCount() == 2
                            && tabela.getSelectionModel().getSelectedItem() != null) {
                        selecionarVendedor();
                    }
                });

        // Consuming the event stops F1 and Enter from reaching other handlers after the field has
        // handled them.
        txCLiente.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F1) {
                naoInformarVendedor();
                e.consume();
            } else if (e.getCode() == KeyCode.ENTER) {
                // Enter in the search field picks the first visible row when nothing is selected;
                // if the filter left no rows, selecionarVendedor shows the hint instead.
                selecionarPrimeiroResultadoSeNecessario();
                selecionarVendedor();
                e.consume();
            }
        });

    }

    private void selecionarPrimeiroResultadoSeNecessario() {
        if (tabela.getSelectionModel().getSelectedItem() == null && !tabela.getItems().isEmpty()) {
            tabela.getSelectionModel().selectFirst();
        }
    }

    private void naoInformarVendedor() {
        vendedorSelecionado = null;
        fechar();
    }
}
