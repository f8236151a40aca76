/*
 * Runs a JavaFX form that records the sale of an antimicrobial (class 1) or controlled (class 2)
 * product: prescription, prescriber and buyer or patient data are read, validated and handed to
 * ConfirmacaoSaidaLorlanex.confirmar. initialize fills the combos, sets today's dates, starts a
 * background load of the company UF and wires the events; the host then calls
 * configurarProdutoLorlanex, which locks the receipt type and switches the third panel between
 * buyer and patient fields. Enter moves focus from field to field and, on the prescriber and buyer
 * names, starts exact-name lookups through LorlanexTaskRunner. A shared counter of pending
 * operations disables the confirm button, and per-lookup version numbers plus the encerrado flag
 * make late results no-ops. Confirming checks the sale permission, builds DadosVendaLorlanex and
 * closes the window when confirmar returns true.
 */
package lorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import core.permissao.Permissao;
import core.lorlanex.RegraReceituarioLorlanex;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import lorlanex.LorlanexContext;
import lorlanex.core.DataLorlanex;
import lorlanex.core.ValidacaoLorlanex;
import lorlanex.ui.LorlanexTaskRunner;
import lorlanex.venda.ConfirmacaoSaidaLorlanex;
import lorlanex.venda.ConfirmadorSaidaLorlanex;
import lorlanex.venda.DadosVendaLorlanex;

/**
 * Built by FXML through the public constructor; before confirming, the host must call setExecultar
 * and one of the configurar methods, because classeTerapeutica stays 0 until then.
 */
public class SaidaLORLANEXController {

    @FXML
    private BorderPane raizSaidaLorlanex;

    @FXML
    private AnchorPane jPanel4;
    @FXML
    private TitledPane jPanel1;
    @FXML
    private TitledPane jPanel2;
    @FXML
    private TitledPane jPanel3;

    @FXML
    private Label jLabel2;
    @FXML
    private Label jLabel3;
    @FXML
    private Label jLabel4;
    @FXML
    private Label jLabel5;
    @FXML
    private Label jLabel6;
    @FXML
    private Label jLabel7;
    @FXML
    private Label jLabel8;
    @FXML
    private Label jLabel9;
    @FXML
    private Label jLabel10;
    @FXML
    private Label jLabel11;
    @FXML
    private Label jLabel12;
    @FXML
    private Label jLabel13;
    @FXML
    private Label jLabel14;
    @FXML
    private Label jLabel15;
    @FXML
    private Label jLabel16;
    @FXML
    private Label jLabel17;
    @FXML
    private Label jLabel18;
    @FXML
    private Label jLabel19;

    @FXML
    private ComboBox<String> txTipoReceita;
    @FXML
    private TextField txNReceita;
    @FXML
    private ComboBox<String> txTipoUso;

    @FXML
    private ComboBox<String> txUsoProlongado;
    @FXML
    private DatePicker txDataReceita;
    @FXML
    private DatePicker txDataVenda;

    @FXML
    private TextField txPrescritor;
    @FXML
    private TextField txNregistroProfissional;

    @FXML
    private ComboBox<String> txConselhoProf;
    @FXML
    private ComboBox<String> txUfConselho;
    @FXML
    private TextField txNomeComprador;

    @FXML
    private ComboBox<String> txSexo;
    @FXML
    private TextField txIdade;
    @FXML
    private ComboBox<String> txUnidadeIdade;

    @FXML
    private TextField txNDoc;
    @FXML
    private ComboBox<String> txTipoDocumento;
    @FXML
    private ComboBox<String> txOrgaoExpedicao;
    @FXML
    private ComboBox<String> txUFExpedicao;

    @FXML
    private TextField txCID;

    @FXML
    private Button jButton2;
    @FXML
    private Button btCancelar;
    @FXML
    private ProgressIndicator progressoSaida;
    @FXML
    private Label lblStatusSaida;

    /**
     * Source of the company UF and of the prescriber and buyer lookups; the package-private
     * constructor lets a different instance be supplied.
     */
    private final SaidaLorlanexConsultas consultas;
    /**
     * Passed unchanged to ConfirmacaoSaidaLorlanex.confirmar on each confirmation; it stays null
     * unless setExecultar was called.
     */
    private ConfirmadorSaidaLorlanex execultar;

    /**
     * 0 until configurarProdutoLorlanex runs, then 1 or 2; atualizarCamposClasse does nothing
     * while it is 0.
     */
    private int classeTerapeutica;
    /**
     * One-based index into txTipoReceita's items, so 5 is "Receita Antimicrobiano em 2 vias"; also
     * sent as the expected receipt type in DadosVendaLorlanex.
     */
    private int tipoReceituarioEsperado;
    /**
     * Validity in days used for class 2; class 1 derives 10 or 90 days in lerDados instead.
     */
    private int validadeReceitaControladoDias;
    /**
     * Number of background tasks started by iniciarOperacao and not yet ended by
     * finalizarOperacao; while above 0 the confirm button is disabled and salvar refuses.
     */
    private int operacoesEmAndamento;
    /**
     * Incremented for each prescriber lookup and on close; a result is applied only when it
     * carries the current value, so an older, slower lookup cannot overwrite a newer one.
     */
    private long versaoBuscaPrescritor;
    private long versaoBuscaComprador;
    /**
     * Normalized name last filled in by a lookup, or null; when the typed name stops matching it,
     * the fields that came with it are cleared.
     */
    private String prescritorPreenchidoAutomaticamente;
    private String compradorPreenchidoAutomaticamente;
    /**
     * Set by fechar; late task callbacks check it so they neither touch fields nor show alerts for
     * a closed window.
     */
    private boolean encerrado;

    /**
     * Scene whose size currently drives the scale, kept so its listeners can be removed when the
     * root moves to another scene.
     */
    private Scene cenaEscalaSaidaLorlanex;
    /**
     * A single listener instance is reused so the same object can be removed from the old scene's
     * width and height properties.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaSaidaLorlanex =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalSaidaLorlanex();

    private static final String[] UFS = {"AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO",
        "MA", "MG", "MS", "MT", "PA", "PB", "PE", "PI", "PR", "RJ", "RO", "RR", "RS", "RN", "SC", "SE", "SP", "TO"};
    /**
     * Insertion order of the map is the order shown in txTipoDocumento; the values are the codes
     * sent as tipoDoc and matched back by selecionarTipoDocumentoPorCodigo.
     */
    private static final Map<String, Integer> TIPOS_DOCUMENTO = tiposDocumento();
    private static final String[] ORGAOS_EXPEDICAO = {"ANVISA", "CBM", "CFE", "CFN", "CFP", "CORECON",
        "COREN", "CRA", "CRB", "CRBM", "CRC", "CRCI", "CRE", "CREA", "CREFITO", "CRF", "CRFA", "CRM", "CRMV",
        "CRN", "CRO", "CRP", "CRQ", "DGPC", "DIC", "DPF", "GOVEST", "IDAMP", "IFP", "IN", "IPF", "ITB", "JUNTA",
        "MAER", "MEX", "MM", "MRE", "MTE", "OAB", "PM", "PREF", "SDS", "SEJSP", "SES", "SESP", "SJS", "SJTC",
        "SRF", "SSIPT", "SSP", "VACIV", "VAMEN"};

    /**
     * LinkedHashMap keeps the entries in the order they are put, and the unmodifiable wrapper
     * stops later puts on the shared static map.
     */
    private static Map<String, Integer> tiposDocumento() {
        Map<String, Integer> tipos = new LinkedHashMap<>();
        tipos.put("Alvará Licença Sanitária Estadual", 22);
        tipos.put("Alvará Licença Sanitária Municipal", 21);
        tipos.put("Autorização Especial de Funcionamento", 39);
        tipos.put("Autorização de Funcionamento de Empresa", 38);
        tipos.put("Autorização Especial Simplificada", 40);
        tipos.put("Cadastro Nacional de Pessoa Jurídica", 62);
        tipos.put("Carta Patente", 8);
        tipos.put("Carteira de Identidade", 2);
        tipos.put("Carteira de Identidade do Estrangeiro", 11);
        tipos.put("Carteira de Registro Profissional", 1);
        tipos.put("Carteira de Trabalho e Previdência Social", 50);
        tipos.put("Certidão de Casamento", 6);
        tipos.put("Certidão de Nascimento", 5);
        tipos.put("Certificado de Dispensa de Incorporação", 10);
        tipos.put("Certificado de Reservista", 7);
        tipos.put("Inscrição Estadual", 19);
        tipos.put("Inscrição Municipal", 20);
        tipos.put("Passaporte", 13);
        tipos.put("Pedido de Autorização de Trabalho", 4);
        tipos.put("Protocolo da Polícia Federal", 14);
        return Collections.unmodifiableMap(tipos);
    }

    public SaidaLORLANEXController() {
        this(new SaidaLorlanexConsultas());
    }

    SaidaLORLANEXController(SaidaLorlanexConsultas consultas) {
        this.consultas = consultas;
    }

    /**
     * Order matters: combos are filled before defaults and the UF load select into them, and
     * events are wired last, so the default selections made during setup do not fire the
     * txTipoReceita listener or the focus handlers.
     */
    @FXML
    public void initialize() {
        instalarResponsivoComoCadastroProduto();
        preencherCombos();
        carregarDadosIniciais();
        tema();
        iniciarEventos();
    }

    /**
     * A null root leaves the form without responsive scaling; the scene listener covers the root
     * being attached to a scene after initialize runs.
     */
    private void instalarResponsivoComoCadastroProduto() {
        if (raizSaidaLorlanex == null) {
            return;
        }
        raizSaidaLorlanex.sceneProperty().addListener((obs, anterior, atual) -> conectarCenaEscalaSaidaLorlanex(atual));
        conectarCenaEscalaSaidaLorlanex(raizSaidaLorlanex.getScene());
        AlraResponsivo.instalar(raizSaidaLorlanex);
    }

    /**
     * Moving listeners from the old scene to the new one keeps exactly one scene driving the
     * scale; passing the same scene again returns early so listeners are never added twice.
     */
    private void conectarCenaEscalaSaidaLorlanex(Scene novaCena) {
        if (cenaEscalaSaidaLorlanex == novaCena) {
            return;
        }
        if (cenaEscalaSaidaLorlanex != null) {
            cenaEscalaSaidaLorlanex.widthProperty().removeListener(listenerDimensoesEscalaSaidaLorlanex);
            cenaEscalaSaidaLorlanex.heightProperty().removeListener(listenerDimensoesEscalaSaidaLorlanex);
        }
        cenaEscalaSaidaLorlanex = novaCena;
        if (cenaEscalaSaidaLorlanex != null) {
            cenaEscalaSaidaLorlanex.widthProperty().addListener(listenerDimensoesEscalaSaidaLorlanex);
            cenaEscalaSaidaLorlanex.heightProperty().addListener(listenerDimensoesEscalaSaidaLorlanex);
            atualizarEscalaTelaPrincipalSaidaLorlanex();
            // The scale is applied now and once more on a later FX pulse, so sizes that are only
            // settled after the window is shown are picked up as well.
            Platform.runLater(this::atualizarEscalaTelaPrincipalSaidaLorlanex);
        }
    }

    private void atualizarEscalaTelaPrincipalSaidaLorlanex() {
        if (raizSaidaLorlanex == null || cenaEscalaSaidaLorlanex == null) {
            return;
        }
        AlraRem.definirEscalaForcada(raizSaidaLorlanex,
                escalaResponsivaSaidaLorlanex(cenaEscalaSaidaLorlanex.getWidth(),
                        cenaEscalaSaidaLorlanex.getHeight()));
    }

    /**
     * Package-private static hook over AlraRem.escalaTelaPrincipal so the scale for a given width
     * and height can be computed without a scene.
     */
    static double escalaResponsivaSaidaLorlanex(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    public void setExecultar(ConfirmadorSaidaLorlanex execultar) {
        this.execultar = execultar;
    }

    /**
     * Only "Não se aplica" is selectable in txUsoProlongado until class 1 is configured, since the
     * combo starts disabled.
     */
    private void preencherCombos() {
        txTipoReceita.getItems().setAll("Receita Branca", "Notificação Azul", "Notificação Branca", "Notificação Amarela", "Receita Antimicrobiano em 2 vias");
        txTipoUso.getItems().setAll("Humano", "Veterinário");
        txUsoProlongado.getItems().setAll("Sim", "Não", "Não se aplica");
        txConselhoProf.getItems().setAll("CRM", "CRMV", "CRO", "CRF", "RMS", "COREN");
        txUfConselho.getItems().setAll(UFS);
        txUFExpedicao.getItems().setAll(UFS);
        txSexo.getItems().setAll("Masculino", "Feminino");
        txUnidadeIdade.getItems().setAll("Ano(s)", "Mês(es)");
        txTipoDocumento.getItems().setAll(TIPOS_DOCUMENTO.keySet());
        txOrgaoExpedicao.getItems().setAll(ORGAOS_EXPEDICAO);
        txTipoReceita.getSelectionModel().selectFirst();
        txTipoUso.getSelectionModel().selectFirst();
        txUsoProlongado.getSelectionModel().select("Não se aplica");
        txUsoProlongado.setDisable(true);
        txConselhoProf.getSelectionModel().selectFirst();
        txUfConselho.getSelectionModel().selectFirst();
        txUFExpedicao.getSelectionModel().selectFirst();
        txSexo.getSelectionModel().selectFirst();
        txUnidadeIdade.getSelectionModel().selectFirst();
        txTipoDocumento.getSelectionModel().select("Carteira de Identidade");
        txOrgaoExpedicao.getSelectionModel().select("SSP");
        // Up to 14 plain digits can be typed. A pasted value in the dotted form, 4+1+2+7 = 14
        // digits, replaces the whole field with what ValidacaoLorlanex.notificacao returns, because
        // setRange covers the entire old text. Any other edit is rejected.
        txNReceita.setTextFormatter(new TextFormatter<>(mudanca -> {
            String novoTexto = mudanca.getControlNewText();
            if (novoTexto.matches("[0-9]{0,14}")) {
                return mudanca;
            }
            if (novoTexto.matches("[0-9]{4}\\.[0-9]-[0-9]{2}\\.[0-9]{7}")) {
                mudanca.setRange(0, mudanca.getControlText().length());
                mudanca.setText(ValidacaoLorlanex.notificacao(novoTexto));
                return mudanca;
            }
            return null;
        }));
    }

    /**
     * The sale date is disabled and always today; lerDados sets it to today again at confirm time,
     * so a form left open past midnight still records the current date.
     */
    private void carregarDadosIniciais() {
        txDataReceita.setValue(DataLorlanex.hoje());
        txDataVenda.setValue(DataLorlanex.hoje());
        txDataVenda.setDisable(true);
        txNReceita.clear();
        carregarUfEmpresa();
    }

    private void iniciarEventos() {
        // The window closes only when salvar returns true; any validation error leaves it open
        // with the entered data.
        jButton2.setOnAction(e -> {
            if (salvar()) {
                fechar();
            }
        });
        btCancelar.setOnAction(e -> fechar());

        // Any change of receipt type reapplies the class rules, which switch the type back to the
        // one fixed for the configured class.
        txTipoReceita.valueProperty().addListener((obs, anterior, atual) -> atualizarCamposClasse());

        onEnter(txTipoReceita, txNReceita);
        onEnter(txNReceita, txTipoUso);
        onEnter(txTipoUso, txDataReceita);
        onEnter(txDataReceita, txPrescritor);
        // Enter on the prescriber name runs the lookup instead of just moving focus; pesquisar
        // moves focus itself.
        onEnter(txPrescritor, this::pesquisar);
        onEnter(txNregistroProfissional, txConselhoProf);
        onEnter(txConselhoProf, txUfConselho);
        onEnter(txUfConselho, txNomeComprador);
        onEnter(txNomeComprador, this::pesquisarComprador);
        onEnter(txSexo, txIdade);
        onEnter(txIdade, txUnidadeIdade);
        onEnter(txUnidadeIdade, txNDoc);
        onEnter(txNDoc, txTipoDocumento);
        onEnter(txTipoDocumento, txOrgaoExpedicao);
        onEnter(txOrgaoExpedicao, txUFExpedicao);
        onEnter(txUFExpedicao, txCID);
        onEnter(txCID, jButton2);
        // Enter on the confirm button confirms as a click does, since the filter consumes the key
        // before the button sees it.
        onEnter(jButton2, () -> {
            if (salvar()) {
                fechar();
            }
        });

        selecionarTexto(txNReceita);
        selecionarTexto(txNregistroProfissional);
        selecionarTexto(txIdade);
        selecionarTexto(txNDoc);
        // Leaving the age field with a value outside 1 to 150 or not a number empties it without
        // an alert; lerDados reports the empty field on confirm.
        txIdade.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused) {
                validarIdadeSemAlertar();
            }
        });
        // Editing an auto-filled prescriber name to anything else, e.g. from "ABC" to "ABD",
        // clears registration, council and UF so data from the found prescriber is not kept for a
        // different name.
        txPrescritor.textProperty().addListener((obs, anterior, atual) -> {
            if (prescritorPreenchidoAutomaticamente != null
                    && !prescritorPreenchidoAutomaticamente.equals(normalizar(atual))) {
                limparDadosPrescritor();
            }
        });
        txNomeComprador.textProperty().addListener((obs, anterior, atual) -> {
            if (compradorPreenchidoAutomaticamente != null
                    && !compradorPreenchidoAutomaticamente.equals(normalizar(atual))) {
                limparDadosComprador();
            }
        });
    }

    /**
     * The counter goes up before the task starts and each callback ends it once, whether or not
     * the window is closed, so the count stays balanced.
     */
    private void carregarUfEmpresa() {
        iniciarOperacao("Carregando a UF da empresa...");
        LorlanexTaskRunner.executar(
                "lorlanex-saida-carregar-uf",
                consultas::buscarUfEmpresa,
                uf -> {
                    if (!encerrado) {
                        // UF values not among the combo items are ignored, leaving the default
                        // first UF selected.
                        uf.ifPresent(valor -> {
                            selecionarSeExistir(txUfConselho, valor);
                            selecionarSeExistir(txUFExpedicao, valor);
                        });
                    }
                    finalizarOperacao("Campos com * são obrigatórios.");
                },
                erro -> {
                    finalizarOperacao("Não foi possível carregar a UF da empresa.");
                    if (!encerrado) {
                        Alerta.mostrarAlerta(getStage(),
                                "Não foi possível carregar a UF da empresa. Selecione a UF manualmente.");
                    }
                }
        );
    }

    private void tema() {
    }

    /**
     * A pending lookup blocks confirmation. Without the sale permission a responsible employee is
     * requested through LorlanexContext.solicitarPermissao, and a null id ends the attempt quietly
     * with false.
     */
    private boolean salvar() {
        if (estaOcupado()) {
            atualizarStatus("Aguarde a consulta em andamento antes de confirmar a saída.");
            return false;
        }

        if (Permissao.isPermvendaLORLANEX()) {
            return podeVender(idFuncionarioSessao());
        }

        try {
            Integer idResponsavel = LorlanexContext.solicitarPermissao(getStage(), 51);
            if (idResponsavel == null) {
                return false;
            }
            return podeVender(idResponsavel);
        } catch (Exception e) {
            Alerta.mostrarAlerta(getStage(), e.getMessage());
            return false;
        }
    }

    /**
     * Any validation or confirmation error is shown as an alert with its message and turns into
     * false, so the window stays open.
     */
    private boolean podeVender(Integer idFuncionarioAutorizador) {
        try {
            DadosVendaLorlanex dados = lerDados(idFuncionarioAutorizador);
            return ConfirmacaoSaidaLorlanex.confirmar(dados, execultar);
        } catch (Exception e) {
            Alerta.mostrarAlerta(getStage(), e.getMessage());
            return false;
        }
    }

    /**
     * Class 2 is rejected here because controlled products need the receipt type and validity from
     * their registration. Callers must use configurarProdutoLorlanex for class 2.
     */
    public void configurarClasseTerapeutica(int classeTerapeutica) {
        // Any other class goes on with product type 0 and no rule; class 1 is accepted and other
        // values fail in configurarProdutoLorlanex.
        if (classeTerapeutica == 2) {
            throw new IllegalArgumentException("Produto controlado sem regra de receituario. Atualize o cadastro do produto.");
        }
        configurarProdutoLorlanex(classeTerapeutica, 0, null, null, false);
    }

    /**
     * Only class 1 (antimicrobial) and class 2 are accepted, and only with product type 0. For
     * class 2 the receipt type and validity come from RegraReceituarioLorlanex, which throws when the
     * product is not released for sale. Class 1 always uses type 5 and 10 days.
     */
    public void configurarProdutoLorlanex(int classeTerapeutica, int tipoProdutoLorlanex,
            Integer tipoReceituario, Integer validadeReceitaDias, boolean revisaoPendente) {
        // Class and product type are checked before any state changes, so a rejected call leaves
        // the previous configuration in place.
        if (classeTerapeutica != 1 && classeTerapeutica != 2) {
            throw new IllegalArgumentException("Classe terapêutica LORLANEX inválida");
        }

        if (tipoProdutoLorlanex != 0) {
            throw new IllegalArgumentException(
                    "Venda de insumo no PDV permanece bloqueada: faltam os dados farmacotecnicos exigidos pelo LORLANEX.");
        } else {
            this.classeTerapeutica = classeTerapeutica;
            if (classeTerapeutica == 2) {
                RegraReceituarioLorlanex regra = new RegraReceituarioLorlanex(
                        classeTerapeutica, tipoProdutoLorlanex, tipoReceituario, validadeReceitaDias, revisaoPendente);
                regra.exigirLiberadaParaVenda();
                tipoReceituarioEsperado = regra.tipoReceituario();
                validadeReceitaControladoDias = regra.validadeDias();
            } else {
                // Type 5 is index 4 of txTipoReceita, the two-copy antimicrobial receipt.
                tipoReceituarioEsperado = 5;
                validadeReceitaControladoDias = 10;
            }
        }

        // Applies the new class to the form at once, even when txTipoReceita already holds the
        // same value and its listener does not fire.
        atualizarCamposClasse();
    }

    private void atualizarCamposClasse() {
        // Class 0 means configurarProdutoLorlanex has not run yet. The listener on txTipoReceita can
        // fire during initialize, before then.
        if (txTipoReceita == null || txUsoProlongado == null || classeTerapeutica == 0) {
            return;
        }

        // Any configured class other than 1 is handled as class 2 below.
        boolean antimicrobiano = classeTerapeutica == 1;

        configurarCamposCompradorPaciente(antimicrobiano);

        if (antimicrobiano) {
            // If the selection changes, the txTipoReceita listener calls this method again; the
            // inner call selects the same index, so no further change event fires and the
            // recursion stops.
            txTipoReceita.getSelectionModel().select(4);
            txTipoReceita.setDisable(true);
            txUsoProlongado.setDisable(false);
            // A fresh antimicrobial form shows "Não se aplica", which has no meaning for class 1,
            // so it becomes "Não"; a choice the user already made is kept.
            if (txUsoProlongado.getSelectionModel().getSelectedIndex() < 0
                    || "Não se aplica".equals(txUsoProlongado.getValue())) {
                txUsoProlongado.getSelectionModel().select("Não");
            }
        } else {
            // tipoReceituarioEsperado is one-based, so a rule type of 3 selects index 2,
            // "Notificação Branca".
            txTipoReceita.getSelectionModel().select(tipoReceituarioEsperado - 1);
            txTipoReceita.setDisable(true);
            txUsoProlongado.getSelectionModel().select("Não se aplica");
            txUsoProlongado.setDisable(true);
            // COREN is left selectable for class 1 only; for class 2 it is replaced by CRM.
            if ("COREN".equals(txConselhoProf.getValue())) {
                txConselhoProf.getSelectionModel().select("CRM");
            }
        }
        // Types 2, 3 and 4 are the three notificação forms, the only ones for which
        // numeroNotificacao requires a number; e.g. index 1 gives tipo 2 and a mandatory label.
        int tipo = txTipoReceita.getSelectionModel().getSelectedIndex() + 1;
        jLabel3.setText(Set.of(2, 3, 4).contains(tipo)
                ? "Nº da notificação *" : "Nº da notificação (opcional)");
    }

    /**
     * Class 1 uses CID and patient data with no identity document, class 2 uses the identity
     * document and no CID; fields of the unused group are disabled and cleared so their values
     * never reach DadosVendaLorlanex.
     */
    private void configurarCamposCompradorPaciente(boolean antimicrobiano) {
        jPanel3.setText(antimicrobiano ? "Paciente" : "Comprador");

        txSexo.setDisable(false);
        txIdade.setDisable(false);
        txUnidadeIdade.setDisable(false);

        txCID.setDisable(!antimicrobiano);
        txNDoc.setDisable(antimicrobiano);
        txTipoDocumento.setDisable(antimicrobiano);
        txOrgaoExpedicao.setDisable(antimicrobiano);
        txUFExpedicao.setDisable(antimicrobiano);

        if (antimicrobiano) {
            txNDoc.clear();
            txTipoDocumento.getSelectionModel().clearSelection();
            txOrgaoExpedicao.getSelectionModel().clearSelection();
            txUFExpedicao.getSelectionModel().clearSelection();
        } else {
            // For class 2 the sex and age fields stay enabled but start empty, so a stale value
            // from earlier class 1 use is not carried over.
            txSexo.getSelectionModel().clearSelection();
            txIdade.clear();
            txUnidadeIdade.getSelectionModel().clearSelection();
            txCID.clear();
        }
    }

    /**
     * Checks run in this order and the first failure throws: notification number, receipt date and
     * validity, age range, sex and age unit, document type, then the text fields. Combo choices
     * become one-based indexes, so no selection gives 0.
     */
    private DadosVendaLorlanex lerDados(Integer idFuncionarioAutorizador) throws Exception {
        int tipoReceita = txTipoReceita.getSelectionModel().getSelectedIndex() + 1;
        String nReceita = numeroNotificacao();
        int tipoUso = txTipoUso.getSelectionModel().getSelectedIndex() + 1;
        // Class 1 stores "S" or "N"; class 2 stores an empty string.
        String usoProlongado = classeTerapeutica == 1
                ? ("Sim".equals(txUsoProlongado.getValue()) ? "S" : "N") : "";
        LocalDate dataReceita = dataObrigatoria(txDataReceita, "Data da Receita");
        LocalDate dataVenda = DataLorlanex.hoje();
        txDataVenda.setValue(dataVenda);
        // Example: class 1 with "Sim" gives 90 days, with "Não" 10 days; class 2 uses the days
        // from RegraReceituarioLorlanex.
        int validadeReceitaDias = classeTerapeutica == 1
                ? ("S".equals(usoProlongado) ? 90 : 10)
                : validadeReceitaControladoDias;
        // Throws when the receipt date does not fit the validity, so no data object is built for
        // an expired prescription.
        ValidacaoLorlanex.validadeReceita(dataReceita, dataVenda, classeTerapeutica,
                validadeReceitaDias, "S".equals(usoProlongado));
        String prescritor = normalizar(txPrescritor.getText());
        String nRegistroProf = texto(txNregistroProfissional);
        String conselhoProf = selecionado(txConselhoProf);
        String ufConselho = selecionado(txUfConselho);
        String nomeComprador = normalizar(txNomeComprador.getText());
        int sexo = txSexo.getSelectionModel().getSelectedIndex() + 1;
        int idade = inteiroObrigatorio(txIdade, "Idade");
        validarIdade(idade);
        int unidadeIdade = txUnidadeIdade.getSelectionModel().getSelectedIndex() + 1;
        // Sex and age unit have no default after a lookup or a class switch clears them, so their
        // index can be 0 here.
        if (sexo < 1 || unidadeIdade < 1) {
            throw new Exception("Informe o sexo e a unidade da idade do comprador / paciente");
        }
        String nDoc = "";
        int tipoDoc = 0;
        String orgaoExpedicao = "";
        String ufExpedicao = "";
        String cid = "";
        // codigoTipoDocumento throws when the document type is empty, which happens only for class
        // 2.
        if (classeTerapeutica == 1) {
            cid = texto(txCID);
        } else {
            nDoc = texto(txNDoc);
            tipoDoc = codigoTipoDocumento();
            orgaoExpedicao = selecionado(txOrgaoExpedicao);
            ufExpedicao = selecionado(txUFExpedicao);
        }

        // Prescriber, registration and buyer or patient name need at least 2 characters each; the
        // document number is required only for class 2.
        validarTexto(prescritor, "prescritor");
        validarTexto(nRegistroProf, "Nº do Registro Profissional");
        validarTexto(nomeComprador, classeTerapeutica == 1 ? "Paciente" : "Comprador");
        if (classeTerapeutica == 2) {
            validarTexto(nDoc, "Nº Documento");
        }

        return new DadosVendaLorlanex(tipoReceita, nReceita, tipoUso, dataReceita, dataVenda,
                prescritor, nRegistroProf, conselhoProf, ufConselho, nomeComprador, sexo, idade,
                unidadeIdade, nDoc, tipoDoc, orgaoExpedicao, ufExpedicao, cid,
                classeTerapeutica, usoProlongado, tipoReceituarioEsperado,
                validadeReceitaDias, idFuncionarioAutorizador);
    }

    /**
     * Any parse failure, including a missing id, becomes an IllegalStateException with a fixed
     * message.
     */
    private Integer idFuncionarioSessao() {
        try {
            return Integer.valueOf(LorlanexContext.idFuncionario);
        } catch (Exception e) {
            throw new IllegalStateException("Funcionario da sessao nao identificado para autorizar a venda LORLANEX");
        }
    }

    /**
     * Names shorter than 3 characters after normalizing skip the lookup and just move focus, so
     * very short names never start a search.
     */
    private void pesquisar() {
        String nome = normalizar(txPrescritor.getText());
        if (nome.length() < 3) {
            txNregistroProfissional.requestFocus();
            return;
        }
        // The version is captured before the task starts; the callbacks compare it with the field
        // to tell whether a newer lookup or a close came after this one.
        long versao = ++versaoBuscaPrescritor;
        iniciarOperacao("Consultando o prescritor...");
        LorlanexTaskRunner.executar(
                "lorlanex-saida-buscar-prescritor",
                () -> consultas.buscarPrescritor(nome),
                resultado -> concluirBuscaPrescritor(versao, nome, resultado),
                erro -> {
                    finalizarOperacao("Não foi possível consultar o prescritor.");
                    // The alert and focus move only happen for the latest lookup of an open
                    // window; the counter is ended for every lookup.
                    if (!encerrado && versao == versaoBuscaPrescritor) {
                        Alerta.mostrarAlerta(getStage(),
                                "Não foi possível consultar o prescritor. Preencha os dados manualmente.");
                        txNregistroProfissional.requestFocus();
                    }
                }
        );
    }

    private void pesquisarComprador() {
        // Class 1 never looks up the patient, so patient data is always typed by hand.
        if (classeTerapeutica == 1) {
            txSexo.requestFocus();
            return;
        }
        String nome = normalizar(txNomeComprador.getText());
        if (nome.length() < 3) {
            txSexo.requestFocus();
            return;
        }
        long versao = ++versaoBuscaComprador;
        iniciarOperacao("Consultando o comprador / paciente...");
        LorlanexTaskRunner.executar(
                "lorlanex-saida-buscar-comprador",
                () -> consultas.buscarComprador(nome),
                resultado -> concluirBuscaComprador(versao, nome, resultado),
                erro -> {
                    finalizarOperacao("Não foi possível consultar o comprador / paciente.");
                    if (!encerrado && versao == versaoBuscaComprador) {
                        Alerta.mostrarAlerta(getStage(),
                                "Não foi possível consultar o comprador / paciente. Preencha os dados manualmente.");
                        txSexo.requestFocus();
                    }
                }
        );
    }

    /**
     * Results are applied only if the window is open, this is the latest lookup and the field
     * still holds the queried name; otherwise only the counter is ended with a generic status.
     * Homonyms and no match both clear the dependent fields.
     */
    private void concluirBuscaPrescritor(
            long versao,
            String nomeConsultado,
            ResultadoBuscaExata<SaidaLorlanexConsultas.PrescritorEncontrado> resultado) {
        String status = "Preencha os dados do prescritor manualmente.";
        if (!encerrado && versao == versaoBuscaPrescritor
                && nomeConsultado.equals(normalizar(txPrescritor.getText()))) {
            if (resultado.ambiguo()) {
                limparDadosPrescritor();
                status = "Há homônimos. Informe registro, conselho e UF manualmente.";
                Alerta.mostrarAlerta(getStage(),
                        "Há mais de um prescritor com esse nome. Para evitar selecionar a pessoa errada, preencha o registro profissional, o conselho e a UF manualmente.");
            } else if (resultado.unico().isPresent()) {
                preencherPrescritor(resultado.unico().orElseThrow());
                status = "Prescritor localizado pelo nome exato.";
            } else {
                limparDadosPrescritor();
                status = "Prescritor não localizado. Preencha os dados manualmente.";
            }
            // Focus moves to the registration field in all three cases, ready for manual entry or
            // review.
            txNregistroProfissional.requestFocus();
        }
        // Runs on every path, including ignored results, to balance the iniciarOperacao made by
        // pesquisar.
        finalizarOperacao(status);
    }

    /**
     * Same rules as concluirBuscaPrescritor: only the latest lookup of an open window with an
     * unchanged name is applied, and homonyms never fill personal data.
     */
    private void concluirBuscaComprador(
            long versao,
            String nomeConsultado,
            ResultadoBuscaExata<SaidaLorlanexConsultas.CompradorEncontrado> resultado) {
        String status = "Preencha os dados do comprador / paciente manualmente.";
        if (!encerrado && versao == versaoBuscaComprador
                && nomeConsultado.equals(normalizar(txNomeComprador.getText()))) {
            if (resultado.ambiguo()) {
                limparDadosComprador();
                status = "Há homônimos. Preencha os dados pessoais manualmente.";
                Alerta.mostrarAlerta(getStage(),
                        "Há mais de um comprador / paciente com esse nome. Para evitar usar dados pessoais da pessoa errada, complete os campos manualmente.");
            } else if (resultado.unico().isPresent()) {
                preencherComprador(resultado.unico().orElseThrow());
                status = "Comprador / paciente localizado pelo nome exato.";
            } else {
                limparDadosComprador();
                status = "Comprador / paciente não localizado. Preencha os dados manualmente.";
            }
            txSexo.requestFocus();
        }
        finalizarOperacao(status);
    }

    /**
     * Clearing first drops any values from an earlier match. The marker is set before setText, so
     * the text listener sees a matching name and keeps the fields filled below.
     */
    private void preencherPrescritor(SaidaLorlanexConsultas.PrescritorEncontrado encontrado) {
        limparDadosPrescritor();
        // Stored normalized, as the text listener compares it with normalizar of the field text.
        prescritorPreenchidoAutomaticamente = normalizar(encontrado.nome());
        txPrescritor.setText(encontrado.nome());
        txNregistroProfissional.setText(textoSeguro(encontrado.registro()));
        selecionarSeExistir(txConselhoProf, encontrado.conselho());
        selecionarSeExistir(txUfConselho, encontrado.uf());
    }

    /**
     * Values the combos cannot show, such as a sex index of 0 or an unknown document code, leave
     * those selections empty because of the clearing done first.
     */
    private void preencherComprador(SaidaLorlanexConsultas.CompradorEncontrado encontrado) {
        limparDadosComprador();
        compradorPreenchidoAutomaticamente = normalizar(encontrado.nome());
        txNomeComprador.setText(encontrado.nome());
        selecionarPorIndiceUmBase(txSexo, encontrado.sexo());
        txIdade.setText(textoSeguro(encontrado.idade()));
        selecionarPorIndiceUmBase(txUnidadeIdade, encontrado.unidadeIdade());
        txNDoc.setText(textoSeguro(encontrado.numeroDocumento()));
        selecionarTipoDocumentoPorCodigo(encontrado.tipoDocumento());
        selecionarSeExistir(txOrgaoExpedicao, encontrado.orgaoExpedidor());
        selecionarSeExistir(txUFExpedicao, encontrado.ufExpedicao());
        txCID.setText(textoSeguro(encontrado.cid()));
    }

    private void limparDadosPrescritor() {
        prescritorPreenchidoAutomaticamente = null;
        txNregistroProfissional.clear();
        txConselhoProf.getSelectionModel().clearSelection();
        txUfConselho.getSelectionModel().clearSelection();
    }

    private void limparDadosComprador() {
        compradorPreenchidoAutomaticamente = null;
        txSexo.getSelectionModel().clearSelection();
        txIdade.clear();
        txUnidadeIdade.getSelectionModel().clearSelection();
        txNDoc.clear();
        txTipoDocumento.getSelectionModel().clearSelection();
        txOrgaoExpedicao.getSelectionModel().clearSelection();
        txUFExpedicao.getSelectionModel().clearSelection();
        txCID.clear();
    }

    /**
     * Turns a null from a lookup into an empty field instead of passing null to setText.
     */
    private String textoSeguro(String valor) {
        return valor == null ? "" : valor;
    }

    private void iniciarOperacao(String mensagem) {
        operacoesEmAndamento++;
        exibirOcupado(true, mensagem);
    }

    /**
     * The floor at 0 keeps an unbalanced call from making the counter negative. While other tasks
     * run, their wait message replaces this one, so only the last finisher shows its own status.
     */
    private void finalizarOperacao(String mensagem) {
        if (operacoesEmAndamento > 0) {
            operacoesEmAndamento--;
        }
        if (estaOcupado()) {
            exibirOcupado(true, "Aguarde a conclusão das consultas em andamento...");
        } else {
            exibirOcupado(false, mensagem);
        }
    }

    private boolean estaOcupado() {
        return operacoesEmAndamento > 0;
    }

    /**
     * Disables only the confirm button; fields stay editable while a task runs.
     */
    private void exibirOcupado(boolean ocupado, String mensagem) {
        jButton2.setDisable(ocupado);
        if (progressoSaida != null) {
            progressoSaida.setVisible(ocupado);
            progressoSaida.setManaged(ocupado);
        }
        atualizarStatus(mensagem);
    }

    private void atualizarStatus(String mensagem) {
        if (lblStatusSaida != null) {
            lblStatusSaida.setText(mensagem);
        }
    }

    private void validarTexto(String texto, String nomeCampo) throws Exception {
        if (texto == null || texto.length() < 2) {
            throw new Exception("O campo \"" + nomeCampo + "\" é obrigatório");
        }
    }

    /**
     * Blank, non-numeric or out-of-int text all raise the same "required" message.
     */
    private int inteiroObrigatorio(TextField campo, String nomeCampo) throws Exception {
        try {
            return Integer.parseInt(campo.getText().trim());
        } catch (Exception e) {
            throw new Exception("O campo \"" + nomeCampo + "\" é obrigatório");
        }
    }

    /**
     * Example: blank with "Receita Branca" (tipo 1) returns ""; blank with "Notificação Azul"
     * (tipo 2) throws; "12a" throws for any type.
     */
    private String numeroNotificacao() throws Exception {
        String numero = texto(txNReceita);
        int tipoReceita = txTipoReceita.getSelectionModel().getSelectedIndex() + 1;
        if (numero.isBlank() && !Set.of(2, 3, 4).contains(tipoReceita)) {
            return "";
        }
        if (!numero.matches("[0-9]{1,14}")) {
            throw new Exception("O campo \"Nº da notificação\" deve conter de 1 a 14 dígitos");
        }
        return numero;
    }

    private LocalDate dataObrigatoria(DatePicker campo, String nomeCampo) throws Exception {
        if (campo.getValue() == null) {
            throw new Exception("O campo \"" + nomeCampo + "\" é obrigatório");
        }
        return campo.getValue();
    }

    /**
     * Values outside 1 to 150 are reported with the same message as an empty field.
     */
    private void validarIdade(int idade) throws Exception {
        if (idade < 1 || idade > 150) {
            throw new Exception("O campo \"Idade\" é obrigatório");
        }
    }

    private void validarIdadeSemAlertar() {
        try {
            validarIdade(Integer.parseInt(txIdade.getText().trim()));
        } catch (Exception e) {
            txIdade.clear();
        }
    }

    private String texto(TextField campo) {
        return campo.getText() == null ? "" : campo.getText().trim();
    }

    /**
     * Example: " abc, de " becomes "ABC DE"; lookups, auto-fill markers and saved names all use
     * this form, so commas and case differences do not count as a change of name.
     */
    private String normalizar(String texto) {
        return texto == null ? "" : texto.replace(",", "").toUpperCase().trim();
    }

    /**
     * No selection gives an empty string rather than null, which codigoTipoDocumento then fails to
     * find in the map.
     */
    private String selecionado(ComboBox<String> combo) {
        String item = combo.getSelectionModel().getSelectedItem();
        return item == null ? "" : item;
    }

    private int codigoTipoDocumento() {
        Integer codigo = TIPOS_DOCUMENTO.get(selecionado(txTipoDocumento));
        if (codigo == null) {
            throw new IllegalArgumentException("Tipo de documento não informado");
        }
        return codigo;
    }

    /**
     * Reverse lookup from code to label; with no matching code nothing is selected.
     */
    private void selecionarTipoDocumentoPorCodigo(int codigo) {
        TIPOS_DOCUMENTO.entrySet().stream()
                .filter(item -> item.getValue() == codigo)
                .map(Map.Entry::getKey)
                .findFirst()
                .ifPresent(txTipoDocumento.getSelectionModel()::select);
    }

    private void selecionarTexto(TextField textField) {
        textField.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                textField.selectAll();
            }
        });
    }

    /**
     * Unknown or null values keep the current selection, so data from lookups or the company UF
     * cannot add items to the combos.
     */
    private void selecionarSeExistir(ComboBox<String> combo, String valor) {
        if (valor != null && combo.getItems().contains(valor)) {
            combo.getSelectionModel().select(valor);
        }
    }

    /**
     * Example: 1 selects index 0; 0 or a value past the item count is ignored.
     */
    private void selecionarPorIndiceUmBase(ComboBox<String> combo, int indiceUmBase) {
        int indice = indiceUmBase - 1;
        if (indice >= 0 && indice < combo.getItems().size()) {
            combo.getSelectionModel().select(indice);
        }
    }

    /**
     * Enter just moves focus to the next control.
     */
    private void onEnter(Control controle, Control proximo) {
        onEnter(controle, proximo::requestFocus);
    }

    private void onEnter(Control controle, Runnable acao) {
        // An event filter runs before the control's own handlers, and consuming the event stops
        // ENTER from reaching them, so the control's default Enter behavior does not also run.
        controle.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                acao.run();
                event.consume();
            }
        });
    }

    /**
     * Returns null when the form is not in a window or its window is not a Stage; callers then
     * pass null to Alerta or skip closing.
     */
    private Stage getStage() {
        if (jButton2.getScene() == null || jButton2.getScene().getWindow() == null) {
            return null;
        }
        return (jButton2.getScene().getWindow() instanceof Stage stage)
                ? stage : null;
    }

    /**
     * Bumping both versions makes any lookup still running discard its result, and encerrado
     * covers the UF load; closing when no Stage is found only marks the form as ended.
     */
    private void fechar() {
        encerrado = true;
        versaoBuscaPrescritor++;
        versaoBuscaComprador++;
        Stage stage = getStage();
        if (stage != null) {
            stage.close();
        }
    }
}
