/*
 * Edits the company registration record. On initialization it sets input masks and fills the
 * combos, then wires events, then loads the stored data, and that order lets programmatic
 * selections trigger the same handlers as the user. Saving collects and validates the authorized
 * accountants, copies every field into a new DadosDaEmpresaObjeto, and saves the data and the logo
 * through DadosDaEmpresaService. It then pushes the chosen business segment into the shared
 * contexts and closes the window. The accountant rows, the UF last loaded and the logo bytes are
 * kept as controller state between these steps.
 */
package administrativo.dadosempresa.controller;

import administrativo.AdministrativoContext;
import administrativo.dadosempresa.model.SegmentoEmpresa;
import administrativo.service.DadosDaEmpresaService;

import ajuste.AjusteContext;

import norvotor.ui.metodos.ManuseioArquivo;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.ComboBx;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import core.administrativo.model.ContadorAutorizadoXml;
import core.administrativo.model.DadosDaEmpresaObjeto;
import core.model.AppContext;
import core.model.TipoRamoAtividade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class DadosEmpresaAdmController implements ModoVisualFreeController {

    /**
     * The count includes the primary accountant in the fixed fields, so at most nine extra rows
     * can be added.
     */
    private static final int LIMITE_CONTADORES_XML = 10;

    @FXML
    private TextField txRazaoSocial;
    @FXML
    private TextField txFantasia;
    @FXML
    private TextField txCNPJ;
    @FXML
    private TextField txIE;
    @FXML
    private TextField txEndereco;
    @FXML
    private TextField txNumero;
    @FXML
    private TextField txComplemento;
    @FXML
    private TextField txBairro;
    @FXML
    private TextField txCep;
    @FXML
    private ComboBox<String> txUF;
    @FXML
    private ComboBox<String> txCidade;
    @FXML
    private TextField txEmail;
    @FXML
    private TextField txSite;
    @FXML
    private TextField txTel1;
    @FXML
    private TextField txTe22;
    @FXML
    private TextField txContato;
    @FXML
    private ComboBox<SegmentoEmpresa> txSegmento;
    @FXML
    private TextField txContador;
    @FXML
    private TextField txCPFcontador;
    @FXML
    private VBox contadoresAdicionais;
    @FXML
    private Button btAdicionarContador;
    @FXML
    private ComboBox<String> cbTributacao;
    @FXML
    private Button jButton1;   // selecionar imagem
    @FXML
    private Button jButton3;   // remover imagem
    @FXML
    private Button bAtualizar1;
    @FXML
    private ImageView imgEmpresa;

    /**
     * Must be set through setStage before a save or close, because both use it for alerts and for
     * closing.
     */
    private Stage stage;
    /**
     * Remembers the UF whose cities were last loaded, so selecting the same UF again does not
     * reload the city list.
     */
    private String ufVariavel;
    /**
     * Holds the current logo, either from the database or resized from a chosen file. A null value
     * means no logo and is passed as such on save.
     */
    private byte[] imagemByte;

    private DadosDaEmpresaService service = new DadosDaEmpresaService();
    /**
     * Only the extra rows are kept here. The primary accountant always comes from txContador and
     * txCPFcontador.
     */
    private final List<LinhaContador> linhasContadoresAdicionais = new ArrayList<>();

    @FXML
    private void initialize() {
        inicializarCampos();
        inicializarEventos();
        carregarDados();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void inicializarEventos() {
        txUF.setOnAction(e -> cliqueNoUF());
        bAtualizar1.setOnAction(e -> atualizar());
        jButton1.setOnAction(e -> salvarFoto());
        jButton3.setOnAction(e -> removerFoto());
        btAdicionarContador.setOnAction(e -> adicionarLinhaContador("", ""));
    }

    @Override
    public void aplicarModoVisualFree(Parent root) {
        // Disables the whole tree under the given root, so the form becomes read-only.
        desabilitarControles(root);
    }

    // Desabilita recursivamente todos os nos abaixo do pai informado.
    private void desabilitarControles(Parent parent) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            node.setDisable(true);
            if (node instanceof Parent childParent) {
                desabilitarControles(childParent);
            }
        }
    }

    private void habilitarControle(Node node) {
        // Walks from the node up to the root and enables each ancestor, because a disabled parent
        // keeps its children disabled even when they are enabled themselves.
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            atual.setDisable(false);
        }
    }

    private void inicializarCampos() {
        Texto.campoTextoMaiu(txRazaoSocial);
        Texto.limitarCampoAoPerderFoco(txRazaoSocial, 60);
        Texto.campoTextoMaiu(txFantasia);
        Texto.campoCpfCnpj(txCNPJ);
        Valor.campoNumero(txNumero);
        Texto.campoTextoMaiuEMinu(txEndereco);
        Texto.campoTextoMaiuEMinu(txNumero);
        Texto.campoTextoMaiu(txComplemento);
        Texto.campoTextoMaiu(txBairro);
        Texto.campoCEP(txCep);
        Texto.campoTextoMaiuEMinu(txEmail);
        Texto.campoTextoMaiuEMinu(txSite);
        Texto.campoTelefone(txTel1);
        Texto.campoTelefone(txTe22);
        Texto.campoTextoMaiuEMinu(txContato);
        Texto.campoTextoMaiuEMinu(txContador);
        Texto.campoCpfCnpj(txCPFcontador);
        inicializarCombos();
    }

    private void cliqueNoUF() {
        if (!Objects.equals(ufVariavel, txUF.getValue())) {
            // Starts as null, so the first UF selection always loads its cities.
            ComboBx.carregarMunicipio(txUF, txCidade);
            ufVariavel = txUF.getValue();
        }
    }

    private void inicializarCombos() {
        ComboBx.carregarEstados(txUF, txCidade);
        txSegmento.getItems().clear();
        txSegmento.getItems().add(new SegmentoEmpresa("Auto peças / Moto peças / Casa de Óleo", 1));
        txSegmento.getItems().add(new SegmentoEmpresa("Açougue / Mercado / Hortifruti / Adega", 2));
        txSegmento.getItems().add(new SegmentoEmpresa("Restaurante / Lanchonete / Pizzaria / Sorveteria / Cafeteria", 3));
        txSegmento.getItems().add(new SegmentoEmpresa("Roupa / Calçados / Vestuário / Acessórios", 4));
        txSegmento.getItems().add(new SegmentoEmpresa("Drogaria / Perfumaria / Cosméticos", 5));
        txSegmento.getItems().add(new SegmentoEmpresa("Casa de Materiais / Marmoraria / Madeireira", 6));
        txSegmento.getItems().add(new SegmentoEmpresa("Eletrônico e Informática", 7));
        txSegmento.getItems().add(new SegmentoEmpresa("Outros", 8));
        txSegmento.getItems().add(new SegmentoEmpresa("Ferro velho", 9));

        // The codes 1 to 9 added above are matched against the current activity code, and if none
        // matches, nothing is selected.
        int codigo = AdministrativoContext.getTipoRamoAtividade().getCodigo();
        for (SegmentoEmpresa dadoEmpresa : txSegmento.getItems()) {
            if (dadoEmpresa.getIdSeguimento() == codigo) {
                txSegmento.getSelectionModel().select(dadoEmpresa);
                break;
            }
        }

        // The position in this list is what is stored as the tax regime, from "Simples Nacional"
        // at 0 to MEI at 3, so reordering these items changes the meaning of saved values.
        cbTributacao.getItems().addAll(
                "Simples Nacional",
                "Simples Nacional, excesso sublimite de receita bruta",
                "Regime normal",
                "Simples Nacional - MEI");
    }

    private void atualizar() {
        List<ContadorAutorizadoXml> contadores = coletarContadores();
        // Null means validation failed and an alert has already been shown. An empty list means
        // every accountant row was left blank.
        if (contadores == null) {
            return;
        }

        DadosDaEmpresaObjeto dados = new DadosDaEmpresaObjeto();
        // The first valid accountant is also written to the single contador and cpfContador
        // fields. When there are none, those fields are saved as empty strings.
        ContadorAutorizadoXml contadorPrincipal = contadores.isEmpty()
                ? new ContadorAutorizadoXml("", "")
                : contadores.get(0);
        dados.setContador(contadorPrincipal.getNome());
        dados.setCpfContador(contadorPrincipal.getDocumento());
        dados.setContadoresAutorizadosXml(contadores);
        dados.setTributacao(cbTributacao.getSelectionModel().getSelectedIndex());
        dados.setRazaoSocial(txRazaoSocial.getText().toUpperCase().trim());
        dados.setFantasia(txFantasia.getText().toUpperCase().trim());
        // The CNPJ mask is stripped, for example "12.345.678/0001-90" becomes "12345678000190".
        dados.setCnpj(txCNPJ.getText().replace(".", "").replace("/", "").replace("-", ""));
        dados.setIe(txIE.getText().toUpperCase().trim());
        dados.setEndereco(txEndereco.getText().toUpperCase().trim());
        dados.setNumero(txNumero.getText().toUpperCase().trim());
        dados.setComplemento(txComplemento.getText().toUpperCase().trim());
        dados.setBairro(txBairro.getText().toUpperCase().trim());
        dados.setCep(txCep.getText().replace("-", ""));
        dados.setUf(txUF.getSelectionModel().getSelectedItem());
        dados.setCidade(txCidade.getSelectionModel().getSelectedItem());
        dados.setEmail(txEmail.getText().toUpperCase().trim());
        dados.setSite(txSite.getText().toUpperCase().trim());
        // Spaces, parentheses and hyphens are removed, for example "(11) 9999-0000" becomes
        // "1199990000".
        dados.setTel1(txTel1.getText().replaceAll("[ ()-]", ""));
        dados.setTel2(txTe22.getText().replaceAll("[ ()-]", ""));
        dados.setContato(txContato.getText().toUpperCase().trim());
        dados.setImagemByte(imagemByte);

        try {
            service.atualizarDadosDaEmpresa(dados);
            service.atualizarImgEmpresa(dados.getImagemByte());
            // The segment is saved only after the company data and image calls return. Its code
            // goes through TipoRamoAtividade.porCodigo into all three contexts before
            // atualizarInfVersao and aposAtualizarDados run.
            TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.porCodigo(txSegmento.getValue().getIdSeguimento());
            AppContext.tipoRamoAtividade = tipoRamoAtividade;
            AjusteContext.tipoRamoAtividade = tipoRamoAtividade;
            AdministrativoContext.setTipoRamoAtividade(tipoRamoAtividade);
            service.atualizarInfVersao(tipoRamoAtividade);
            service.aposAtualizarDados();
            Alerta.mostrarAlerta(stage, "Registro atualizado!");
            fechar();
        } catch (RuntimeException e) {
            Alerta.mostrarAlerta(stage, "Erro ao salvar", e.getMessage());
        }
    }

    private void carregarDados() {
        DadosDaEmpresaObjeto dados = service.carregarDadosEmpresa();
        txCNPJ.setText(service.retornarCnpjFormatado(dados.getCnpj()));
        carregarContadores(dados);
        // Selects by index, the same position that atualizar stores.
        cbTributacao.getSelectionModel().select(dados.getTributacao());
        txRazaoSocial.setText(dados.getRazaoSocial());
        txFantasia.setText(dados.getFantasia());
        txIE.setText(dados.getIe());
        txEndereco.setText(dados.getEndereco());
        txNumero.setText(dados.getNumero());
        txComplemento.setText(dados.getComplemento());
        txBairro.setText(dados.getBairro());
        txCep.setText(dados.getCep());
        // A ComboBox fires its action when its value changes, so this selection runs cliqueNoUF
        // and loads the cities before the stored city is selected on the next line.
        txUF.getSelectionModel().select(dados.getUf());
        txCidade.getSelectionModel().select(dados.getCidade());
        txEmail.setText(dados.getEmail());
        txSite.setText(dados.getSite());
        txTel1.setText(dados.getTel1());
        txTe22.setText(dados.getTel2());
        txContato.setText(dados.getContato());
        imagemByte = dados.getImagemByte();
        carregarImagemBytes();
    }

    private void carregarContadores(DadosDaEmpresaObjeto dados) {
        // Both the row list and the container are cleared so that loading again does not duplicate
        // rows.
        linhasContadoresAdicionais.clear();
        contadoresAdicionais.getChildren().clear();

        List<ContadorAutorizadoXml> contadores = dados.getContadoresAutorizadosXml();
        // With no list entries, the single contador and cpfContador fields are shown instead.
        if (contadores.isEmpty()) {
            txContador.setText(dados.getContador());
            txCPFcontador.setText(dados.getCpfContador());
            return;
        }

        ContadorAutorizadoXml principal = contadores.get(0);
        txContador.setText(principal.getNome());
        txCPFcontador.setText(principal.getDocumento());
        // Index 0 is already shown in the fixed fields, so rows are created only from index 1
        // onward.
        for (int i = 1; i < contadores.size(); i++) {
            ContadorAutorizadoXml contador = contadores.get(i);
            adicionarLinhaContador(contador.getNome(), contador.getDocumento());
        }
    }

    private void adicionarLinhaContador(String nomeInicial, String documentoInicial) {
        // Example: with 8 extra rows, 1 + 8 = 9 is below 10 and a ninth row is added. With 9 rows,
        // 1 + 9 = 10 and the request is refused.
        if (1 + linhasContadoresAdicionais.size() >= LIMITE_CONTADORES_XML) {
            Alerta.mostrarAlerta(stage, "Limite de contadores",
                    "A NF-e/NFC-e permite no máximo 10 pessoas autorizadas no XML.");
            return;
        }

        TextField nome = new TextField(nomeInicial);
        nome.setPromptText("Nome");
        nome.getStyleClass().add("letra-campo");
        nome.setMaxWidth(Double.MAX_VALUE);
        Texto.campoTextoMaiuEMinu(nome);

        TextField documento = new TextField(documentoInicial);
        documento.setPromptText("CNPJ/CPF");
        documento.getStyleClass().add("letra-campo");
        documento.setMaxWidth(Double.MAX_VALUE);
        Texto.campoCpfCnpj(documento);

        Button remover = new Button("−");
        remover.getStyleClass().add("botao");
        remover.setMinWidth(36);
        HBox linha = new HBox(10, nome, documento, remover);
        HBox.setHgrow(nome, Priority.ALWAYS);
        HBox.setHgrow(documento, Priority.ALWAYS);

        // The button handler captures this record and the HBox, so it removes exactly its own row
        // from both the list and the container.
        LinhaContador campos = new LinhaContador(nome, documento);
        remover.setOnAction(e -> {
            linhasContadoresAdicionais.remove(campos);
            contadoresAdicionais.getChildren().remove(linha);
        });

        linhasContadoresAdicionais.add(campos);
        contadoresAdicionais.getChildren().add(linha);
    }

    private List<ContadorAutorizadoXml> coletarContadores() {
        List<ContadorAutorizadoXml> contadores = new ArrayList<>();
        // One set is shared by the primary accountant and every row, so a document repeated
        // anywhere in the list is rejected.
        Set<String> documentos = new HashSet<>();

        // Stops at the first invalid entry and returns null, so no partial list reaches the save.
        if (!adicionarContadorValidado(contadores, documentos, txContador, txCPFcontador)) {
            return null;
        }

        for (LinhaContador linha : linhasContadoresAdicionais) {
            if (!adicionarContadorValidado(contadores, documentos, linha.nome(), linha.documento())) {
                return null;
            }
        }
        return contadores;
    }

    private boolean adicionarContadorValidado(List<ContadorAutorizadoXml> contadores,
            Set<String> documentos,
            TextField campoNome,
            TextField campoDocumento) {
        // The name is trimmed and upper-cased, and the document keeps only digits, for example
        // "123.456.789-09" becomes "12345678909".
        String nome = campoNome.getText() == null ? "" : campoNome.getText().trim().toUpperCase();
        String documento = campoDocumento.getText() == null
                ? ""
                : campoDocumento.getText().replaceAll("\\D", "");

        // A fully blank row is skipped without error. A row with only one of the two fields filled
        // is rejected.
        if (nome.isEmpty() && documento.isEmpty()) {
            return true;
        }
        if (nome.isEmpty() || documento.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Dados incompletos",
                    "Informe o nome e o CPF/CNPJ de cada contador, ou deixe a linha inteira vazia.");
            return false;
        }
        if (!documentoValido(documento)) {
            Alerta.mostrarAlerta(stage, "CPF/CNPJ inválido",
                    "Confira o CPF/CNPJ informado para " + nome + ".");
            return false;
        }
        // Set.add returns false when the document is already present, which flags the duplicate.
        if (!documentos.add(documento)) {
            Alerta.mostrarAlerta(stage, "CPF/CNPJ duplicado",
                    "O documento de " + nome + " já foi adicionado.");
            return false;
        }

        contadores.add(new ContadorAutorizadoXml(nome, documento));
        return true;
    }

    private boolean documentoValido(String documento) {
        // Eleven digits are checked as a CPF and fourteen as a CNPJ. Any other length is invalid.
        return documento.length() == 11
                ? Validacao.isCPFValido(documento)
                : documento.length() == 14 && Validacao.isCNPJValido(documento);
    }

    private record LinhaContador(TextField nome, TextField documento) {
    }
    
    private void salvarFoto() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecione a imagem");
        // Opcional: definindo filtros
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Imagens", "*.jpg", "*.jpeg", "*.png")
        );

        // Abre o seletor de arquivo
        File file = fileChooser.showOpenDialog(null);

        if (file != null) {
            try {
                ManuseioArquivo manuseioArquivo = new ManuseioArquivo();
                // The image is resized within 1280 by 1280 before being kept. On an IOException
                // the previous bytes and the displayed image stay as they were.
                this.imagemByte = manuseioArquivo.redimensionaImgAltaQualidade(file, 1280, 1280);
                carregarImagemBytes();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    public void removerFoto() {
        // Clearing the bytes means the next save passes null as the image. The default picture is
        // shown only on screen.
        this.imagemByte = null;
        carregarImagemPadrao();
    }

    private void carregarImagemBytes() {
        try {
            if (imagemByte != null && imagemByte.length > 0) {
                try (InputStream is = new ByteArrayInputStream(imagemByte)) {
                    // Image reads the stream fully in its constructor, so closing the stream
                    // afterwards does not affect the displayed image.
                    imgEmpresa.setImage(new Image(is));
                }
            } else {
                carregarImagemPadrao();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            carregarImagemPadrao();
        }
    }

    private void carregarImagemPadrao() {
        try {
            URL resource = getClass().getResource("/icon/alra sistema.png");
            // If the bundled resource is absent, the view keeps whatever image it already had.
            if (resource != null) {
                Image defaultImage = new Image(resource.toExternalForm());
                imgEmpresa.setImage(defaultImage);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void fechar() {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        // Calls removerMAP with this screen's FXML path before closing the stage.
        janelaAuxiliar.removerMAP("/fxml/administrativo/dadosempresa/dadosempresaadm.fxml");
        stage.close();
    }
}
