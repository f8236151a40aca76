/*
 * Backs a JavaFX screen for printer settings. On startup it groups the radio buttons, copies the
 * shared ParametrosImpressora state into the controls, fills nine printer combos with a default
 * entry plus the installed printers, hides the kitchen tab for segments without comanda, and wires
 * the buttons. Every save button runs the same salvar. It encodes the checkboxes as a 0/1 string
 * for the inf_versao table and each radio group as one digit of a 17-character string. It then
 * writes both, with the chosen printers, to impressora.txt through ImpressoraConfiguracaoService.
 * carregar and salvar must agree on every digit position and code.
 */
package ajuste.impressora.controller;

import ajuste.AjusteContext;
import ajuste.impressora.service.ImpressoraConfiguracaoService;

import norvotor.ui.impressora.Impressora;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;

import core.model.SegmentoRegra;
import core.permissao.ParametrosImpressora;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ImpressoraController {

    /**
     * Form in which the default printer is written to the file and to ParametrosImpressora.
     */
    private static final String IMPRESSORA_PADRAO = "IMPRESSORA PADRAO";
    /**
     * Form in which the default printer is shown as the first item of every printer combo.
     */
    private static final String IMPRESSORA_PADRAO_EXIBICAO = "Impressora Padrão";

    /**
     * Controls of the non-fiscal receipt tab. Its four mode buttons encode as digit 0 and its four
     * layout buttons as digit 1 of the parameter string.
     */
    @FXML
    private RadioButton rImpressoraCupomNFiscal;
    @FXML
    private ComboBox<String> prefCupomNaoFiscal;
    @FXML
    private RadioButton rPerguntarImpressoraCupomNFiscal;
    @FXML
    private RadioButton rAbrirPDFCupomNFiscal;
    @FXML
    private RadioButton rNaoImprimirCupomNaoFiscal;
    @FXML
    private CheckBox imprimirDireto;
    @FXML
    private CheckBox cLogo;
    @FXML
    private CheckBox cVendedor;
    @FXML
    private CheckBox cExibirDesconto;
    @FXML
    private CheckBox cEndereco;
    @FXML
    private CheckBox cOperadorCaixa;
    @FXML
    private RadioButton cCodBarras;
    @FXML
    private RadioButton cCodProf;
    @FXML
    private CheckBox cResumoPedidosFaturados;
    @FXML
    private CheckBox cResumoPedidosFaturadosCancelados;
    @FXML
    private CheckBox cResumoProdutoCancelado;
    @FXML
    private TextArea txMensagem;
    @FXML
    private RadioButton cupomNaoFiscal57;
    @FXML
    private RadioButton cupomNaoFiscal71;
    @FXML
    private RadioButton cupomNaoFiscal76;
    @FXML
    private RadioButton cupomNaoFiscalA4;
    @FXML
    private Button btImpressoraMatricial;
    @FXML
    private Button btSalvarConfig;
    /**
     * Controls of the quote (orçamento) tab. The mode buttons encode as digit 13 and the layout
     * buttons as digit 14.
     */
    @FXML
    private RadioButton rImpressoraOrcamento;
    @FXML
    private ComboBox<String> prefOrcamento;
    @FXML
    private RadioButton rPerguntarImpressoraOrcamento;
    @FXML
    private RadioButton rAbrirPDFOrcamento;
    @FXML
    private RadioButton rNaoImprimirOrcamento;
    @FXML
    private CheckBox imprimirAoFinalizar;
    @FXML
    private CheckBox imprimirDiretoOrcamento;
    @FXML
    private RadioButton orcamento57;
    @FXML
    private RadioButton orcamento71;
    @FXML
    private RadioButton orcamento76;
    @FXML
    private RadioButton orcamentoA4;
    @FXML
    private Button btSalvarOrcamento;
    /**
     * D1 to D4 form one toggle group saved as digit 6 (codes 0 to 3). danfeV4A and danfeH4A form
     * another, saved as digit 7.
     */
    @FXML
    private RadioButton D1;
    @FXML
    private ComboBox<String> prefDanfe;
    @FXML
    private RadioButton D2;
    @FXML
    private RadioButton D3;
    @FXML
    private RadioButton D4;
    @FXML
    private RadioButton danfeV4A;
    @FXML
    private RadioButton danfeH4A;
    @FXML
    private Button btSalvarDanfe;
    /**
     * Controls of the NFC-e tab, saved as digits 2 (mode) and 3 (layout), with the same layout
     * codes as the non-fiscal receipt.
     */
    @FXML
    private RadioButton rImpressoraCupomNFCE1;
    @FXML
    private ComboBox<String> prefCupomNFCE1;
    @FXML
    private RadioButton rPerguntarImpressoraCupomNFCE1;
    @FXML
    private RadioButton rAbrirPDFCupomNFCE1;
    @FXML
    private RadioButton rNaoImprimirNFCE1;
    @FXML
    private RadioButton cupomNFCE571;
    @FXML
    private RadioButton cupomNFCE711;
    @FXML
    private RadioButton cupomNFCE761;
    @FXML
    private RadioButton cupomNFCEA41;
    @FXML
    private Button btSalvarCupomNFCE1;
    /**
     * Controls of the service order tab, saved as digits 4 (mode) and 5 (layout).
     */
    @FXML
    private RadioButton rImpressoraOS;
    @FXML
    private ComboBox<String> prefOS;
    @FXML
    private RadioButton rPerguntarImpressoraOS;
    @FXML
    private RadioButton rAbrirPDFOS;
    @FXML
    private RadioButton rNaoImprimirOS;
    @FXML
    private RadioButton osMeiaA4;
    @FXML
    private RadioButton osA4;
    @FXML
    private RadioButton os76;
    @FXML
    private RadioButton os71;
    @FXML
    private Button btSalvarOS;
    /**
     * Label printing has only a mode group, saved as digit 8. It has no layout digit.
     */
    @FXML
    private RadioButton rImpressoraEtiqueta;
    @FXML
    private ComboBox<String> prefEtiqueta;
    @FXML
    private RadioButton rPerguntarImpressoraEtiqueta;
    @FXML
    private RadioButton rAbrirPDFEtiqueta;
    @FXML
    private RadioButton rNaoImprimirEtiqueta;
    @FXML
    private Button btSalvarEtiqueta;
    /**
     * Controls of the carnê and promissory note tab, saved as digits 9 (mode) and 10 (layout).
     * cDAV is only accepted together with the A4 layout.
     */
    @FXML
    private RadioButton rImpressoraCarne;
    @FXML
    private ComboBox<String> prefCarneEPromissoria;
    @FXML
    private RadioButton rPerguntarImpCarne;
    @FXML
    private RadioButton rAbrirPDFCarne;
    @FXML
    private RadioButton rNaoImprimirCarne;
    @FXML
    private RadioButton carne57;
    @FXML
    private RadioButton carneV76;
    @FXML
    private RadioButton carneH76;
    @FXML
    private RadioButton carneA4;
    @FXML
    private CheckBox cNotaPromissoria;
    @FXML
    private CheckBox cCarne;
    @FXML
    private CheckBox cDAV;
    @FXML
    private TextField txObservacaoCarnePromissoria;
    @FXML
    private Button btSalvarCarne;
    /**
     * Kitchen settings. T1 to T4 are saved as digit 11 and the four layout buttons as digit 12.
     * The two checkboxes go into the file flag string, not into the database.
     */
    @FXML
    private CheckBox imprimirDiretoCozinha;
    @FXML
    private CheckBox imprimirConfirmacaoNovos;
    @FXML
    private RadioButton T1;
    @FXML
    private ComboBox<String> prefCozinha;
    @FXML
    private RadioButton T2;
    @FXML
    private RadioButton T3;
    @FXML
    private RadioButton T4;
    @FXML
    private RadioButton cozinha57;
    @FXML
    private RadioButton cozinha71;
    @FXML
    private RadioButton cozinha76;
    @FXML
    private RadioButton cozinhaA4;
    @FXML
    private Button btSalvarCozinha;

    /**
     * Needed so the kitchen tab can be removed at startup when the business segment does not use
     * comanda.
     */
    @FXML
    private TabPane tabPaneImpressora;

    @FXML
    private Tab tabImpressaoCozinha;



    /**
     * TEF controls. tef71 is the only layout and is always selected. The mode is saved as digit
     * 16, the last one.
     */
    @FXML
    private RadioButton rImpressoraTEF;

    @FXML
    private ComboBox<String> prefTef;

    @FXML
    private RadioButton rPerguntaImpTEF;

    @FXML
    private RadioButton rAbrirPDFTEF;

    @FXML
    private RadioButton rNaoImprimirTEF;

    @FXML
    private RadioButton tef71;

    @FXML
    private CheckBox cbViaClienteTEF;

    @FXML
    private CheckBox cbViaEstabelecimentoTEF;

    @FXML
    private Button btSalvarTEF;


    /**
     * Delay between printings. Loading clamps it to 500–2000, and saving rounds it to a whole
     * number.
     */
    @FXML
    private Slider txTempo;

    /**
     * Owner window for alerts and the auxiliary window. It is filled in later by initialize and
     * may stay null.
     */
    private Stage stage;
    private final ImpressoraConfiguracaoService configuracaoService = new ImpressoraConfiguracaoService();

    @FXML
    private void initialize() {
        // Deferred because controls are not yet attached to a scene while initialize runs. The
        // window is read once loading finishes, and stage stays null when it is not a Stage.
        Platform.runLater(() -> {
            if (prefTef.getScene() != null) {
                Window window = prefTef.getScene().getWindow();
                stage = (window instanceof Stage) ? (Stage) window : null;
            }
        });
        // Groups must exist before carregar. Only then does each setSelected deselect the sibling
        // chosen before, so every group ends with at most one selection.
        iniciarGrupo();
        // tef71 belongs to no toggle group. It is forced on here, in carregar and in
        // garantirSelecaoPadrao, because its digit is fixed.
        tef71.setSelected(true);
        carregar();
        carregarImpressoras();
        aplicarVisibilidadePorSegmento();
        inicarEventos();
    }

    /**
     * Only the tab is removed. Its controls are still loaded by carregar and still saved by
     * salvar, so the kitchen digits keep their stored values.
     */
    private void aplicarVisibilidadePorSegmento() {
        // The null checks let this run with an FXML that lacks the tab pane or the kitchen tab.
        if (!SegmentoRegra.usaComanda(AjusteContext.tipoRamoAtividade)
                && tabPaneImpressora != null
                && tabImpressaoCozinha != null) {
            tabPaneImpressora.getTabs().remove(tabImpressaoCozinha);
        }
    }

    /**
     * Each group makes its buttons mutually exclusive. New groups start with nothing selected, so
     * a group that carregar does not touch stays empty until garantirSelecaoPadrao or the encoding
     * fallback in salvar decides its value.
     */
    private void iniciarGrupo() {
        ToggleGroup grupoCupomNFiscal = new ToggleGroup();
        rImpressoraCupomNFiscal.setToggleGroup(grupoCupomNFiscal);
        rPerguntarImpressoraCupomNFiscal.setToggleGroup(grupoCupomNFiscal);
        rAbrirPDFCupomNFiscal.setToggleGroup(grupoCupomNFiscal);
        rNaoImprimirCupomNaoFiscal.setToggleGroup(grupoCupomNFiscal);

        ToggleGroup grupoCupomNaoFiscalLayout = new ToggleGroup();
        cupomNaoFiscal57.setToggleGroup(grupoCupomNaoFiscalLayout);
        cupomNaoFiscal76.setToggleGroup(grupoCupomNaoFiscalLayout);
        cupomNaoFiscalA4.setToggleGroup(grupoCupomNaoFiscalLayout);
        cupomNaoFiscal71.setToggleGroup(grupoCupomNaoFiscalLayout);

        ToggleGroup grupoCupomNFCE = new ToggleGroup();
        rImpressoraCupomNFCE1.setToggleGroup(grupoCupomNFCE);
        rPerguntarImpressoraCupomNFCE1.setToggleGroup(grupoCupomNFCE);
        rAbrirPDFCupomNFCE1.setToggleGroup(grupoCupomNFCE);
        rNaoImprimirNFCE1.setToggleGroup(grupoCupomNFCE);

        ToggleGroup grupoCupomNFCELayout = new ToggleGroup();
        cupomNFCE571.setToggleGroup(grupoCupomNFCELayout);
        cupomNFCE761.setToggleGroup(grupoCupomNFCELayout);
        cupomNFCEA41.setToggleGroup(grupoCupomNFCELayout);
        cupomNFCE711.setToggleGroup(grupoCupomNFCELayout);

        ToggleGroup grupoOS = new ToggleGroup();
        rImpressoraOS.setToggleGroup(grupoOS);
        rPerguntarImpressoraOS.setToggleGroup(grupoOS);
        rAbrirPDFOS.setToggleGroup(grupoOS);
        rNaoImprimirOS.setToggleGroup(grupoOS);

        ToggleGroup grupoOSLayout = new ToggleGroup();
        osMeiaA4.setToggleGroup(grupoOSLayout);
        os76.setToggleGroup(grupoOSLayout);
        os71.setToggleGroup(grupoOSLayout);
        osA4.setToggleGroup(grupoOSLayout);

        ToggleGroup grupoDanfeLayout = new ToggleGroup();
        D1.setToggleGroup(grupoDanfeLayout);
        D2.setToggleGroup(grupoDanfeLayout);
        D3.setToggleGroup(grupoDanfeLayout);
        D4.setToggleGroup(grupoDanfeLayout);

        ToggleGroup grupoDanfe = new ToggleGroup();
        danfeV4A.setToggleGroup(grupoDanfe);
        danfeH4A.setToggleGroup(grupoDanfe);

        ToggleGroup grupoEtiqueta = new ToggleGroup();
        rImpressoraEtiqueta.setToggleGroup(grupoEtiqueta);
        rPerguntarImpressoraEtiqueta.setToggleGroup(grupoEtiqueta);
        rAbrirPDFEtiqueta.setToggleGroup(grupoEtiqueta);
        rNaoImprimirEtiqueta.setToggleGroup(grupoEtiqueta);

        ToggleGroup grupoCarne = new ToggleGroup();
        rImpressoraCarne.setToggleGroup(grupoCarne);
        rPerguntarImpCarne.setToggleGroup(grupoCarne);
        rAbrirPDFCarne.setToggleGroup(grupoCarne);
        rNaoImprimirCarne.setToggleGroup(grupoCarne);

        ToggleGroup grupoCarneLayout = new ToggleGroup();
        carne57.setToggleGroup(grupoCarneLayout);
        carneH76.setToggleGroup(grupoCarneLayout);
        carneV76.setToggleGroup(grupoCarneLayout);
        carneA4.setToggleGroup(grupoCarneLayout);

        ToggleGroup grupoCozinhaImpressao = new ToggleGroup();
        T1.setToggleGroup(grupoCozinhaImpressao);
        T2.setToggleGroup(grupoCozinhaImpressao);
        T3.setToggleGroup(grupoCozinhaImpressao);
        T4.setToggleGroup(grupoCozinhaImpressao);

        ToggleGroup grupoCozinhaLayout = new ToggleGroup();
        cozinha57.setToggleGroup(grupoCozinhaLayout);
        cozinha71.setToggleGroup(grupoCozinhaLayout);
        cozinha76.setToggleGroup(grupoCozinhaLayout);
        cozinhaA4.setToggleGroup(grupoCozinhaLayout);

        ToggleGroup grupoOrcamento = new ToggleGroup();
        rImpressoraOrcamento.setToggleGroup(grupoOrcamento);
        rPerguntarImpressoraOrcamento.setToggleGroup(grupoOrcamento);
        rAbrirPDFOrcamento.setToggleGroup(grupoOrcamento);
        rNaoImprimirOrcamento.setToggleGroup(grupoOrcamento);

        ToggleGroup grupoOrcamentoLayout = new ToggleGroup();
        orcamento57.setToggleGroup(grupoOrcamentoLayout);
        orcamento76.setToggleGroup(grupoOrcamentoLayout);
        orcamentoA4.setToggleGroup(grupoOrcamentoLayout);
        orcamento71.setToggleGroup(grupoOrcamentoLayout);

        ToggleGroup grupoTef = new ToggleGroup();
        rImpressoraTEF.setToggleGroup(grupoTef);
        rPerguntaImpTEF.setToggleGroup(grupoTef);
        rAbrirPDFTEF.setToggleGroup(grupoTef);
        rNaoImprimirTEF.setToggleGroup(grupoTef);

        // Pairing these two means salvar only needs to read cCodBarras. cCodProf selected is
        // stored as a 0 in the code-bar flag.
        ToggleGroup gCodProduto = new ToggleGroup();
        cCodBarras.setToggleGroup(gCodProduto);
        cCodProf.setToggleGroup(gCodProduto);
    }

    /**
     * The matrix button opens a separate window. The nine save buttons all call the same salvar,
     * so any tab's button saves every tab.
     */
    private void inicarEventos() {
        btImpressoraMatricial.setOnAction(e -> abrirTestarImpressora());
        btSalvarConfig.setOnAction(e -> salvar());
        btSalvarTEF.setOnAction(e -> salvar());
        btSalvarCozinha.setOnAction(e -> salvar());
        btSalvarCarne.setOnAction(e -> salvar());
        btSalvarEtiqueta.setOnAction(e -> salvar());
        btSalvarOS.setOnAction(e -> salvar());
        btSalvarCupomNFCE1.setOnAction(e -> salvar());
        btSalvarDanfe.setOnAction(e -> salvar());
        btSalvarOrcamento.setOnAction(e -> salvar());
    }

    /**
     * Fills the printer combos and sets each one's value from ParametrosImpressora. It also loads
     * the two quote checkboxes and the delay slider, which carregar does not touch.
     */
    private void carregarImpressoras() {
        try {
            Impressora impressora = new Impressora();
            List<String> lista = impressora.retornaImressora();

            // List.of rejects null elements, so a combo missing from the FXML throws here and is
            // caught below together with printer listing errors.
            List<ComboBox<String>> combos = List.of(
                    prefCupomNaoFiscal,
                    prefCupomNFCE1,
                    prefDanfe,
                    prefOS,
                    prefEtiqueta,
                    prefCarneEPromissoria,
                    prefCozinha,
                    prefOrcamento,
                    prefTef
            );

            for (ComboBox<String> combo : combos) {
                // Clearing first keeps a second call from duplicating entries. The default entry
                // always comes first, ahead of the system printer names.
                combo.getItems().clear();
                combo.getItems().add(IMPRESSORA_PADRAO_EXIBICAO);
                combo.getItems().addAll(lista);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefCupomNaoFiscal.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getCupomNaoFiscal()));
        prefOrcamento.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getcOrcamento()));
        prefCupomNFCE1.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getCNFCe()));
        prefDanfe.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getDanfe()));
        prefOS.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getOrdemServico()));
        prefEtiqueta.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getEtiquetas()));
        prefCarneEPromissoria.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getDuplicatasCarne()));
        prefCozinha.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getCozinha()));
        prefTef.setValue(normalizarImpressoraPadrao(ParametrosImpressora.getTef()));
        imprimirAoFinalizar.setSelected(ParametrosImpressora.isImprimirAoFinalizar());
        imprimirDiretoOrcamento.setSelected(ParametrosImpressora.isImprimirDiretoOrcamento());
        // Keeps the stored delay inside the slider's range: 300 becomes 500, 5000 becomes 2000,
        // and 800 stays 800.
        txTempo.setValue(Math.max(500, Math.min(2000, ParametrosImpressora.getTempoEntreImpressao())));
    }

    /**
     * Turns a stored printer name into the combo form. null, "" and anything that
     * isImpressoraPadrao accepts become "Impressora Padrão", and any other name is returned
     * unchanged.
     */
    private String normalizarImpressoraPadrao(String impressora) {
        if (impressora == null || impressora.isBlank()) {
            return IMPRESSORA_PADRAO_EXIBICAO;
        }
        if (isImpressoraPadrao(impressora)) {
            return IMPRESSORA_PADRAO_EXIBICAO;
        }
        return impressora;
    }

    /**
     * Inverse of normalizarImpressoraPadrao for saving. An empty combo or either default spelling
     * is stored as "IMPRESSORA PADRAO", and a real printer name passes through.
     */
    private String impressoraParaPersistencia(String impressora) {
        if (impressora == null || impressora.isBlank()) {
            return IMPRESSORA_PADRAO;
        }
        if (isImpressoraPadrao(impressora)) {
            return IMPRESSORA_PADRAO;
        }
        return impressora;
    }

    /**
     * The prefix test accepts both the stored constant and the accented display text, since
     * "Impressora Padrão" upper-cases to "IMPRESSORA PADRÃO". Locale.ROOT keeps the upper-casing
     * of "I" independent of the user's locale. A system printer whose name begins with this prefix
     * is also treated as the default.
     */
    private boolean isImpressoraPadrao(String impressora) {
        return impressora != null && impressora.toUpperCase(Locale.ROOT).startsWith("IMPRESSORA PADR");
    }
    /**
     * First warns that the screen is meant for matrix printers only, then opens it with stage as
     * owner. Any error opening it is shown with its message.
     */
    private void abrirTestarImpressora() {
        Alerta.mostrarInfo(stage, "Utilize essa configuração apenas para impressoras matriciais.");
        try {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.showComPerfilTelaPrincipal("Configuracao De impressora", "/fxml/ajuste/impressora/configuracaoImpressora.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs in a fixed order. It collects the checkbox flags and the DAV check, which may abort
     * before anything is persisted, then updates the database row. It then fills in missing radio
     * defaults, encodes the radio digits and writes the file, and finally updates the in-memory
     * printers. A database failure is only printed, so the file is still written and success is
     * still reported.
     */
    private void salvar() {

        // vaiParaBD ends up with 16 characters and vaiParaArquivo with 3. Each character is "1" or
        // "0", and its position is the order of the appends below.
        String vaiParaBD = "";
        String vaiParaArquivo = "";

        // Each flag appends one character and sets the matching ParametrosImpressora field. With
        // only logo and DAV checked the result is "1000000001000000": logo at position 0 and DAV
        // at position 9.
        vaiParaBD += cLogo.isSelected() ? "1" : "0";
        ParametrosImpressora.setLogo(cLogo.isSelected());

        vaiParaBD += cVendedor.isSelected() ? "1" : "0";
        ParametrosImpressora.setVendedor(cVendedor.isSelected());

        vaiParaBD += cEndereco.isSelected() ? "1" : "0";
        ParametrosImpressora.setEndereco(cEndereco.isSelected());

        vaiParaBD += cOperadorCaixa.isSelected() ? "1" : "0";
        ParametrosImpressora.setOperadorCaixa(cOperadorCaixa.isSelected());

        vaiParaBD += cCodBarras.isSelected() ? "1" : "0";
        ParametrosImpressora.setCodBarras(cCodBarras.isSelected());

        vaiParaBD += cNotaPromissoria.isSelected() ? "1" : "0";
        ParametrosImpressora.setImpressaoPromissoria(cNotaPromissoria.isSelected());

        vaiParaBD += cCarne.isSelected() ? "1" : "0";
        ParametrosImpressora.setImpressaoPromissoriaCarne(cCarne.isSelected());

        vaiParaBD += cResumoPedidosFaturados.isSelected() ? "1" : "0";
        ParametrosImpressora.setDetalhesProdutosVendidoFechamento(cResumoPedidosFaturados.isSelected());

        vaiParaBD += cExibirDesconto.isSelected() ? "1" : "0";
        ParametrosImpressora.setExibirDescontoPorItem(cExibirDesconto.isSelected());

        // The check rejects the three non-A4 carnê layouts. When no carnê layout is selected it
        // passes, and garantirSelecaoPadrao later selects carneA4. Returning here skips the
        // database update, the file write and the success message.
        if (cDAV.isSelected()) {
            if (carne57.isSelected() || carneV76.isSelected() || carneH76.isSelected()) {
                Alerta.mostrarAlerta(stage, "A DAV é impressa apenas quando o layout escolhido for A4");
                return;
            }
            vaiParaBD += "1";
            ParametrosImpressora.setImpressaoDAV(true);
        } else {
            vaiParaBD += "0";
            ParametrosImpressora.setImpressaoDAV(false);
        }

        vaiParaBD += cResumoPedidosFaturadosCancelados.isSelected() ? "1" : "0";
        ParametrosImpressora.setFaturadosCancelados(cResumoPedidosFaturadosCancelados.isSelected());

        vaiParaBD += cResumoProdutoCancelado.isSelected() ? "1" : "0";
        ParametrosImpressora.setProdutosCancelados(cResumoProdutoCancelado.isSelected());

        vaiParaBD += imprimirAoFinalizar.isSelected() ? "1" : "0";
        ParametrosImpressora.setImprimirAoFinalizar(imprimirAoFinalizar.isSelected());

        vaiParaBD += imprimirDiretoOrcamento.isSelected() ? "1" : "0";
        ParametrosImpressora.setImprimirDiretoOrcamento(imprimirDiretoOrcamento.isSelected());

        vaiParaBD += cbViaClienteTEF.isSelected() ? "1" : "0";
        ParametrosImpressora.setImprimirViaClienteTEF(cbViaClienteTEF.isSelected());

        vaiParaBD += cbViaEstabelecimentoTEF.isSelected() ? "1" : "0";
        ParametrosImpressora.setImprimirViaEstabelecimentoTEF(cbViaEstabelecimentoTEF.isSelected());

        // These three flags go to the file only, as its fourth value. They are not part of the
        // database string.
        vaiParaArquivo += imprimirDireto.isSelected() ? "1" : "0";
        ParametrosImpressora.setRapida1(imprimirDireto.isSelected());

        vaiParaArquivo += imprimirDiretoCozinha.isSelected() ? "1" : "0";
        ParametrosImpressora.setRapidaCozinha(imprimirDiretoCozinha.isSelected());

        vaiParaArquivo += imprimirConfirmacaoNovos.isSelected() ? "1" : "0";
        ParametrosImpressora.setConfirmacaoNovosItens(imprimirConfirmacaoNovos.isSelected());

        // The file and database hold the message on one line. Line breaks become " - ", so
        // "Obrigado\nVolte sempre" is stored as "Obrigado - Volte sempre". carregar turns every "
        // - " back into a line break, including one the user typed.
        ParametrosImpressora.setImpressaoMensagem(txMensagem.getText().trim().replace("\n", " - "));

        // The message goes into the obs column and the 16-character flag string into informacao.
        // Any SQL or connection error is only printed, and saving goes on.
        try (Connection cx = new ConexaoBD().conexao_2) {
            String sql = "UPDATE inf_versao SET informacao = ?, obs = ? WHERE id_versao = 460";
            PreparedStatement ps = cx.prepareStatement(sql);
            ps.setString(1, vaiParaBD);
            ps.setString(2, ParametrosImpressora.getImpressaoMensagem());
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before the encoding. Some fallbacks differ from these defaults: an empty
        // kitchen layout would encode as "3" (A4), but cozinha71 gets selected and encodes "1". An
        // empty TEF mode would encode "3", but rImpressoraTEF gives "0".
        garantirSelecaoPadrao();

        // Every mode group uses the same codes: printer 0, ask 1, open PDF 2, do not print 3. A
        // mode group with nothing selected falls through to 3.
        String parametros = "";
        parametros += rImpressoraCupomNFiscal.isSelected() ? "0" : rPerguntarImpressoraCupomNFiscal.isSelected() ? "1" : rAbrirPDFCupomNFiscal.isSelected() ? "2" : "3";
        // Receipt layouts code as 57mm 0, 76mm 1, A4 2 and 71mm 3, with 71mm as the fallback.
        // carregar reads digits 1 and 3 with the same table.
        parametros += cupomNaoFiscal57.isSelected() ? "0" : cupomNaoFiscal76.isSelected() ? "1" : cupomNaoFiscalA4.isSelected() ? "2" : "3";

        parametros += rImpressoraCupomNFCE1.isSelected() ? "0" : rPerguntarImpressoraCupomNFCE1.isSelected() ? "1" : rAbrirPDFCupomNFCE1.isSelected() ? "2" : "3";
        parametros += cupomNFCE571.isSelected() ? "0" : cupomNFCE761.isSelected() ? "1" : cupomNFCEA41.isSelected() ? "2" : "3";

        parametros += rImpressoraOS.isSelected() ? "0" : rPerguntarImpressoraOS.isSelected() ? "1" : rAbrirPDFOS.isSelected() ? "2" : "3";
        // Service order layouts use their own table: half A4 0, 76mm 1, 71mm 2, and A4 3 as the
        // fallback.
        parametros += osMeiaA4.isSelected() ? "0" : os76.isSelected() ? "1" : os71.isSelected() ? "2" : "3";

        parametros += D1.isSelected() ? "0" : D2.isSelected() ? "1" : D3.isSelected() ? "2" : "3";
        // Only two orientations exist, so anything other than danfeV4A is saved as 1.
        parametros += danfeV4A.isSelected() ? "0" : "1";

        parametros += rImpressoraEtiqueta.isSelected() ? "0" : rPerguntarImpressoraEtiqueta.isSelected() ? "1" : rAbrirPDFEtiqueta.isSelected() ? "2" : "3";

        parametros += rImpressoraCarne.isSelected() ? "0" : rPerguntarImpCarne.isSelected() ? "1" : rAbrirPDFCarne.isSelected() ? "2" : "3";
        // The codes do not follow the button order: 57mm 0, H76 1, V76 3, and A4 2 as the
        // fallback. The switch on digit 10 in carregar must keep the same mapping.
        parametros += carne57.isSelected() ? "0" : carneH76.isSelected() ? "1" : carneV76.isSelected() ? "3" : "2";

        parametros += T1.isSelected() ? "0" : T2.isSelected() ? "1" : T3.isSelected() ? "2" : "3";
        parametros += cozinha57.isSelected() ? "0" : cozinha71.isSelected() ? "1" : cozinha76.isSelected() ? "2" : "3";

        parametros += rImpressoraOrcamento.isSelected() ? "0" : rPerguntarImpressoraOrcamento.isSelected() ? "1" : rAbrirPDFOrcamento.isSelected() ? "2" : "3";
        // Quote layouts: 57mm 0, 71mm 3, 76mm 1, and A4 2 as the fallback. This matches the switch
        // on digit 14 in carregar.
        parametros += orcamento57.isSelected() ? "0" : orcamento71.isSelected() ? "3" : orcamento76.isSelected() ? "1" : "2";

        // layout do TEF: sempre 71mm
        parametros += "3";

        // Digit 16 completes the 17-character string. With every default selected and all other
        // groups at their first option, the string is "00000000000100300".
        parametros += rImpressoraTEF.isSelected() ? "0" : rPerguntaImpTEF.isSelected() ? "1" : rAbrirPDFTEF.isSelected() ? "2" : "3";

        try {
            // The service-normalized string is both stored in ParametrosImpressora and written to
            // the file, so load and save go through the same normalization.
            parametros = validarParametros(parametros);
            ParametrosImpressora.setParametro2(parametros);

            // A missing first value is replaced by six zeros, so the file never starts with an
            // empty entry.
            if (ParametrosImpressora.getParametro1() == null || ParametrosImpressora.getParametro1().isBlank()) {
                ParametrosImpressora.setParametro1("000000");
            }

            // The slider is continuous. A value of 1234.6 is saved as 1235, both in memory and as
            // the fifteenth file value.
            int tempoEntreImpressoes = (int) Math.round(txTempo.getValue());
            ParametrosImpressora.setTempoEntreImpressao(tempoEntreImpressoes);
            // The normalized text is put back into the field so the screen shows exactly what is
            // stored.
            String observacaoCarnePromissoria = configuracaoService.normalizarObservacaoCarnePromissoria(txObservacaoCarnePromissoria.getText());
            txObservacaoCarnePromissoria.setText(observacaoCarnePromissoria);
            ParametrosImpressora.setObservacaoCarnePromissoria(observacaoCarnePromissoria);

            // The path is built from an empty first element plus the install folder, so a relative
            // install folder resolves against the working directory. Sixteen values are passed in
            // a fixed order, printers in their stored form and a null inf as an empty string.
            configuracaoService.salvarArquivoCompleto(
                    Paths.get("", AjusteContext.localInstalacao, "impressora.txt"),
                    List.of(
                            ParametrosImpressora.getParametro1(),
                            valorOuVazio(ParametrosImpressora.getInf()),
                            parametros,
                            vaiParaArquivo,
                            impressoraParaPersistencia(prefCupomNaoFiscal.getValue()),
                            impressoraParaPersistencia(prefCupomNFCE1.getValue()),
                            impressoraParaPersistencia(prefDanfe.getValue()),
                            impressoraParaPersistencia(prefOS.getValue()),
                            impressoraParaPersistencia(prefEtiqueta.getValue()),
                            impressoraParaPersistencia(prefCarneEPromissoria.getValue()),
                            impressoraParaPersistencia(prefCozinha.getValue()),
                            impressoraParaPersistencia(prefOrcamento.getValue()),
                            impressoraParaPersistencia(prefTef.getValue()),
                            vaiParaBD,
                            String.valueOf(tempoEntreImpressoes),
                            observacaoCarnePromissoria
                    )
            );

            // Printer choices reach ParametrosImpressora only after the file write returns. If the
            // write throws, the catch returns first and the in-memory printers keep their previous
            // values.
            ParametrosImpressora.setCupomNaoFiscal(impressoraParaPersistencia(prefCupomNaoFiscal.getValue()));
            ParametrosImpressora.setCNFCe(impressoraParaPersistencia(prefCupomNFCE1.getValue()));
            ParametrosImpressora.setDanfe(impressoraParaPersistencia(prefDanfe.getValue()));
            ParametrosImpressora.setOrdemServico(impressoraParaPersistencia(prefOS.getValue()));
            ParametrosImpressora.setEtiquetas(impressoraParaPersistencia(prefEtiqueta.getValue()));
            ParametrosImpressora.setDuplicatasCarne(impressoraParaPersistencia(prefCarneEPromissoria.getValue()));
            ParametrosImpressora.setCozinha(impressoraParaPersistencia(prefCozinha.getValue()));
            ParametrosImpressora.setcOrcamento(impressoraParaPersistencia(prefOrcamento.getValue()));
            ParametrosImpressora.setTef(impressoraParaPersistencia(prefTef.getValue()));

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao salvar as configurações de impressão: " + e.getMessage());
            return;
        }

        Alerta.mostrarInfo(stage, "Informações salvas com sucesso");
    }

    /**
     * Normalizes the stored parameter string and saves it back, then selects one button per digit.
     * A digit outside 0–3 matches no case and leaves that group empty. An exception such as a
     * short string stops the remaining switches, but the checkboxes below are still loaded.
     */
    private void carregar() {
        try {
            String parametrosValidados = validarParametros(ParametrosImpressora.getParametro2());
            ParametrosImpressora.setParametro2(parametrosValidados);

            switch (parametrosValidados.charAt(0)) {
                case '0' -> rImpressoraCupomNFiscal.setSelected(true);
                case '1' -> rPerguntarImpressoraCupomNFiscal.setSelected(true);
                case '2' -> rAbrirPDFCupomNFiscal.setSelected(true);
                case '3' -> rNaoImprimirCupomNaoFiscal.setSelected(true);
            }

            // Digit 1 also selects the quote layout with the same codes. Digit 14 overrides that
            // choice later unless digit 14 matches no case.
            switch (parametrosValidados.charAt(1)) {
                case '0' -> {
                    cupomNaoFiscal57.setSelected(true);
                    orcamento57.setSelected(true);
                }
                case '1' -> {
                    cupomNaoFiscal76.setSelected(true);
                    orcamento76.setSelected(true);
                }
                case '2' -> {
                    cupomNaoFiscalA4.setSelected(true);
                    orcamentoA4.setSelected(true);
                }
                case '3' -> {
                    cupomNaoFiscal71.setSelected(true);
                    orcamento71.setSelected(true);
                }
            }

            switch (parametrosValidados.charAt(2)) {
                case '0' -> rImpressoraCupomNFCE1.setSelected(true);
                case '1' -> rPerguntarImpressoraCupomNFCE1.setSelected(true);
                case '2' -> rAbrirPDFCupomNFCE1.setSelected(true);
                case '3' -> rNaoImprimirNFCE1.setSelected(true);
            }

            switch (parametrosValidados.charAt(3)) {
                case '0' -> cupomNFCE571.setSelected(true);
                case '1' -> cupomNFCE761.setSelected(true);
                case '2' -> cupomNFCEA41.setSelected(true);
                case '3' -> cupomNFCE711.setSelected(true);
            }

            switch (parametrosValidados.charAt(4)) {
                case '0' -> rImpressoraOS.setSelected(true);
                case '1' -> rPerguntarImpressoraOS.setSelected(true);
                case '2' -> rAbrirPDFOS.setSelected(true);
                case '3' -> rNaoImprimirOS.setSelected(true);
            }

            switch (parametrosValidados.charAt(5)) {
                case '0' -> osMeiaA4.setSelected(true);
                case '1' -> os76.setSelected(true);
                case '2' -> os71.setSelected(true);
                case '3' -> osA4.setSelected(true);
            }

            switch (parametrosValidados.charAt(6)) {
                case '0' -> D1.setSelected(true);
                case '1' -> D2.setSelected(true);
                case '2' -> D3.setSelected(true);
                case '3' -> D4.setSelected(true);
            }

            switch (parametrosValidados.charAt(7)) {
                case '0' -> danfeV4A.setSelected(true);
                case '1' -> danfeH4A.setSelected(true);
            }

            switch (parametrosValidados.charAt(8)) {
                case '0' -> rImpressoraEtiqueta.setSelected(true);
                case '1' -> rPerguntarImpressoraEtiqueta.setSelected(true);
                case '2' -> rAbrirPDFEtiqueta.setSelected(true);
                case '3' -> rNaoImprimirEtiqueta.setSelected(true);
            }

            switch (parametrosValidados.charAt(9)) {
                case '0' -> rImpressoraCarne.setSelected(true);
                case '1' -> rPerguntarImpCarne.setSelected(true);
                case '2' -> rAbrirPDFCarne.setSelected(true);
                case '3' -> rNaoImprimirCarne.setSelected(true);
            }

            switch (parametrosValidados.charAt(10)) {
                case '0' -> carne57.setSelected(true);
                case '1' -> carneH76.setSelected(true);
                case '2' -> carneA4.setSelected(true);
                case '3' -> carneV76.setSelected(true);
            }

            switch (parametrosValidados.charAt(11)) {
                case '0' -> T1.setSelected(true);
                case '1' -> T2.setSelected(true);
                case '2' -> T3.setSelected(true);
                case '3' -> T4.setSelected(true);
            }

            switch (parametrosValidados.charAt(12)) {
                case '0' -> cozinha57.setSelected(true);
                case '1' -> cozinha71.setSelected(true);
                case '2' -> cozinha76.setSelected(true);
                case '3' -> cozinhaA4.setSelected(true);
            }

            switch (parametrosValidados.charAt(13)) {
                case '0' -> rImpressoraOrcamento.setSelected(true);
                case '1' -> rPerguntarImpressoraOrcamento.setSelected(true);
                case '2' -> rAbrirPDFOrcamento.setSelected(true);
                case '3' -> rNaoImprimirOrcamento.setSelected(true);
            }

            switch (parametrosValidados.charAt(14)) {
                case '0' -> orcamento57.setSelected(true);
                case '1' -> orcamento76.setSelected(true);
                case '2' -> orcamentoA4.setSelected(true);
                case '3' -> orcamento71.setSelected(true);
            }

            // Digit 15 is never read, because the TEF layout is fixed at 71mm.
            tef71.setSelected(true);

            switch (parametrosValidados.charAt(16)) {
                case '0' -> rImpressoraTEF.setSelected(true);
                case '1' -> rPerguntaImpTEF.setSelected(true);
                case '2' -> rAbrirPDFTEF.setSelected(true);
                case '3' -> rNaoImprimirTEF.setSelected(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        cLogo.setSelected(ParametrosImpressora.isLogo());
        cVendedor.setSelected(ParametrosImpressora.isVendedor());
        cOperadorCaixa.setSelected(ParametrosImpressora.isOperadorCaixa());
        cEndereco.setSelected(ParametrosImpressora.isEndereco());
        cResumoPedidosFaturados.setSelected(ParametrosImpressora.isDetalhesProdutosVendidoFechamento());
        cResumoPedidosFaturadosCancelados.setSelected(ParametrosImpressora.isFaturadosCancelados());
        cResumoProdutoCancelado.setSelected(ParametrosImpressora.isProdutosCancelados());
        cExibirDesconto.setSelected(ParametrosImpressora.isExibirDescontoPorItem());
        txMensagem.setText(ParametrosImpressora.getImpressaoMensagem().replace(" - ", "\n"));
        // Both buttons are set explicitly. Because they share a group, the one set second decides
        // the result, and each value of isCodBarras leaves exactly one selected.
        cCodBarras.setSelected(ParametrosImpressora.isCodBarras());
        cCodProf.setSelected(!ParametrosImpressora.isCodBarras());
        imprimirDireto.setSelected(ParametrosImpressora.isRapida1());
        imprimirDiretoCozinha.setSelected(ParametrosImpressora.isRapidaCozinha());
        imprimirConfirmacaoNovos.setSelected(ParametrosImpressora.isConfirmacaoNovosItens());
        cNotaPromissoria.setSelected(ParametrosImpressora.isImpressaoPromissoria());
        cDAV.setSelected(ParametrosImpressora.isImpressaoDAV());
        cCarne.setSelected(ParametrosImpressora.isImpressaoPromissoriaCarne());
        txObservacaoCarnePromissoria.setText(ParametrosImpressora.getObservacaoCarnePromissoria());
        cbViaClienteTEF.setSelected(ParametrosImpressora.isImprimirViaClienteTEF());
        cbViaEstabelecimentoTEF.setSelected(ParametrosImpressora.isImprimirViaEstabelecimentoTEF());
    }

    /**
     * Shared by carregar and salvar so both handle the parameter string through the same service
     * rule.
     */
    private String validarParametros(String parametros) {
        return configuracaoService.normalizarParametros(parametros);
    }

    /**
     * Fills only the six layout groups, the TEF mode group and tef71. The other mode groups and
     * the danfe groups may stay empty, and their encoding falls back to the last code in salvar.
     */
    private void garantirSelecaoPadrao() {
        if (!cupomNaoFiscal57.isSelected() && !cupomNaoFiscal76.isSelected()
                && !cupomNaoFiscalA4.isSelected() && !cupomNaoFiscal71.isSelected()) {
            cupomNaoFiscal71.setSelected(true);
        }
        if (!cupomNFCE571.isSelected() && !cupomNFCE761.isSelected()
                && !cupomNFCEA41.isSelected() && !cupomNFCE711.isSelected()) {
            cupomNFCE711.setSelected(true);
        }
        if (!osMeiaA4.isSelected() && !os76.isSelected()
                && !os71.isSelected() && !osA4.isSelected()) {
            osA4.setSelected(true);
        }
        if (!carne57.isSelected() && !carneH76.isSelected()
                && !carneV76.isSelected() && !carneA4.isSelected()) {
            carneA4.setSelected(true);
        }
        if (!cozinha57.isSelected() && !cozinha71.isSelected()
                && !cozinha76.isSelected() && !cozinhaA4.isSelected()) {
            cozinha71.setSelected(true);
        }
        if (!orcamento57.isSelected() && !orcamento76.isSelected()
                && !orcamentoA4.isSelected() && !orcamento71.isSelected()) {
            orcamento71.setSelected(true);
        }
        if (!tef71.isSelected()) {
            tef71.setSelected(true);
        }
        if (!rImpressoraTEF.isSelected() && !rPerguntaImpTEF.isSelected()
                && !rAbrirPDFTEF.isSelected() && !rNaoImprimirTEF.isSelected()) {
            rImpressoraTEF.setSelected(true);
        }
    }

    /**
     * Keeps a null value from being passed into the file value list.
     */
    private String valorOuVazio(String valor) {
        return valor == null ? "" : valor;
    }
}
