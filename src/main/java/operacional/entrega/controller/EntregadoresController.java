/*
 * Lists delivery couriers in a searchable table and works in two modes. By default it is a picker:
 * a double click validates the courier and returns it. After configurarSomenteCadastro it only
 * maintains the register. setStage must be called before the window is shown, because the first
 * search runs on the stage's WINDOW_SHOWN event. New and edited couriers go through a separate
 * registration window; after a save the filter is cleared, the list reloads and the saved courier
 * is selected again by id.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import operacional.entrega.model.Entregador;
import operacional.entrega.service.EntregadorService;

public class EntregadoresController {

    @FXML private BorderPane raiz;
    @FXML private TextField campoPesquisa; @FXML private TableView<Entregador> tabela;
    private final EntregadorService service = new EntregadorService();
    private Stage stage; private Entregador selecionado; private boolean somenteCadastro;

    @FXML
    private void initialize() {
        AlraResponsivo.instalar(raiz);
        adicionarColuna("Nome", Entregador::nome); adicionarColuna("Telefone", Entregador::telefone);
        adicionarColuna("Veículo", Entregador::veiculo); adicionarColuna("Placa", Entregador::placa);
        adicionarColuna("Situação", e -> e.ativo() ? "Ativo" : "Inativo");
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        MenuItem editar = new MenuItem("Editar entregador"); editar.setOnAction(e -> editar());
        ContextMenu menu = new ContextMenu(editar);
        // Each time the menu opens, its edit item is disabled if no row is selected.
        menu.setOnShowing(e -> editar.setDisable(tabela.getSelectionModel().getSelectedItem() == null));
        tabela.setContextMenu(menu);
        tabela.setRowFactory(tv -> {
            TableRow<Entregador> row = new TableRow<>();
            // Right-clicking a filled row selects it, so the menu's edit item targets the row
            // under the cursor.
            row.setOnContextMenuRequested(e -> { if (!row.isEmpty()) tabela.getSelectionModel().select(row.getItem()); });
            // Duplo clique edita no modo cadastro; caso contrário, confirma a seleção
            row.setOnMouseClicked(e -> { if (e.getButton()==MouseButton.PRIMARY&&e.getClickCount()==2&&!row.isEmpty()){tabela.getSelectionModel().select(row.getItem());if(somenteCadastro)editar();else selecionar();e.consume();}});
            return row;
        });
    }

    private void adicionarColuna(String titulo, Function<Entregador,String> valor) {
        TableColumn<Entregador,String> coluna=new TableColumn<>(titulo); coluna.setCellValueFactory(c->
                new ReadOnlyObjectWrapper<>(valor.apply(c.getValue())));
        tabela.getColumns().add(coluna);
    }

    /**
     * The list loads on WINDOW_SHOWN, so data is fetched once the window is displayed rather than
     * while the FXML is still being wired.
     */
    public void setStage(Stage stage) { this.stage=stage; stage.addEventHandler(WindowEvent.WINDOW_SHOWN,e->pesquisar()); }
    public Entregador getSelecionado() { return selecionado; }
    public void configurarSomenteCadastro() { somenteCadastro=true; }

    @FXML private void pesquisar() {
        // The raw search text goes straight to the service, which decides how it filters. On
        // failure a prefixed message is shown and the table keeps its previous rows, since setAll
        // is never reached.
        try { tabela.getItems().setAll(service.listar(campoPesquisa.getText())); }
        catch(Exception e){Alerta.mostrarAlerta(stage,"Não foi possível consultar entregadores: "+e.getMessage());}
    }

    @FXML private void novo(){ abrirCadastro(null); }
    private void editar(){ Entregador e=tabela.getSelectionModel().getSelectedItem(); if(e!=null)abrirCadastro(e); }
    private void abrirCadastro(Entregador entregador){
        // A null courier opens the form as Novo entregador; otherwise it opens as Editar
        // entregador with that courier loaded.
        try{CadastroEntregadorController cadastro=new JanelaAuxiliar(stage).showComEscalaDaOrigem(entregador==null?"Novo entregador":"Editar entregador","/fxml/operacional/entrega/cadastroEntregador.fxml", c->c.configurar(entregador));
            // The refresh and confirmation run only when the form reports a saved courier through
            // getSalvo.
            if(cadastro!=null&&cadastro.getSalvo()!=null){
                Entregador salvo=cadastro.getSalvo();campoPesquisa.clear();pesquisar();
                // The saved courier is found among the reloaded items by comparing ids. If it is
                // not among them, orElse yields null.
                tabela.getSelectionModel().select(tabela.getItems().stream().filter(e->e.id().equals(salvo.id())).findFirst().orElse(null));
                mostrarConfirmacaoSalvo();
            }
        }catch(Exception e){Alerta.mostrarAlerta(stage,e.getMessage());}}

    private void mostrarConfirmacaoSalvo(){
        Alert aviso=new Alert(Alert.AlertType.INFORMATION);
        aviso.setTitle("Informação");aviso.setHeaderText("Entregador salvo");aviso.setContentText("O cadastro foi atualizado.");
        for(Node node:aviso.getDialogPane().lookupAll(".label"))if(node instanceof Label label)label.getStyleClass().add("letra-secundaria-h2");
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(aviso,stage);
        // Window modality is applied only when there is an owner stage, blocking that window until
        // the notice is closed.
        if(stage!=null)aviso.initModality(Modality.WINDOW_MODAL);
        aviso.showAndWait();
    }
    /**
     * EntregadorService.validarSelecao can reject the row by throwing, and the reason is shown in
     * an alert. Only an accepted courier is stored in selecionado before the window closes.
     * getSelecionado stays null if the window is closed through fechar.
     */
    private void selecionar(){try{Entregador e=tabela.getSelectionModel().getSelectedItem();EntregadorService.validarSelecao(e);selecionado=e;stage.close();}catch(Exception e){Alerta.mostrarAlerta(stage,e.getMessage());}}
    @FXML private void fechar(){stage.close();}
}
