/*
 * Read-only lookups that help fill in a form: the company's state code, and exact-name matches for
 * prescribers and buyers. Each method opens its own ConexaoBD and closes it through
 * try-with-resources. The name searches compare trimmed, case-insensitive names over active rows
 * and fetch at most two. Two rows are enough for ResultadoBuscaExata to tell none, one and
 * ambiguous apart without loading every duplicate.
 */
package lorlanex.controller;

import conexao.ConexaoBD;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Consultas de apoio ao preenchimento; não decidem saídas, estoque nem transmissões. */
final class SaidaLorlanexConsultas {

  Optional<String> buscarUfEmpresa() throws Exception {
    String sql = "SELECT uf FROM tbl_dadosdaempresa LIMIT 1";
    try (ConexaoBD banco = new ConexaoBD();
        PreparedStatement ps = banco.conexao_2.prepareStatement(sql);
        ResultSet rs = ps.executeQuery()) {
      if (!rs.next()) {
        return Optional.empty();
      }
      String uf = rs.getString("uf");
      // Empty when the table has no row or when uf is null or blank; otherwise the value is
      // trimmed and uppercased.
      return uf == null || uf.isBlank()
          ? Optional.empty()
          : Optional.of(uf.trim().toUpperCase());
    }
  }

  ResultadoBuscaExata<PrescritorEncontrado> buscarPrescritor(String nome) throws Exception {
    // Both sides go through upper(btrim()), so " ana " and "ANA" match. LIMIT 2 bounds the fetch,
    // because a second row already makes the result ambiguous.
    String sql =
        """
           SELECT nome, registro, conselho, uf\s
             FROM tbl_prescritores
            WHERE upper(btrim(nome)) = upper(btrim(?))
              AND ativo IS TRUE
            LIMIT 2
        \
        """;
    // A capacity of 2 matches the LIMIT.
    List<PrescritorEncontrado> encontrados = new ArrayList<>(2);
    try (ConexaoBD banco = new ConexaoBD();
        PreparedStatement ps = banco.conexao_2.prepareStatement(sql)) {
      ps.setString(1, nome);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          encontrados.add(new PrescritorEncontrado(
              rs.getString("nome"),
              rs.getString("registro"),
              rs.getString("conselho"),
              rs.getString("uf")));
        }
      }
    }
    return ResultadoBuscaExata.de(encontrados);
  }

  ResultadoBuscaExata<CompradorEncontrado> buscarComprador(String nome) throws Exception {
    String sql = """
    SELECT nomecomprador, sexo, idade, undidade, ndoc, tipodoc,
           ogexp, ufexpedicao, cid
     FROM tbl_compradorsngpc
     WHERE upper(btrim(nomecomprador)) = upper(btrim(?))
       AND ativo IS TRUE
     LIMIT 2
    """;
    List<CompradorEncontrado> encontrados = new ArrayList<>(2);
    try (ConexaoBD banco = new ConexaoBD();
        PreparedStatement ps = banco.conexao_2.prepareStatement(sql)) {
      ps.setString(1, nome);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // JDBC getInt returns 0 for SQL NULL, so a missing sexo, undidade or tipodoc reads as 0.
          encontrados.add(new CompradorEncontrado(
              rs.getString("nomecomprador"),
              rs.getInt("sexo"),
              rs.getString("idade"),
              rs.getInt("undidade"),
              rs.getString("ndoc"),
              rs.getInt("tipodoc"),
              rs.getString("ogexp"),
              rs.getString("ufexpedicao"),
              rs.getString("cid")));
        }
      }
    }
    return ResultadoBuscaExata.de(encontrados);
  }

  record PrescritorEncontrado(
      String nome, String registro, String conselho, String uf) {}

  /**
   * The components follow the SELECT column order positionally; undidade, ndoc and ogexp land in
   * unidadeIdade, numeroDocumento and orgaoExpedidor.
   */
  record CompradorEncontrado(
      String nome,
      int sexo,
      String idade,
      int unidadeIdade,
      String numeroDocumento,
      int tipoDocumento,
      String orgaoExpedidor,
      String ufExpedicao,
      String cid) {}
}
