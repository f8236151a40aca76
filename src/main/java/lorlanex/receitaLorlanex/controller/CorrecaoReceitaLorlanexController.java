/*
 * Drives a JavaFX window that shows a prescription's regulatory data and lets the user view or
 * correct it. After FXML injection, initialize fills the fixed combo lists, builds the item and
 * audit table columns, and ties the root's rem scale to the size of whatever scene holds it. The
 * caller must then call configurar, which loads the detail into the fields, enables fields by edit
 * mode and therapeutic class, and fills both tables. Saving validates the fields and a reason,
 * then passes an Edicao and the reason to the aoSalvar callback. Any IllegalArgumentException on
 * that path is shown as a warning owned by the owner window.
 */
package lorlanex.receitaLorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.JanelaAuxiliar;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.receitaLorlanex.dao.ReceitaLorlanexDAO;
import lorlanex.receitaLorlanex.model.ReceitaLorlanex;

public class CorrecaoReceitaLorlanexController {
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Shared by the council-state combo and the issuing-state combo, so both offer the same states
     * in the same order.
     */
    private static final List<String> UFS = List.of("AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO");
    private static final List<String> CONSELHOS = List.of("CRM", "CRMV", "CRO", "CRF", "RMS", "COREN");
    private static final List<String> ORGAOS = List.of("ANVISA", "CBM", "CFE", "CFN", "CFP", "CORECON",
            "COREN", "CRA", "CRB", "CRBM", "CRC", "CRCI", "CRE", "CREA", "CREFITO", "CRF", "CRFA", "CRM", "CRMV",
            "CRN", "CRO", "CRP", "CRQ", "DGPC", "DIC", "DPF", "GOVEST", "IDAMP", "IFP", "IN", "IPF", "ITB",
            "JUNTA", "MAER", "MEX", "MM", "MRE", "MTE", "OAB", "PM", "PREF", "SDS", "SEJSP", "SES", "SESP",
            "SJS", "SJTC", "SRF", "SSIPT", "SSP", "VACIV", "VAMEN");
    /**
     * Built once when the class loads, in documentos' insertion order, which sets the order of the
     * document-type combo.
     */
    private static final Map<Integer, String> DOCUMENTOS = documentos();

    @FXML private BorderPane raizCorrecaoReceita;
    @FXML private Label lblBloqueio;
    @FXML private TabPane abas;
    @FXML private Tab tabPessoa;
    @FXML private Label lblPessoa;
    @FXML private TextField txReferencia;
    @FXML private TextField txSituacao;
    @FXML private TextField txDataVenda;
    @FXML private DatePicker dpDataReceita;
    @FXML private TextField txTipoAtual;
    @FXML private TextField txNotificacao;
    @FXML private ComboBox<Opcao> cbTipoUso;
    @FXML private ComboBox<Opcao> cbUsoProlongado;
    @FXML private TextField txPrescritor;
    @FXML private TextField txRegistro;
    @FXML private ComboBox<String> cbConselho;
    @FXML private ComboBox<String> cbUfConselho;
    @FXML private TextField txPessoa;
    @FXML private ComboBox<Opcao> cbSexo;
    @FXML private TextField txIdade;
    @FXML private ComboBox<Opcao> cbUnidadeIdade;
    @FXML private TextField txDocumento;
    @FXML private ComboBox<Opcao> cbTipoDocumento;
    @FXML private ComboBox<String> cbOrgao;
    @FXML private ComboBox<String> cbUfExpedicao;
    @FXML private TextField txCid;
    @FXML private TableView<ReceitaLorlanex.Item> tbItens;
    @FXML private TableView<ReceitaLorlanex.Auditoria> tbAuditoria;
    @FXML private Label lblMotivo;
    @FXML private TextArea txMotivo;
    @FXML private Button btSalvar;
    @FXML private Button btCancelar;

    /**
     * Set only by configurar and read by preencherCampos, aplicarModoEdicao, validar and edicao,
     * so configurar must run before any save or cancel action.
     */
    private ReceitaLorlanex.Detalhe detalhe;
    private boolean editando;
    private Window owner;
    private Stage stage;
    private Consumer<ReceitaLorlanexDialog.Resultado> aoSalvar;
    private Runnable aoCancelar;
    private Scene cenaEscalaCorrecao;

    /**
     * Held in a field so that conectarCenaEscalaCorrecao can remove this exact instance from a
     * previous scene; a new lambda on each call could not be found for removal.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaCorrecao =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalCorrecao();

    @FXML
    public void initialize() {
        // The combo lists must be filled here, before configurar calls selecionar, because
        // selecionar can only pick among items already in a combo.
        instalarResponsivoComoCadastroProduto();
        configurarCombos();
        configurarTabelas();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // The stage becomes the dialog owner only when no owner is set yet; configurar uses the
        // stage the same way when it is given a null owner.
        if (owner == null) {
            owner = stage;
        }
    }

    public void fecharJanela() {
        // A stage passed in through setStage takes priority; otherwise the window holding the root
        // is closed only if it is a Stage, and nothing happens if the root has no scene.
        if (stage != null) {
            stage.close();
            return;
        }

        if (raizCorrecaoReceita != null
                && raizCorrecaoReceita.getScene() != null
                && raizCorrecaoReceita.getScene().getWindow() instanceof Stage janela) {
            janela.close();
        }
    }

    void configurar(Window owner, ReceitaLorlanex.Detalhe detalhe, boolean editando, boolean abrirHistorico,
            Consumer<ReceitaLorlanexDialog.Resultado> aoSalvar, Runnable aoCancelar) {
        this.owner = owner != null ? owner : stage;
        this.detalhe = detalhe;
        this.editando = editando;
        this.aoSalvar = aoSalvar;
        this.aoCancelar = aoCancelar;
        preencherCampos();
        aplicarModoEdicao();
        // Each table gets a new observable list filled from the detail's collections.
        tbItens.setItems(FXCollections.observableArrayList(detalhe.itens()));
        tbAuditoria.setItems(FXCollections.observableArrayList(detalhe.auditorias()));
        if (abrirHistorico) {
            // aba do histórico de correções
            abas.getSelectionModel().select(4);
        }
    }

    @FXML
    private void salvar() {
        try {
            validar();
            // The reason is trimmed before its length is measured. For example, two spaces, nine
            // letters and two spaces trim to length 9 and are rejected, while ten letters pass.
            String motivo = txMotivo.getText() == null ? "" : txMotivo.getText().trim();
            // This check runs even when validar returns early in view mode. In that mode, though,
            // the save button is hidden.
            if (motivo.length() < 10 || motivo.length() > 500) {
                throw new IllegalArgumentException("Informe um motivo com 10 a 500 caracteres.");
            }
            if (aoSalvar != null) {
                // This method does not close the window. Closing or reloading is left to the
                // callback, and an IllegalArgumentException thrown inside the callback is also
                // shown by the warning below.
                aoSalvar.accept(new ReceitaLorlanexDialog.Resultado(edicao(), motivo));
            }
        } catch (IllegalArgumentException e) {
            // The exception message becomes the alert text. The message comes from validar, numero
            // or the reason check, and each is written for the user.
            Alert alerta = new Alert(Alert.AlertType.WARNING, e.getMessage(), ButtonType.OK);
            alerta.initOwner(owner);
            alerta.setHeaderText("Confira os dados da receita");
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alerta, owner);
            alerta.showAndWait();
        }
    }

    @FXML
    private void cancelar() {
        if (aoCancelar != null) {
            aoCancelar.run();
        }
    }

    private void configurarCombos() {
        // Codes 1 and 2 match the integer codes kept in the detail. Opcao.toString shows them as,
        // for example, "1 - Humano".
        cbTipoUso.getItems().setAll(new Opcao(1, "Humano"), new Opcao(2, "Veterinário"));
        cbSexo.getItems().setAll(new Opcao(1, "Masculino"), new Opcao(2, "Feminino"));
        cbUnidadeIdade.getItems().setAll(new Opcao(1, "Ano(s)"), new Opcao(2, "Mês(es)"));
        // Index 0 is "Sim" and index 1 is "Não". preencherCampos and edicao select and read this
        // combo by index, so this order must not change.
        cbUsoProlongado.getItems().setAll(new Opcao(1, "Sim"), new Opcao(2, "Não"));
        DOCUMENTOS.forEach((codigo, nome) -> cbTipoDocumento.getItems().add(new Opcao(codigo, nome)));
        cbConselho.getItems().setAll(CONSELHOS);
        cbUfConselho.getItems().setAll(UFS);
        cbUfExpedicao.getItems().setAll(UFS);
        cbOrgao.getItems().setAll(ORGAOS);
    }

    private void configurarTabelas() {
        coluna(tbItens, "Pedido", 100, item -> item.pedido());
        coluna(tbItens, "Produto", 410, ReceitaLorlanex.Item::produto);
        coluna(tbItens, "Lote", 150, ReceitaLorlanex.Item::lote);
        coluna(tbItens, "Quantidade", 110, ReceitaLorlanex.Item::quantidade);
        coluna(tbItens, "Unid. comercial", 120, ReceitaLorlanex.Item::unidadeComercial);
        tbItens.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // A missing creation time is shown as an empty cell instead of being passed to the
        // formatter.
        coluna(tbAuditoria, "Data", 140, a -> a.criadoEm() == null ? "" : DATA_HORA.format(a.criadoEm()));
        coluna(tbAuditoria, "Campo", 160, ReceitaLorlanex.Auditoria::campo);
        coluna(tbAuditoria, "Antes", 150, ReceitaLorlanex.Auditoria::valorAnterior);
        coluna(tbAuditoria, "Depois", 150, ReceitaLorlanex.Auditoria::valorNovo);
        coluna(tbAuditoria, "Funcionário", 140, ReceitaLorlanex.Auditoria::funcionario);
        coluna(tbAuditoria, "Motivo", 300, ReceitaLorlanex.Auditoria::motivo);
        tbAuditoria.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private static <T> void coluna(TableView<T> tabela, String titulo, double largura, Function<T, Object> valor) {
        TableColumn<T, Object> coluna = new TableColumn<>(titulo);
        coluna.setPrefWidth(largura);
        // Each cell's value is computed once from the row object and wrapped in a read-only
        // property, so a cell does not refresh if that object changes later.
        coluna.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(valor.apply(c.getValue())));
        tabela.getColumns().add(coluna);
    }

    private void preencherCampos() {
        txReferencia.setText(Integer.toString(detalhe.id()));
        txSituacao.setText(detalhe.situacao());
        txDataVenda.setText(formatarData(detalhe.dataVenda()));
        dpDataReceita.setValue(detalhe.dataReceita());
        // Shows the numeric type code followed by the description the DAO gives for it, as in
        // "code - description".
        txTipoAtual.setText(detalhe.tipoReceita() + " - " + ReceitaLorlanexDAO.tipoReceita(detalhe.tipoReceita()));
        txNotificacao.setText(detalhe.notificacao());
        txPrescritor.setText(detalhe.prescritor());
        txRegistro.setText(detalhe.registroProfissional());
        txPessoa.setText(detalhe.compradorPaciente());
        txIdade.setText(Integer.toString(detalhe.idade()));
        txDocumento.setText(detalhe.numeroDocumento());
        txCid.setText(detalhe.cid());
        // selecionar leaves a combo without a selection when no option has the stored code, for
        // example a code of 0.
        selecionar(cbTipoUso, detalhe.tipoUso());
        selecionar(cbSexo, detalhe.sexo());
        selecionar(cbUnidadeIdade, detalhe.unidadeIdade());
        selecionar(cbTipoDocumento, detalhe.tipoDocumento());
        // A stored "S", matched case-insensitively, selects "Sim". Any other value, including
        // null, selects "Não".
        cbUsoProlongado.getSelectionModel().select("S".equalsIgnoreCase(detalhe.usoProlongado()) ? 0 : 1);
        cbConselho.getSelectionModel().select(detalhe.conselho());
        cbUfConselho.getSelectionModel().select(detalhe.ufConselho());
        cbUfExpedicao.getSelectionModel().select(detalhe.ufExpedicao());
        cbOrgao.getSelectionModel().select(detalhe.orgaoExpedidor());
        // Class 1 is the patient case, and every other class is treated as a buyer. The same check
        // picks the enabled fields in aplicarModoEdicao and the validation branch in validar.
        String pessoa = detalhe.classeTerapeutica() == 1 ? "Paciente *" : "Comprador *";
        tabPessoa.setText(detalhe.classeTerapeutica() == 1 ? "Paciente" : "Comprador");
        lblPessoa.setText(pessoa);
        // An editable record shows the fixed notice about which data may change. A blocked record
        // shows the detail's own blocking reason.
        lblBloqueio.setText(detalhe.editavel()
                ? "Somente os dados regulatórios podem ser corrigidos. Venda, pedido, produto, lote e quantidade permanecem inalterados."
                : detalhe.motivoBloqueio());
    }

    private void aplicarModoEdicao() {
        // All correctable controls are first enabled or disabled by mode, and the lines below then
        // override them by class. For example, in edit mode with class 1, sex, age, age unit, CID
        // and prolonged use are enabled and all document fields are disabled. Any other class gets
        // the reverse.
        List.<Control>of(txNotificacao, cbTipoUso, dpDataReceita, txPrescritor, txRegistro,
                cbConselho, cbUfConselho, txPessoa, cbSexo, txIdade, cbUnidadeIdade, txDocumento,
                cbTipoDocumento, cbOrgao, cbUfExpedicao, txCid, cbUsoProlongado)
                .forEach(c -> c.setDisable(!editando));
        boolean antimicrobiano = detalhe.classeTerapeutica() == 1;
        cbSexo.setDisable(!editando || !antimicrobiano);
        txIdade.setDisable(!editando || !antimicrobiano);
        cbUnidadeIdade.setDisable(!editando || !antimicrobiano);
        txCid.setDisable(!editando || !antimicrobiano);
        cbUsoProlongado.setDisable(!editando || !antimicrobiano);
        txDocumento.setDisable(!editando || antimicrobiano);
        cbTipoDocumento.setDisable(!editando || antimicrobiano);
        cbOrgao.setDisable(!editando || antimicrobiano);
        cbUfExpedicao.setDisable(!editando || antimicrobiano);
        boolean mostrarMotivo = editando;
        // setManaged(false) with setVisible(false) removes the reason and the save button from the
        // layout, so view mode leaves no empty space for them.
        lblMotivo.setManaged(mostrarMotivo);
        lblMotivo.setVisible(mostrarMotivo);
        txMotivo.setManaged(mostrarMotivo);
        txMotivo.setVisible(mostrarMotivo);
        btSalvar.setManaged(mostrarMotivo);
        btSalvar.setVisible(mostrarMotivo);
        // Even in edit mode, a record that is not editable keeps its save button visible but
        // disabled.
        btSalvar.setDisable(!detalhe.editavel());
        btCancelar.setText(editando ? "Cancelar" : "Fechar");
    }

    private void validar() {
        // In view mode nothing is checked, since no field can be changed.
        if (!editando) {
            return;
        }
        // These fields are required for every class. Notification, use type and CID are not
        // checked here.
        if (dpDataReceita.getValue() == null
                || txPrescritor.getText() == null || txPrescritor.getText().isBlank()
                || txRegistro.getText() == null || txRegistro.getText().isBlank()
                || cbConselho.getValue() == null
                || cbUfConselho.getValue() == null
                || txPessoa.getText() == null || txPessoa.getText().isBlank()) {
            throw new IllegalArgumentException("Preencha todos os campos obrigatórios.");
        }
        if (detalhe.classeTerapeutica() == 1) {
            // A blank age counts as 0 and passes. Text such as "12a" throws "Idade deve ser
            // numérica.".
            numero(txIdade.getText(), "Idade");
            if (cbSexo.getValue() == null || cbUnidadeIdade.getValue() == null) {
                throw new IllegalArgumentException("Informe sexo e unidade da idade do paciente.");
            }
        } else if (txDocumento.getText() == null || txDocumento.getText().isBlank()
                || cbTipoDocumento.getValue() == null
                || cbOrgao.getValue() == null
                || cbUfExpedicao.getValue() == null) {
            throw new IllegalArgumentException("Informe o documento completo do comprador.");
        }
    }

    /**
     * Fields that do not apply to the prescription class are sent as 0 or "", so they are cleared.
     * For example, a buyer record gets CID "" and prolonged use "". Sex, age and age unit, which
     * every class requires, keep the prescription's values when they are not edited. The
     * prescription type always comes from the loaded detail and is never edited here.
     */
    private ReceitaLorlanex.Edicao edicao() {
        // This relies on validar having already run in salvar, so the age here has already parsed
        // once.
        boolean anti = detalhe.classeTerapeutica() == 1;
        return new ReceitaLorlanex.Edicao(detalhe.tipoReceita(), txNotificacao.getText(), valor(cbTipoUso),
                dpDataReceita.getValue(), txPrescritor.getText(), txRegistro.getText(), cbConselho.getValue(),
                cbUfConselho.getValue(), txPessoa.getText(), anti ? valor(cbSexo) : detalhe.sexo(),
                anti ? numero(txIdade.getText(), "Idade") : detalhe.idade(),
                anti ? valor(cbUnidadeIdade) : detalhe.unidadeIdade(),
                anti ? "" : txDocumento.getText(), anti ? 0 : valor(cbTipoDocumento),
                anti ? "" : cbOrgao.getValue(), anti ? "" : cbUfExpedicao.getValue(),
                anti ? txCid.getText() : "", anti && cbUsoProlongado.getSelectionModel().getSelectedIndex() == 0
                ? "S" : anti ? "N" : "");
    }

    private void instalarResponsivoComoCadastroProduto() {
        // Without an injected root there is nothing to scale, and no listeners are attached.
        if (raizCorrecaoReceita == null) {
            return;
        }
        // The root usually has no scene when initialize runs, so this listener attaches the size
        // hooks when the root is placed into a scene, and moves them if the scene is replaced.
        raizCorrecaoReceita.sceneProperty().addListener((obs, anterior, atual) ->
                conectarCenaEscalaCorrecao(atual));

        // When the scene is still null, conectarCenaEscalaCorrecao sees it equal to the null field
        // and returns at once.
        conectarCenaEscalaCorrecao(raizCorrecaoReceita.getScene());
        AlraResponsivo.instalar(raizCorrecaoReceita);
    }

    private void conectarCenaEscalaCorrecao(Scene novaCena) {
        // Scenes are compared by identity, so reconnecting the same scene adds no duplicate
        // listeners.
        if (cenaEscalaCorrecao == novaCena) {
            return;
        }

        // Listeners are removed from the old scene first, so resizing that scene no longer changes
        // this root's scale.
        if (cenaEscalaCorrecao != null) {
            cenaEscalaCorrecao.widthProperty().removeListener(listenerDimensoesEscalaCorrecao);
            cenaEscalaCorrecao.heightProperty().removeListener(listenerDimensoesEscalaCorrecao);
        }

        cenaEscalaCorrecao = novaCena;

        if (cenaEscalaCorrecao != null) {
            cenaEscalaCorrecao.widthProperty().addListener(listenerDimensoesEscalaCorrecao);
            cenaEscalaCorrecao.heightProperty().addListener(listenerDimensoesEscalaCorrecao);
            // The scale is applied at once for the current size, and the later call on the FX
            // thread picks up any size the scene gets after being attached.
            atualizarEscalaTelaPrincipalCorrecao();
            Platform.runLater(this::atualizarEscalaTelaPrincipalCorrecao);
        }
    }

    private void atualizarEscalaTelaPrincipalCorrecao() {
        if (raizCorrecaoReceita == null || cenaEscalaCorrecao == null) {
            return;
        }

        // The scale is recomputed from both the current width and height on every change to either
        // one, and is forced onto the root.
        AlraRem.definirEscalaForcada(
                raizCorrecaoReceita,
                escalaResponsivaCorrecaoReceita(
                        cenaEscalaCorrecao.getWidth(),
                        cenaEscalaCorrecao.getHeight()
                )
        );
    }

    /**
     * Package-private and static, so the scale rule can be called without a window. It only
     * delegates to the main-screen rule.
     */
    static double escalaResponsivaCorrecaoReceita(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    static String formatarData(LocalDate data) {
        // A null date is shown as an empty field. Any other date is shown as a two-digit day, a
        // two-digit month and a four-digit year, separated by slashes.
        return data == null ? "" : DATA.format(data);
    }

    private static int valor(ComboBox<Opcao> combo) {
        // An empty selection is sent as code 0. For example, a use type never chosen reaches the
        // Edicao as 0.
        return combo.getValue() == null ? 0 : combo.getValue().codigo();
    }
    private static int numero(String texto, String campo) {
        try {
            // Blank or null text parses as 0, and surrounding spaces are trimmed, so " 7 " gives
            // 7. A leading sign is accepted, so "-3" gives -3.
            return Integer.parseInt(texto == null || texto.isBlank() ? "0" : texto.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(campo + " deve ser numérica.");
        }
    }
    private static void selecionar(ComboBox<Opcao> combo, int codigo) {
        // The first option with the matching code is selected. With no match, the current
        // selection stays as it is.
        combo.getItems().stream().filter(o -> o.codigo() == codigo).findFirst().ifPresent(o -> combo.getSelectionModel().select(o));
    }
    private static Map<Integer, String> documentos() {
        Map<Integer, String> d = new LinkedHashMap<>();
        // Keys are the stored document-type codes and values are their display names. The codes
        // are not contiguous and are not in numeric order; code 2 is inserted before code 1.
        d.put(2, "Carteira de Identidade");
        d.put(1, "Carteira de Registro Profissional");
        d.put(4, "Pedido de Autorização de Trabalho");
        d.put(5, "Certidão de Nascimento");
        d.put(6, "Certidão de Casamento");
        d.put(7, "Certificado de Reservista");
        d.put(8, "Carta Patente");
        d.put(10, "Certificado de Dispensa de Incorporação");
        d.put(11, "Carteira de Identidade do Estrangeiro");
        d.put(13, "Passaporte");
        d.put(14, "Protocolo da Polícia Federal");
        d.put(19, "Inscrição Estadual");
        d.put(20, "Inscrição Municipal");
        d.put(21, "Alvará Sanitário Municipal");
        d.put(22, "Alvará Sanitário Estadual");
        d.put(38, "Autorização de Funcionamento");
        d.put(39, "Autorização Especial");
        d.put(40, "Autorização Especial Simplificada");
        d.put(50, "Carteira de Trabalho");
        d.put(62, "CNPJ");
        // mantém a ordem de inserção para a lista de tipos de documento
        return Collections.unmodifiableMap(d);
    }
    /**
     * Combo cells display toString as "code - name". As a record, two options are equal only when
     * both the code and the name match.
     */
    record Opcao(int codigo, String nome) { @Override public String toString() { return codigo + " - " + nome; } }
}
