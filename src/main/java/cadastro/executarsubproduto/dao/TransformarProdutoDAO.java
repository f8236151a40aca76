/*
 * Records a product transformation as stock movements. The transactional salvarConfiguracao checks
 * each item's product, creates a note header, and writes one entry or exit row per item, with
 * costs taken from locked average costs. It then logs the run against a named configuration,
 * committing everything together or rolling all of it back. Exits keep their current average cost,
 * and entries share the exits' total cost per unit of entry quantity. The other public methods
 * each open their own connection to list configuration names, load a configuration's items, create
 * a bare note, insert a single movement or delete a configuration.
 */
package cadastro.executarsubproduto.dao;

import cadastro.executarsubproduto.model.Transformacao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransformarProdutoDAO {
    
    /**
     * An empty or null item list returns without touching the database. The name and base quantity
     * are checked before any connection is opened, and an idFuncionario that is not an integer
     * throws NumberFormatException.
     */
    public void salvarConfiguracao(String idFuncionario,
                                   String nomeConfiguracao,
                                   BigDecimal quantidadeBase,
                                   List<Transformacao> itens)
            throws Exception {
        if (itens == null || itens.isEmpty()) {
            return;
        }
        if (nomeConfiguracao == null || nomeConfiguracao.isBlank()) {
            throw new IllegalArgumentException(
                    "Selecione a configuração que será executada.");
        }
        if (quantidadeBase == null
                || quantidadeBase.signum() <= 0) {
            throw new IllegalArgumentException(
                    "A quantidade base da conversão deve ser positiva.");
        }

        // Parsed before the connection opens, so a bad id fails without any database work.
        int funcionario = Integer.parseInt(idFuncionario);
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Auto-commit is off so the note, the movements and the history row are kept or
            // discarded as one unit; the FOR UPDATE locks taken later also last until commit or
            // rollback.
            cx.setAutoCommit(false);
            try {
                // Validation runs before any insert; the note must be created first because its id
                // is written into both the movements and the history.
                validarProdutosSemControleLorlanex(cx, itens);
                int idNotaFiscal = criarNotaTransformacao(
                        cx, funcionario);
                inserirMovimentos(
                        cx, idNotaFiscal, funcionario, itens);
                registrarHistorico(
                        cx,
                        idNotaFiscal,
                        nomeConfiguracao.trim(),
                        quantidadeBase,
                        funcionario
                );
                cx.commit();
            } catch (Exception e) {
                // Any failure, runtime errors included, undoes every insert and rethrows the
                // original exception.
                cx.rollback();
                throw e;
            }
        }
    }

    /**
     * One statement is reused for every item; each id must parse as an int and exist, and the
     * first item that fails aborts the whole transformation.
     */
    private void validarProdutosSemControleLorlanex(
            Connection cx,
            List<Transformacao> itens) throws SQLException {
        String sql = """
        SELECT classesngpc, lote
        FROM tbl_produto
        WHERE id_produto = ?
        """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (Transformacao item : itens) {
                ps.setInt(1, Integer.parseInt(item.getId()));

                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException(
                                "Produto da transformação não encontrado: "
                                + item.getId()
                        );
                    }
                    validarClasseLorlanex(rs.getInt("classesngpc"));
                    validarControleLote(rs.getInt("lote"));
                }
            }
        }
    }

    /**
     * Any positive class blocks the operation; zero or a negative value passes.
     */
    static void validarClasseLorlanex(int classeLorlanex) {
        if (classeLorlanex > 0) {
            throw new IllegalStateException(
                    "A transformação de produto controlado exige escrituração farmacotécnica específica no LORLANEX. "
                    + "Operação bloqueada."
            );
        }
    }

    /**
     * Only 0 passes. A value of 1 gets the lot-specific message, and any other value, such as 2 or
     * -1, gets the invalid-configuration message.
     */
    static void validarControleLote(int controlaLote) {
        if (controlaLote == 1) {
            throw new IllegalStateException(
                    "A transformacao de produto com lote/validade exige a "
                    + "identificacao dos lotes de origem e destino. "
                    + "Operacao bloqueada."
            );
        }
        // Checked after the value-1 case so that 1 keeps its more specific message.
        if (controlaLote != 0) {
            throw new IllegalStateException(
                    "Configuracao de lote invalida. Corrija o cadastro antes "
                    + "da transformacao."
            );
        }
    }

    /**
     * Inserts a header with an empty number, supplier 300000, zero value and the statement date
     * taken in the São Paulo time zone, then returns the generated id through RETURNING.
     */
    private int criarNotaTransformacao(Connection cx,
                                       int idFuncionario)
            throws SQLException {
        String sql = """
        INSERT INTO tbl_notafiscal
               (notafiscal, id_fornecedor, dataemissao, valornota, id_func)
        VALUES ('', 300000,
                (statement_timestamp() AT TIME ZONE 'America/Sao_Paulo')::date,
                0, ?)
        RETURNING id_notafiscal
        """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFuncionario);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "Não foi possível criar a referência da transformação."
                    );
                }
                return rs.getInt(1);
            }
        }
    }

    /**
     * Costs are loaded, and their rows locked, before the batch is built. custosMovimentos is
     * index-aligned with itens, so position i of one belongs to item i of the other.
     */
    private void inserirMovimentos(Connection cx,
                                   int idNotaFiscal,
                                   int idFuncionario,
                                   List<Transformacao> itens)
            throws SQLException {
        List<BigDecimal> custosAtuais =
                carregarCustosAtuais(cx, itens);
        List<BigDecimal> custosMovimentos = calcularCustosMovimentos(itens, custosAtuais);

        String sql = """
        INSERT INTO tbl_estoque
               (id_notafiscal, id_produto, funcao, quantidade, valor, id_func)
        VALUES (?, ?, ?, ?, ?, ?)
        """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (int indice = 0; indice < itens.size(); indice++) {
                Transformacao item = itens.get(indice);
                BigDecimal quantidade =
                        item.getQuantidade();
                if (quantidade == null
                        || quantidade.signum() <= 0) {
                    throw new IllegalArgumentException(
                            "A quantidade da transformação deve ser positiva."
                    );
                }

                int produto = Integer.parseInt(item.getId());

                // The cost step above already rejects non-positive quantities, so every row bound
                // here has a positive quantity.
                ps.setInt(1, idNotaFiscal);
                ps.setInt(2, produto);
                ps.setInt(3, funcao(item.getStatus()));
                ps.setBigDecimal(4, quantidade);
                ps.setBigDecimal(5, custosMovimentos.get(indice));
                ps.setInt(6, idFuncionario);
                ps.addBatch();
            }
            // Nothing is written until the batch runs; if it fails, the caller's rollback also
            // removes the note.
            ps.executeBatch();
        }
    }

    // Locks each product's stock control row while reading its average cost
    private List<BigDecimal> carregarCustosAtuais(Connection cx,
                                                   List<Transformacao> itens)
            throws SQLException {
        // Costs are added in item order so they line up with itens by index; a null average cost
        // is stored as zero. A product listed twice is simply read and locked again in the same
        // transaction.
        List<BigDecimal> custos = new ArrayList<>(itens.size());
        String sql = """
        SELECT customedio
          FROM tbl_controleestoque
         WHERE id_produto = ?
           FOR UPDATE
        """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (Transformacao item : itens) {
                int produto = Integer.parseInt(item.getId());
                ps.setInt(1, produto);
                try (ResultSet rs = ps.executeQuery()) {
                    // A product with no stock-control row aborts the transformation with its id in
                    // the message.
                    if (!rs.next()) {
                        throw new IllegalArgumentException(
                                "Controle de estoque não encontrado para o produto: "
                                + produto
                        );
                    }
                    BigDecimal custo = rs.getBigDecimal("customedio");
                    custos.add(
                            custo == null ? BigDecimal.ZERO : custo
                    );
                }
            }
        }
        return custos;
    }

    // Entries get the total cost of the exits spread over the total entry quantity;
    // exits keep their current average cost.
    static List<BigDecimal> calcularCustosMovimentos(
            List<Transformacao> itens,
            List<BigDecimal> custosAtuais) {
        // Example: exit A with qty 2 at cost 5.00, exit B with qty 1 at 3.00, and entry C with qty
        // 4. The exit total is 2×5.00 + 1×3.00 = 13.00, the entry total is 4, and C gets 13.00/4 =
        // 3.25. The result is [5.00, 3.00, 3.25].
        if (itens == null || custosAtuais == null
                || itens.size() != custosAtuais.size()) {
            throw new IllegalArgumentException(
                    "Itens e custos da transformação estão inconsistentes.");
        }

        BigDecimal custoTotalSaidas = BigDecimal.ZERO;
        BigDecimal quantidadeTotalEntradas = BigDecimal.ZERO;
        boolean possuiSaida = false;

        for (int indice = 0; indice < itens.size(); indice++) {
            Transformacao item = itens.get(indice);
            BigDecimal quantidade = item.getQuantidade();
            if (quantidade == null || quantidade.signum() <= 0) {
                throw new IllegalArgumentException(
                        "A quantidade da transformação deve ser positiva.");
            }

            // funcao throws on an unknown status, so only 1 or 2 reach this test; the else branch
            // therefore handles exits.
            int operacao = funcao(item.getStatus());
            if (operacao == 1) {
                quantidadeTotalEntradas =
                        quantidadeTotalEntradas.add(quantidade);
            } else {
                BigDecimal custoAtual =
                        custosAtuais.get(indice);
                if (custoAtual == null) {
                    custoAtual = BigDecimal.ZERO;
                }
                custoTotalSaidas = custoTotalSaidas.add(
                        quantidade.multiply(custoAtual)
                );
                possuiSaida = true;
            }
        }

        // Both checks must pass: at least one entry with a positive total and at least one exit.
        // Exits at zero cost still count, which gives the entries a unit cost of zero.
        if (quantidadeTotalEntradas.signum() <= 0) {
            throw new IllegalArgumentException(
                    "A transformação precisa ter um produto final de entrada.");
        }
        if (!possuiSaida) {
            throw new IllegalArgumentException(
                    "A transformação precisa ter ao menos uma matéria-prima de saída.");
        }

        // The division uses 10 decimal places with HALF_UP, so 10/3 gives 3.3333333333.
        // stripTrailingZeros turns 3.2500000000 into 3.25. Because of rounding, unit cost times
        // entry quantity can differ slightly from the exit total.
        BigDecimal custoUnitarioEntrada =
                custoTotalSaidas.divide(
                        quantidadeTotalEntradas,
                        10,
                        RoundingMode.HALF_UP
                ).stripTrailingZeros();

        // Second pass over the items in the same order: entries get the shared unit cost and exits
        // keep their own average cost, with null read as zero.
        List<BigDecimal> custosMovimentos = new ArrayList<>(itens.size());
        for (int indice = 0; indice < itens.size(); indice++) {
            if (funcao(itens.get(indice).getStatus()) == 1) {
                custosMovimentos.add(custoUnitarioEntrada);
            } else {
                BigDecimal custoAtual = custosAtuais.get(indice);
                custosMovimentos.add(
                        custoAtual == null ? BigDecimal.ZERO : custoAtual
                );
            }
        }
        return custosMovimentos;
    }

    /**
     * INSERT ... SELECT copies the configuration's id and stored name from the row whose name
     * matches exactly, and marks the origin as 'MANUAL' with a São Paulo timestamp.
     */
    private void registrarHistorico(Connection cx,
                                    int idNotaFiscal,
                                    String nomeConfiguracao,
                                    BigDecimal quantidadeBase,
                                    int idFuncionario)
            throws SQLException {
        String sql = """
        INSERT INTO tbl_subproduto_execucao
               (id_notafiscal, id_subproduto, nome_configuracao,
                quantidade_base, id_funcionario, origem, executado_em)
        SELECT ?, configuracao.id_subproduto, configuracao.sub,
               ?, ?, 'MANUAL',
               statement_timestamp() AT TIME ZONE 'America/Sao_Paulo'
          FROM tbl_subproduto configuracao
         WHERE configuracao.sub = ?
        """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNotaFiscal);
            ps.setBigDecimal(2, quantidadeBase);
            ps.setInt(3, idFuncionario);
            ps.setString(4, nomeConfiguracao);
            // Zero rows means the name no longer exists. More than one row, when names repeat,
            // also throws, and the caller then rolls back the whole transformation.
            if (ps.executeUpdate() != 1) {
                throw new IllegalArgumentException(
                        "A configuração selecionada não existe mais. "
                        + "Atualize a tela e tente novamente."
                );
            }
        }
    }

    // Maps "Entrada"/"Saída" (case and accent insensitive) to the stock function code
    static int funcao(String status) {
        // Example: " saída " is trimmed, NFD splits í into i plus a combining mark, the mark is
        // removed, and upper-casing gives "SAIDA", which maps to 2. A null status becomes "" and
        // throws.
        String normalizado = Normalizer.normalize(
                        status == null ? "" : status.trim(),
                        Normalizer.Form.NFD
                )
                .replaceAll("\\p{M}", "")
                .toUpperCase(Locale.ROOT);

        return switch (normalizado) {
            case "ENTRADA" -> 1;
            case "SAIDA" -> 2;
            default -> throw new IllegalArgumentException(
                    "Operação de transformação inválida: " + status
            );
        };
    }


    /**
     * Names come back sorted. Any error is printed to stderr and whatever was read so far is
     * returned, which may be an empty list.
     */
    public List<String> carrgarSubProduto() {
        List<String> nomes = new ArrayList<>();
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL("SELECT sub FROM tbl_subproduto ORDER BY sub");
            while (cx.rs.next()) {
                nomes.add(cx.rs.getString("sub"));
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        return nomes;
    }
    
    /**
     * Uses its own auto-committed connection and the date from now() instead of the São Paulo
     * date. It returns null if reading the generated key throws SQLException. Other failures,
     * including a non-numeric idFuncionario, are printed and leave the empty string.
     */
    public String gerarNotaFiscal(String idFuncionario) {
        String idNotaFiscal = ""; 
        
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement("insert into tbl_notafiscal (notafiscal,id_fornecedor,dataemissao,valornota, id_func) values ('',300000,now(),0,?)", new String[] {"id_notafiscal"})) {
                ps.setInt(1, Integer.parseInt(idFuncionario));
                ps.executeUpdate();
            
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    idNotaFiscal = rs.getString("id_notafiscal");    
                }
                catch(SQLException ex) {
                    return null;
                }
            }
        }
        catch (Exception e){
            System.err.println(e);
        }
        
        return idNotaFiscal;
    }
    
    /**
     * Matches status exactly, case and accent included, so "Entrada" gives 1, "Saída" gives 2, and
     * anything else returns silently with nothing inserted. The value is read by a subquery of the
     * current average cost, with no row lock, in its own auto-committed connection, and id_func is
     * not set.
     */
    public void salvarConfiguracao(String idNotaFiscal,
                                   String idProduto,
                                   String status,
                                   String quantidade)
            throws Exception {
        int codigoFuncao;
        if (status.equals("Entrada")) {
            codigoFuncao = 1;
        } else if (status.equals("Saída")) {
            codigoFuncao = 2;
        } else {
            return;
        }
        int nota = Integer.parseInt(idNotaFiscal.trim());
        int produto = Integer.parseInt(idProduto.trim());
        // A quantity string that is not numeric throws NumberFormatException before any connection
        // opens.
        BigDecimal qtd = new BigDecimal(quantidade.trim());
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("insert into tbl_estoque (id_notafiscal, id_produto, funcao, quantidade, valor) values (?,?,?,?,(select customedio from tbl_controleestoque where id_produto = ?))")) {
            ps.setInt(1, nota);
            ps.setInt(2, produto);
            ps.setInt(3, codigoFuncao);
            ps.setBigDecimal(4, qtd);
            ps.setInt(5, produto);
            ps.executeUpdate();
        }
    }
    
    /**
     * Loads the items of the configuration with exactly this name, ordered by status so that
     * status 0 comes first.
     */
    public List<Transformacao> carregarTabela(String sub)
            throws Exception {
        List<Transformacao> ts = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT status, caracteristicaproduto, codigofabricante,codigobarra, grupoproduto, proporcao, tbl_subprodutoitem.id_produto AS id FROM tbl_subprodutoitem INNER JOIN tbl_produto on tbl_produto.id_produto = tbl_subprodutoitem.id_produto WHERE id_subproduto = (select id_subproduto FROM tbl_subproduto WHERE sub = ?) ORDER BY status")){
            ps.setString(1, sub);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String status = "Entrada";
                    // Status 0 becomes "Entrada" and any other value becomes "Saída", the
                    // spellings that funcao and the string overload of salvarConfiguracao accept.
                    if (rs.getInt("status") != 0){
                        status = "Saída";
                    }
                    Transformacao t = new Transformacao();
                    // The quantity starts at zero, so the caller must set a positive value on each
                    // item before salvarConfiguracao, which rejects zero.
                    t.setQuantidade(BigDecimal.ZERO);
                    t.setStatus(status);          
                    t.setProporcao(rs.getBigDecimal("proporcao"));
                    t.setCodigobarra(rs.getString("codigobarra"));
                    t.setCodigofabricante(rs.getString("codigofabricante"));
                    t.setGrupoproduto(rs.getString("grupoproduto"));
                    t.setCaracteristicaproduto(rs.getString("caracteristicaproduto"));
                    t.setId(rs.getString("id"));
                    ts.add(t);
                }
            }
        }
        return ts;
    }
    
    /**
     * Deletes configuration rows by exact name in one auto-committed statement; any other
     * configuration name is untouched.
     */
    public void deletarItem(String sub) throws Exception{
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("delete from tbl_subproduto where sub = ?")) {
            ps.setString(1, sub);
            ps.executeUpdate();
        }       
    }
}
