/*
 * Prepares a JavaFX commission report screen when its FXML is loaded. initialize builds the
 * columns of three tables, then puts icons on five buttons: tbResumoFat gets nine billing columns
 * starting with Vendedor, tbComissaoPedido six per-order columns, and tabela2 nine item-level
 * columns. Each column reads its cell value from a named property of the row object through
 * PropertyValueFactory, so rows added elsewhere must expose those exact names. No data is loaded
 * and no event handlers are attached here; the date pickers, combo box, text fields and labels are
 * only injected.
 */
package financeiro.relatoriocomissao.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class RelatorioComissaoController {

    /**
     * FXMLLoader fills these fields by matching each field name to an fx:id, so renaming a field
     * requires the same change in the FXML.
     */
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private TableView<Object> tbResumoFat;
    @FXML private TextField txFaturado;
    @FXML private TableView<Object> tbComissaoPedido;
    @FXML private ComboBox<String> cbVend;
    @FXML private Button jButton4;
    @FXML private Button jButton5;
    @FXML private TextField txFaturamento;
    @FXML private TextField txSomatoriaComissao;
    @FXML private Label lbl1;
    @FXML private TableView<Object> tabela2;
    @FXML private Label lbl2;

    /**
     * FXMLLoader calls this after injecting the fields, so every control is non-null here;
     * building the tables and setting the icons do not depend on each other.
     */
    @FXML
    private void initialize() {
        iniciartabelas();
        inicializarIcones();
    }

    private void iniciartabelas() {
        inicializarTbResumoFat();
        inicializarTbComissaoPedido();
        inicializarTabela2();
    }

    private void inicializarIcones() {
        // jButton2 and jButton4 share the PDF icon, and jButton3 and jButton5 share the import
        // icon; all icons are scaled to 16 by 16.
        setButtonIcon(jButton1, "/imagens/caderno.png", 16, 16);
        setButtonIcon(jButton2, "/imagens/pdf.png", 16, 16);
        setButtonIcon(jButton3, "/imagens/importar.png", 16, 16);
        setButtonIcon(jButton4, "/imagens/pdf.png", 16, 16);
        setButtonIcon(jButton5, "/imagens/importar.png", 16, 16);
    }

    private void setButtonIcon(Button button, String caminho, double largura, double altura) {
        // getResource returns null for a path that is not on the classpath, and toExternalForm
        // then throws NullPointerException, which aborts initialize and the screen load.
        var icon = new ImageView(new Image(getClass().getResource(caminho).toExternalForm()));
        icon.setFitWidth(largura);
        icon.setFitHeight(altura);
        button.setGraphic(icon);
        // LEFT places the icon before the button text instead of replacing it.
        button.setContentDisplay(ContentDisplay.LEFT);
    }

    private void inicializarTbResumoFat() {
        // Clearing first drops any columns declared in the FXML, so only the columns built here
        // appear, and a second call does not duplicate them.
        tbResumoFat.getColumns().clear();

        TableColumn<Object, String> colVendedor = new TableColumn<>("Vendedor");
        TableColumn<Object, String> colFaturadoBruto = new TableColumn<>("Faturado Bruto");
        TableColumn<Object, String> colDinheiro = new TableColumn<>("Dinheiro");
        TableColumn<Object, String> colCartao = new TableColumn<>("Cartão");
        TableColumn<Object, String> colBanco = new TableColumn<>("Banco");
        TableColumn<Object, String> colPosPago = new TableColumn<>("Pós-pago");
        TableColumn<Object, String> colAcrescimos = new TableColumn<>("Acréscimos");
        TableColumn<Object, String> colDesconto = new TableColumn<>("Desconto");
        TableColumn<Object, String> colFaturadoLiquido = new TableColumn<>("Faturado Líquido");

        // These widths are only starting points, because the constrained resize policy set at the
        // end stretches or shrinks the columns so together they fill the table width without a
        // horizontal scrollbar.
        colVendedor.setPrefWidth(150);
        colFaturadoBruto.setPrefWidth(150);
        colDinheiro.setPrefWidth(120);
        colCartao.setPrefWidth(120);
        colBanco.setPrefWidth(120);
        colPosPago.setPrefWidth(120);
        colAcrescimos.setPrefWidth(120);
        colDesconto.setPrefWidth(120);
        colFaturadoLiquido.setPrefWidth(150);

        // Each key is looked up as, for example, vendedorProperty() or getVendedor() on the row.
        // Because rows are typed Object, a missing or misspelled property leaves the cell empty at
        // run time instead of failing to compile.
        colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
        colFaturadoBruto.setCellValueFactory(new PropertyValueFactory<>("faturadoBruto"));
        colDinheiro.setCellValueFactory(new PropertyValueFactory<>("dinheiro"));
        colCartao.setCellValueFactory(new PropertyValueFactory<>("cartao"));
        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colPosPago.setCellValueFactory(new PropertyValueFactory<>("posPago"));
        colAcrescimos.setCellValueFactory(new PropertyValueFactory<>("acrescimos"));
        colDesconto.setCellValueFactory(new PropertyValueFactory<>("desconto"));
        colFaturadoLiquido.setCellValueFactory(new PropertyValueFactory<>("faturadoLiquido"));

        // The order passed to addAll sets the left-to-right column order, with Vendedor first and
        // Faturado Líquido last.
        tbResumoFat.getColumns().addAll(
                colVendedor, colFaturadoBruto, colDinheiro, colCartao, colBanco, colPosPago,
                colAcrescimos, colDesconto, colFaturadoLiquido
        );
        tbResumoFat.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void inicializarTbComissaoPedido() {
        // As with the summary table, clearing first keeps only these six columns and makes
        // repeated calls safe.
        tbComissaoPedido.getColumns().clear();

        TableColumn<Object, String> colPedido = new TableColumn<>("Pedido");
        TableColumn<Object, String> colData = new TableColumn<>("Data");
        TableColumn<Object, String> colValorPedido = new TableColumn<>("Valor Pedido");
        TableColumn<Object, String> colComissao = new TableColumn<>("Comissão");
        TableColumn<Object, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<Object, String> colCpfCnpj = new TableColumn<>("CPF/CNPJ");

        colPedido.setPrefWidth(120);
        colData.setPrefWidth(120);
        colValorPedido.setPrefWidth(150);
        colComissao.setPrefWidth(150);
        colCliente.setPrefWidth(250);
        colCpfCnpj.setPrefWidth(180);

        // Rows for this table need the keys pedido, data, valorPedido, comissao, cliente and
        // cpfCnpj; a row lacking one shows a blank cell in that column.
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colValorPedido.setCellValueFactory(new PropertyValueFactory<>("valorPedido"));
        colComissao.setCellValueFactory(new PropertyValueFactory<>("comissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colCpfCnpj.setCellValueFactory(new PropertyValueFactory<>("cpfCnpj"));

        tbComissaoPedido.getColumns().addAll(
                colPedido, colData, colValorPedido, colComissao, colCliente, colCpfCnpj
        );
        tbComissaoPedido.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void inicializarTabela2() {
        // The table is cleared, then nine columns are built and added, following the same pattern
        // as the other two tables.
        tabela2.getColumns().clear();

        TableColumn<Object, String> colPedido = new TableColumn<>("Pedido");
        TableColumn<Object, String> colValorLiquido = new TableColumn<>("Valor Líquido");
        TableColumn<Object, String> colTaxa = new TableColumn<>("Taxa");
        TableColumn<Object, String> colComissao = new TableColumn<>("Comissão");
        TableColumn<Object, String> colQuantidadeVendida = new TableColumn<>("Quantidade Vendida");
        TableColumn<Object, String> colCodBarras = new TableColumn<>("Cód Barras");
        TableColumn<Object, String> colCodProduto = new TableColumn<>("Cód Produto");
        TableColumn<Object, String> colProduto = new TableColumn<>("Produto");
        TableColumn<Object, String> colCaracteristica = new TableColumn<>("Característica");

        colPedido.setPrefWidth(100);
        colValorLiquido.setPrefWidth(120);
        colTaxa.setPrefWidth(100);
        colComissao.setPrefWidth(100);
        colQuantidadeVendida.setPrefWidth(150);
        colCodBarras.setPrefWidth(120);
        colCodProduto.setPrefWidth(120);
        colProduto.setPrefWidth(200);
        colCaracteristica.setPrefWidth(200);

        // The pedido and comissao keys match names used in tbComissaoPedido, while the remaining
        // seven keys are specific to this table.
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        colValorLiquido.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));
        colTaxa.setCellValueFactory(new PropertyValueFactory<>("taxa"));
        colComissao.setCellValueFactory(new PropertyValueFactory<>("comissao"));
        colQuantidadeVendida.setCellValueFactory(new PropertyValueFactory<>("quantidadeVendida"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));

        tabela2.getColumns().addAll(
                colPedido, colValorLiquido, colTaxa, colComissao, colQuantidadeVendida,
                colCodBarras, colCodProduto, colProduto, colCaracteristica
        );
        // Without this policy the preferred widths, which total 1210, would be used as they are,
        // and the table would scroll horizontally whenever it is narrower than that.
        tabela2.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
}
