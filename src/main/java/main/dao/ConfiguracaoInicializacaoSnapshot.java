/*
 * Loads a fixed set of configuration rows from the database once and then serves them from memory.
 * parametros and tema each run one query. copiar turns every row into a column-to-value map keyed
 * by the integer id column, and the snapshot keeps those maps. A caller picks a row with
 * selecionar and then reads its columns through the shared Dados view, which mirrors the ResultSet
 * getters. The selected row is state shared by both, so every read follows the latest selecionar
 * call.
 */
package main.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ConfiguracaoInicializacaoSnapshot implements AutoCloseable {

    static final String SQL_PARAMETROS = """
            SELECT id_versao, versao, informacao, obs FROM inf_versao
            WHERE id_versao IN (8092025,654814,15052023,4651652,4651651,367445,
                               1240,16102024,1367445,1367446,1367447,4550456,1548614,6)
            """;

    static final String SQL_TEMA = """
            SELECT id_layout, cor1, cor2, cor3 FROM tbl_layout
            WHERE id_layout IN (1,2,3,4,5,6,7,8,10,11)
            """;

    /**
     * Maps each row id to that row's values, with column labels lower-cased; copiar fills it once
     * and close empties it.
     */
    private final Map<Integer, Map<String, Object>> linhas;
    private final Dados dados = new Dados();
    /**
     * This is the row that Dados reads. It is null until selecionar finds an id, and it becomes
     * null again after a failed selecionar or after close.
     */
    private Map<String, Object> linhaAtual;

    private ConfiguracaoInicializacaoSnapshot(Map<Integer, Map<String, Object>> linhas) {
        this.linhas = linhas;
    }

    public static ConfiguracaoInicializacaoSnapshot parametros(
            ConexaoBD conexao) throws SQLException {
        return carregar(conexao, SQL_PARAMETROS, "id_versao");
    }

    public static ConfiguracaoInicializacaoSnapshot tema(
            ConexaoBD conexao) throws SQLException {
        return carregar(conexao, SQL_TEMA, "id_layout");
    }

    private static ConfiguracaoInicializacaoSnapshot carregar(
            ConexaoBD conexao, String sql, String chave)
            throws SQLException {
        conexao.codSQLExepion(sql);
        // The result set is taken from the connection's rs field after codSQLExepion has run, and
        // it is closed here once every row has been copied.
        try (ResultSet resultado = conexao.rs) {
            return copiar(resultado, chave);
        }
    }

    static ConfiguracaoInicializacaoSnapshot copiar(
            ResultSet resultado, String chave) throws SQLException {
        ResultSetMetaData meta = resultado.getMetaData();
        int quantidadeColunas = meta.getColumnCount();
        String[] colunas = new String[quantidadeColunas];

        for (int i = 0; i < quantidadeColunas; i++) {
            // Labels are lower-cased with Locale.ROOT so lookups ignore case; for example,
            // "ID_VERSAO" and "id_versao" reach the same entry.
            colunas[i] = normalizar(meta.getColumnLabel(i + 1));
        }

        String chaveNormalizada = normalizar(chave);
        Map<Integer, Map<String, Object>> linhas = new HashMap<>();

        while (resultado.next()) {
            Map<String, Object> linha = new LinkedHashMap<>();

            for (int i = 0; i < quantidadeColunas; i++) {
                linha.put(colunas[i], resultado.getObject(i + 1));
            }

            Object valorChave = linha.get(chaveNormalizada);

            // Rows whose key column is null are dropped. When two rows share a key, putIfAbsent
            // keeps the first one read.
            if (valorChave != null) {
                linhas.putIfAbsent(converterInteiro(valorChave, chave), linha);
            }
        }

        return new ConfiguracaoInicializacaoSnapshot(linhas);
    }

    public boolean selecionar(int id) {
        // An unknown id returns false and leaves no row selected, so every Dados read throws until
        // a later call succeeds.
        linhaAtual = linhas.get(id);
        return linhaAtual != null;
    }

    public Dados dados() {
        return dados;
    }

    @Override
    public void close() {
        linhaAtual = null;
        // Once the map is cleared, every later selecionar returns false.
        linhas.clear();
    }

    private static String normalizar(String coluna) {
        return coluna.toLowerCase(Locale.ROOT);
    }

    private static int converterInteiro(Object valor, String coluna)
            throws SQLException {
        // Numbers are truncated with intValue, so 12.9 becomes 12. Other values are trimmed and
        // parsed, so " 42 " gives 42 and "abc" raises SQLException.
        if (valor instanceof Number numero) {
            return numero.intValue();
        }

        try {
            return Integer.parseInt(valor.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Valor invalido para inteiro na coluna " + coluna, e);
        }
    }

    /**
     * Dados is an inner class so that it reads linhaAtual from its own snapshot.
     */
    public final class Dados {

        private boolean ultimoFoiNulo;

        public int getInt(String coluna) throws SQLException {
            Object valor = valor(coluna);
            // A SQL null reads as 0, as with ResultSet.getInt; wasNull tells it apart from a
            // stored 0.
            if (valor == null) {
                return 0;
            }
            return converterInteiro(valor, coluna);
        }

        public String getString(String coluna) throws SQLException {
            Object valor = valor(coluna);
            return valor == null ? null : valor.toString();
        }

        public BigDecimal getBigDecimal(String coluna) throws SQLException {
            Object valor = valor(coluna);

            if (valor == null) {
                return null;
            }

            // A value that is already a BigDecimal is returned as is; any other value is parsed
            // from its trimmed text.
            if (valor instanceof BigDecimal decimal) {
                return decimal;
            }

            try {
                return new BigDecimal(valor.toString().trim());
            } catch (NumberFormatException e) {
                throw new SQLException("Valor invalido para decimal na coluna " + coluna, e);
            }
        }

        /**
         * Reports whether the last value fetched by any getter was null.
         */
        public boolean wasNull() {
            return ultimoFoiNulo;
        }

        private Object valor(String coluna) throws SQLException {
            if (linhaAtual == null) {
                throw new SQLException("Nenhuma configuracao selecionada.");
            }

            String nome = normalizar(coluna);

            // containsKey separates a missing column, which throws, from a column that holds null.
            if (!linhaAtual.containsKey(nome)) {
                throw new SQLException("Coluna nao encontrada: " + coluna);
            }

            Object valor = linhaAtual.get(nome);
            ultimoFoiNulo = valor == null;
            return valor;
        }
    }
}
