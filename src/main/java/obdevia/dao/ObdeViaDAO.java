/*
 * Reads supplier, product and fiscal code (CFOP) data from the database over a single connection
 * taken in the constructor and shared by every query. Each query method opens and closes its own
 * statement and result set, while the connection itself stays open until close() is called, so
 * instances fit in try-with-resources. The CFOP methods map an outgoing code starting with 5, 6 or
 * 7 to its incoming counterpart starting with 1, 2 or 3. They look the code up in the tbl_cfop
 * column pair for that prefix and check the result against that prefix.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import obdevia.model.FornecedorInfo;
import obdevia.model.ProdutoInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObdeViaDAO implements AutoCloseable{

    /**
     * Shared by all methods and closed only by close(); methods called after close() will fail
     * when preparing their statements.
     */
    private final Connection cx;

    public ObdeViaDAO() throws SQLException {
        ConexaoBD conn = new ConexaoBD();
        this.cx = conn.conexao_2;
    }

    /**
     * Returns a new FornecedorInfo even when no row matches the CNPJ, so callers must check its
     * fields rather than test for null. Only the first matching row is read.
     */
    public FornecedorInfo obterFornecedorPorCnpj(String cnpj) throws SQLException{
        FornecedorInfo fornecedorInfo = new FornecedorInfo();
        String sql = "SELECT id_fornecedorpj, fantasia FROM tbl_fornecedorpj WHERE cnpj = ?";
        try(PreparedStatement ps = cx.prepareStatement(sql)){
          ps.setString(1, cnpj);
           try(ResultSet rs = ps.executeQuery()){
               if(rs.next()){
                 fornecedorInfo.setIdFornecedor(rs.getInt("id_fornecedorpj"));
                 fornecedorInfo.setFantasia(rs.getString("fantasia"));
                }
           }
        }
       return fornecedorInfo;
    }

    /**
     * When no product matches both the note code and the supplier, an empty ProdutoInfo is
     * returned, not null; with several matches only the first row is mapped.
     */
    public ProdutoInfo buscarProdutoDistribuidorControle(String codigonf,int idFornecedor) throws SQLException {
        ProdutoInfo prod = new ProdutoInfo();
        String sql = "SELECT ce.quantidade, " +
                " d.proporcao, " +
                " d.codigofornecedor, " +
                " p.* " +
                "FROM tbl_produto p " +
                "INNER JOIN tbl_distribuidor d ON p.id_produto = d.id_produto " +
                "INNER JOIN tbl_controleestoque ce ON p.id_produto = ce.id_produto " +
                "WHERE codigonf = ? AND d.id_fornecedor = ?";

        try (PreparedStatement ps = cx.prepareStatement(sql))  {
            ps.setString(1, codigonf);
            ps.setInt(2,idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    prod.setId_produto(rs.getInt("id_produto"));
                    prod.setCodigoBarras(rs.getString("codigobarra"));
                    prod.setCodigoFabricante(rs.getString("codigofabricante"));
                    prod.setProduto(rs.getString("grupoproduto"));
                    prod.setLote(rs.getInt("lote"));
                    prod.setPreco(rs.getBigDecimal("preco"));
                    // Proportion is the only value here given a default. getInt yields 0 on SQL
                    // NULL, but the other getBigDecimal and getString calls pass null through.
                    BigDecimal proporcao = rs.getBigDecimal("proporcao");
                    if (proporcao == null) proporcao = BigDecimal.ZERO;
                    prod.setProporcao(proporcao);
                    // The lot-validity flag is derived from the same lote column read above, so it
                    // is true only when lote equals 1.
                    prod.setLoteValidade(rs.getInt("lote") == 1);
                    prod.setLocalizacao(rs.getString("localizacao"));
                    prod.setCodigoFornecedor(rs.getString("codigofornecedor"));
                    prod.setQuantidade(rs.getBigDecimal("quantidade"));
                    prod.setCodigoAnvisa(rs.getString("codanvisa"));
                    prod.setTipoLorlanex(rs.getInt("tiposngpc"));
                    prod.setClasseLorlanex(rs.getInt("classesngpc"));
                    prod.setNcm(rs.getString("ncm"));
                    prod.setCest(rs.getString("cest"));
                    prod.setOrigem(rs.getString("origem"));
                    prod.setCfop(rs.getString("cfop"));
                }
            }
        }
        return prod;
    }

    /**
     * Returns null for invalid input, no match or a blank mapping. It throws when the table holds
     * an ambiguous or mismatched mapping.
     */
    public String buscarCfopEntrada(String cfopNota) throws SQLException {
        if (cfopNota == null || !cfopNota.matches("[567]\\d{3}")) {
            return null;
        }

        final String colunaSaida;
        final String colunaEntrada;

        // The regex check above limits the first digit to 5, 6 or 7, so the default branch is not
        // reached by valid input.
        switch (cfopNota.charAt(0)) {
            case '5' -> {
                colunaSaida = "cfop5";
                colunaEntrada = "cfop1";
            }
            case '6' -> {
                colunaSaida = "cfop6";
                colunaEntrada = "cfop2";
            }
            case '7' -> {
                colunaSaida = "cfop7";
                colunaEntrada = "cfop3";
            }
            default -> throw new IllegalStateException("Prefixo de CFOP inesperado.");
        }

        // Only the column names are concatenated, and they come from the fixed switch literals;
        // the note CFOP itself is bound as a parameter.
        String sql = "SELECT " + colunaEntrada + " AS cfop_entrada "
                + "FROM tbl_cfop "
                + "WHERE status = '1' AND " + colunaSaida + " = ? "
                + "LIMIT 2";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, cfopNota);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                String resultado = rs.getString("cfop_entrada");
                if (rs.next()) {
                    throw new SQLException(
                            "Mais de uma correspondencia cadastrada para o CFOP " + cfopNota + "."
                    );
                }

                if (resultado == null || resultado.isBlank()) {
                    return null;
                }

                String normalizado = resultado.trim();
                // The incoming prefix is four below the outgoing one: for example "5102" gives '5'
                // - 4 = '1', so a result such as "1102" passes and "2102" is rejected.
                char prefixoEsperado = (char) (cfopNota.charAt(0) - 4);
                if (!normalizado.matches("[123]\\d{3}") || normalizado.charAt(0) != prefixoEsperado) {
                    throw new SQLException(
                            "Correspondencia fiscal invalida para o CFOP " + cfopNota + ": " + normalizado + "."
                    );
                }
                return normalizado;
            }
        }
    }

    /**
     * Unlike buscarCfopEntrada, this strips non-digits first, so "5.102" becomes "5102". A null or
     * non-matching input yields an empty list rather than null, and duplicates or mismatched
     * mappings are filtered out instead of raising an error.
     */
    public List<String> buscarCfopsEntrada(String cfopNota) throws SQLException {
        String notaNormalizada = cfopNota == null ? "" : cfopNota.replaceAll("\\D", "");
        if (!notaNormalizada.matches("[567]\\d{3}")) {
            return List.of();
        }

        char prefixoEsperado = (char) (notaNormalizada.charAt(0) - 4);
        List<String> candidatos = new ArrayList<>();

        // The raw argument is passed on, and resolverCfopsEntrada strips non-digits again on its
        // own.
        for (String cfop : resolverCfopsEntrada(cfopNota)) {
            adicionarSeValido(candidatos, cfop);
        }

        // Keeps only candidates whose prefix corresponds to the note's prefix; for "6102" that
        // means codes starting with '2'.
        return candidatos.stream()
                .filter(cfop -> cfop.charAt(0) == prefixoEsperado)
                .toList();
    }

    /**
     * An input that is already an incoming code (1xxx to 3xxx after stripping) is returned as is
     * without a query. For 5xxx to 7xxx, it returns every distinct active mapping, ordered by
     * incoming code.
     */
    private List<String> resolverCfopsEntrada(String cfop) throws SQLException {
        if (cfop == null) {
            return List.of();
        }

        String normalizado = cfop.replaceAll("\\D", "");
        if (normalizado.matches("[123]\\d{3}")) {
            return List.of(normalizado);
        }
        if (!normalizado.matches("[567]\\d{3}")) {
            return List.of();
        }

        final String colunaSaida;
        final String colunaEntrada;

        switch (normalizado.charAt(0)) {
            case '5' -> {
                colunaSaida = "cfop5";
                colunaEntrada = "cfop1";
            }
            case '6' -> {
                colunaSaida = "cfop6";
                colunaEntrada = "cfop2";
            }
            case '7' -> {
                colunaSaida = "cfop7";
                colunaEntrada = "cfop3";
            }
            default -> throw new IllegalStateException("Prefixo de CFOP inesperado.");
        }

        List<String> correspondencias = new ArrayList<>();
        String sql = "SELECT DISTINCT " + colunaEntrada + " AS cfop_entrada "
                + "FROM tbl_cfop WHERE status = '1' AND " + colunaSaida + " = ? "
                + "ORDER BY " + colunaEntrada;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, normalizado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    adicionarSeValido(correspondencias, rs.getString("cfop_entrada"));
                }
            }
        }
        return correspondencias;
    }

    /**
     * Values are not trimmed here, so a stored code with surrounding spaces fails the four-digit
     * pattern and is dropped. The contains check keeps the first occurrence and preserves
     * insertion order.
     */
    private void adicionarSeValido(List<String> candidatos, String cfop) {
        if (cfop != null && cfop.matches("[123]\\d{3}") && !candidatos.contains(cfop)) {
            candidatos.add(cfop);
        }
    }

    public void marcarProdutoComoLoteSeNaoEstiver(int idProduto) throws SQLException  {
    }

    public void atualizarCodAnvisaSeVazio(int idProduto, String codAnvisa) throws SQLException {

    }

    public BigDecimal obterQuantidadeControleEstoque(int idProduto) throws SQLException {
        return BigDecimal.ZERO;
    }

    @Override
    public void close() throws SQLException {
        // Closes the connection obtained in the constructor, after which this instance cannot run
        // further queries.
        cx.close();
    }
}
