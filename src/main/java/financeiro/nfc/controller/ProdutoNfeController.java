/*
 * Drives a JavaFX dialog that edits one product line of a fiscal note, moving data between the
 * form fields and a ProdutoList. At initialize the tax regime is read from the database, and that
 * choice decides which ICMS CST list fills the combo and how combo indexes map to CST codes.
 * carregarProdutoADD or atualizarProduto copies a product into the fields with recalculation
 * switched off through the calcular flag, then switches it back on. As fields lose focus or combos
 * change, the ICMS, ICMS-ST, IPI, PIS, COFINS and II bases and values are rebuilt from the gross
 * total and the typed rates. add then builds a fresh ProdutoList from the fields, passes it to the
 * NfcController set by configurarNotaFiscal and closes the window.
 */
package financeiro.nfc.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;

import fiscal.nfe.ProdutoList;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ProdutoNfeController {

    /**
     * One hundred, used everywhere to convert between percentage points as typed (18) and
     * fractions used in arithmetic (0.18).
     */
    private static final BigDecimal CEM = new BigDecimal("100");

    /**
     * Receiver of the finished product; when it is null, add still builds the product but only
     * keeps it in the produto field.
     */
    private NfcController notaFiscal;
    /**
     * Product last loaded into the form; add replaces it with the newly built object, so
     * getProduto returns the edited result after the dialog closes.
     */
    private ProdutoList produto;
    /**
     * Commercial unit price that drives the gross total (quantity times this value); it is set
     * from the loaded product and again whenever the unit price field loses focus, not read from
     * the field on every recalculation.
     */
    private BigDecimal precoFloat = BigDecimal.ZERO;
    /**
     * Item id copied from the loaded product and written unchanged into the product built by add,
     * so an edited line keeps its id.
     */
    private String idItemProduto;
    /**
     * Row of the note being edited; -1 for a new item, otherwise the index passed to
     * NfcController.atualizarProduto before the product is inserted again.
     */
    private int row = -1;
    /**
     * Tax regime code from the company table: 0 and 3 take the Simples branches (regimeSimples)
     * and the Simples CST codes, 1 and 2 get the eleven normal CST items in the ICMS combo.
     */
    private int tipoRegimeTributario;
    /**
     * True when the dialog was opened through atualizarProduto; add then updates the existing row
     * before inserting the rebuilt product.
     */
    private boolean alterar;
    /**
     * Guard for valorNotas: false while preencherCamposProduto writes the loaded values, so that
     * partially filled fields do not trigger tax recalculation that would overwrite stored values
     * mid-load.
     */
    private boolean calcular;

    private Stage stage;

    @FXML
    private AnchorPane panelPrincipal;
    @FXML
    private TabPane tabPanelPrincipal;
    @FXML
    private AnchorPane Painel1;
    @FXML
    private AnchorPane Panel2;
    @FXML
    private TabPane tabPanelSecundario;

    @FXML
    private VBox painel1Detalhe;
    @FXML
    private VBox painel1Outros;
    @FXML
    private VBox painel1ValorProduto;
    @FXML
    private VBox painelICMS;
    @FXML
    private VBox painelPis;
    @FXML
    private VBox painelCofins;
    @FXML
    private VBox painelIpi;

    @FXML
    private HBox jPanel6;
    @FXML
    private VBox jPanel7;
    @FXML
    private VBox jPanel17;
    @FXML
    private VBox jPanel23;
    @FXML
    private VBox jPanel25;
    @FXML
    private VBox jPanel26;

    /**
     * ICMS detail panels; mostrarPaineisIcms shows exactly one of these six (with jPanel40)
     * according to the regime and the selected CST index.
     */
    @FXML
    private VBox Painel101;
    @FXML
    private VBox Painel201;
    @FXML
    private VBox Painel500;
    @FXML
    private VBox Painel900;
    @FXML
    private VBox Painel00;
    @FXML
    private VBox jPanel40;
    @FXML
    private VBox jPanel20;
    @FXML
    private VBox jPanel21;

    @FXML
    private TextField txProduto;
    @FXML
    private Label txCaracteristica;
    @FXML
    private Label lblAplicacao;
    @FXML
    private Label txFabricante;
    @FXML
    private Label txImagem;
    @FXML
    private TextField txGrupoTributario;
    @FXML
    private ComboBox<String> txGrupotributario;
    /**
     * Label holding the formatted unit price of the loaded product; montarProduto parses it back
     * with decimal(String), so its text format must stay parseable.
     */
    @FXML
    private Label txPrecoTemporario;
    @FXML
    private TextField txCodigoItem;
    @FXML
    private TextField txUnidadeComercial;
    @FXML
    private TextField txQuantidade;
    @FXML
    private TextField txValorUnitComercial;
    @FXML
    private TextField txCfop;
    @FXML
    private TextField txNCM;
    @FXML
    private TextField txCEST;
    @FXML
    private ComboBox<String> txOrigemMercadoria;
    @FXML
    private TextField txANP;
    @FXML
    private TextField txDescANP;
    @FXML
    private TextField txUniTrib;
    @FXML
    private TextField txQuantTrib;
    @FXML
    private TextField txValorUniTrib;
    @FXML
    private TextField txSeguro;
    @FXML
    private TextField txDesconto;
    @FXML
    private TextField txFrete;
    @FXML
    private TextField txEAN;
    @FXML
    private TextField txOutrasDesp;
    @FXML
    private TextField txValorBaseCalculo;
    @FXML
    private TextField txValorTotalBruto;
    @FXML
    private Button bAdd;

    @FXML
    private ComboBox<String> txCstIcms;
    @FXML
    private Label lblCBenef;
    @FXML
    private TextField txCBenef;
    @FXML
    private TextField txIcms101;
    @FXML
    private TextField txAliqAplicavel;
    @FXML
    private TextField txAliqApliccalCred;
    @FXML
    private ComboBox<String> cbAliqApliCalCredito;
    @FXML
    private ComboBox<String> cbMargemValorAgregado;
    @FXML
    private ComboBox<String> jComboBox1;
    @FXML
    private ComboBox<String> cbModBDICMS00;
    @FXML
    private TextField txMargValorAd;
    @FXML
    private TextField txMargemValorAdicST;
    @FXML
    private TextField txAdicST00;
    @FXML
    private TextField txReducaoBCST;
    @FXML
    private TextField txRedBCICMS;
    @FXML
    private TextField txRedBCICMSST;
    @FXML
    private TextField txRedBCICMSST00;
    @FXML
    private TextField txBCICMSSTAnterior;
    @FXML
    private TextField txICMSSTAnteriormente;
    @FXML
    private ComboBox<String> cbMOdBCICMS00;
    @FXML
    private TextField txReducaoBCICMS00;
    @FXML
    private Label txReducaoBC2;
    @FXML
    private TextField txAliqDoICMS;
    @FXML
    private TextField txAliqICMS00;
    @FXML
    private TextField txAliqICMSst;
    @FXML
    private TextField txAliqIcmsSt;
    @FXML
    private TextField txICMSBC;
    @FXML
    private TextField txICMSAliquota;
    @FXML
    private TextField txICMSValor;
    @FXML
    private TextField txICMSBCST;
    @FXML
    private TextField txICMSAliquotaST;
    @FXML
    private TextField txAliquotaICMSST;
    @FXML
    private TextField txICMSValorST;
    /**
     * When checked at add time, montarProduto fills the destination FCP fields at a fixed 2.00
     * percent of the calculation base; add unchecks it afterwards.
     */
    @FXML
    private CheckBox jCheckBoxFCP;
    /**
     * On the CST 900 panel, grupoOp1 enables the own-ICMS inputs and grupoOp2 the ICMS-ST inputs;
     * both also decide whether valorNotas fills those outputs.
     */
    @FXML
    private CheckBox grupoOp1;
    @FXML
    private CheckBox grupoOp2;

    @FXML
    private ComboBox<String> txCstPis;
    @FXML
    private ComboBox<String> txTipoCalculoPis;
    @FXML
    private TextField txPisPorcentual;
    @FXML
    private TextField txPisReais;
    @FXML
    private TextField txBCPIS;
    @FXML
    private TextField txAliquotaPIS;
    @FXML
    private TextField txVALORPIS;

    @FXML
    private ComboBox<String> txCstCofins;
    @FXML
    private ComboBox<String> txTipoCalculoCofins;
    @FXML
    private TextField txCofinsPorcentual;
    @FXML
    private TextField txCofinsReais;
    @FXML
    private TextField txBCConfis;
    @FXML
    private TextField txAliquotaConfis;
    @FXML
    private TextField txValorConfins;

    @FXML
    private CheckBox cbIPI;
    @FXML
    private ComboBox<String> txCstIpi;
    @FXML
    private ComboBox<String> txTipoCalculoIpi;
    @FXML
    private TextField txIpiPorcentual;
    @FXML
    private TextField txIpiReais;
    @FXML
    private TextField txIPIBC;
    @FXML
    private TextField txIPIAliquota;
    @FXML
    private TextField txIPIVALOR;

    @FXML
    private TextField txIIBC;
    @FXML
    private TextField txIIAliquota;
    @FXML
    private TextField txIIValor;
    @FXML
    private TextField txIIDespAduaneiras;
    @FXML
    private TextField txIIIOF;

    /**
     * Order matters: the regime must be loaded before the combos are filled because the ICMS CST
     * list depends on it, and the event handlers are attached only after the combos get their
     * first selection. calcular is still false here, so the final panel refresh only switches
     * panels and does not compute taxes.
     */
    @FXML
    private void initialize() {
        carregarTipoRegimeTributario();
        preencherCombos();
        zerarCamposVisuais();
        configurarEventos();
        bloquearMenuContextoPadrao();
        carregarPainelICMS(false);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void configurarNotaFiscal(NfcController notaFiscal) {
        this.notaFiscal = notaFiscal;
    }

    /**
     * Opens the dialog for a new item: row is reset to -1 and a null product becomes an empty
     * ProdutoList. After the fields are filled, IPI is unchecked and its CST forced to index 13
     * ("99"), which ativoCstIpi treats as an active CST, enabling the calculation-type choice.
     */
    public void carregarProdutoADD(ProdutoList produto) {
        this.produto = produto == null ? new ProdutoList() : produto;
        this.row = -1;
        this.alterar = false;
        preencherCamposProduto(this.produto);
        if (cbIPI != null) {
            cbIPI.setSelected(false);
        }
        selecionarIndice(txCstIpi, 13);
        ativoCstIpi();
    }

    /**
     * Opens the dialog for an existing note line; unlike carregarProdutoADD it keeps the IPI state
     * and CST stored in the product.
     */
    public void atualizarProduto(ProdutoList produto, int row) {
        this.produto = produto == null ? new ProdutoList() : produto;
        this.row = row;
        this.alterar = true;
        preencherCamposProduto(this.produto);
    }

    public ProdutoList getProduto() {
        return produto;
    }

    public int getRow() {
        return row;
    }

    public boolean isAlterar() {
        return alterar;
    }

    /**
     * Recomputes only the gross total from precoFloat and the typed quantity, truncated to four
     * places; for example 3 times 2.555 gives 7.6650. Tax values are not refreshed here.
     */
    public void focus() {
        BigDecimal quantidade = decimal(txQuantidade);
        textoValor(txValorTotalBruto, precoFloat.multiply(quantidade).setScale(4, RoundingMode.DOWN));
    }

    @FXML
    private void bAddActionPerformed() {
        add();
    }

    public void adicionarAutomaticamente() {
        add();
    }

    /**
     * Fields are cleaned before being read: an invalid EAN is cleared with an alert, the NCM is
     * reduced to eight digits or "00000000", and refreshing the ICMS panel may correct the CST for
     * the CFOP and recompute the displayed taxes. IPI is switched off when its rate is zero or
     * less so preencherIpi stores it as inactive.
     */
    private void add() {
        validarEAN();
        texto(txNCM, ncmNormalizado());
        carregarPainelICMS(false);
        if (cbIPI != null && percentual(txIpiPorcentual).compareTo(BigDecimal.ZERO) <= 0) {
            cbIPI.setSelected(false);
        }
        ProdutoList novoProduto = montarProduto();
        produto = novoProduto;
        if (notaFiscal != null) {
            // When editing, the row is first updated through NfcController and then the rebuilt
            // product is inserted; for a new item only the insert runs.
            if (alterar) {
                notaFiscal.atualizarProduto(row);
            }
            notaFiscal.inserirProduto(novoProduto);
        }
        if (jCheckBoxFCP != null) {
            jCheckBoxFCP.setSelected(false);
        }
        fechar();
    }

    /**
     * Builds a new ProdutoList purely from the current field text, not from the loaded product, so
     * anything without a field (except the item id) is lost on edit. Commercial and taxable unit
     * share the same two-letter unit, both EAN fields take txEAN, the item code is cut to 60
     * characters and the product name is upper-cased.
     */
    private ProdutoList montarProduto() {
        ProdutoList novoProduto = new ProdutoList();
        novoProduto.setIdItem(idItemProduto);
        novoProduto.setCaracteristica(texto(txCaracteristica));
        novoProduto.setAplicacao(texto(lblAplicacao));
        novoProduto.setFabricante(texto(txFabricante));
        String unidade = unidadeComercial();
        novoProduto.setUniComercial(unidade);
        novoProduto.setUniComercTrib(unidade);
        String codItem = texto(txCodigoItem);
        novoProduto.setCodItem(codItem.length() > 60 ? codItem.substring(0, 60) : codItem);
        novoProduto.setQuantTrib(decimal(txQuantTrib));
        novoProduto.setValorTrib(decimal(txValorUniTrib));
        novoProduto.setEan(texto(txEAN));
        novoProduto.setEanTrib(texto(txEAN));
        novoProduto.setPrecoUnitario(decimal(texto(txPrecoTemporario)));
        novoProduto.setQuantidade(decimal(txQuantidade));
        novoProduto.setValorComercial(decimal(txValorUnitComercial));
        novoProduto.setValorTotalBruto(decimal(txValorTotalBruto));
        novoProduto.setSeguro(decimal(txSeguro));
        novoProduto.setDesc(decimal(txDesconto));
        novoProduto.setFrete(decimal(txFrete));
        novoProduto.setOutrasDesp(decimal(txOutrasDesp));
        novoProduto.setNCM(ncmNormalizado());
        novoProduto.setCFOP(texto(txCfop));
        novoProduto.setCEST(texto(txCEST));
        novoProduto.setOrigem(codigoCombo(txOrigemMercadoria));
        novoProduto.setProduto(texto(txProduto).toUpperCase(Locale.ROOT));
        novoProduto.setIIBc(decimal(txIIBC));
        novoProduto.setIIDescAduaneiras(decimal(txIIDespAduaneiras));
        novoProduto.setIIIOF(decimal(txIIIOF));
        // II rate is stored in percentage points at two places, like every other rate saved
        // through percentualParaSalvar.
        novoProduto.setIIPorcentagem(percentualParaSalvar(txIIAliquota));
        novoProduto.setIIValor(decimal(txIIValor));
        preencherIpi(novoProduto);
        preencherPis(novoProduto);
        preencherCofins(novoProduto);
        preencherIcms(novoProduto);
        // preencherIcms already set this from the same field; it is set again after the tax groups
        // so the FCP step below reads the current base.
        novoProduto.setBaseCalculo(decimal(txValorBaseCalculo));
        novoProduto.setcBenefFiscal(texto(txCBenef));
        novoProduto.setcProdANP(texto(txANP));
        novoProduto.setDescANP(texto(txDescANP));
        // FCP value is base times 2.00 divided by 100, rounded up to cents; for example a base of
        // 10.01 gives 0.2002, stored as 0.21, and a base of 150.00 gives 3.00.
        if (jCheckBoxFCP != null && jCheckBoxFCP.isSelected()) {
            novoProduto.setPFCPUFDest(new BigDecimal("2.00"));
            novoProduto.setVBCUFDest(novoProduto.getBaseCalculo());
            novoProduto.setVFCPUFDest(novoProduto.getVBCUFDest().multiply(novoProduto.getPFCPUFDest()).divide(CEM, MathContext.DECIMAL32).setScale(2, RoundingMode.UP));
        }
        return novoProduto;
    }

    /**
     * IPI counts as active only when the checkbox is on and the rate is above zero; otherwise the
     * CST IPI is blanked and base, rate and values are left as the new ProdutoList has them.
     */
    private void preencherIpi(ProdutoList novoProduto) {
        BigDecimal aliquotaIpi = percentualParaSalvar(txIpiPorcentual);
        boolean ipiAtivo = cbIPI != null && cbIPI.isSelected() && aliquotaIpi.compareTo(BigDecimal.ZERO) > 0;
        novoProduto.setIPIAtivo(ipiAtivo);
        if (!ipiAtivo) {
            novoProduto.setCstIpi("");
            return;
        }
        novoProduto.setCstIpi(retornarCstIpi(indiceSelecionado(txCstIpi)));
        novoProduto.setIPIBC(decimal(txIPIBC));
        novoProduto.setIPIPorcentagem(aliquotaIpi);
        novoProduto.setIPIReais(decimal(txIpiReais));
        novoProduto.setIPIValor(decimal(txIPIVALOR));
    }

    private void preencherPis(ProdutoList novoProduto) {
        novoProduto.setCstPis(retornarCstPisCofins(indiceSelecionado(txCstPis)));
        novoProduto.setPisBc(decimal(txBCPIS));
        novoProduto.setPisPorcentagem(percentualParaSalvar(txPisPorcentual));
        novoProduto.setPisReais(decimal(txPisReais));
        novoProduto.setPisValor(decimal(txVALORPIS));
    }

    private void preencherCofins(ProdutoList novoProduto) {
        novoProduto.setCstCofins(retornarCstPisCofins(indiceSelecionado(txCstCofins)));
        novoProduto.setCofinsBC(decimal(txBCConfis));
        novoProduto.setCofinsPorcentagem(percentualParaSalvar(txCofinsPorcentual));
        novoProduto.setCofinsReais(decimal(txCofinsReais));
        novoProduto.setCofinsValor(decimal(txValorConfins));
    }

    /**
     * Each ICMS figure is read from the input that belongs to the panel currently shown, which
     * depends on the regime and the CST index; inputs on hidden panels are ignored. Index
     * positions follow retornarCstIcms, so for example index 7 is CST 900 in Simples and 51
     * otherwise. Every value is written twice, to the V-prefixed field and to its plain twin.
     */
    private void preencherIcms(ProdutoList novoProduto) {
        int indice = indiceSelecionado(txCstIcms);
        boolean simples = regimeSimples();
        BigDecimal aliqICMS = BigDecimal.ZERO;
        // Own ICMS rate: in Simples only CST 900 with the own-ICMS group checked; in the normal
        // regime CSTs 00, 10, 20, 51, 70 and 90.
        if (simples) {
            if (indice == 7 && selecionado(grupoOp1, true)) {
                aliqICMS = percentualParaSalvar(txAliqDoICMS);
            }
        } else if ((indice == 0 || indice == 1 || indice == 2 || indice == 7 || indice == 9 || indice == 10) && selecionado(grupoOp1, true)) {
            aliqICMS = percentualParaSalvar(txAliqICMS00);
        }

        BigDecimal direitoCredito = BigDecimal.ZERO;
        // Simples credit rate comes from a different input per panel: 101/102, 201/202 and 900
        // each have their own field; the normal regime never has a credit rate.
        if (simples) {
            if (indice == 0) {
                direitoCredito = percentualParaSalvar(txIcms101);
            } else if (indice == 2) {
                direitoCredito = percentualParaSalvar(txAliqApliccalCred);
            } else if (indice == 7) {
                direitoCredito = percentualParaSalvar(txAliqAplicavel);
            }
        }

        BigDecimal aliqST = BigDecimal.ZERO;
        if (simples) {
            if (indice == 2 || indice == 3) {
                aliqST = percentualParaSalvar(txAliqIcmsSt);
            } else if (indice == 7 && selecionado(grupoOp2, false)) {
                aliqST = percentualParaSalvar(txAliqICMSst);
            }
        } else if (indice == 1 || indice == 3 || indice == 9 || indice == 10) {
            aliqST = percentualParaSalvar(txAliquotaICMSST);
        }

        // Reductions and MVA stay null when zero (percentualParaSalvarOuNull), so "no reduction"
        // is stored as absent rather than 0.00.
        BigDecimal icmsRedST = null;
        BigDecimal icmsMvaST = null;
        if (simples) {
            if (indice == 2 || indice == 3) {
                icmsRedST = percentualParaSalvarOuNull(txReducaoBCST);
                icmsMvaST = percentualParaSalvarOuNull(txMargemValorAdicST);
            } else if (indice == 7) {
                icmsRedST = percentualParaSalvarOuNull(txRedBCICMSST);
                icmsMvaST = percentualParaSalvarOuNull(txMargValorAd);
            }
        } else if (indice == 1 || indice == 3 || indice == 9 || indice == 10) {
            icmsRedST = percentualParaSalvarOuNull(txRedBCICMSST00);
            icmsMvaST = percentualParaSalvarOuNull(txAdicST00);
        }

        // Base-determination modes are combo indexes; indicePositivo turns "nothing selected" (-1)
        // into 0.
        int modBcST = 0;
        if (simples) {
            if (indice == 2 || indice == 3) {
                modBcST = indicePositivo(jComboBox1);
            } else if (indice == 7) {
                modBcST = indicePositivo(cbAliqApliCalCredito);
            }
        } else if (indice == 1 || indice == 3 || indice == 9 || indice == 10) {
            modBcST = indicePositivo(cbModBDICMS00);
        }

        int modBc = 0;
        if (simples) {
            if (indice == 7) {
                modBc = indicePositivo(cbMargemValorAgregado);
            }
        } else if (indice == 0 || indice == 1 || indice == 2 || indice == 7 || indice == 9 || indice == 10) {
            modBc = indicePositivo(cbMOdBCICMS00);
        }

        BigDecimal icmsRed = null;
        if (simples) {
            if (indice == 7) {
                icmsRed = percentualParaSalvarOuNull(txRedBCICMS);
            }
        } else {
            icmsRed = percentualParaSalvarOuNull(txReducaoBCICMS00);
        }

        novoProduto.setVgrupoICMS(retornarCstIcms(indice));
        novoProduto.setCstIcms(novoProduto.getVgrupoICMS());
        novoProduto.setVbcICMS(decimal(txICMSBC));
        novoProduto.setBcICMS(decimal(txICMSBC));
        novoProduto.setVicmsAliq(aliqICMS);
        // The V-prefixed rate keeps zero while the plain one becomes null when the rate is zero;
        // the ST rate below follows the same rule.
        novoProduto.setIcmsAliq(aliqICMS.compareTo(BigDecimal.ZERO) > 0 ? aliqICMS : null);
        novoProduto.setVICMSValor(decimal(txICMSValor));
        novoProduto.setICMSValor(decimal(txICMSValor));
        novoProduto.setBaseCalculo(decimal(txValorBaseCalculo));
        novoProduto.setVIcmsaliqCreditoSn(direitoCredito);
        novoProduto.setIcmsaliqCreditoSn(direitoCredito);
        // Credit value is base times rate over 100; for example a base of 200.00 and a credit rate
        // of 1.25 give 200 times 0.0125 = 2.50.
        novoProduto.setVicmsCred(novoProduto.getBaseCalculo().multiply(direitoCredito.divide(CEM, MathContext.DECIMAL32)));
        novoProduto.setIcmsCred(novoProduto.getVicmsCred());
        novoProduto.setVbcICMSST(decimal(txICMSBCST));
        novoProduto.setBcICMSST(decimal(txICMSBCST));
        novoProduto.setVicmsmodbcSt(modBcST);
        novoProduto.setIcmsmodbcSt(modBcST);
        novoProduto.setVicmsAliqST(aliqST);
        novoProduto.setIcmsAliqST(aliqST.compareTo(BigDecimal.ZERO) > 0 ? aliqST : null);
        novoProduto.setVICMSValorST(decimal(txICMSValorST));
        novoProduto.setICMSValorST(decimal(txICMSValorST));
        novoProduto.setVIcmsredbcst(icmsRedST);
        novoProduto.setIcmsredbcst(icmsRedST);
        novoProduto.setVIcmsMVAST(icmsMvaST);
        novoProduto.setIcmsMVAST(icmsMvaST);
        novoProduto.setVicmsmodbc(modBc);
        novoProduto.setIcmsmodbc(modBc);
        novoProduto.setVIcmsredbc(icmsRed);
        novoProduto.setIcmsredbc(icmsRed);
    }

    /**
     * Copies a product into the form with calcular off so listeners and valorNotas do not
     * recompute mid-load. Missing values get defaults: unit "UN", CFOP "5102", quantities 1,
     * taxable unit price equal to the commercial price. The quantity field is written before the
     * gross total, because a zero stored total is rebuilt as price times the quantity just
     * written. At the end the base is recalculated, calcular is switched on and the ICMS panel
     * refresh recomputes the displayed taxes.
     */
    private void preencherCamposProduto(ProdutoList produto) {
        calcular = false;
        texto(txProduto, produto.getProduto());
        texto(txCaracteristica, produto.getCaracteristica());
        texto(lblAplicacao, produto.getAplicacao());
        texto(txFabricante, produto.getFabricante());
        texto(txCodigoItem, produto.getCodItem());
        texto(txUnidadeComercial, valorOuPadrao(produto.getUniComercial(), "UN"));
        texto(txUniTrib, valorOuPadrao(produto.getUniComercTrib(), valorOuPadrao(produto.getUniComercial(), "UN")));
        precoFloat = valorDecimal(produto.getValorComercial());
        BigDecimal precoUnitario = valorDecimal(produto.getPrecoUnitario());
        texto(txPrecoTemporario, FormatGeral.formatoDinheiro(precoUnitario));
        textoValor(txValorUnitComercial, precoFloat);
        textoValor(txValorUniTrib, valorDecimal(produto.getValorTrib()).compareTo(BigDecimal.ZERO) == 0 ? precoFloat : produto.getValorTrib());
        textoQuantidade(txQuantidade, valorDecimal(produto.getQuantidade()).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : produto.getQuantidade());
        textoQuantidade(txQuantTrib, valorDecimal(produto.getQuantTrib()).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : produto.getQuantTrib());
        textoValor(txValorTotalBruto, valorDecimal(produto.getValorTotalBruto()).compareTo(BigDecimal.ZERO) == 0 ? precoFloat.multiply(decimal(txQuantidade)).setScale(4, RoundingMode.DOWN) : produto.getValorTotalBruto());
        textoValor(txSeguro, produto.getSeguro());
        textoValor(txDesconto, produto.getDesc());
        textoValor(txFrete, produto.getFrete());
        textoValor(txOutrasDesp, produto.getOutrasDesp());
        texto(txEAN, produto.getEan());
        this.idItemProduto = produto.getIdItem();
        selecionarIndice(txOrigemMercadoria, inteiroSeguro(produto.getOrigem()));
        texto(txNCM, produto.getNCM());
        texto(txCEST, produto.getCEST());
        texto(txCfop, valorOuPadrao(produto.getCFOP(), "5102"));
        preencherCamposTributos(produto);
        texto(txCBenef, produto.getcBenefFiscal());
        texto(txANP, produto.getcProdANP());
        texto(txDescANP, produto.getDescANP());
        if (jCheckBoxFCP != null) {
            jCheckBoxFCP.setSelected(valorDecimal(produto.getPFCPUFDest()).compareTo(BigDecimal.ZERO) > 0);
        }
        recalcularBC();
        calcular = true;
        carregarPainelICMS(false);
    }

    /**
     * In regimes 0 and 3 the stored ICMS CST is first translated to its Simples code, and the
     * translated code is written back into the product passed in. Each stored rate is then written
     * into every panel's field that shows it, so whichever panel appears already holds the value.
     * Rates go through textoPercentual, which expects percentage points.
     */
    private void preencherCamposTributos(ProdutoList produto) {
        int indice;
        if (tipoRegimeTributario == 0 || tipoRegimeTributario == 3) {
            produto.setCstIcms(converterCodigoCstIcms(produto.getCstIcms()));
        }
        indice = retornarIndexIcms(produto.getCstIcms());
        selecionarIndice(txCstIcms, indice);

        textoPercentual(txICMSAliquota, valorDecimal(produto.getIcmsAliq()));
        textoPercentual(txAliqICMS00, valorDecimal(produto.getIcmsAliq()));
        textoPercentual(txAliqDoICMS, valorDecimal(produto.getIcmsAliq()));
        textoValor(txICMSBC, produto.getBcICMS());
        textoValor(txICMSValor, produto.getICMSValor());

        textoPercentual(txICMSAliquotaST, valorDecimal(produto.getIcmsAliqST()));
        textoPercentual(txAliquotaICMSST, valorDecimal(produto.getIcmsAliqST()));
        textoPercentual(txAliqIcmsSt, valorDecimal(produto.getIcmsAliqST()));
        textoPercentual(txAliqICMSst, valorDecimal(produto.getIcmsAliqST()));
        textoValor(txICMSBCST, produto.getBcICMSST());
        textoValor(txICMSValorST, produto.getICMSValorST());

        textoPercentual(txIcms101, valorDecimal(produto.getIcmsaliqCreditoSn()));
        textoPercentual(txAliqAplicavel, valorDecimal(produto.getIcmsaliqCreditoSn()));
        textoPercentual(txAliqApliccalCred, valorDecimal(produto.getIcmsaliqCreditoSn()));
        textoPercentual(txReducaoBCICMS00, valorDecimal(produto.getIcmsredbc()));
        textoPercentual(txRedBCICMS, valorDecimal(produto.getIcmsredbc()));
        textoPercentual(txReducaoBCST, valorDecimal(produto.getIcmsredbcst()));
        textoPercentual(txRedBCICMSST, valorDecimal(produto.getIcmsredbcst()));
        textoPercentual(txRedBCICMSST00, valorDecimal(produto.getIcmsredbcst()));
        textoPercentual(txMargValorAd, valorDecimal(produto.getIcmsMVAST()));
        textoPercentual(txMargemValorAdicST, valorDecimal(produto.getIcmsMVAST()));
        textoPercentual(txAdicST00, valorDecimal(produto.getIcmsMVAST()));
        selecionarIndice(cbMOdBCICMS00, produto.getIcmsmodbc());
        selecionarIndice(cbMargemValorAgregado, produto.getIcmsmodbc());
        selecionarIndice(cbAliqApliCalCredito, produto.getIcmsmodbcSt());
        selecionarIndice(jComboBox1, produto.getIcmsmodbcSt());
        selecionarIndice(cbModBDICMS00, produto.getIcmsmodbcSt());

        textoValor(txIIBC, produto.getIIBc());
        textoPercentual(txIIAliquota, valorDecimal(produto.getIIPorcentagem()));
        textoValor(txIIValor, produto.getIIValor());
        textoValor(txIIDespAduaneiras, produto.getIIDescAduaneiras());
        textoValor(txIIIOF, produto.getIIIOF());

        selecionarIndice(txCstPis, retornarIndexPisCofins(produto.getCstPis()));
        textoValor(txBCPIS, produto.getPisBc());
        textoPercentual(txPisPorcentual, valorDecimal(produto.getPisPorcentagem()));
        textoPercentual(txAliquotaPIS, valorDecimal(produto.getPisPorcentagem()));
        textoValor(txPisReais, produto.getPisReais());
        textoValor(txVALORPIS, produto.getPisValor());
        // Locks or unlocks the PIS inputs for the CST just selected; the COFINS and IPI blocks
        // below do the same for their taxes.
        ativoCstPis();

        selecionarIndice(txCstCofins, retornarIndexPisCofins(produto.getCstCofins()));
        textoValor(txBCConfis, produto.getCofinsBC());
        textoPercentual(txCofinsPorcentual, valorDecimal(produto.getCofinsPorcentagem()));
        textoPercentual(txAliquotaConfis, valorDecimal(produto.getCofinsPorcentagem()));
        textoValor(txCofinsReais, produto.getCofinsReais());
        textoValor(txValorConfins, produto.getCofinsValor());
        ativoCstCofins();

        if (cbIPI != null) {
            cbIPI.setSelected(produto.isIPIAtivo());
        }
        int indiceIpi = retornarIndexIpi(produto.getCstIpi());
        // An unknown or missing CST IPI (-1) falls back to index 13, code "99".
        selecionarIndice(txCstIpi, indiceIpi >= 0 ? indiceIpi : 13);
        textoValor(txIPIBC, produto.getIPIBC());
        textoPercentual(txIpiPorcentual, valorDecimal(produto.getIPIPorcentagem()));
        textoPercentual(txIPIAliquota, valorDecimal(produto.getIPIPorcentagem()));
        textoValor(txIpiReais, produto.getIPIReais());
        textoValor(txIPIVALOR, produto.getIPIValor());
        ativoCstIpi();
    }

    /**
     * CFOP correction runs first because it may change the CST selection read next. For the chosen
     * index, the switch picks the visible panel, which of the ICMS and ICMS-ST outputs valorNotas
     * fills, and whether the cBenef field shows. Simples indexes 1 and 5 leave the cBenef
     * visibility as it was.
     */
    private void carregarPainelICMS(boolean aviso) {
        corrigirCFOP(aviso);
        int indice = indiceSelecionado(txCstIcms);
        if (regimeSimples()) {
            switch (indice) {
                case 0 -> {
                    painel101(true);
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(false);
                }
                case 1, 5 -> {
                    painel101(false);
                    valorNotas(false, false);
                }
                case 2 -> {
                    painel201(true);
                    valorNotas(false, true);
                    setVisibleCBenefFiscal(true);
                }
                case 3 -> {
                    painel201(false);
                    valorNotas(false, true);
                    setVisibleCBenefFiscal(false);
                }
                case 4 -> {
                    painel101(false);
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(true);
                }
                case 6 -> {
                    painel500();
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(true);
                }
                case 7 -> {
                    painel900();
                    // On CST 900 the output groups follow the two checkboxes that painel900 has
                    // just set from the typed rates.
                    valorNotas(selecionado(grupoOp1, true), selecionado(grupoOp2, false));
                    setVisibleCBenefFiscal(true);
                }
                default -> {
                }
            }
        } else {
            switch (indice) {
                case 0 -> {
                    painel00(false, true, false);
                    valorNotas(true, false);
                    setVisibleCBenefFiscal(false);
                }
                case 1 -> {
                    painel00(false, true, true);
                    valorNotas(true, true);
                    setVisibleCBenefFiscal(false);
                }
                case 2 -> {
                    painel00(true, true, false);
                    valorNotas(true, false);
                    setVisibleCBenefFiscal(true);
                }
                case 3 -> {
                    painel00(true, false, true);
                    valorNotas(false, true);
                    setVisibleCBenefFiscal(false);
                }
                case 4, 6 -> {
                    painel40();
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(true);
                }
                case 5 -> {
                    painel40();
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(false);
                }
                case 7 -> {
                    painel00(true, true, false);
                    valorNotas(true, false);
                    setVisibleCBenefFiscal(true);
                }
                // Normal-regime index 8 is CST 60, shown on the same panel as 40/41/50 with no
                // ICMS or ST output.
                case 8 -> {
                    painel40();
                    valorNotas(false, false);
                    setVisibleCBenefFiscal(false);
                }
                case 9, 10 -> {
                    painel00(true, true, true);
                    valorNotas(true, true);
                    setVisibleCBenefFiscal(false);
                }
                default -> {
                }
            }
        }
    }

    private void setVisibleCBenefFiscal(boolean visivel) {
        setVisibleManaged(txCBenef, visivel);
        setVisibleManaged(lblCBenef, visivel);
    }

    /**
     * Keeps CFOP, CEST and ICMS CST consistent. For the ST CFOPs (5405, 5656, 5667, 6403, 6667)
     * the CEST must have seven characters, otherwise it becomes "0000000", and the CST is moved to
     * an ST-compatible index. For the ordinary sale CFOPs the CEST is cleared or padded depending
     * on the CST. Example, Simples: CFOP 5405 with CEST "123" and index 0 (102) ends with CEST
     * "0000000" and index 6 (500).
     */
    private void corrigirCFOP(boolean aviso) {
        aviso = false;
        String cfop = texto(txCfop);
        String cest = texto(txCEST);
        int x = indiceSelecionado(txCstIcms);
        if (regimeSimples()) {
            switch (cfop) {
                case "5405", "5656", "5667", "6403", "6667" -> {
                    if (cest.length() != 7) {
                        texto(txCEST, "0000000");
                    }
                    if (x != 6 && x != 7) {
                        if (aviso) {
                            Alerta.mostrarAlerta(owner(), "Atenção", "Grupo ICMS selecionado não é permitido para o CFOP:" + cfop);
                        }
                        selecionarIndice(txCstIcms, 6);
                    }
                }
                case "5101", "5102", "5103", "5115", "6102", "6101", "6103", "6104" -> {
                    texto(txCEST, "");
                    if (x == 2 || x == 3 || x == 6) {
                        if (aviso) {
                            Alerta.mostrarAlerta(owner(), "Atenção", "Grupo ICMS selecionado não é permitido para o CFOP:" + cfop);
                        }
                        selecionarIndice(txCstIcms, 0);
                    }
                }
                default -> {
                }
            }
        } else {
            switch (cfop) {
                case "5405", "5656", "5667", "6403", "6667" -> {
                    if (cest.length() != 7) {
                        texto(txCEST, "0000000");
                    }
                    // Normal regime with an ST CFOP keeps only indexes 2, 8 and 10 (CST 20, 60,
                    // 90); any other index is moved to 8.
                    if (x == 0 || x == 1 || x == 3 || x == 4 || x == 5 || x == 6 || x == 7 || x == 9) {
                        selecionarIndice(txCstIcms, 8);
                        if (aviso) {
                            Alerta.mostrarAlerta(owner(), "Atenção", "Grupo ICMS selecionado não é permitido para o CFOP:" + cfop);
                        }
                    }
                }
                case "5101", "5102", "5103", "5115", "6102", "6101", "6103", "6104" -> {
                    // Normal regime with an ordinary CFOP keeps a seven-character CEST for the
                    // CSTs with ST or reduction (10, 20, 30, 60, 70, 90) and clears it for the
                    // rest.
                    if (x == 1 || x == 2 || x == 3 || x == 8 || x == 9 || x == 10) {
                        if (cest.length() != 7) {
                            texto(txCEST, "0000000");
                        }
                    } else {
                        texto(txCEST, "");
                    }
                }
                default -> {
                }
            }
        }
    }

    private void painel101(boolean creditoVisivel) {
        mostrarPaineisIcms(Painel101);
        setVisibleManaged(txIcms101, creditoVisivel);
    }

    private void painel201(boolean creditoVisivel) {
        mostrarPaineisIcms(Painel201);
        setVisibleManaged(txAliqApliccalCred, creditoVisivel);
    }

    /**
     * Blank rates are written as zero first so the checkboxes can be derived from them: each group
     * is checked exactly when its rate is above zero. Example: own rate 0 and ST rate 18 leave
     * grupoOp1 off (own inputs disabled) and grupoOp2 on. This runs on every refresh, so a manual
     * checkbox change is overridden the next time the panel is shown.
     */
    private void painel900() {
        mostrarPaineisIcms(Painel900);
        if (txAliqDoICMS != null && texto(txAliqDoICMS).isBlank()) {
            textoPercentual(txAliqDoICMS, BigDecimal.ZERO);
        }
        if (txAliqICMSst != null && texto(txAliqICMSst).isBlank()) {
            textoPercentual(txAliqICMSst, BigDecimal.ZERO);
        }
        if (grupoOp1 != null) {
            grupoOp1.setSelected(decimal(txAliqDoICMS).compareTo(BigDecimal.ZERO) > 0);
        }
        if (grupoOp2 != null) {
            grupoOp2.setSelected(decimal(txAliqICMSst).compareTo(BigDecimal.ZERO) > 0);
        }
        setDisable(cbMargemValorAgregado, !selecionado(grupoOp1, true));
        setDisable(txRedBCICMS, !selecionado(grupoOp1, true));
        setDisable(txAliqDoICMS, !selecionado(grupoOp1, true));
        setDisable(cbAliqApliCalCredito, !selecionado(grupoOp2, false));
        setDisable(txRedBCICMSST, !selecionado(grupoOp2, false));
        setDisable(txMargValorAd, !selecionado(grupoOp2, false));
        setDisable(txAliqICMSst, !selecionado(grupoOp2, false));
    }

    private void painel500() {
        mostrarPaineisIcms(Painel500);
    }

    /**
     * jPanel20 holds the own-ICMS inputs and jPanel21 the ST inputs; the reduction label and field
     * are toggled together.
     */
    private void painel00(boolean reducaoVisivel, boolean icmsVisivel, boolean icmsStVisivel) {
        mostrarPaineisIcms(Painel00);
        setVisibleManaged(jPanel20, icmsVisivel);
        setVisibleManaged(jPanel21, icmsStVisivel);
        setVisibleManaged(txReducaoBC2, reducaoVisivel);
        setVisibleManaged(txReducaoBCICMS00, reducaoVisivel);
        if (icmsVisivel && txAliqICMS00 != null && texto(txAliqICMS00).isBlank()) {
            textoPercentual(txAliqICMS00, BigDecimal.ZERO);
        }
        if (icmsStVisivel && txAliquotaICMSST != null && texto(txAliquotaICMSST).isBlank()) {
            textoPercentual(txAliquotaICMSST, BigDecimal.ZERO);
        }
    }

    private void painel40() {
        mostrarPaineisIcms(jPanel40);
    }

    /**
     * Compares by reference with the panel to show; hidden panels are also made unmanaged so they
     * take no layout space.
     */
    private void mostrarPaineisIcms(javafx.scene.Node painelVisivel) {
        setVisibleManaged(Painel101, Painel101 == painelVisivel);
        setVisibleManaged(Painel201, Painel201 == painelVisivel);
        setVisibleManaged(Painel500, Painel500 == painelVisivel);
        setVisibleManaged(Painel900, Painel900 == painelVisivel);
        setVisibleManaged(Painel00, Painel00 == painelVisivel);
        setVisibleManaged(jPanel40, jPanel40 == painelVisivel);
    }

    /**
     * Does nothing while calcular is false. Rebuilds the calculation base, then sets II and
     * PIS/COFINS bases to the gross total and the IPI base to the calculation base, computing each
     * tax value. ICMS base is the calculation base times (1 minus reduction); the ST base starts
     * from the same calculation base, times (1 plus MVA), times (1 minus ST reduction). The flags
     * blank the ICMS or ST outputs instead of filling them. Any exception is shown in an alert
     * instead of propagating to the event handler.
     */
    private void valorNotas(boolean xICMS, boolean xICMSST) {
        if (!calcular) {
            return;
        }
        try {
            recalcularBC();
            BigDecimal valorProduto = decimal(txValorTotalBruto);
            textoValor(txIIBC, valorProduto);
            calularIIAliquota();

            BigDecimal valorNota = decimal(txValorBaseCalculo);
            textoValor(txIPIBC, valorNota);
            // With IPI unchecked its rate and value fields are blanked, while the base above is
            // still written.
            if (cbIPI != null && cbIPI.isSelected()) {
                calularIPIAliquota();
            } else {
                texto(txIPIAliquota, "");
                texto(txIPIVALOR, "");
            }

            textoValor(txBCPIS, valorProduto);
            calularPISAliquota();
            textoValor(txBCConfis, valorProduto);
            calularCONFISAliquota();

            int indice = indiceSelecionado(txCstIcms);
            boolean simples = regimeSimples();
            BigDecimal bcICMS = valorNota;
            BigDecimal bcICMSST = valorNota;
            BigDecimal redBC = BigDecimal.ZERO;
            if (simples) {
                if (indice == 7) {
                    redBC = percentual(txRedBCICMS);
                }
            } else if (indice == 0 || indice == 1 || indice == 2 || indice == 7 || indice == 9 || indice == 10) {
                redBC = percentual(txReducaoBCICMS00);
            }
            // Example: calculation base 100.00 with a 10 percent reduction gives an ICMS base of
            // 90.00; with an 18 percent rate the ICMS value shown is 16.20.
            if (redBC.compareTo(BigDecimal.ZERO) > 0) {
                bcICMS = bcICMS.multiply(BigDecimal.ONE.subtract(redBC));
            }

            BigDecimal valorAd = BigDecimal.ZERO;
            if (simples) {
                if (indice == 2 || indice == 3) {
                    valorAd = percentual(txMargemValorAdicST);
                } else if (indice == 7) {
                    valorAd = percentual(txMargValorAd);
                }
            } else if (indice == 1 || indice == 3 || indice == 9 || indice == 10) {
                valorAd = percentual(txAdicST00);
            }
            // Example: base 100.00 with 40 percent MVA and no ST reduction gives an ST base of
            // 140.00; at an 18 percent ST rate the ST value shown is 140 times 0.18 = 25.20.
            if (valorAd.compareTo(BigDecimal.ZERO) > 0) {
                bcICMSST = bcICMSST.multiply(BigDecimal.ONE.add(valorAd));
            }

            BigDecimal redBCST = BigDecimal.ZERO;
            if (simples) {
                if (indice == 2 || indice == 3) {
                    redBCST = percentual(txReducaoBCST);
                } else if (indice == 7) {
                    redBCST = percentual(txRedBCICMSST);
                }
            } else if (indice == 1 || indice == 3 || indice == 9 || indice == 10) {
                redBCST = percentual(txRedBCICMSST00);
            }
            if (redBCST.compareTo(BigDecimal.ZERO) > 0) {
                bcICMSST = bcICMSST.multiply(BigDecimal.ONE.subtract(redBCST));
            }

            BigDecimal aliqICMSST = BigDecimal.ZERO;
            if (simples) {
                if (indice == 2 || indice == 3) {
                    aliqICMSST = percentual(txAliqIcmsSt);
                } else if (indice == 7) {
                    aliqICMSST = percentual(txAliqICMSst);
                }
            } else {
                aliqICMSST = percentual(txAliquotaICMSST);
            }

            BigDecimal aliqICMS = BigDecimal.ZERO;
            if (simples) {
                if (indice == 7) {
                    aliqICMS = percentual(txAliqDoICMS);
                }
            } else if (indice == 0 || indice == 1 || indice == 2 || indice == 7 || indice == 9 || indice == 10) {
                aliqICMS = percentual(txAliqICMS00);
            }

            // Rates are multiplied back to percentage points because textoPercentualOuVazio
            // divides by 100 before formatting; a null argument blanks the field.
            textoValorOuVazio(txICMSBCST, xICMSST ? bcICMSST : null);
            textoPercentualOuVazio(txICMSAliquotaST, xICMSST ? aliqICMSST.multiply(CEM) : null);
            textoValorOuVazio(txICMSValorST, xICMSST ? bcICMSST.multiply(aliqICMSST) : null);
            textoValorOuVazio(txICMSBC, xICMS ? bcICMS : null);
            textoPercentualOuVazio(txICMSAliquota, xICMS ? aliqICMS.multiply(CEM) : null);
            textoValorOuVazio(txICMSValor, xICMS ? bcICMS.multiply(aliqICMS) : null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Atenção", e.getMessage());
        }
    }

    /**
     * Calculation base is gross total plus freight plus insurance minus discount; other expenses
     * are not included. Example: 100.00 + 10.00 + 0 − 5.00 = 105.00.
     */
    private void recalcularBC() {
        BigDecimal valorProduto = decimal(txValorTotalBruto);
        BigDecimal valorNota = valorProduto.add(decimal(txFrete)).add(decimal(txSeguro)).subtract(decimal(txDesconto));
        textoValor(txValorBaseCalculo, valorNota);
    }

    private void calularIIAliquota() {
        BigDecimal aliquota = percentual(txIIAliquota);
        // Rewrites the rate in normalised form: typing "5" or "5,00%" both end up shown as the same
        // rate.
        textoPercentual(txIIAliquota, aliquota.multiply(CEM));
        // Value is base times the fraction: a base of 200.00 at "5" gives 0.05 and a value of
        // 10.00. The IPI, PIS and COFINS methods below work the same way with their own fields.
        textoValor(txIIValor, decimal(txIIBC).multiply(aliquota));
    }

    private void calularIPIAliquota() {
        BigDecimal aliquota = percentual(txIpiPorcentual);
        textoPercentual(txIPIAliquota, aliquota.multiply(CEM));
        textoValor(txIPIVALOR, decimal(txIPIBC).multiply(aliquota));
    }

    private void calularPISAliquota() {
        BigDecimal aliquota = percentual(txPisPorcentual);
        textoPercentual(txAliquotaPIS, aliquota.multiply(CEM));
        textoValor(txVALORPIS, decimal(txBCPIS).multiply(aliquota));
    }

    private void calularCONFISAliquota() {
        BigDecimal aliquota = percentual(txCofinsPorcentual);
        textoPercentual(txAliquotaConfis, aliquota.multiply(CEM));
        textoValor(txValorConfins, decimal(txBCConfis).multiply(aliquota));
    }

    /**
     * Indexes follow the PIS code list: 0 and 1 (CST 01, 02) force percentage mode and clear the
     * reais field, 2 (CST 03) forces amount-per-unit mode, 3 to 8 (CST 04 to 09) zero the rate and
     * value and lock both modes, and later CSTs leave the mode free. With no selection (-1)
     * nothing changes.
     */
    private void ativoCstPis() {
        int indice = indiceSelecionado(txCstPis);
        if (indice == 0 || indice == 1) {
            selecionarIndice(txTipoCalculoPis, 0);
            setDisable(txTipoCalculoPis, true);
            setDisable(txPisReais, true);
            setDisable(txPisPorcentual, false);
            texto(txPisReais, "");
        } else if (indice == 2) {
            selecionarIndice(txTipoCalculoPis, 1);
            setDisable(txTipoCalculoPis, true);
            setDisable(txPisPorcentual, true);
            setDisable(txPisReais, false);
            texto(txPisPorcentual, "");
        } else if (indice >= 3 && indice <= 8) {
            calcularPISZERO();
            tipoCalculoPIS(false);
        } else if (indice > 8) {
            tipoCalculoPIS(true);
        }
    }

    private void ativoCstCofins() {
        int indice = indiceSelecionado(txCstCofins);
        if (indice == 0 || indice == 1) {
            selecionarIndice(txTipoCalculoCofins, 0);
            setDisable(txTipoCalculoCofins, true);
            setDisable(txCofinsReais, true);
            setDisable(txCofinsPorcentual, false);
            texto(txCofinsReais, "");
        } else if (indice == 2) {
            selecionarIndice(txTipoCalculoCofins, 1);
            setDisable(txTipoCalculoCofins, true);
            setDisable(txCofinsPorcentual, true);
            setDisable(txCofinsReais, false);
            texto(txCofinsPorcentual, "");
        } else if (indice >= 3 && indice <= 8) {
            calcularConfisZERO();
            tipoCalculoCofins(false);
        } else if (indice > 8) {
            tipoCalculoCofins(true);
        }
    }

    private void ativoCstIpi() {
        int indice = indiceSelecionado(txCstIpi);
        // Indexes 0, 6, 7 and 13 are IPI CST 00, 49, 50 and 99; only these allow a rate, every
        // other CST disables and clears both IPI inputs.
        boolean ativo = indice == 0 || indice == 6 || indice == 7 || indice == 13;
        if (ativo) {
            tipoCalculoIPI(true);
        } else {
            setDisable(txTipoCalculoIpi, true);
            setDisable(txIpiPorcentual, true);
            setDisable(txIpiReais, true);
            texto(txIpiPorcentual, "");
            texto(txIpiReais, "");
        }
    }

    /**
     * With ativo false both inputs and the type combo are locked and nothing is cleared; with
     * ativo true only the input matching the selected type (index 0 is percentage) stays enabled
     * and the other one is emptied.
     */
    private void tipoCalculoPIS(boolean ativo) {
        setDisable(txTipoCalculoPis, !ativo);
        boolean percentual = indiceSelecionado(txTipoCalculoPis) == 0;
        setDisable(txPisPorcentual, !ativo || !percentual);
        setDisable(txPisReais, !ativo || percentual);
        if (ativo && percentual) {
            texto(txPisReais, "");
        } else if (ativo) {
            texto(txPisPorcentual, "");
        }
    }

    private void tipoCalculoCofins(boolean ativo) {
        setDisable(txTipoCalculoCofins, !ativo);
        boolean percentual = indiceSelecionado(txTipoCalculoCofins) == 0;
        setDisable(txCofinsPorcentual, !ativo || !percentual);
        setDisable(txCofinsReais, !ativo || percentual);
        if (ativo && percentual) {
            texto(txCofinsReais, "");
        } else if (ativo) {
            texto(txCofinsPorcentual, "");
        }
    }

    private void tipoCalculoIPI(boolean ativo) {
        setDisable(txTipoCalculoIpi, !ativo);
        boolean percentual = indiceSelecionado(txTipoCalculoIpi) == 0;
        setDisable(txIpiPorcentual, !ativo || !percentual);
        setDisable(txIpiReais, !ativo || percentual);
        if (ativo && percentual) {
            texto(txIpiReais, "");
        } else if (ativo) {
            texto(txIpiPorcentual, "");
        }
    }

    private void calcularConfisZERO() {
        textoPercentual(txCofinsPorcentual, BigDecimal.ZERO);
        textoPercentual(txAliquotaConfis, BigDecimal.ZERO);
        textoValor(txValorConfins, BigDecimal.ZERO);
    }

    private void calcularPISZERO() {
        textoPercentual(txPisPorcentual, BigDecimal.ZERO);
        textoPercentual(txAliquotaPIS, BigDecimal.ZERO);
        textoValor(txVALORPIS, BigDecimal.ZERO);
    }

    /**
     * Maps both normal and Simples codes onto the shared combo index, so "20" and "201" both give
     * 2. Null and codes not listed give 0.
     */
    public static int retornarIndexIcms(String cst) {
        if (cst == null) {
            return 0;
        }
        return switch (cst) {
            case "00", "102" -> 0;
            case "10", "103" -> 1;
            case "20", "201" -> 2;
            case "30", "203" -> 3;
            case "40", "300" -> 4;
            case "41", "400" -> 5;
            case "50", "500" -> 6;
            case "51", "900" -> 7;
            case "60" -> 8;
            case "70" -> 9;
            case "90" -> 10;
            default -> 0;
        };
    }

    /**
     * Returns the position of the code in the same order as the PIS and COFINS combo items, for
     * example "49" gives 9 and "99" gives 32; null and unknown codes give 0, which is code "01".
     */
    public int retornarIndexPisCofins(String piscofins) {
        if (piscofins == null) {
            return 0;
        }
        String[] codigos = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"};
        for (int i = 0; i < codigos.length; i++) {
            if (codigos[i].equals(piscofins)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns -1 for null or unknown codes, unlike the PIS/COFINS lookup, so the caller can choose
     * its own default.
     */
    public int retornarIndexIpi(String grupoIpi) {
        if (grupoIpi == null) {
            return -1;
        }
        return switch (grupoIpi) {
            case "00" -> 0;
            case "01" -> 1;
            case "02" -> 2;
            case "03" -> 3;
            case "04" -> 4;
            case "05" -> 5;
            case "49" -> 6;
            case "50" -> 7;
            case "51" -> 8;
            case "52" -> 9;
            case "53" -> 10;
            case "54" -> 11;
            case "55" -> 12;
            case "99" -> 13;
            default -> -1;
        };
    }

    /**
     * Inverse of retornarIndexPisCofins; any index outside the 33 codes, including -1 for no
     * selection, yields "01".
     */
    public String retornarCstPisCofins(int indexSelected) {
        String[] codigos = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"};
        return indexSelected >= 0 && indexSelected < codigos.length ? codigos[indexSelected] : "01";
    }

    /**
     * Inverse of retornarIndexIpi over the 14 IPI codes; out-of-range indexes yield "99".
     */
    public String retornarCstIpi(int indexSelected) {
        String[] codigos = {"00", "01", "02", "03", "04", "05", "49", "50", "51", "52", "53", "54", "55", "99"};
        return indexSelected >= 0 && indexSelected < codigos.length ? codigos[indexSelected] : "99";
    }

    /**
     * Uses the same regime test as regimeSimples, so the code returned matches the list shown in
     * the combo.
     */
    public String retornarCstIcms(int x) {
        return retornarCstIcms(x, tipoRegimeTributario == 0 || tipoRegimeTributario == 3);
    }

    /**
     * Indexes 8 to 10 only exist in the normal list, so they return the normal code in both
     * regimes; unknown indexes fall back to index 0's code.
     */
    public static String retornarCstIcms(int x, boolean simples) {
        return switch (x) {
            case 0 -> simples ? "102" : "00";
            case 1 -> simples ? "103" : "10";
            case 2 -> simples ? "201" : "20";
            case 3 -> simples ? "203" : "30";
            case 4 -> simples ? "300" : "40";
            case 5 -> simples ? "400" : "41";
            case 6 -> simples ? "500" : "50";
            case 7 -> simples ? "900" : "51";
            case 8 -> "60";
            case 9 -> "70";
            case 10 -> "90";
            default -> simples ? "102" : "00";
        };
    }

    /**
     * Translates a normal-regime ICMS CST into the Simples code used for the combo, for example
     * "41" becomes "300" (index 4); codes already in Simples form or unknown pass through
     * unchanged and null becomes an empty string.
     */
    private String converterCodigoCstIcms(String grupoICMS) {
        if (grupoICMS == null) {
            return "";
        }
        return switch (grupoICMS) {
            case "00", "90" -> "101";
            case "10", "30", "70" -> "201";
            case "20" -> "102";
            case "40" -> "103";
            case "41" -> "300";
            case "50" -> "400";
            case "51" -> "900";
            case "60" -> "500";
            default -> grupoICMS;
        };
    }

    /**
     * Every combo starts on its first item through preencherCombo; afterwards CST IPI is moved to
     * index 13 ("99") and the own-ICMS group is checked.
     */
    private void preencherCombos() {
        preencherCombo(txOrigemMercadoria, "0", "1", "2", "3", "4", "5", "6", "7", "8");
        preencherCombo(txGrupotributario, "ICMS", "PIS", "COFINS", "IPI");
        preencherCombo(txTipoCalculoPis, "Percentual", "em reais");
        preencherCombo(txTipoCalculoCofins, "Percentual", "em reais");
        preencherCombo(txTipoCalculoIpi, "Percentual", "em reais");
        carregarComboBoxICMS();
        preencherCombo(txCstPis, pisCstItens());
        preencherCombo(txCstCofins, cofinsCstItens());
        preencherCombo(txCstIpi,
                "IPI 00 - Entrada com recuperação de crédito",
                "IPI 01 - Entrada tributada com alíquota zero",
                "IPI 02 - Entrada isenta",
                "IPI 03 - Entrada não-tributada",
                "IPI 04 - Entrada imune",
                "IPI 05 - Entrada com suspensão",
                "IPI 49 - Outras entradas",
                "IPI 50 - Saída tributada",
                "IPI 51 - Saída tributada com alíquota zero",
                "IPI 52 - Saída isenta",
                "IPI 53 - Saída não-tributada",
                "IPI 54 - Saída imune",
                "IPI 55 - Saída com suspensão",
                "IPI 99 - Outra saída");
        preencherCombo(cbAliqApliCalCredito, "Preço tabelado ou Máximo sugerido", "Lista Negativa (valor)", "Lista Positiva (valor)", "Lista Neutra (valor)", "Margem valor agregado (%)", "Pauta (Valor)");
        preencherCombo(cbMOdBCICMS00, "Margem Valor Agregado", "Pauta (Valor)", "Preço tabelado Máx. (Valor)", "Valor da Operação");
        preencherCombo(cbMargemValorAgregado, "Margem valor agregado", "Pauta(Valor)", "Preço tabelado Máx. (valor)", "Valor da Operação");
        preencherCombo(jComboBox1, "Preço tabelado ou Máximo Sugerido", "Lista Negativa (valor)", "Lista Positiva (valor)", "Lista Neutra (valor)", "Margem Valor Agregado (%)", "Pauta (valor)");
        preencherCombo(cbModBDICMS00, "Preço tab. ou máximo sugerido", "Lista Negativa (valor)", "Lista Positiva", "Lista Neutra", "Margem valor agregado(%)", "Pauta");
        selecionarIndice(txCstIpi, 13);
        if (grupoOp1 != null) {
            grupoOp1.setSelected(true);
        }
    }

    /**
     * Clears some Simples ICMS inputs, which zerarCamposVisuais later fills with zero. Item order
     * must match retornarCstIcms and retornarIndexIcms, because only the selected index is stored.
     */
    private void carregarComboBoxICMS() {
        texto(txIcms101, "");
        texto(txAliqApliccalCred, "");
        texto(txReducaoBCST, "");
        texto(txAliqIcmsSt, "");
        texto(txBCICMSSTAnterior, "");
        texto(txICMSSTAnteriormente, "");

        if (tipoRegimeTributario == 1 || tipoRegimeTributario == 2) {
            preencherCombo(txCstIcms,
                    "00-Tributada integralmente",
                    "10-Tributada com cobrança do ICMS por ST",
                    "20-Com redução da base de cálculo",
                    "30-Isenta ou nao tributada e com cobrança do ICMS por ST",
                    "40-Isenta",
                    "41-Não Tributada",
                    "50-Suspensão",
                    "51-Diferimento",
                    "60-Cobrado anteriormente por ST",
                    "70-Com redução da base de calculo e cobrado do ICMS por ST",
                    "90-Outras");
        } else {
            preencherCombo(txCstIcms,
                    "101/102-Tributada com ou sem permissão de crédito",
                    "103-Isenção do ICMS para faixa de receita bruta",
                    "201/202-Tributada com ou sem premissão de crédito e com cobrança do ICMS por ST",
                    "203-Isenção do ICMS para faixa de receita bruta e com cobrança do ICMS por ST",
                    "300-Imune",
                    "400-Não Tributada",
                    "500-ICMS cobrado anteriormente por ST ou por antecipação",
                    "900-Outros");
        }
    }

    private String[] pisCstItens() {
        return new String[]{
            "PIS 01 - Operação tributável - Base de cálculo = valor da Operação Alíquota normal (cumulado/não cumulado)",
            "PIS 02 - Operação Tributável - Base de cálculo = valor da Operação (Alíquota Diferenciada)",
            "PIS 03 - Operação Tributável - Base de cálculo = Quantidade vendida X Alíquota por unidade de produto",
            "PIS 04 - Operação Tributavel - Tributação monofásica - (Alíquota Zero)",
            "PIS 05 - Operação Tributável (ST)",
            "PIS 06 - Operação Tributável - Alíquota Zero",
            "PIS 07 - Operação Isenta da Contribuição",
            "PIS 08 - Operação sem Incidência da Contribuição",
            "PIS 09 - Operação com Suspensão da contribuição",
            "PIS 49 - Outras Operações de saida",
            "PIS 50 - Operação com Direito a crédito - vinculada exc. a Receita  tributada no mercado interno",
            "PIS 51 - Operação com direito a crédito - vinculada exc. a Receita Não tributada no mercado interno",
            "PIS 52 - Operação com direito a crédito - Vinculada exc. a receita de exportação",
            "PIS 53 - Operação com direito a crédito - Vinculada a receita tributada e não-tributada no mercado interno",
            "PIS 54 - Operação com direito a crédito - vinculada a receita tributada no mercado interno e de exportação",
            "PIS 55 - Operação com direito a crédito - vinculada a receita não tributada no mercado interno e de exportação",
            "PIS 56 - Operação com direito a crédito -  vinculada a receita tributada e não tributada no mercado interno e de exportaçao",
            "PIS 60 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita tributada no mercado interno",
            "PIS 61 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita não tributada no mercado interno",
            "PIS 62 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita de exportação",
            "PIS 63 - Creédito Presumido - Operaçao de aquisiçao vinculada a receita tributada e nçao tributada no mercado interno",
            "PIS 64 - Crédito Presumido - Operação de aquisiçao vinculada a Receita Tributadas no mercado interno e de exportaçao",
            "PIS 65 - Crédito Presumido - Operação de Aquisiçao vinculada a Receita não tributada no mercado interno e de exportação",
            "PIS 66 - Crédito Presumido - Operação de aquisiçao vinculada a receita tributada e não tributada no mercado interno e de exportação",
            "PIS 67 - Crédito Presumido - Outras Operações",
            "PIS 70 - Operação de aquisição sem direito a crédito",
            "PIS 71 - Operação de aquisição com isençao",
            "PIS 72- Operação de aquisição com suspensão",
            "PIS 73 - Operação de Aquisição a allíquota zero",
            "PIS 74 - Operação de aquisição sem incidência da contribuição",
            "PIS 75 - Operação de aquisição por substituição tributária",
            "PIS 98 - Outras Operações de entrada",
            "PIS 99 - Outras Operações"
        };
    }

    /**
     * Replaces the first three characters, "PIS", with "COFINS", so "PIS 01 - ..." becomes "COFINS
     * 01 - ..."; both lists keep the same order and length, which the shared index mapping relies
     * on.
     */
    private String[] cofinsCstItens() {
        String[] pis = pisCstItens();
        String[] cofins = new String[pis.length];
        for (int i = 0; i < pis.length; i++) {
            cofins[i] = "COFINS" + pis[i].substring(3);
        }
        return cofins;
    }

    /**
     * Starting values for a blank form: quantities 1, unit "UN", CFOP "5102", money fields 0 and
     * rate fields 0 percent.
     */
    private void zerarCamposVisuais() {
        textoQuantidade(txQuantidade, BigDecimal.ONE);
        textoQuantidade(txQuantTrib, BigDecimal.ONE);
        texto(txUnidadeComercial, "UN");
        texto(txUniTrib, "UN");
        texto(txCfop, "5102");
        textoValor(txValorUnitComercial, BigDecimal.ZERO);
        textoValor(txValorUniTrib, BigDecimal.ZERO);
        textoValor(txSeguro, BigDecimal.ZERO);
        textoValor(txDesconto, BigDecimal.ZERO);
        textoValor(txFrete, BigDecimal.ZERO);
        textoValor(txOutrasDesp, BigDecimal.ZERO);
        textoValor(txValorBaseCalculo, BigDecimal.ZERO);
        textoValor(txValorTotalBruto, BigDecimal.ZERO);
        textoValor(txICMSBC, BigDecimal.ZERO);
        textoPercentual(txICMSAliquota, BigDecimal.ZERO);
        textoValor(txICMSValor, BigDecimal.ZERO);
        textoValor(txICMSBCST, BigDecimal.ZERO);
        textoPercentual(txICMSAliquotaST, BigDecimal.ZERO);
        textoValor(txICMSValorST, BigDecimal.ZERO);
        textoPercentual(txIcms101, BigDecimal.ZERO);
        textoPercentual(txAliqAplicavel, BigDecimal.ZERO);
        textoPercentual(txAliqApliccalCred, BigDecimal.ZERO);
        textoPercentual(txAliqDoICMS, BigDecimal.ZERO);
        textoPercentual(txAliqICMS00, BigDecimal.ZERO);
        textoPercentual(txAliqICMSst, BigDecimal.ZERO);
        textoPercentual(txAliqIcmsSt, BigDecimal.ZERO);
        textoPercentual(txReducaoBCST, BigDecimal.ZERO);
        textoPercentual(txReducaoBCICMS00, BigDecimal.ZERO);
        textoPercentual(txRedBCICMS, BigDecimal.ZERO);
        textoPercentual(txRedBCICMSST, BigDecimal.ZERO);
        textoPercentual(txRedBCICMSST00, BigDecimal.ZERO);
        textoPercentual(txMargValorAd, BigDecimal.ZERO);
        textoPercentual(txMargemValorAdicST, BigDecimal.ZERO);
        textoPercentual(txAdicST00, BigDecimal.ZERO);
        textoValor(txBCPIS, BigDecimal.ZERO);
        textoPercentual(txPisPorcentual, BigDecimal.ZERO);
        textoPercentual(txAliquotaPIS, BigDecimal.ZERO);
        textoValor(txVALORPIS, BigDecimal.ZERO);
        textoValor(txBCConfis, BigDecimal.ZERO);
        textoPercentual(txCofinsPorcentual, BigDecimal.ZERO);
        textoPercentual(txAliquotaConfis, BigDecimal.ZERO);
        textoValor(txValorConfins, BigDecimal.ZERO);
        textoValor(txIPIBC, BigDecimal.ZERO);
        textoPercentual(txIpiPorcentual, BigDecimal.ZERO);
        textoPercentual(txIPIAliquota, BigDecimal.ZERO);
        textoValor(txIPIVALOR, BigDecimal.ZERO);
        textoValor(txIIBC, BigDecimal.ZERO);
        textoPercentual(txIIAliquota, BigDecimal.ZERO);
        textoValor(txIIValor, BigDecimal.ZERO);
        textoValor(txIIDespAduaneiras, BigDecimal.ZERO);
        textoValor(txIIIOF, BigDecimal.ZERO);
    }

    /**
     * Wires keyboard and focus behaviour: Enter moves on between fields, leaving a numeric field
     * normalizes it and recomputes totals and taxes, and CST combos relock their inputs before
     * recomputing. NCM is normalized to eight digits on blur (for example "8471.30.12" becomes
     * "84713012", "1234" becomes "00000000") and the EAN is checked on blur. The taxable unit
     * price is left read-only because it is derived from the commercial price or the total.
     */
    private void configurarEventos() {
        if (bAdd != null) {
            bAdd.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    add();
                }
            });
        }
        configurarEnter(txProduto);
        configurarEnter(txCodigoItem);
        configurarEnter(txUnidadeComercial);
        configurarEnter(txQuantidade);
        configurarEnter(txValorUnitComercial);
        configurarEnter(txCfop);
        configurarEnter(txNCM);
        configurarEnter(txCEST);
        configurarEnter(txEAN);
        configurarEnter(txUniTrib);
        configurarEnter(txQuantTrib);
        configurarEnter(txValorUniTrib);

        configurarEnter(txAliqAplicavel);
        configurarEnter(txAliqApliccalCred);
        configurarEnter(txIcms101);
        configurarEnter(txReducaoBCST);
        configurarEnter(txMargemValorAdicST);
        configurarEnter(txAliqIcmsSt);
        configurarEnter(txAliqDoICMS);
        configurarEnter(txAliqICMS00);
        configurarEnter(txAliqICMSst);
        configurarEnter(txAliquotaICMSST);

        configurarRecalculo(txQuantidade);
        configurarRecalculo(txValorUnitComercial);
        configurarRecalculo(txQuantTrib);
        configurarRecalculo(txValorUniTrib);
        configurarRecalculo(txSeguro);
        configurarRecalculo(txDesconto);
        configurarRecalculo(txFrete);
        configurarRecalculo(txOutrasDesp);
        configurarRecalculo(txPisPorcentual);
        configurarRecalculo(txCofinsPorcentual);
        configurarRecalculo(txIpiPorcentual);
        configurarRecalculo(txIpiReais);
        configurarRecalculo(txIIAliquota);
        configurarRecalculo(txIIValor);
        configurarRecalculo(txIIDespAduaneiras);
        configurarRecalculo(txIIIOF);
        configurarRecalculo(txAliqDoICMS);
        configurarRecalculo(txAliqICMS00);
        configurarRecalculo(txAliqICMSst);
        configurarRecalculo(txAliqIcmsSt);
        configurarRecalculo(txAliquotaICMSST);
        configurarRecalculo(txIcms101);
        configurarRecalculo(txAliqApliccalCred);
        configurarRecalculo(txAliqAplicavel);
        configurarRecalculo(txReducaoBCICMS00);
        configurarRecalculo(txReducaoBCST);
        configurarRecalculo(txRedBCICMS);
        configurarRecalculo(txRedBCICMSST);
        configurarRecalculo(txRedBCICMSST00);
        configurarRecalculo(txMargValorAd);
        configurarRecalculo(txMargemValorAdicST);
        configurarRecalculo(txAdicST00);

        if (txCstIcms != null) {
            txCstIcms.setOnAction(e -> carregarPainelICMS(false));
        }
        if (txCstPis != null) {
            txCstPis.setOnAction(e -> {
                ativoCstPis();
                valorNotas(true, true);
            });
        }
        if (txCstCofins != null) {
            txCstCofins.setOnAction(e -> {
                ativoCstCofins();
                valorNotas(true, true);
            });
        }
        if (txCstIpi != null) {
            txCstIpi.setOnAction(e -> {
                ativoCstIpi();
                carregarPainelICMS(true);
            });
        }
        if (txTipoCalculoPis != null) {
            txTipoCalculoPis.setOnAction(e -> tipoCalculoPIS(true));
        }
        if (txTipoCalculoCofins != null) {
            txTipoCalculoCofins.setOnAction(e -> tipoCalculoCofins(true));
        }
        if (txTipoCalculoIpi != null) {
            txTipoCalculoIpi.setOnAction(e -> tipoCalculoIPI(true));
        }
        if (grupoOp1 != null) {
            grupoOp1.setOnAction(e -> {
                setDisable(cbMargemValorAgregado, !grupoOp1.isSelected());
                setDisable(txRedBCICMS, !grupoOp1.isSelected());
                setDisable(txAliqDoICMS, !grupoOp1.isSelected());
                valorNotas(grupoOp1.isSelected(), selecionado(grupoOp2, false));
            });
        }
        if (grupoOp2 != null) {
            grupoOp2.setOnAction(e -> {
                setDisable(cbAliqApliCalCredito, !grupoOp2.isSelected());
                setDisable(txRedBCICMSST, !grupoOp2.isSelected());
                setDisable(txMargValorAd, !grupoOp2.isSelected());
                setDisable(txAliqICMSst, !grupoOp2.isSelected());
                valorNotas(selecionado(grupoOp1, true), grupoOp2.isSelected());
            });
        }
        if (jComboBox1 != null) {
            jComboBox1.setOnAction(e -> carregarPainelICMS(false));
        }
        if (cbIPI != null) {
            cbIPI.setOnAction(e -> valorNotas(true, true));
        }
        if (txNCM != null) {
            txNCM.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado) {
                    texto(txNCM, ncmNormalizado());
                }
            });
        }
        if (txCEST != null) {
            txCEST.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado && texto(txCEST).isBlank()) {
                    texto(txCEST, "");
                }
            });
        }
        if (txEAN != null) {
            txEAN.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado) {
                    validarEAN();
                }
            });
        }
        setDisable(txValorUniTrib, true);
    }

    /**
     * The event filter consumes context-menu requests on the root pane, so no context menu appears
     * anywhere inside it.
     */
    private void bloquearMenuContextoPadrao() {
        if (panelPrincipal != null) {
            panelPrincipal.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, evento -> evento.consume());
        }
    }

    /**
     * On focus loss the field is normalized first (price, quantities, non-negative values) and
     * then totals and taxes are recomputed. Editing the II value back-solves the rate: value 10.00
     * on base 200.00 gives 0.05, shown as 5 percent. Pressing Enter recomputes and then moves
     * focus away.
     */
    private void configurarRecalculo(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                if (campo == txValorUnitComercial) {
                    normalizarValorUnitario();
                    normalizarQuantidade();
                } else if (campo == txQuantidade) {
                    normalizarQuantidade();
                } else if (campo == txQuantTrib) {
                    normalizarQuantidadeTributavel();
                } else if (campo == txValorUniTrib) {
                    normalizarNaoNegativo(txValorUniTrib);
                } else if (campo == txIIValor) {
                    normalizarNaoNegativo(txIIValor);
                    BigDecimal base = decimal(txIIBC);
                    if (base.compareTo(BigDecimal.ZERO) > 0) {
                        textoPercentual(txIIAliquota, decimal(txIIValor).divide(base, MathContext.DECIMAL32).multiply(CEM));
                    }
                } else {
                    normalizarNaoNegativo(campo);
                }
                recalcularProdutoETributos();
            }
        });
        campo.setOnAction(e -> {
            recalcularProdutoETributos();
            transferirFoco(campo);
        });
    }

    /**
     * Quantities at or below 0.001 are reset to 1 before the gross total is rebuilt as quantity
     * times precoFloat truncated to four places. Both ICMS and ICMS-ST outputs are then filled,
     * whatever the CST.
     */
    private void recalcularProdutoETributos() {
        BigDecimal quantidade = decimal(txQuantidade);
        if (quantidade.compareTo(new BigDecimal("0.001")) <= 0) {
            quantidade = BigDecimal.ONE;
            textoQuantidade(txQuantidade, quantidade);
        }
        BigDecimal total = quantidade.multiply(precoFloat).setScale(4, RoundingMode.DOWN);
        textoValor(txValorTotalBruto, total);
        valorNotas(true, true);
    }

    /**
     * Selecting all text on focus lets a typed value replace the old one; Enter moves focus to the
     * parent container.
     */
    private void configurarEnter(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                campo.selectAll();
            }
        });
        campo.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                transferirFoco(campo);
            }
        });
    }

    /**
     * Moving focus to the parent takes it off the field, which in turn fires the field's
     * focus-lost listeners.
     */
    private void transferirFoco(TextField campo) {
        if (campo != null && campo.getParent() != null) {
            campo.getParent().requestFocus();
        }
    }

    /**
     * Prices below 0.01 fall back to the previous price when there is one, else to 0.01; for
     * example typing "0" after 12.50 restores 12.50. The accepted price is also copied to the
     * taxable unit price.
     */
    private void normalizarValorUnitario() {
        BigDecimal valor;
        valor = decimal(txValorUnitComercial);
        if (valor.compareTo(new BigDecimal("0.01")) < 0) {
            valor = precoFloat.compareTo(BigDecimal.ZERO)>0?precoFloat:new BigDecimal("0.01");
        }
        precoFloat = valor;
        textoValor(txValorUnitComercial, precoFloat);
        textoValor(txValorUniTrib, precoFloat);
    }

    /**
     * Quantities at or below 0.001 become 1, and the commercial quantity is mirrored into the
     * taxable quantity.
     */
    private void normalizarQuantidade() {
        BigDecimal quantidade = decimal(txQuantidade);
        if (quantidade.compareTo(new BigDecimal("0.001")) <= 0) {
            quantidade = BigDecimal.ONE;
        }
        textoQuantidade(txQuantidade, quantidade);
        textoQuantidade(txQuantTrib, quantidade);
    }

    /**
     * Taxable unit price is recomputed as gross total divided by taxable quantity, for example
     * 30.00 over 4 gives 7.50; the quantity is at least 1 after the reset, so the division never
     * sees zero.
     */
    private void normalizarQuantidadeTributavel() {
        BigDecimal quantidade = decimal(txQuantTrib);
        if (quantidade.compareTo(new BigDecimal("0.001")) <= 0) {
            quantidade = BigDecimal.ONE;
        }
        textoQuantidade(txQuantTrib, quantidade);
        if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
            textoValor(txValorUniTrib, decimal(txValorTotalBruto).divide(quantidade, MathContext.DECIMAL64));
        }
    }

    /**
     * Negatives become zero, and the field is rewritten as a percentage or as money according to
     * ehCampoPercentual.
     */
    private void normalizarNaoNegativo(TextField campo) {
        if (campo == null) {
            return;
        }
        BigDecimal valor = decimal(campo);
        if (valor.compareTo(BigDecimal.ZERO) < 0) {
            valor = BigDecimal.ZERO;
        }
        if (ehCampoPercentual(campo)) {
            textoPercentual(campo, valor);
        } else {
            textoValor(campo, valor);
        }
    }

    /**
     * Empty input is allowed and stored as empty; exactly 13 characters must pass the check digit
     * test, and any other length is rejected with an alert pointing to the product code field.
     * Rejected values are cleared.
     */
    private void validarEAN() {
        String ean = texto(txEAN);
        if (ean.isBlank()) {
            texto(txEAN, "");
        } else if (ean.length() == 13) {
            if (!isValidoEAN13SemZero(ean)) {
                Alerta.mostrarAlerta(owner(), "Atenção", "EAN13 inválido");
                texto(txEAN, "");
            }
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "Campo reservado para EAN13, para codigo diferente de 13 digitos,\npreencha no campo \"Codigo do produto\"");
            texto(txEAN, "");
        }
    }

    /**
     * Requires thirteen digits and rejects all zeros. The first twelve digits are weighted 1, 3,
     * 1, 3 and so on, and the check digit is (10 − sum mod 10) mod 10. Example: 4006381333931
     * gives a weighted sum of 99, check digit 1, which matches the last digit.
     */
    private boolean isValidoEAN13SemZero(String ean) {
        if (ean == null || !ean.matches("\\d{13}") || ean.matches("0+")) {
            return false;
        }
        int soma = 0;
        for (int i = 0; i < 12; i++) {
            int digito = ean.charAt(i) - '0';
            soma += (i % 2 == 0) ? digito : digito * 3;
        }
        int verificador = (10 - (soma % 10)) % 10;
        return verificador == ean.charAt(12) - '0';
    }

    /**
     * Reads the regime from the first row of the company table; no row or any failure leaves 0,
     * which regimeSimples treats as Simples. The connection, statement and result set are closed
     * by try-with-resources.
     */
    private void carregarTipoRegimeTributario() {
        tipoRegimeTributario = 0;
        try (ConexaoBD cx = new ConexaoBD();
                PreparedStatement ps = cx.conexao_2.prepareStatement("select tributacao from tbl_dadosdaempresa");
                ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                tipoRegimeTributario = rs.getInt("tributacao");
            }
        } catch (Exception e) {
            tipoRegimeTributario = 0;
        }
    }

    /**
     * Null combos (fields missing from the FXML) are skipped; a non-empty list always starts with
     * its first item selected.
     */
    private void preencherCombo(ComboBox<?> combo, String... valores) {
        if (combo == null) {
            return;
        }
        ((ComboBox<String>) combo).setItems(FXCollections.observableArrayList(valores));
        if (valores.length > 0) {
            combo.getSelectionModel().select(0);
        }
    }

    /**
     * Indexes out of range are ignored, so the previous selection stays; for example a stored mode
     * of 5 on a four-item combo leaves the combo as it was.
     */
    private void selecionarIndice(ComboBox<?> combo, int indice) {
        if (combo != null && indice >= 0 && indice < combo.getItems().size()) {
            combo.getSelectionModel().select(indice);
        }
    }

    private int indiceSelecionado(ComboBox<?> combo) {
        return combo == null ? -1 : combo.getSelectionModel().getSelectedIndex();
    }

    private int indicePositivo(ComboBox<?> combo) {
        return Math.max(indiceSelecionado(combo), 0);
    }

    private void texto(TextField campo, String valor) {
        if (campo != null) {
            campo.setText(valor == null ? "" : valor);
        }
    }

    private void texto(Label campo, String valor) {
        if (campo != null) {
            campo.setText(valor == null ? "" : valor);
        }
    }

    private String texto(TextField campo) {
        return campo == null || campo.getText() == null ? "" : campo.getText().trim();
    }

    private String texto(Label campo) {
        return campo == null || campo.getText() == null ? "" : campo.getText().trim();
    }

    private BigDecimal decimal(TextField campo) {
        return decimal(texto(campo));
    }

    /**
     * Strips "R$", "%", spaces and dots, then turns the comma into the decimal point: "R$
     * 1.234,56" becomes 1234.56. A dot is therefore taken as a thousands separator, so "12.5"
     * reads as 125. Blank or unparseable text yields zero instead of an exception.
     */
    private BigDecimal decimal(String valor) {
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }
        String limpo = valor.replace("R$", "").replace("%", "").replace(" ", "").replace(".", "").replace(",", ".").trim();
        if (limpo.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(limpo);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    // Valores são tratados como porcentagem e convertidos em fração
    private BigDecimal percentual(TextField campo) {
        BigDecimal valor = decimal(campo);
        // Negative input is treated as zero; a positive value is divided by 100 to a 16-digit
        // precision, so "18" gives 0.18.
        if (valor.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        if (valor.compareTo(BigDecimal.ZERO) > 0) {
            return valor.divide(CEM, MathContext.DECIMAL64);
        }
        return valor;
    }

    private BigDecimal percentualParaSalvar(TextField campo) {
        // Turns the fraction back into percentage points at two places for storage. Example: "18"
        // gives 0.18, then 18.00; "0,65" gives 0.0065, then 0.65.
        return percentual(campo).multiply(CEM).setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Zero becomes null so that an unused reduction or MVA is stored as absent.
     */
    private BigDecimal percentualParaSalvarOuNull(TextField campo) {
        BigDecimal valor = percentualParaSalvar(campo);
        return valor.compareTo(BigDecimal.ZERO) == 0 ? null : valor;
    }

    private BigDecimal valorDecimal(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Returns the larger value, and the first argument on a tie.
     */
    private BigDecimal maior(BigDecimal primeiro, BigDecimal segundo) {
        return primeiro.compareTo(segundo) >= 0 ? primeiro : segundo;
    }

    private boolean regimeSimples() {
        return tipoRegimeTributario == 0 || tipoRegimeTributario == 3;
    }

    private boolean selecionado(CheckBox campo, boolean padrao) {
        return campo == null ? padrao : campo.isSelected();
    }

    /**
     * Null is written as zero, so money fields never end up blank through this method;
     * textoValorOuVazio is used where blank output is wanted.
     */
    private void textoValor(TextField campo, BigDecimal valor) {
        texto(campo, FormatGeral.formatoDecimal2(valorDecimal(valor)));
    }

    private void textoValorOuVazio(TextField campo, BigDecimal valor) {
        if (valor == null) {
            texto(campo, "");
        } else {
            textoValor(campo, valor);
        }
    }

    /**
     * Quantities use a separate formatter from money values.
     */
    private void textoQuantidade(TextField campo, BigDecimal valor) {
        texto(campo, FormatGeral.formatoDecimalAte3(valorDecimal(valor)));
    }

    private void textoPercentual(TextField campo, BigDecimal valor) {
        texto(campo, FormatGeral.formatoPercentual(valorParaFormatoPercentual(valor)));
    }

    private void textoPercentualOuVazio(TextField campo, BigDecimal valor) {
        if (valor == null) {
            texto(campo, "");
        } else {
            textoPercentual(campo, valor);
        }
    }

    private BigDecimal valorParaFormatoPercentual(BigDecimal valor) {
        BigDecimal seguro = valorDecimal(valor);
        // textoPercentual takes percentage points: 18 becomes 0.18 and 0.65 becomes 0.0065
        // before formatting.
        if (seguro.compareTo(BigDecimal.ZERO) != 0) {
            return seguro.divide(CEM, MathContext.DECIMAL64);
        }
        return seguro;
    }

    /**
     * Compares by reference; fields listed here are rewritten by normalizarNaoNegativo as
     * percentages, every other field as money, so a new rate field must be added here to keep its
     * format.
     */
    private boolean ehCampoPercentual(TextField campo) {
        return campo == txIcms101
                || campo == txAliqAplicavel
                || campo == txAliqApliccalCred
                || campo == txMargemValorAdicST
                || campo == txReducaoBCST
                || campo == txAliqIcmsSt
                || campo == txRedBCICMS
                || campo == txAliqDoICMS
                || campo == txRedBCICMSST
                || campo == txMargValorAd
                || campo == txAliqICMSst
                || campo == txReducaoBCICMS00
                || campo == txAliqICMS00
                || campo == txRedBCICMSST00
                || campo == txAdicST00
                || campo == txAliquotaICMSST
                || campo == txICMSAliquota
                || campo == txICMSAliquotaST
                || campo == txPisPorcentual
                || campo == txAliquotaPIS
                || campo == txCofinsPorcentual
                || campo == txAliquotaConfis
                || campo == txIpiPorcentual
                || campo == txIPIAliquota
                || campo == txIIAliquota;
    }

    /**
     * Hiding also unmanages the node so it leaves no gap in the layout; null nodes are skipped.
     */
    private void setVisibleManaged(javafx.scene.Node node, boolean visivel) {
        if (node != null) {
            node.setVisible(visivel);
            node.setManaged(visivel);
        }
    }

    private void setDisable(javafx.scene.Node node, boolean disable) {
        if (node != null) {
            node.setDisable(disable);
        }
    }

    private String valorOuPadrao(String valor, String padrao) {
        return valor == null || valor.isBlank() ? padrao : valor;
    }

    /**
     * Only a two-character unit is kept, upper-cased ("kg" becomes "KG"); any other length,
     * including "PCT", becomes "UN".
     */
    private String unidadeComercial() {
        String unidade = texto(txUnidadeComercial);
        return unidade.length() == 2 ? unidade.toUpperCase(Locale.ROOT) : "UN";
    }

    /**
     * Non-digits are dropped, so "8471.30.12" becomes "84713012"; anything that does not end up
     * with exactly eight digits becomes "00000000".
     */
    private String ncmNormalizado() {
        String ncm = texto(txNCM).replaceAll("\\D", "");
        return ncm.length() == 8 ? ncm : "00000000";
    }

    /**
     * Returns the text before the first dash when the dash is not the first character, otherwise
     * the whole item; no selection yields "0".
     */
    private String codigoCombo(ComboBox<?> combo) {
        if (combo == null || combo.getSelectionModel().getSelectedItem() == null) {
            return "0";
        }
        String valor = combo.getSelectionModel().getSelectedItem().toString();
        int separador = valor.indexOf('-');
        return (separador > 0 ? valor.substring(0, separador) : valor).trim();
    }

    /**
     * Non-digits are removed before parsing, so "0 - Nacional" gives 0; text with no digits or too
     * many digits for an int also gives 0.
     */
    private int inteiroSeguro(String valor) {
        if (valor == null || valor.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(valor.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Prefers the stage passed to setStage and otherwise uses the window of the root pane's scene
     * when that is a Stage; if neither is available nothing is closed.
     */
    private void fechar() {
        Stage janela = stage;
        if (janela == null && panelPrincipal != null && panelPrincipal.getScene() != null) {
            javafx.stage.Window window = panelPrincipal.getScene().getWindow();
            if (window instanceof Stage stageAtual) {
                janela = stageAtual;
            }
        }
        if (janela != null) {
            janela.close();
        }
    }

    /**
     * Used as the owner of alerts: the root pane's window when it is in a scene, else the stage
     * from setStage, which may be null.
     */
    private Window owner() {
        if (panelPrincipal != null && panelPrincipal.getScene() != null) {
            return panelPrincipal.getScene().getWindow();
        }
        return stage;
    }
}
