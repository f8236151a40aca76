/*
 * Fills a JavaFX dialog that shows the tax data of one entry item, as a status label plus a table.
 * setItem writes the product labels, gets a status from TributoEntradaStatus.avaliar to colour and
 * word the state label, then builds the table rows from the item's Produto tax data and an
 * optional fiscal review. Classification rows set the applied value against the registry value and
 * mark them equal or different. Detail rows only inform. Four optional groups of rows appear only
 * when one of their key fields has text. setItem writes to the FXML-injected controls, so it must
 * be called after the view is loaded, and fechar can close the window only after setStage has
 * supplied the stage.
 */
package obdevia.tributo.controller;

import norvotor.ui.util.Valor;

import obdevia.model.ItemObdeVia;
import obdevia.revisaofiscal.model.RevisaoFiscalCampo;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.tributo.TributoEntradaStatus;
import obdevia.xml.Produto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class DetalhesTributoEntradaController {

    @FXML private Label lblProduto;
    @FXML private Label lblIdentificacao;
    @FXML private Label lblEstado;
    @FXML private Label lblMensagem;
    @FXML private Label lblOrigemDados;
    /**
     * Each row is a TributoLinha, and each column reads one of its string components.
     */
    @FXML private TableView<TributoLinha> tabelaTributos;
    @FXML private TableColumn<TributoLinha, String> colCampo;
    @FXML private TableColumn<TributoLinha, String> colNota;
    @FXML private TableColumn<TributoLinha, String> colAplicado;
    @FXML private TableColumn<TributoLinha, String> colCadastro;
    @FXML private TableColumn<TributoLinha, String> colSituacao;

    /**
     * Set by setStage; while it is null, fechar does nothing.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        lblProduto.getStyleClass().add("letra-secundaria-h2");
        lblMensagem.getStyleClass().add("letra-secundaria-h2");
        lblOrigemDados.getStyleClass().add("letra-secundaria-h2");
        // Each cell gets a fixed read-only property built from the record, so the table changes
        // only when setItems is called again with new rows.
        colCampo.setCellValueFactory(linha -> propriedade(linha.getValue().campo()));
        colNota.setCellValueFactory(linha -> propriedade(linha.getValue().nota()));
        colAplicado.setCellValueFactory(linha -> propriedade(linha.getValue().aplicado()));
        colCadastro.setCellValueFactory(linha -> propriedade(linha.getValue().cadastro()));
        colSituacao.setCellValueFactory(linha -> propriedade(linha.getValue().situacao()));
        tabelaTributos.setPlaceholder(new Label("Nenhuma informação fiscal disponível."));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * A null item leaves every label and the table as they were. A null revisao is allowed, and
     * the nota and cadastro columns then take their values from the item itself.
     */
    public void setItem(ItemObdeVia item, RevisaoFiscalItem revisao) {
        if (item == null) {
            return;
        }

        lblProduto.setText(texto(item.getProduto()));
        lblIdentificacao.setText(
            "Cód. barras: " + texto(item.getCodigoBarras()) + "   •   Cód. interno: " + texto(item.getCodigoProduto())
        );
        lblOrigemDados.setText(item.isEntradaManual()
            ? "Entrada manual: os valores aplicados foram preenchidos na entrada."
            : "Importação XML/manifesto: os valores da nota permanecem visíveis para conferência.");

        // The state from the evaluation picks both the style class and the heading text below, and
        // its message fills lblMensagem.
        var avaliacao = TributoEntradaStatus.avaliar(item, revisao);
        preencherEstado(avaliacao);
        tabelaTributos.setItems(FXCollections.observableArrayList(montarLinhas(item, revisao)));
    }

    private void preencherEstado(TributoEntradaStatus.Avaliacao avaliacao) {
        // All four state classes are removed first, so calling setItem again never leaves two
        // colour classes on the label.
        lblEstado.getStyleClass().removeAll(
            "estado-verde", "estado-amarelo", "estado-vermelho", "estado-cinza"
        );
        // This switch expression has no default branch, so adding a state to the enum stops it
        // compiling until this switch and the text switch below both handle the new state.
        lblEstado.getStyleClass().add(switch (avaliacao.estado()) {
            case CONFERIDO -> "estado-verde";
            case DIVERGENTE -> "estado-amarelo";
            case PENDENTE -> "estado-vermelho";
            case SEM_DADOS -> "estado-cinza";
        });
        lblEstado.setText(switch (avaliacao.estado()) {
            case CONFERIDO -> "Tributos conferidos";
            case DIVERGENTE -> "Revisar diferenças";
            case PENDENTE -> "Informação fiscal pendente";
            case SEM_DADOS -> "Sem dados fiscais";
        });
        lblMensagem.setText(avaliacao.mensagem());
    }

    private List<TributoLinha> montarLinhas(ItemObdeVia item, RevisaoFiscalItem revisao) {
        // When the item has no tax data, an empty Produto stands in, so the fixed rows are still
        // built from its getters.
        var fiscal = item.getTributo() == null ? new Produto() : item.getTributo();
        var linhas = new ArrayList<TributoLinha>();

        // For NCM, CEST and origin, the nota column shows the review's XML value when a review
        // exists, and otherwise repeats the applied value.
        linhas.add(classificacao(
            "NCM",
            nota(revisao, RevisaoFiscalCampo.NCM, fiscal.getNcm()),
            fiscal.getNcm(),
            cadastro(item, revisao, RevisaoFiscalCampo.NCM, item.getNcmOriginal())
        ));
        linhas.add(classificacao(
            "CEST",
            nota(revisao, RevisaoFiscalCampo.CEST, fiscal.getCEST()),
            fiscal.getCEST(),
            cadastro(item, revisao, RevisaoFiscalCampo.CEST, item.getCestOriginal())
        ));
        // The supplier CFOP fills nota and applied but has no registry value, so its situation
        // stays "Informativo". The entry CFOP fills only the applied column, and the sale CFOP
        // fills only the registry column.
        linhas.add(classificacao("CFOP da nota/fornecedor", fiscal.getCFOP(), fiscal.getCFOP(), "—"));
        linhas.add(classificacao("CFOP de entrada", "—", fiscal.getCFOPEntrada(), "—"));
        linhas.add(classificacao("CFOP de venda do cadastro", "—", "—", cadastroCfop(item, revisao)));
        linhas.add(classificacao(
            "Origem da mercadoria",
            nota(revisao, RevisaoFiscalCampo.ORIGEM, fiscal.getOrig()),
            fiscal.getOrig(),
            cadastro(item, revisao, RevisaoFiscalCampo.ORIGEM, item.getOrigemOriginal())
        ));

        // For manual entries there is no invoice, so detalhe puts "—" in the nota column and keeps
        // only the applied value.
        boolean xml = !item.isEntradaManual();
        // The ICMS code shows the CST and falls back to the CSOSN when the CST is null or blank.
        linhas.add(detalhe("ICMS — CST/CSOSN", primeiro(fiscal.getCstICMS(), fiscal.getCSOSN()), xml));
        linhas.add(detalhe("ICMS — base", moeda(fiscal.getvBCICMS()), xml));
        linhas.add(detalhe("ICMS — alíquota", percentual(fiscal.getpICMS()), xml));
        linhas.add(detalhe("ICMS — valor", moeda(fiscal.getvICMS()), xml));
        linhas.add(detalhe("ICMS-ST — base", moeda(fiscal.getvBCICMSST()), xml));
        linhas.add(detalhe("ICMS-ST — alíquota", percentual(fiscal.getpICMSST()), xml));
        linhas.add(detalhe("ICMS-ST — valor", moeda(fiscal.getvICMSST()), xml));
        linhas.add(detalhe("PIS — CST", texto(fiscal.getCstPIS()), xml));
        linhas.add(detalhe("PIS — base", moeda(fiscal.getvBCPIS()), xml));
        linhas.add(detalhe("PIS — alíquota", percentual(fiscal.getpPIS()), xml));
        linhas.add(detalhe("PIS — valor", moeda(fiscal.getvPIS()), xml));
        linhas.add(detalhe("COFINS — CST", texto(fiscal.getCstCOFINS()), xml));
        linhas.add(detalhe("COFINS — base", moeda(fiscal.getvBCCOFINS()), xml));
        linhas.add(detalhe("COFINS — alíquota", percentual(fiscal.getpCOFINS()), xml));
        linhas.add(detalhe("COFINS — valor", moeda(fiscal.getvCOFINS()), xml));
        linhas.add(detalhe("IPI — CST", texto(fiscal.getCstIPI()), xml));
        linhas.add(detalhe("IPI — base", moeda(fiscal.getvBCIPI()), xml));
        linhas.add(detalhe("IPI — alíquota", percentual(fiscal.getpIPI()), xml));
        linhas.add(detalhe("IPI — valor", moeda(fiscal.getvIPI()), xml));
        linhas.add(detalhe("Imposto de importação — valor", moeda(fiscal.getvII()), xml));
        linhas.add(detalhe("FCP-ST — valor", moeda(fiscal.getvFCPST()), xml));
        linhas.add(detalhe("IPI devolvido — valor", moeda(fiscal.getvIPIDevol()), xml));
        linhas.add(detalhe("Total aproximado de tributos", moeda(fiscal.getvTotTrib()), xml));
        linhas.add(detalhe("Código de benefício fiscal", texto(fiscal.getcBenef()), xml));

        // Each optional group is added only when informado finds one of the listed values with
        // text. Groups with no data add no rows, rather than a block of dashes.
        if (informado(fiscal.getcProdANVISA(), fiscal.getxMotivoIsencaoAnvisa(), fiscal.getvPMC())) {
            linhas.add(detalhe("Registro MS/ANVISA", texto(fiscal.getcProdANVISA()), xml));
            linhas.add(detalhe(
                "Motivo de isenção ANVISA", texto(fiscal.getxMotivoIsencaoAnvisa()), xml
            ));
            linhas.add(detalhe(
                "Preço máximo ao consumidor (PMC)", texto(fiscal.getvPMC()), xml
            ));
        }
        // An empty NVE list joins to an empty string, which counts as not informed.
        if (informado(
            fiscal.getExtipi(), String.join(", ", fiscal.getNves()), fiscal.getIndEscala(),
            fiscal.getCnpjFabricante(), fiscal.getcCredPresumido()
        )) {
            linhas.add(detalhe("EX TIPI", texto(fiscal.getExtipi()), xml));
            linhas.add(detalhe("NVE", texto(String.join(", ", fiscal.getNves())), xml));
            linhas.add(detalhe("Indicador de escala relevante", texto(fiscal.getIndEscala()), xml));
            linhas.add(detalhe("CNPJ do fabricante", texto(fiscal.getCnpjFabricante()), xml));
            linhas.add(detalhe("Código de crédito presumido", texto(fiscal.getcCredPresumido()), xml));
        }

        // Only the CST, the classification and the getIbsCbsXml value decide whether this group
        // appears. Base, rates and amounts alone do not add it.
        if (informado(
            fiscal.getCstIbsCbs(), fiscal.getcClassTribIbsCbs(), fiscal.getIbsCbsXml()
        )) {
            linhas.add(detalhe("IBS/CBS — CST", texto(fiscal.getCstIbsCbs()), xml));
            linhas.add(detalhe(
                "IBS/CBS — classificação tributária", texto(fiscal.getcClassTribIbsCbs()), xml
            ));
            linhas.add(detalhe("IBS/CBS — base", moeda(fiscal.getvBcIbsCbs()), xml));
            linhas.add(detalhe("IBS estadual — alíquota", percentual(fiscal.getpIbsUf()), xml));
            linhas.add(detalhe("IBS estadual — valor", moeda(fiscal.getvIbsUf()), xml));
            linhas.add(detalhe("IBS municipal — alíquota", percentual(fiscal.getpIbsMun()), xml));
            linhas.add(detalhe("IBS municipal — valor", moeda(fiscal.getvIbsMun()), xml));
            linhas.add(detalhe("IBS — valor total", moeda(fiscal.getvIbs()), xml));
            linhas.add(detalhe("CBS — alíquota", percentual(fiscal.getpCbs()), xml));
            linhas.add(detalhe("CBS — valor", moeda(fiscal.getvCbs()), xml));
            linhas.add(detalhe("IBS monofásico — valor", moeda(fiscal.getvIbsMono()), xml));
            linhas.add(detalhe("CBS monofásica — valor", moeda(fiscal.getvCbsMono()), xml));
        }

        if (informado(
            fiscal.getCstIs(), fiscal.getcClassTribIs(), fiscal.getImpostoSeletivoXml()
        )) {
            linhas.add(detalhe("Imposto Seletivo — CST", texto(fiscal.getCstIs()), xml));
            linhas.add(detalhe(
                "Imposto Seletivo — classificação tributária",
                texto(fiscal.getcClassTribIs()), xml
            ));
            linhas.add(detalhe("Imposto Seletivo — base", moeda(fiscal.getvBcIs()), xml));
            linhas.add(detalhe("Imposto Seletivo — alíquota", percentual(fiscal.getpIs()), xml));
            linhas.add(detalhe(
                "Imposto Seletivo — alíquota específica", percentual(fiscal.getpIsEspec()), xml
            ));
            linhas.add(detalhe("Imposto Seletivo — valor", moeda(fiscal.getvIs()), xml));
        }

        return linhas;
    }

    /**
     * Returns true at the first value that is neither null nor blank. With no arguments, or all of
     * them blank, it returns false.
     */
    private boolean informado(String... valores) {
        for (String valor : valores) {
            if (valor != null && !valor.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The situation is compared only when both applied and registry hold real text, not the "—"
     * placeholder. Values are compared after normalizar, so applied "2106.90.90" and registry
     * "21069090" both become "21069090" and give "Igual ao cadastro".
     */
    private TributoLinha classificacao(
        String campo, String nota, String aplicado, String cadastro
    ) {
        String notaExibicao = texto(nota);
        String aplicadoExibicao = texto(aplicado);
        String cadastroExibicao = texto(cadastro);
        String situacao = "Informativo";
        if (!"—".equals(cadastroExibicao) && !"—".equals(aplicadoExibicao)) {
            situacao = normalizar(aplicadoExibicao).equals(normalizar(cadastroExibicao))
                ? "Igual ao cadastro"
                : "Difere do cadastro";
        }
        return new TributoLinha(campo, notaExibicao, aplicadoExibicao, cadastroExibicao, situacao);
    }

    /**
     * A detail row never has a registry value, so its registry column is always "—" and its
     * situation always "Informativo".
     */
    private TributoLinha detalhe(String campo, String valor, boolean veioXml) {
        String exibicao = texto(valor);
        return new TributoLinha(
            campo,
            veioXml ? exibicao : "—",
            exibicao,
            "—",
            "Informativo"
        );
    }

    /**
     * The registry value is taken in this order: the review's registry value, then the original
     * value when the item captured its original state, then the item's current field. Any other
     * field gives "", which texto shows as "—".
     */
    private String cadastro(
        ItemObdeVia item,
        RevisaoFiscalItem revisao,
        RevisaoFiscalCampo campo,
        String originalManual
    ) {
        if (revisao != null) {
            return revisao.linha(campo).getValorCadastro();
        }
        if (item.isEstadoOriginalCapturado()) {
            return originalManual;
        }
        return switch (campo) {
            case NCM -> item.getNcm();
            case CEST -> item.getCest();
            case ORIGEM -> item.getOrigem();
            default -> "";
        };
    }

    private String nota(RevisaoFiscalItem revisao, RevisaoFiscalCampo campo, String valorAplicado) {
        // Without a review, the note column mirrors the applied value, and classificacao then
        // compares that applied value with the registry.
        return revisao == null ? valorAplicado : revisao.linha(campo).getValorXml();
    }

    /**
     * Unlike cadastro, this ignores the review and uses only the captured original CFOP or the
     * current one.
     */
    private String cadastroCfop(ItemObdeVia item, RevisaoFiscalItem revisao) {
        if (item.isEstadoOriginalCapturado()) {
            return item.getCfopOriginal();
        }
        return item.getCfop();
    }

    private ReadOnlyStringWrapper propriedade(String valor) {
        return new ReadOnlyStringWrapper(valor);
    }

    private String primeiro(String principal, String alternativo) {
        // Example: with principal "  " and alternativo "102", the row shows "102". When both are
        // blank, it shows "—".
        return principal != null && !principal.isBlank()
            ? texto(principal)
            : texto(alternativo);
    }

    private String moeda(BigDecimal valor) {
        // Only null becomes "—". A zero amount is still formatted through Valor.formataValor with
        // the "R$ " prefix.
        return valor == null ? "—" : "R$ " + Valor.formataValor(valor);
    }

    private String percentual(BigDecimal valor) {
        // Uses the same formatting as moeda but puts a "%" suffix instead of the currency prefix.
        return valor == null ? "—" : Valor.formataValor(valor) + "%";
    }

    private String texto(String valor) {
        // The "—" returned for null or blank input is the placeholder that classificacao checks,
        // so changing it here means changing it there too.
        return valor == null || valor.isBlank() ? "—" : valor.trim();
    }

    private String normalizar(String valor) {
        // Removes dots, hyphens, slashes and all whitespace, then uppercases the result, so that
        // punctuation in codes does not count as a difference. Null becomes "".
        return valor == null ? "" : valor.replaceAll("[.\\-/\\s]", "").toUpperCase();
    }

    @FXML
    private void fechar() {
        // Does nothing when no stage was supplied.
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Holds one table row whose five values are already formatted for display. The nota and
     * cadastro columns use "—" where there is no value.
     */
    public record TributoLinha(
        String campo,
        String nota,
        String aplicado,
        String cadastro,
        String situacao
    ) { }
}
