/*
 * Backs a window that shows one entry item's lot state and lots, with a second saldo tab served by
 * a nested AjusteQuantidadeLoteController. setItem fills the labels from LoteEntradaStatus.avaliar
 * and fills the table from the imported lots or from the item's own lot fields. It also picks the
 * opening tab. Selecting the saldo tab hands the item to the nested controller, at most once per
 * item. Column widths are recomputed on every table resize. The manage button records the request
 * and closes the window; the opener reads it through isGerenciarSolicitado.
 */
package obdevia.lote.controller;

import norvotor.ui.metodos.FormatGeral;

import obdevia.lote.LoteEntradaStatus;
import obdevia.model.ItemObdeVia;
import obdevia.model.LoteObdeVia;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class DetalhesLoteEntradaController {

    /**
     * One table row with every value already formatted as text; a dash stands in for anything
     * missing.
     */
    public record LoteLinha(String lote, String quantidade,
                            String fabricacao, String validade) {
    }

    // Folga das colunas e da barra de rolagem vertical, em pixels.
    private static final double RESPIRO_INTERNO_TABELA = 2.0;

    // Larguras mínimas: Lote 210, Quant. 150, Fabricação 170 e
    // Validade 170. O excedente é distribuído entre as colunas; nenhuma
    // coluna é comprimida abaixo desses mínimos.
    private static final double[] LARGURAS_BASE_COLUNAS = {210.0, 150.0, 170.0, 170.0};

    @FXML
    private Label lblProduto;
    @FXML
    private Label lblIdentificacao;
    @FXML
    private Label lblEstado;
    @FXML
    private Label lblMensagem;
    @FXML
    private Label lblOrigem;
    @FXML
    private Label lblConferencia;
    @FXML
    private TableView<LoteLinha> tabelaLotes;
    @FXML
    private TableColumn<LoteLinha, String> colLote;
    @FXML
    private TableColumn<LoteLinha, String> colQuantidade;
    @FXML
    private TableColumn<LoteLinha, String> colFabricacao;
    @FXML
    private TableColumn<LoteLinha, String> colValidade;
    @FXML
    private Button btnGerenciar;
    @FXML
    private TabPane abasLote;
    @FXML
    private Tab tabEntrada;
    @FXML
    private Tab tabSaldo;
    /**
     * Injected from an included FXML by the fx:id plus "Controller" convention; carregarSaldoAtual
     * checks it for null before use.
     */
    @FXML
    private AjusteQuantidadeLoteController ajusteSaldoController;

    /**
     * While null, fechar closes nothing.
     */
    private Stage stage;
    /**
     * Set only by gerenciar and never cleared, so once true it stays true for this controller.
     */
    private boolean gerenciarSolicitado;
    private ItemObdeVia item;
    /**
     * Reset by each setItem, so the saldo tab loads once per item and not on every tab switch.
     */
    private boolean saldoCarregado;

    /**
     * Runs after FXML injection. The tab listener toggles the manage button and triggers the saldo
     * load. The last call sets the button for the starting entry tab, since the listener fires
     * only on later changes.
     */
    @FXML
    private void initialize() {
        colLote.setCellValueFactory(linha -> new ReadOnlyStringWrapper(linha.getValue().lote()));
        colQuantidade.setCellValueFactory(linha -> new ReadOnlyStringWrapper(linha.getValue().quantidade()));
        colFabricacao.setCellValueFactory(linha -> new ReadOnlyStringWrapper(linha.getValue().fabricacao()));
        colValidade.setCellValueFactory(linha -> new ReadOnlyStringWrapper(linha.getValue().validade()));
        Label placeholder = new Label("Nenhuma informação de lote nesta entrada.");
        placeholder.getStyleClass().add("letra-secundaria-h2");
        tabelaLotes.setPlaceholder(placeholder);
        configurarLarguraTabela();
        abasLote.getSelectionModel().selectedItemProperty().addListener((observavel, anterior, atual) -> {
            atualizarAcoes(atual);
            if (atual == tabSaldo) {
                carregarSaldoAtual();
            }
        });
        atualizarAcoes(tabEntrada);
    }

    private void configurarLarguraTabela() {
        // UNCONSTRAINED stops the table from overriding the preferred widths set in
        // aplicarLargurasColunas.
        tabelaLotes.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabelaLotes.widthProperty().addListener((obs, anterior, atual) ->
                aplicarLargurasColunas(atual.doubleValue()));
        // A current width of 0 gives exactly the base widths until the listener sees the real
        // size.
        aplicarLargurasColunas(tabelaLotes.getWidth());
    }

    private void aplicarLargurasColunas(double larguraTabela) {
        double[] larguras = calcularLargurasColunas(larguraTabela);
        colLote.setPrefWidth(larguras[0]);
        colQuantidade.setPrefWidth(larguras[1]);
        colFabricacao.setPrefWidth(larguras[2]);
        colValidade.setPrefWidth(larguras[3]);
    }

    /**
     * Mantém as larguras base das colunas e distribui apenas o espaço livre
     * proporcionalmente, sem deixar área em branco à direita nem desalinhar
     * o cabeçalho com a barra de rolagem vertical.
     */
    static double[] calcularLargurasColunas(double larguraTabela) {
        // Clones so the shared base array is never changed. The base sum is 700, and the shares
        // 0.40, 0.15, 0.225 and 0.225 add to 1, so the columns fill the width minus 2. Example: a
        // width of 802 leaves an excess of 100, giving 250, 165, 192.5 and 192.5. Any width up to
        // 702 gives exactly the base widths.
        double[] larguras = LARGURAS_BASE_COLUNAS.clone();
        double larguraBase = 0.0;
        for (double largura : larguras) {
            larguraBase += largura;
        }
        double excedente = Math.max(0.0,
                larguraTabela - RESPIRO_INTERNO_TABELA - larguraBase);
        larguras[0] += excedente * 0.40;
        larguras[1] += excedente * 0.15;
        larguras[2] += excedente * 0.225;
        larguras[3] += excedente * 0.225;
        return larguras;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setItem(ItemObdeVia item) {
        setItem(item, false);
    }

    /**
     * A null item is ignored, and the previously shown item and labels stay.
     */
    public void setItem(ItemObdeVia item, boolean abrirSaldoAtual) {
        if (item == null) {
            return;
        }
        this.item = item;
        saldoCarregado = false;
        lblProduto.setText(texto(item.getProduto()));
        lblIdentificacao.setText("Cód. barras: " + texto(item.getCodigoBarras())
                + "   •   Cód. interno: " + texto(item.getCodigoProduto()));
        LoteEntradaStatus.Avaliacao avaliacao = LoteEntradaStatus.avaliar(item);
        preencherEstado(avaliacao);
        preencherLotes(item);
        btnGerenciar.setText(item.isLoteValidade()
                ? "Gerenciar lote/validade"
                : "Ativar controle de lote");
        // Items without lot control get a disabled saldo tab, and abrirSaldoAtual is honoured only
        // for items that have lot control.
        tabSaldo.setDisable(!item.isLoteValidade());
        abasLote.getSelectionModel().select(
                abrirSaldoAtual && item.isLoteValidade() ? tabSaldo : tabEntrada);
        // Called directly, because the selection listener does not fire when the chosen tab was
        // already selected.
        atualizarAcoes(abasLote.getSelectionModel().getSelectedItem());
    }

    /**
     * Skips when already loaded for this item, when there is no item, when the item has no lot
     * control, or when there is no nested controller. The flag is set before loading, so later tab
     * switches skip the load.
     */
    private void carregarSaldoAtual() {
        if (saldoCarregado || item == null || !item.isLoteValidade()
                || ajusteSaldoController == null) {
            return;
        }
        saldoCarregado = true;
        ajusteSaldoController.setProduto(item, ok -> {
        });
    }

    private void atualizarAcoes(Tab tabSelecionada) {
        // A null tab counts as the entry tab, and the manage button appears only there.
        boolean exibindoEntrada = tabSelecionada == null || tabSelecionada == tabEntrada;
        // setManaged(false) also drops the button from layout, so it leaves no gap while hidden.
        btnGerenciar.setManaged(exibindoEntrada);
        btnGerenciar.setVisible(exibindoEntrada);
    }

    private void preencherEstado(LoteEntradaStatus.Avaliacao avaliacao) {
        // Clears all three state classes first, so repeated setItem calls leave exactly one colour
        // class.
        lblEstado.getStyleClass().removeAll("estado-verde", "estado-vermelho", "estado-cinza");
        switch (avaliacao.estado()) {
            case CONFERIDO -> {
                lblEstado.setText("Lote conferido");
                lblEstado.getStyleClass().add("estado-verde");
            }
            case PENDENTE -> {
                lblEstado.setText("Lote pendente");
                lblEstado.getStyleClass().add("estado-vermelho");
            }
            case NAO_CONTROLADO -> {
                lblEstado.setText("Não controla lote");
                lblEstado.getStyleClass().add("estado-cinza");
            }
        }
        lblMensagem.setText(avaliacao.mensagem());
    }

    /**
     * Three cases. Imported lots give one row each. Otherwise the item's own fields give one row,
     * when it controls lots or has manual data. Otherwise the table is empty and shows the
     * placeholder. The footer shows the entry quantity beside the lot sum so they can be compared.
     */
    private void preencherLotes(ItemObdeVia item) {
        ObservableList<LoteLinha> linhas = FXCollections.observableArrayList();
        BigDecimal soma = BigDecimal.ZERO;
        if (item.temLotesImportados()) {
            for (LoteObdeVia lote : item.getLotesImportados()) {
                linhas.add(linha(lote.lote(), lote.quantidade(),
                        lote.fabricacao(), lote.validade()));
                // A null lot quantity counts as zero in this displayed sum, while validation in
                // LoteEntradaStatus marks such a lot pending.
                soma = soma.add(lote.quantidade() == null ? BigDecimal.ZERO : lote.quantidade());
            }
            lblOrigem.setText(item.isLoteValidade()
                    ? "Lotes recebidos na nota fiscal"
                    : "Informações da nota fiscal — não utilizadas no estoque");
        } else if (item.isLoteValidade() || temInformacaoManual(item)) {
            linhas.add(linha(item.getLote(), item.getQuantidadeInformado(),
                    item.getFabricacao(), item.getValidade()));
            soma = item.getQuantidadeInformado() == null
                    ? BigDecimal.ZERO : item.getQuantidadeInformado();
            lblOrigem.setText("Informações desta entrada");
        } else {
            lblOrigem.setText("Nenhuma informação de lote foi recebida");
        }
        tabelaLotes.setItems(linhas);
        lblConferencia.setText("Quantidade da entrada: "
                + quantidade(item.getQuantidadeInformado())
                + "   •   Soma dos lotes: " + quantidade(soma));
    }

    private boolean temInformacaoManual(ItemObdeVia item) {
        // A blank lot number does not count, but either date alone does.
        return (item.getLote() != null && !item.getLote().isBlank())
                || item.getFabricacao() != null || item.getValidade() != null;
    }

    private LoteLinha linha(String lote, BigDecimal quantidade,
                            Date fabricacao, Date validade) {
        return new LoteLinha(texto(lote), quantidade(quantidade),
                data(fabricacao), data(validade));
    }

    private String quantidade(BigDecimal valor) {
        return valor == null ? "—" : FormatGeral.format3CasasVirgula(valor);
    }

    private String data(Date valor) {
        // Formats in day/month/year order, using the JVM's default time zone.
        return valor == null ? "—"
                : new SimpleDateFormat("dd/MM/yyyy").format(valor);
    }

    private String texto(String valor) {
        // Null or blank text shows as a dash; any other text is trimmed.
        return valor == null || valor.isBlank() ? "—" : valor.trim();
    }

    @FXML
    private void gerenciar() {
        // The flag is set before closing, so it is already true when the window goes away.
        gerenciarSolicitado = true;
        fechar();
    }

    @FXML
    private void fechar() {
        // Without a stage nothing closes, though gerenciar still sets its flag.
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * True only after the manage button was used; a plain close leaves it false.
     */
    public boolean isGerenciarSolicitado() {
        return gerenciarSolicitado;
    }
}
