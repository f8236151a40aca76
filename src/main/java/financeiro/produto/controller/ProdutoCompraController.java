/*
 * JavaFX controller for a form that steps through a list of purchase-order lines one at a time. It
 * shows each line's stock, supplier cost, quantity to buy, and how many days the minimum and
 * maximum stock would last. The caller sets the list and then a start index or an order; carregar
 * copies the current OrdemCompra into the fields. Moving forward or back first runs salvar, which
 * writes the edited fields back into that OrdemCompra and, when the supplier name resolves to an
 * id, persists stock limits, supplier and cost through ProdutoCompraService. Focus-loss listeners
 * clamp negative input to zero and recompute the purchase total and day counts.
 */
package financeiro.produto.controller;

import financeiro.gerarordemcompra.model.OrdemCompra;
import financeiro.produto.service.ProdutoCompraService;

import norvotor.ui.util.Alerta;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ProdutoCompraController {

    @FXML
    private TextField txEstoqueAtual;
    @FXML
    private TextField txDisponibilidadeAtual;
    @FXML
    private TextField txCustoMedio;
    @FXML
    private Button jButton2;
    @FXML
    private Label lbl1;
    @FXML
    private Label lbl2;
    @FXML
    private Button jButton1;
    @FXML
    private TextField txProduto;
    @FXML
    private TextField txCodBarra;
    @FXML
    private ComboBox<String> cbFornecedor;
    @FXML
    private TextField txCustoUnitarioFornecedor;
    @FXML
    private TextField txQuantidadeSeraComp;
    @FXML
    private TextField txCustoCompra;
    @FXML
    private TextField txEstoqueMinimo;
    @FXML
    private TextField txEstoqueMaximo;
    @FXML
    private TextField txDipMinimo;
    @FXML
    private TextField txDispMaximo;

    /**
     * Owner for error alerts; it is set by setStage, or automatically once the button's scene gets
     * a Stage window.
     */
    private Stage stage;
    private OrdemCompra ordemCompra;
    /**
     * Zero-based position in lista; lbl1 shows it plus one.
     */
    private int indiceAtual;
    private int totalItens = 0;
    private List<OrdemCompra> lista;

    /**
     * Daily sales of the current line, parsed in carregar and used as the divisor in
     * disponibilidade.
     */
    private BigDecimal vendasPorDia;

    /**
     * formatoUma rounds to whole days, formatoDuasCasas shows money with two decimals, and
     * formatoQuantidade drops trailing zeros and shows at most three decimals.
     */
    private final DecimalFormat formatoUma = new DecimalFormat("0");
    private final DecimalFormat formatoDuasCasas = new DecimalFormat("0.00");
    private final DecimalFormat formatoQuantidade = new DecimalFormat("0.###");

    ProdutoCompraService service = new ProdutoCompraService();

    @FXML
    public void initialize() {
        observarStage();

        cbFornecedor.setVisibleRowCount(12);

        carregarFornecedores();

        iniciarEvento();
        iniciarEventosDeFoco();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void observarStage() {
        // The scene and its window can be attached after initialize runs, so the stage is captured
        // by listeners instead of being read once.
        jButton1.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                return;
            }

            newScene.windowProperty().addListener((windowObs, oldWindow, newWindow) -> configurarStage(newWindow));
            configurarStage(newScene.getWindow());
        });
    }

    private void configurarStage(Window window) {
        if (window instanceof Stage janela) {
            stage = janela;
        }
    }

    /**
     * Must run before setIndiceInicial or setOrdemCompra, because both index into lista; lbl2
     * shows the total, for example "DE 5".
     */
    public void setLista(List<OrdemCompra> lista) {
        this.lista = lista;
        lbl2.setText("DE " + lista.size());
    }

    public void setIndiceInicial(int indice) {
        this.indiceAtual = indice;
        lbl1.setText(String.valueOf(indiceAtual + 1));
        carregar();
    }

    public void setOrdemCompra(OrdemCompra ordemCompra) {
        this.ordemCompra = ordemCompra;

        // indexOf relies on OrdemCompra equality. If the order is not in the list, the old index
        // is kept, and carregar loads that line rather than the order passed in.
        int indice = lista.indexOf(ordemCompra);
        if (indice >= 0) {
            indiceAtual = indice;
            lbl1.setText(String.valueOf(indiceAtual + 1));
        }

        carregar();
    }

    private void iniciarEvento() {
        jButton2.setOnAction(e -> iniciarBotaoRetorna());
        jButton1.setOnAction(e -> iniciarBotaFrente());
    }

    /**
     * Nothing happens on the last item. The current line is saved before the index moves, so edits
     * are kept when navigating.
     */
    private void proximo() {
        if (indiceAtual + 1 < lista.size()) {
            salvar();

            indiceAtual++;

            lbl1.setText(String.valueOf(indiceAtual + 1));

            carregar();
        }
    }

    private void atras() {
        if (indiceAtual > 0) {
            salvar();

            indiceAtual--;

            lbl1.setText(String.valueOf(indiceAtual + 1));

            carregar();
        }
    }

    private void carregarFornecedores() {
        cbFornecedor.getItems().clear();
        // A leading empty entry lets the combo show no supplier.
        cbFornecedor.getItems().add("");
        cbFornecedor.getItems().addAll(
                service.listarFornecedores()
        );
    }

    private void iniciarBotaoRetorna() {
        atras();
    }

    private void iniciarBotaFrente() {
        proximo();
    }

    // ==========================
    // CARREGAR
    // ==========================

    private void carregar() {
        // Always reads from lista at indiceAtual; the stored ordemCompra field is not used here.
        OrdemCompra oc = lista.get(indiceAtual);

        txProduto.setText(oc.getProduto());

        txCodBarra.setText(oc.getCodBarras());

        // Stock values are shown as the model's text, without reformatting.
        txEstoqueAtual.setText(
                oc.getEstAtual()
        );

        txDisponibilidadeAtual.setText(
                oc.getDisponibilidade()
        );

        txCustoMedio.setText(
                formatoDuasCasas.format(
                        valorOuZero(oc.getCustoMedio())
                )
        );

        txEstoqueMinimo.setText(
                oc.getEstMin()
        );

        txEstoqueMaximo.setText(
                oc.getEstMax()
        );

        cbFornecedor.setValue(
                oc.getFornecedor()
        );

        txCustoUnitarioFornecedor.setText(
                formatoDuasCasas.format(
                        valorOuZero(oc.getCustoFornecedor())
                )
        );

        txQuantidadeSeraComp.setText(
                formatoQuantidade.format(
                        valorOuZero(oc.getQuantComprar())
                )
        );

        txCustoCompra.setText(
                formatoDuasCasas.format(
                        valorOuZero(oc.getCustoCompra())
                )
        );

        try {
            // Daily sales arrive as text, and a comma decimal such as "1,5" becomes 1.5. Null or
            // unparseable text falls back to zero, which later makes both day counts show "NI
            // Dias".
            vendasPorDia =
                    new BigDecimal(
                            oc.getVendDiarias()
                                    .replace(",", ".")
                    );
        } catch (Exception e) {
            vendasPorDia = BigDecimal.ZERO;
        }

        // Runs last because it divides by the vendasPorDia just parsed and reads the minimum and
        // maximum fields just filled.
        atualizarDisponibilidade();
    }

    // ==========================
    // SALVAR
    // ==========================

    private void salvar() {
        // Writes into the same list element carregar read, so it must run before indiceAtual
        // changes.
        OrdemCompra oc = lista.get(indiceAtual);

        BigDecimal custo =
                decimalDoCampo(
                        txCustoUnitarioFornecedor
                );

        BigDecimal quant =
                decimalDoCampo(
                        txQuantidadeSeraComp
                );

        // For example, cost 2.50 times quantity 4 gives 10.00, stored as the line's purchase cost.
        BigDecimal compra =
                custo.multiply(quant);

        oc.setEstMin(
                txEstoqueMinimo.getText()
        );

        oc.setEstMax(
                txEstoqueMaximo.getText()
        );

        oc.setFornecedor(
                cbFornecedor.getValue()
        );

        oc.setCustoFornecedor(custo);
        oc.setQuantComprar(quant);
        oc.setCustoCompra(compra);

        // With no id, nothing is written to the database, but the list element has already been
        // updated above.
        Integer idFornecedor =
                service.buscarIdFornecedor(
                        cbFornecedor.getValue()
                );

        if (idFornecedor != null) {
            try {
                service.salvarProduto(
                        oc.getIdProduto(),
                        decimalDoCampo(txEstoqueMinimo),
                        decimalDoCampo(txEstoqueMaximo),
                        idFornecedor,
                        custo
                );
            } catch (Exception e) {
                // A failed save only shows an alert owned by stage; navigation still continues.
                Alerta.mostrarAlerta(stage, "Erro ao salvar o produto");
            }
        }

        txCustoCompra.setText(
                formatoDuasCasas.format(
                        compra
                )
        );
    }

    // ==========================
    // DISPONIBILIDADE
    // ==========================

    private String disponibilidade(BigDecimal x) {
        // Days of cover are stock divided by daily sales to 7 significant digits, shown as whole
        // days; for example, 30 / 1.5 = 20 gives "20 Dias". Zero daily sales throws an
        // ArithmeticException that is swallowed, leaving "NI Dias".
        String dispon = "NI Dias";

        try {
            dispon =
                    formatoUma.format(
                            x.divide(
                                    vendasPorDia,
                                    MathContext.DECIMAL32
                            )
                    ) + " Dias";

        } catch (Exception e) {

        }

        return dispon;
    }

    private void atualizarDisponibilidade() {
        try {
            BigDecimal min =
                    decimalDoCampo(
                            txEstoqueMinimo
                    );

            BigDecimal max =
                    decimalDoCampo(
                            txEstoqueMaximo
                    );

            txDipMinimo.setText(
                    disponibilidade(min)
            );

            txDispMaximo.setText(
                    disponibilidade(max)
            );

        } catch (Exception e) {

        }
    }

    private void iniciarEventosDeFoco() {
        // Each field is corrected only when it loses focus (f is the new focus state), so text is
        // not reformatted while typing.
        txEstoqueMinimo.focusedProperty().addListener((o, a, f) -> {
            if (!f) {
                corrigirEstoqueMinimo();
                atualizarDisponibilidade();
            }
        });

        txEstoqueMaximo.focusedProperty().addListener((o, a, f) -> {
            if (!f) {
                corrigirEstoqueMaximo();
                atualizarDisponibilidade();
            }
        });

        txCustoUnitarioFornecedor.focusedProperty().addListener((o, a, f) -> {
            if (!f) {
                recalcularCusto();
            }
        });

        txQuantidadeSeraComp.focusedProperty().addListener((o, a, f) -> {
            if (!f) {
                recalcularCusto();
            }
        });
    }

    /**
     * Negative values are clamped to zero and the field is rewritten in the quantity format; for
     * example, "-3" becomes "0" and "10,50" becomes 10.5.
     */
    private void corrigirEstoqueMinimo() {
        try {
            BigDecimal min = decimalDoCampo(txEstoqueMinimo);

            if (min.compareTo(BigDecimal.ZERO) < 0) {
                min = BigDecimal.ZERO;
            }

            txEstoqueMinimo.setText(
                    formatoQuantidade.format(min)
            );

        } catch (Exception e) {
            txEstoqueMinimo.setText("0");
        }
    }

    /**
     * Clamps cost and quantity at zero, rewrites both fields in their display formats, and
     * refreshes the purchase total from the clamped values.
     */
    private void recalcularCusto() {
        BigDecimal custo = BigDecimal.ZERO;
        BigDecimal quant = BigDecimal.ZERO;

        custo = decimalDoCampo(txCustoUnitarioFornecedor);

        quant = decimalDoCampo(txQuantidadeSeraComp);

        if (custo.compareTo(BigDecimal.ZERO) < 0) {
            custo = BigDecimal.ZERO;
        }

        if (quant.compareTo(BigDecimal.ZERO) < 0) {
            quant = BigDecimal.ZERO;
        }

        BigDecimal compra = custo.multiply(quant);

        txCustoUnitarioFornecedor.setText(
                formatoDuasCasas.format(custo)
        );

        txQuantidadeSeraComp.setText(
                formatoQuantidade.format(quant)
        );

        txCustoCompra.setText(
                formatoDuasCasas.format(compra)
        );
    }

    /**
     * Same clamping and reformatting as corrigirEstoqueMinimo, applied to the maximum.
     */
    private void corrigirEstoqueMaximo() {
        try {
            BigDecimal max = decimalDoCampo(txEstoqueMaximo);

            if (max.compareTo(BigDecimal.ZERO) < 0) {
                max = BigDecimal.ZERO;
            }

            txEstoqueMaximo.setText(
                    formatoQuantidade.format(max)
            );

        } catch (Exception e) {
            txEstoqueMaximo.setText("0");
        }
    }

    private BigDecimal valorOuZero(BigDecimal valor) {
        return valor != null ? valor : BigDecimal.ZERO;
    }

    /**
     * Parses money or quantity text leniently and returns zero for blank or unparseable input
     * instead of throwing.
     */
    private BigDecimal decimalDoCampo(TextField campo) {
        try {
            String texto = campo.getText();

            if (texto == null || texto.isBlank()) {
                return BigDecimal.ZERO;
            }

            texto = texto.replace("R$", "").trim();

            // When a comma is present, it is the decimal mark and dots are thousands separators,
            // so "R$ 1.234,56" becomes 1234.56. Text without a comma, such as "1234.56", is parsed
            // as it is.
            if (texto.contains(",")) {
                texto = texto.replace(".", "").replace(",", ".");
            }

            return new BigDecimal(texto);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
