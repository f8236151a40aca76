/*
 * Runs the employee administration screen: a table of employees plus two embedded forms,
 * registration and access restrictions. Each form is loaded from FXML into its own StackPane and
 * is given the same FuncionarioService. The table is bound to listaFuncionario, the same list the
 * service is constructed with, and every refresh goes through service.carregarFuncionarios.
 * Actions come from two buttons and a context menu whose items are enabled from the service's
 * permission flags, and most handlers check the flag again before acting. mostrar switches between
 * the main, registration and restriction panes, and gerarCartao builds an access card PDF with
 * JasperReports from a small XML document and opens it.
 */
package administrativo.funcionario.controller;

import administrativo.AdministrativoContext;
import administrativo.funcionario.service.FuncionarioService;
import administrativo.model.FuncionarioObjeto;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import core.impressao.PreparacaoJasper;

import impressao.service.Imprimir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

public class FuncionarioAdmController {



    //Tabela
    @FXML private Parent                                    raizMenuRevisada;
    /**
     * Bound in inicializarTabela to listaFuncionario; the service created in the field initializer
     * receives that same list, so the table and the service share it.
     */
    @FXML private TableView<FuncionarioObjeto>              JTabela;

    //Botoes ação
    @FXML private Button                                    btPadraoNovoCadastro;
    @FXML private Button                                    btNovoCadastro;

    //Panel
    @FXML private StackPane                                 principal;
    @FXML private StackPane                                 cadastro;
    @FXML private StackPane                                 restricao;

    //Janela
    private Stage                                           stage;

    //Lista
    private final ObservableList<FuncionarioObjeto>        listaFuncionario = FXCollections.observableArrayList();

    //Serviço
    private FuncionarioService                              service = new FuncionarioService(listaFuncionario);

    //Controllers telas FXML
    private CadastroFunController                       controllerFormulario;
    /**
     * Both sub-controllers are obtained in inicializarPanel and exist only after initialize has
     * run.
     */
    private RestricaoFuncionarioController              controllerRestricao;






    //Inicializador
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);

        //Pegar a janela atual
        Platform.runLater(() -> {
            // Deferred because the scene is usually not attached while initialize runs; stage only
            // serves as the owner of alerts and stays null if no Stage window is found.
            if (btPadraoNovoCadastro.getScene() != null) {
                Window janelaAtual = btPadraoNovoCadastro.getScene().getWindow();
                if (janelaAtual instanceof Stage janela) {
                    this.stage = janela;
                }
            }
        });


        // Order matters: the sub-forms must be loaded before iniciarEvento, whose handlers call
        // their controllers, and the table must be bound before carregarInfo fills the list.
        inicializarPanel();
        inicializarTabela();
        iniciarEvento();
        carregarInfo();
    }


    //Iniciando a tela incorporada e injentando a dependencia
    private void inicializarPanel(){
        //Cadastro
        controllerFormulario = carregarFXML("/fxml/administrativo/funcionario/cadastrofun.fxml", cadastro);
        // The service field is created during construction, so it already exists when it is handed
        // to the sub-controllers.
        controllerFormulario.recebeService(service);

        controllerRestricao = carregarFXML("/fxml/administrativo/funcionario/restricao.fxml", restricao);
        controllerRestricao.recebeService(service);
    }


    //Eventos e acoes
    private void iniciarEvento(){
        btPadraoNovoCadastro.setOnAction(e -> chamaTelaRestricao());
        btNovoCadastro.setOnAction(e -> chamaTelaCadastroFun());
        // The permission is read once here, and the handler rechecks it on every click.
        btNovoCadastro.setDisable(!service.isPermCadastrarFunc());

        menuEvento();
    }


    //Chama tela de cadastro
    private void chamaTelaCadastroFun() {
        //validacao de permissao de acesso
        if (!service.isPermCadastrarFunc()){
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        // Resets the form to insert mode before it is shown, so no data from an earlier edit
        // remains.
        controllerFormulario.novoFuncionario();
        mostrar(cadastro);
    }

    //Editar cadastro
    private void editarCadastro(){
        FuncionarioObjeto selecionado = JTabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        // Fetches the full record by id from the service instead of passing the table row, then
        // shows the form in edit mode.
        controllerFormulario.setFuncionario(service.retornarFuncionarioPorId(selecionado.getId()));
        mostrar(cadastro);
    }


    //Mostra o layout requisitado
    private void mostrar(StackPane pane) {
        // All three panes are hidden first so that exactly one is visible afterwards; toFront also
        // raises it above its siblings.
        principal.setVisible(false);
        cadastro.setVisible(false);
        restricao.setVisible(false);

        pane.setVisible(true);
        pane.toFront();
    }


    //Carregar layout
    private <T> T carregarFXML(String caminho, StackPane destino) {
        try {
            // The returned controller type is inferred from the assignment, so a mismatched FXML
            // controller fails with a ClassCastException at the caller. Any load error is rethrown
            // unchecked and aborts initialize.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(caminho));
            Parent root = loader.load();

            // Clearing first means that loading into the same pane again replaces the old content
            // instead of adding to it.
            destino.getChildren().clear();
            destino.getChildren().add(root);

            return loader.getController();

        } catch (Exception e) {
            throw new RuntimeException("Erro ao carregar FXML: " + caminho, e);
        }
    }


    //Configuração Tabela
    private void inicializarTabela() {
        // Removes any columns declared in the FXML so that only the ones built here appear.
        JTabela.getColumns().clear();

        // Criando as colunas da tabela
        TableColumn<FuncionarioObjeto, String> colId = new TableColumn<>("ID");
        TableColumn<FuncionarioObjeto, String> colFuncionario = new TableColumn<>("Funcionário");
        TableColumn<FuncionarioObjeto, String> colLogin = new TableColumn<>("Login");
        TableColumn<FuncionarioObjeto, Boolean> colSistema = new TableColumn<>("Sistema");
        TableColumn<FuncionarioObjeto, Boolean> colVendedor = new TableColumn<>("Vendedor");
        TableColumn<FuncionarioObjeto, Boolean> colAdmin = new TableColumn<>("Admin");

        // Configurando as colunas com CellValueFactory
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colLogin.setCellValueFactory(new PropertyValueFactory<>("login"));

        // Aqui usamos um valor booleano para "Sistema" com a cédula marcada/desmarcada
        colSistema.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getStatus() == 1));
        colSistema.setCellFactory(tc -> new CheckBoxTableCell<>());

        colVendedor.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getVendedor() == 1));
        colVendedor.setCellFactory(tc -> new CheckBoxTableCell<>());

        colAdmin.setCellValueFactory(cellData -> new SimpleBooleanProperty(isAdministrador(cellData.getValue().getPermissao())));
        colAdmin.setCellFactory(tc -> new CheckBoxTableCell<>());

        // Configurando a largura das colunas
        colId.setPrefWidth(60);
        colLogin.setPrefWidth(180);
        colSistema.setPrefWidth(100);
        colVendedor.setPrefWidth(100);
        colAdmin.setPrefWidth(100);

        // Adicionando as colunas na tabela
        JTabela.getColumns().addAll(colId, colFuncionario, colLogin, colSistema, colVendedor, colAdmin);

        // Definindo os itens da tabela
        JTabela.setItems(listaFuncionario);
    }


    //Verifica se é administrador
    private boolean isAdministrador(String permissao) {
        // Only the character at index 10 of the permission string counts: a string of 11 or more
        // characters with '1' there gives true, while null or a string of 10 characters or fewer
        // gives false.
        return permissao != null && permissao.length() > 10 && permissao.charAt(10) == '1';
    }


    //Menu
    private void menuEvento(){
        // The enabled state of each item is evaluated once, when the menu is built during
        // initialize.
        ContextMenu menu = new ContextMenu();

        MenuItem novo = new MenuItem("Novo Cadastro");
        novo.setDisable(!service.isPermCadastrarFunc());
        novo.setOnAction(e -> novoCadastro());

        MenuItem editar = new MenuItem("Editar Cadastro");
        editar.setDisable(!service.isPermEditarFunc());
        editar.setOnAction(e -> editarCadastro());

        MenuItem deletar = new MenuItem("Deletar Cadastro");
        deletar.setDisable(!service.isPermEditarFunc());
        deletar.setOnAction(e -> deletarCadastro());

        MenuItem acesso = new MenuItem("Acesso e restrições do sistema");
        acesso.setDisable(!service.isPermAcessoRestAcesso());
        acesso.setOnAction(e -> acessoRestricao());

        MenuItem cartao = new MenuItem("Gerar cartao de acesso");
        cartao.setDisable(!service.isPermGerarCartaoFunc());
        cartao.setOnAction(e -> gerarCartao());

        MenuItem revogar = new MenuItem("Revogar cartão");
        revogar.setDisable(!service.isPermGerarCartaoFunc());
        revogar.setOnAction(e -> revogarCartao());

        menu.getItems().addAll(novo, editar, deletar, acesso, cartao, revogar);
        JTabela.setContextMenu(menu);
    }




    private void revogarCartao(){
        FuncionarioObjeto selecionado = JTabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        //gerando codigo de barras e atualizando
        String codigoDeBarras = service.gerarCodBarra();
        int idFuncionario = selecionado.getId();

        service.updateCodBarra(codigoDeBarras, idFuncionario);
        Alerta.mostrarInfo(stage ,"Cartão revogado com sucesso");
    }



    //Emitir cartao
    private void gerarCartao(){
        // The permission is checked again at call time, not only through the menu item's disabled
        // state.
        if (!service.isPermGerarCartaoFunc()){
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        FuncionarioObjeto selecionado = JTabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        try {
            // The XML holds one cartao element, with nome and with the barcode in senha, and
            // JRXmlDataSource feeds it to the report. Values are escaped first so that characters
            // such as & or < cannot break the document.
            String xml = "<cartao><nome>" + escaparXml(selecionado.getNome()) + "</nome><senha>" + escaparXml(selecionado.getCodigoBarra()) + "</senha></cartao>";

            InputStream stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            // No report parameters are passed; all data comes from the XML source.
            Map map = new HashMap();

            JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(stream);

            JasperPrint jp = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream( "/ireport/cartao.jasper")), map, jrXmlDataSource);

            // The PDF is written as Pedido.pdf in the folder named by
            // AdministrativoContext.localInstalacao, replacing any earlier file, and it is opened
            // only if the file exists afterwards.
            OutputStream outPdf = new FileOutputStream(new File("C:\\" + AdministrativoContext.localInstalacao + "\\Pedido.pdf"));
            outPdf.write(JasperExportManager.exportReportToPdf(jp));
            outPdf.close();

            File file = new File("C:\\" + AdministrativoContext.localInstalacao + "\\Pedido.pdf");
            if (file.exists()){
                Imprimir.abrirArquivo(file);
            }

        } catch (Exception e){
            // Any failure while building, filling, writing or opening is only printed to standard
            // error, and the user gets no alert.
            System.err.println("Erro ao gerar cod de acesso " + e.getMessage());
        }
    }


    //Escapa caracteres especiais antes de montar o XML do cartao
    private String escaparXml(Object valor) {
        // String.valueOf turns null into the text "null". For example "A&B<C>" becomes
        // "A&amp;B&lt;C&gt;"; & is replaced first so that the entities added afterwards are not
        // escaped a second time.
        String texto = String.valueOf(valor);
        return texto.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }


    //Tela restrição
    private void acessoRestricao(){
        //validacao de permissao do usuario logado
        if (service.isPermAcessoRestAcesso()){
            FuncionarioObjeto selecionado = JTabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) return;
            // The restriction form receives only the selected id before the pane is shown; with no
            // selection nothing happens.
            controllerRestricao.setIdFuncionario(selecionado.getId());
            mostrar(restricao);
        } else {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
        }
    }

    private void chamaTelaRestricao() {
        // Unlike acessoRestricao, this path passes no employee id and calls
        // checarPermPadraoNovoCadastro on the restriction controller before showing it.
        controllerRestricao.checarPermPadraoNovoCadastro();
        mostrar(restricao);
    }


    //Deletar cadastro
    private void deletarCadastro(){
        //validacao de permissao de acesso
        if (!service.isPermEditarFunc()){
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }


        FuncionarioObjeto selecionado = JTabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;


        if (Alerta.confirmar(stage, "Deseja deletar o funcionário?")){
            // Id 1 cannot be removed. This check comes after the confirmation, so the user
            // confirms before seeing the refusal.
            if (selecionado.getId() == 1){
                Alerta.mostrarAlerta(stage, "Não é possível deletar o usuário principal");
            } else {
                // The record goes to desativarFuncionario instead of being removed from the list
                // here, and the table is then refreshed by reloading through the service.
                service.desativarFuncionario(selecionado.getId());
                carregarInfo();
            }
        }
    }


    //Nova cadastro
    private void novoCadastro(){
        // The menu item follows the same path as the button, including its permission check.
        chamaTelaCadastroFun();
    }


    //Carregar tabela
    private void carregarInfo(){
        // The table shows listaFuncionario, so a refresh only asks the service to reload that
        // list.
        service.carregarFuncionarios();
    }

}
