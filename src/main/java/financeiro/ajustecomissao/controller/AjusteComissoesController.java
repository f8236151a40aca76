/*
 * Lists products with their commission percentage and lets the user change it for one item, for
 * every listed item, or as the company-wide rate, writing each change straight to the database
 * through the connection held in cx. After FXML injection, initialize builds the table, wires the
 * buttons, prepares the percentage fields, fills the segment and supplier combos and the general
 * rate, then arranges for the connection to close when the window is hidden. Both list queries
 * feed carregarProdutos, which refills the produtos list bound to the table. Edits write to the
 * database first, then update the row object and redraw the table.
 */
package financeiro.ajustecomissao.controller;

import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class AjusteComissoesController {

    @FXML private ComboBox<String> txSegmento;
    @FXML private ComboBox<String> txFornecedor;
    @FXML private TextField txComissao0;
    @FXML private TextField txComissao1;
    @FXML private TextField txComissao2;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private TableView<ComissaoProduto> jTable1;
    @FXML private Label txProduto;

    /**
     * One connection object for the controller's whole lifetime; every query goes through its
     * conexao_2, and fecharConexao closes it when the window is hidden.
     */
    private final ConexaoBD cx = new ConexaoBD();
    /**
     * Backing list bound to the table in inicializarTabela; carregarProdutos replaces its content,
     * and alterarTodos acts on exactly what it holds at that moment.
     */
    private final ObservableList<ComissaoProduto> produtos = FXCollections.observableArrayList();

    @FXML
    private void initialize() {
        inicializarTabela();
        iniciarEventos();
        configurarCamposPercentual();
        carregarFornSeg();
        carregarComissaoGeral();
        registrarFechamento();
    }

    private void inicializarTabela() {
        // Removes any columns declared in the FXML so only the six built here remain; since the
        // table is bound to produtos, later clear and add calls redraw it without another
        // setItems.
        jTable1.getColumns().clear();
        jTable1.setItems(produtos);

        TableColumn<ComissaoProduto, String> colComissao = new TableColumn<>("Comissão");
        TableColumn<ComissaoProduto, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<ComissaoProduto, String> colCodProduto = new TableColumn<>("Código do produto");
        TableColumn<ComissaoProduto, String> colProduto = new TableColumn<>("Produto");
        TableColumn<ComissaoProduto, String> colCaracteristica = new TableColumn<>("Característica");
        TableColumn<ComissaoProduto, String> colFornecedor = new TableColumn<>("Fornecedor");

        colComissao.setPrefWidth(120);
        colCodBarras.setPrefWidth(150);
        colCodProduto.setPrefWidth(180);
        colProduto.setPrefWidth(300);
        colCaracteristica.setPrefWidth(220);
        colFornecedor.setPrefWidth(220);

        // Each factory calls the ComissaoProduto getter matching the name, so "comissao" reads
        // getComissao, the display string, not the BigDecimal; a misspelled name gives blank cells
        // rather than an error.
        colComissao.setCellValueFactory(new PropertyValueFactory<>("comissao"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fornecedor"));

        jTable1.getColumns().addAll(colComissao, colCodBarras, colCodProduto, colProduto, colCaracteristica, colFornecedor);
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        configurarMenuTabela();
    }

    private void iniciarEventos() {
        // jButton1 loads by the segment and supplier filters, jButton2 by the commission range in
        // txComissao0 and txComissao1, and jButton3 saves txComissao2 as the general rate.
        jButton1.setOnAction(e -> carregar());
        jButton2.setOnAction(e -> exibirPorIntervalo());
        jButton3.setOnAction(e -> salvarGeral());
    }

    private void configurarCamposPercentual() {
        // The range bounds start at 0,00%; txComissao2 is left for carregarComissaoGeral to fill
        // from the database.
        txComissao0.setText(formatarPercentual(BigDecimal.ZERO));
        txComissao1.setText(formatarPercentual(BigDecimal.ZERO));

        configurarCampoPercentual(txComissao0);
        configurarCampoPercentual(txComissao1);
        configurarCampoPercentual(txComissao2);
    }

    private void configurarCampoPercentual(TextField campo) {
        // On focus gain the "%" is stripped and the text selected for typing; on focus loss the
        // text is parsed and reformatted, so typing "7,5" becomes "7,50%" and unreadable text
        // becomes "0,00%".
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                campo.setText(campo.getText().replace("%", ""));
                campo.selectAll();
            } else {
                campo.setText(formatarPercentual(parsePercentualOuZero(campo.getText())));
            }
        });
        // Enter moves focus to the parent, which fires the focus-loss branch above and so
        // reformats the value.
        campo.setOnAction(e -> campo.getParent().requestFocus());
    }

    private void configurarMenuTabela() {
        MenuItem alterar = new MenuItem("Alterar comissão do item");
        alterar.setOnAction(e -> alterarItemSelecionado());

        MenuItem alterarTodos = new MenuItem("Alterar comissão de todos os itens exibidos");
        alterarTodos.setOnAction(e -> alterarTodos());

        MenuItem zerar = new MenuItem("Comissão do item zero");
        zerar.setOnAction(e -> zerarItemSelecionado());

        MenuItem geral = new MenuItem("Comissão do item geral");
        geral.setOnAction(e -> definirItemSelecionadoComoGeral());

        // One menu is shared by all rows; its actions read the table selection, which is why each
        // row selects itself before showing it.
        ContextMenu menu = new ContextMenu(alterar, alterarTodos, zerar, geral);

        jTable1.setRowFactory(tabela -> {
            TableRow<ComissaoProduto> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                // Double-click edits the clicked row's item directly; empty filler rows below the
                // data are ignored.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                    alterarItem(row.getItem());
                }
            });

            row.setOnContextMenuRequested(event -> {
                if (!row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                    menu.show(row, event.getScreenX(), event.getScreenY());
                }
            });

            return row;
        });
    }

    private void carregarFornSeg() {
        txSegmento.getItems().setAll("TODOS");
        txFornecedor.getItems().setAll("TODOS");

        // Each list loads in its own try, so a failure in one still loads the other and the
        // selectFirst calls still run.
        try (Statement stm = cx.conexao_2.createStatement();
             ResultSet rs = stm.executeQuery("select categoria from tbl_categoria order by categoria")) {
            while (rs.next()) {
                txSegmento.getItems().add(rs.getString("categoria"));
            }
        } catch (SQLException e) {
            mostrarErro("Erro ao carregar segmentos", e);
        }

        try (Statement stm = cx.conexao_2.createStatement();
             ResultSet rs = stm.executeQuery("select fantasia from tbl_fornecedorpj order by fantasia")) {
            while (rs.next()) {
                txFornecedor.getItems().add(rs.getString("fantasia"));
            }
        } catch (SQLException e) {
            mostrarErro("Erro ao carregar fornecedores", e);
        }

        txSegmento.getSelectionModel().selectFirst();
        txFornecedor.getSelectionModel().selectFirst();
    }

    private void carregarComissaoGeral() {
        // Only the first row is read; if the table is empty, txComissao2 keeps whatever text it
        // already had.
        try (Statement stm = cx.conexao_2.createStatement();
             ResultSet rs = stm.executeQuery("select comissao from tbl_dadosdaempresa limit 1")) {
            if (rs.next()) {
                txComissao2.setText(formatarPercentual(rs.getBigDecimal("comissao")));
            }
        } catch (SQLException e) {
            mostrarErro("Erro ao carregar comissão geral", e);
        }
    }

    private void carregar() {
        // The left joins keep products with no supplier or category, whose names then come back
        // null; only rows with estatistica = 1 are listed.
        StringBuilder sql = new StringBuilder("select p.comissao,\n" +
                "       p.codigobarra,\n" +
                "       p.codigofabricante,\n" +
                "       p.grupoproduto,\n" +
                "       p.caracteristicaproduto,\n" +
                "       f.fantasia as fornecedor,\n" +
                "       c.categoria as segmento\n" +
                "  from tbl_produto p\n" +
                "  left join tbl_fornecedorpj f on f.id_fornecedorpj = p.id_fornecedor\n" +
                "  left join tbl_categoria c on c.id_categoria = p.id_categoria\n" +
                " where p.estatistica = 1\n");

        List<Object> parametros = new ArrayList<>();
        Integer idCategoria = buscarIdCategoria(txSegmento.getValue());
        Integer idFornecedor = buscarIdFornecedor(txFornecedor.getValue());

        // Placeholders are appended in the same order as parametros, so preencherParametros
        // numbers them correctly; with only a supplier chosen, its id becomes parameter 1.
        if (idCategoria != null) {
            sql.append(" and p.id_categoria = ?");
            parametros.add(idCategoria);
        }

        if (idFornecedor != null) {
            sql.append(" and p.id_fornecedor = ?");
            parametros.add(idFornecedor);
        }

        sql.append(" order by p.grupoproduto");
        carregarProdutos(sql.toString(), parametros);
    }

    private void exibirPorIntervalo() {
        // Both bounds are inclusive and rows with a null commission, shown as GERAL, are excluded;
        // from 0,00% to 5,00% lists 0.00 through 5.00, and a lower bound above the upper lists
        // nothing.
        String sql = "select p.comissao,\n" +
                "       p.codigobarra,\n" +
                "       p.codigofabricante,\n" +
                "       p.grupoproduto,\n" +
                "       p.caracteristicaproduto,\n" +
                "       f.fantasia as fornecedor,\n" +
                "       c.categoria as segmento\n" +
                "  from tbl_produto p\n" +
                "  left join tbl_fornecedorpj f on f.id_fornecedorpj = p.id_fornecedor\n" +
                "  left join tbl_categoria c on c.id_categoria = p.id_categoria\n" +
                " where p.estatistica = 1\n" +
                "   and p.comissao is not null\n" +
                "   and p.comissao >= ?\n" +
                "   and p.comissao <= ?\n" +
                " order by p.grupoproduto\n";

        // The fields hold formatted text such as "5,00%", parsed back to 5.00; unreadable text
        // counts as 0.00.
        List<Object> parametros = List.of(parsePercentualOuZero(txComissao0.getText()), parsePercentualOuZero(txComissao1.getText()));
        carregarProdutos(sql, parametros);
    }

    private void carregarProdutos(String sql, List<Object> parametros) {
        // Cleared before the query, so a failed query leaves the table empty; the count is updated
        // either way.
        produtos.clear();

        try (PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            preencherParametros(ps, parametros);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null commission stays null rather than zero, so the row shows GERAL.
                    BigDecimal comissao = rs.getBigDecimal("comissao");
                    produtos.add(new ComissaoProduto(
                            comissao,
                            rs.getString("codigobarra"),
                            rs.getString("codigofabricante"),
                            rs.getString("grupoproduto"),
                            rs.getString("caracteristicaproduto"),
                            rs.getString("fornecedor"),
                            rs.getString("segmento")
                    ));
                }
            }
        } catch (SQLException e) {
            mostrarErro("Erro ao carregar produtos", e);
        }

        atualizarContagem();
    }

    private void salvarGeral() {
        BigDecimal comissao = parsePercentualOuZero(txComissao2.getText());

        // The update has no where clause, so every row of tbl_dadosdaempresa gets the rate, while
        // carregarComissaoGeral reads only one.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("update tbl_dadosdaempresa set comissao = ?")) {
            ps.setBigDecimal(1, comissao);
            ps.executeUpdate();
            // Shows the stored, rounded value, e.g. typing "7,555" saves 7.56 and displays
            // "7,56%".
            txComissao2.setText(formatarPercentual(comissao));
            Alerta.mostrarInfo(owner(), "Comissão", "Comissão geral atualizada");
        } catch (SQLException e) {
            mostrarErro("Erro ao salvar comissão geral", e);
        }
    }

    private void alterarItemSelecionado() {
        ComissaoProduto item = jTable1.getSelectionModel().getSelectedItem();
        if (item != null) {
            alterarItem(item);
        }
    }

    private void alterarItem(ComissaoProduto item) {
        // Prefills the dialog without the "%", e.g. 7.5 becomes "7,50"; a null commission prefills
        // "0,00".
        String atual = item.getValorComissao() == null ? "0,00" : formatarPercentual(item.getValorComissao()).replace("%", "");
        String texto = Alerta.pedirTexto(owner(), "Ajuste", "Comissão de:", "Comissão", atual);
        // A null result ends here without writing; any other text is saved, with unreadable text
        // saved as 0.00.
        if (texto == null) {
            return;
        }

        salvarItem(item, parsePercentualOuZero(texto));
    }

    private void alterarTodos() {
        if (produtos.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Nenhum produto exibido para alterar.");
            return;
        }

        String texto = Alerta.pedirTexto(owner(), "Ajuste", "Comissão de todos os itens exibidos", "Comissão", "0,00");
        if (texto == null) {
            return;
        }

        // Applies to every row currently in produtos, i.e. the result of the last load, not every
        // product in the database.
        salvarTodos(parsePercentualOuZero(texto));
    }

    private void zerarItemSelecionado() {
        ComissaoProduto item = jTable1.getSelectionModel().getSelectedItem();
        if (item != null) {
            salvarItem(item, BigDecimal.ZERO);
        }
    }

    private void definirItemSelecionadoComoGeral() {
        ComissaoProduto item = jTable1.getSelectionModel().getSelectedItem();
        if (item != null) {
            // comissão nula faz o item usar a comissão geral
            salvarItem(item, null);
        }
    }

    private void salvarItem(ComissaoProduto item, BigDecimal comissao) {
        // Keyed by codigobarra, so every tbl_produto row sharing that barcode gets the value; a
        // null barcode matches no row in SQL.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("update tbl_produto set comissao = ? where codigobarra = ?")) {
            setComissaoParametro(ps, 1, comissao);
            ps.setString(2, item.getCodigoBarras());
            ps.executeUpdate();
            // The in-memory value changes only after executeUpdate returns; refresh is needed
            // because the getters are plain values the table does not observe.
            item.setValorComissao(comissao);
            jTable1.refresh();
        } catch (SQLException e) {
            mostrarErro("Erro ao salvar comissão do item", e);
        }
    }

    private void salvarTodos(BigDecimal comissao) {
        // One statement is reused for the batch; both parameters are set again for each item
        // before addBatch.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("update tbl_produto set comissao = ? where codigobarra = ?")) {
            for (ComissaoProduto item : produtos) {
                setComissaoParametro(ps, 1, comissao);
                ps.setString(2, item.getCodigoBarras());
                ps.addBatch();
                // The row object changes while batching, before executeBatch runs; if the batch
                // throws, the alert is shown and the table is not refreshed, but the objects
                // already hold the new value.
                item.setValorComissao(comissao);
            }
            ps.executeBatch();
            jTable1.refresh();
        } catch (SQLException e) {
            mostrarErro("Erro ao salvar comissão dos itens", e);
        }
    }

    private Integer buscarIdCategoria(String categoria) {
        if (categoria == null || "TODOS".equals(categoria)) {
            return null;
        }
        return buscarId("select id_categoria from tbl_categoria where categoria = ?", categoria);
    }

    private Integer buscarIdFornecedor(String fornecedor) {
        if (fornecedor == null || "TODOS".equals(fornecedor)) {
            return null;
        }
        return buscarId("select id_fornecedorpj from tbl_fornecedorpj where fantasia = ?", fornecedor);
    }

    /**
     * Returns the first matching id, or null when there is no row or a SQLException occurred,
     * after showing the alert.
     */
    private Integer buscarId(String sql, String valor) {
        try (PreparedStatement ps = cx.conexao_2.prepareStatement(sql)) {
            ps.setString(1, valor);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            mostrarErro("Erro ao buscar filtro", e);
        }
        return null;
    }

    /**
     * JDBC parameter indexes start at 1, hence i + 1; BigDecimal and Integer get typed setters,
     * anything else goes through setObject.
     */
    private void preencherParametros(PreparedStatement ps, List<Object> parametros) throws SQLException {
        for (int i = 0; i < parametros.size(); i++) {
            Object parametro = parametros.get(i);
            if (parametro instanceof BigDecimal valor) {
                ps.setBigDecimal(i + 1, valor);
            } else if (parametro instanceof Integer valor) {
                ps.setInt(i + 1, valor);
            } else {
                ps.setObject(i + 1, parametro);
            }
        }
    }

    /**
     * Null is stored as an SQL NULL of type NUMERIC, which the table shows as GERAL and
     * exibirPorIntervalo excludes.
     */
    private void setComissaoParametro(PreparedStatement ps, int indice, BigDecimal comissao) throws SQLException {
        if (comissao == null) {
            ps.setNull(indice, Types.NUMERIC);
        } else {
            ps.setBigDecimal(indice, comissao);
        }
    }

    private BigDecimal parsePercentualOuZero(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }

        String normalizado = texto.replace("%", "").trim();
        // A comma marks the decimal separator, so dots are then dropped as thousands separators:
        // "1.234,5%" becomes "1234.5", giving 1234.50; without a comma a dot is decimal, so "12.5"
        // gives 12.50. No range is applied, so "-3" gives -3.00.
        if (normalizado.contains(",")) {
            normalizado = normalizado.replace(".", "").replace(",", ".");
        }

        try {
            return new BigDecimal(normalizado).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            // Unparsable text such as "abc" yields 0.00 instead of an error.
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
    }

    private String formatarPercentual(BigDecimal valor) {
        BigDecimal seguro = valor == null ? BigDecimal.ZERO : valor;
        // toPlainString keeps the value out of exponent form; 7.5 gives "7,50%" and null gives
        // "0,00%".
        return seguro.setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", ",") + "%";
    }

    private String formatarComissaoTabela(BigDecimal valor) {
        // A null value shows as "GERAL" instead of a percentage.
        return valor == null ? "GERAL" : formatarPercentual(valor);
    }

    private void atualizarContagem() {
        // The guard skips the count when no label was injected.
        if (txProduto != null) {
            txProduto.setText(produtos.size() + " Itens");
        }
    }

    private void registrarFechamento() {
        // Deferred until after initialize has returned; if the table still has no window then, no
        // close handler is added and the connection is not closed through this path.
        Platform.runLater(() -> {
            Window janela = owner();
            if (janela != null) {
                janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fecharConexao());
            }
        });
    }

    private void fecharConexao() {
        // Exceptions from close are discarded, since the window is already hidden.
        try {
            cx.close();
        } catch (Exception ignored) {
        }
    }

    private Window owner() {
        // Returns null while the table is not in a scene, in which case the alerts get a null
        // owner.
        return jTable1 != null && jTable1.getScene() != null ? jTable1.getScene().getWindow() : null;
    }

    private void mostrarErro(String mensagem, Exception e) {
        Alerta.mostrarAlerta(owner(), mensagem, e.getMessage());
    }

    /**
     * Row model for the table; it is an inner class so it can call formatarComissaoTabela, so
     * instances are created through a controller instance.
     */
    public class ComissaoProduto {
        /**
         * Raw commission, where null means the row uses the general rate; comissao below is its
         * display string and must only change through setValorComissao to stay in sync.
         */
        private BigDecimal valorComissao;
        private String comissao;
        private final String codigoBarras;
        private final String codigoProduto;
        private final String produto;
        private final String caracteristica;
        private final String fornecedor;
        private final String segmento;

        public ComissaoProduto(BigDecimal valorComissao,
                               String codigoBarras,
                               String codigoProduto,
                               String produto,
                               String caracteristica,
                               String fornecedor,
                               String segmento) {
            this.codigoBarras = codigoBarras;
            this.codigoProduto = codigoProduto;
            this.produto = produto;
            this.caracteristica = caracteristica;
            this.fornecedor = fornecedor;
            this.segmento = segmento;
            // Goes through the setter so the display string is derived at construction too.
            setValorComissao(valorComissao);
        }

        public BigDecimal getValorComissao() {
            return valorComissao;
        }

        public void setValorComissao(BigDecimal valorComissao) {
            this.valorComissao = valorComissao;
            // Keeps the display string in step with the value, e.g. 3 gives "3,00%" and null gives
            // "GERAL".
            this.comissao = formatarComissaoTabela(valorComissao);
        }

        public String getComissao() {
            return comissao;
        }

        public String getCodigoBarras() {
            return codigoBarras;
        }

        public String getCodigoProduto() {
            return codigoProduto;
        }

        public String getProduto() {
            return produto;
        }

        public String getCaracteristica() {
            return caracteristica;
        }

        public String getFornecedor() {
            return fornecedor;
        }

        public String getSegmento() {
            return segmento;
        }
    }
}
