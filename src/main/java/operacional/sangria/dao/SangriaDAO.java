/*
 * Records a cash withdrawal in one transaction and computes how much cash the current operator
 * holds. sangria checks a login and password against tbl_funcionario and requires a permission
 * flag. It then inserts a closing row in tbl_fechamentocx, rewrites that row's XML receipt with
 * the generated id, and adds a tbl_fluxocx row with status 4. The id and final XML stay in
 * instance fields for the getters, so one instance holds only the latest result. carregar sums
 * those tbl_fluxocx rows with status 4 subtracted, so each recorded withdrawal lowers the next
 * available balance.
 */
package operacional.sangria.dao;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import impressao.caixa.xmlFechamentoCx;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import operacional.OperacionalContext;

public class SangriaDAO {

    /**
     * Receipt timestamp as day/month/year with 24-hour time, taken when criarXML runs.
     */
    private static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Written during sangria, and xml is set before the insert, so a failed call can leave values
     * from that attempt; read them only after sangria returns normally.
     */
    private String xml;
    private int idFechamento;

    public void sangria(String login, String senha, BigDecimal valorDinheiro, String ocorrencia, String valorSangriaStr) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            Connection con = cx.conexao_2;
            // The caller's auto-commit mode is saved here and restored in finally, so the
            // connection is left as it was found.
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                long idResp; String permissao, nomeResp;
                try (PreparedStatement ps = con.prepareStatement(sqlFuncionarioPorLoginSenha())) {
                    ps.setString(1, login); ps.setString(2, senha);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new Exception("Login ou a senha nao confere");
                        idResp = rs.getLong("id_funcionario");
                        permissao = rs.getString("permissao");
                        nomeResp = rs.getString("nome");
                    }
                }
                // o 13o caractere da permissao libera a sangria
                if (permissao == null || permissao.length() < 13 || !"1".equals(permissao.substring(12, 13))) {
                    throw new Exception("Usuario sem permissao para fazer a sangria");
                }

                // The operator is the logged-in employee from OperacionalContext, separate from
                // the responsible employee who authorised with the login and password.
                int idOperador = OperacionalContext.idFunc;
                String nomeOperador = nomeFuncionario(con, idOperador);

                // XML provisorio sem numero; refeito abaixo com o id gerado
                xml = criarXML(0, ocorrencia, nomeResp, nomeOperador, valorSangriaStr);
                // Only fdinheiro, id_funcionario, ocorrencia, id_responsavel and xml are bound;
                // the SQL fixes the other amounts at zero and status at 2. The returning clause is
                // why executeQuery is used for this insert.
                try (PreparedStatement ps = con.prepareStatement(sqlInserirFechamento())) {
                    int i = 0;
                    ps.setBigDecimal(++i, valorDinheiro);
                    ps.setLong(++i, idOperador);
                    ps.setString(++i, ocorrencia);
                    ps.setLong(++i, idResp);
                    ps.setString(++i, xml);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new SQLException("Falha ao gerar id_fechamentocx");
                        idFechamento = rs.getInt(1);
                    }
                }
                xml = criarXML(idFechamento, ocorrencia, nomeResp, nomeOperador, valorSangriaStr);
                try (PreparedStatement ps = con.prepareStatement(sqlAtualizarXmlFechamento())) {
                    ps.setString(1, xml); ps.setInt(2, idFechamento);
                    ps.executeUpdate();
                }
                // This status 4 row is what carregar subtracts, and it is tied to the closing
                // through its id.
                try (PreparedStatement ps = con.prepareStatement(sqlInserirFluxo())) {
                    ps.setBigDecimal(1, valorDinheiro);
                    ps.setLong(2, idOperador);
                    ps.setLong(3, idFechamento);
                    ps.executeUpdate();
                }

                con.commit();
            } catch (Exception e) {
                // Any failure, including the login and permission checks, rolls back, so the
                // closing row, its XML and the flow row are stored together or not at all.
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(autoCommit);
            }
        }
    }

    public String getXml() { return xml; }
    public int getIdFechamento() { return idFechamento; }

    /** Dinheiro disponivel em caixa para o operador atual. */
    public BigDecimal carregar() throws Exception {
        BigDecimal valor = BigDecimal.ZERO;
        try (ConexaoBD cx = new ConexaoBD()) {
            Connection con = cx.conexao_2;

            try (PreparedStatement ps = con.prepareStatement(sqlCarregarEntradas())) {
                ps.setInt(1, OperacionalContext.idFunc);
                try (ResultSet rs = ps.executeQuery()) {
                    // coalesce gives zero when nothing matches. Example: status 1 rows of 100 and
                    // a status 4 row of 30 give 70, and a status 2 row of 20 then brings the
                    // result to 90.
                    if (rs.next()) valor = rs.getBigDecimal("total");
                }
            }
            try (PreparedStatement ps = con.prepareStatement(sqlCarregarTrocos())) {
                ps.setInt(1, OperacionalContext.idFunc);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) valor = valor.add(rs.getBigDecimal("valor"));
                }
            }
        }


        return valor;
    }

    /* ---------- SQL ---------- */

    static String sqlFuncionarioPorLoginSenha() {
        return "select id_funcionario, permissao, nome"
                + " from tbl_funcionario where login=? and senha=?";
    }

    static String sqlInserirFechamento() {
        return "insert into tbl_fechamentocx (faturamento, troconocaixa, retiradasuper, totalemcaixa, dpospago,"
                + " dcheque, dcartao, ddinheiro, fcheque, fcartao, fdinheiro, qcheque, qcartao, qdinheiro,"
                + " id_funcionario, status, ocorrencia, id_responsavel, xml)"
                + " values (0,0,0,0, 0,0,0,0, 0,0,?, 0,0,0, ?, 2, ?, ?, ?) returning id_fechamentocx";
    }

    static String sqlAtualizarXmlFechamento() {
        return "update tbl_fechamentocx set xml=? where id_fechamentocx=?";
    }

    static String sqlInserirFluxo() {
        return "insert into tbl_fluxocx (id_opcaopg, valor, id_funcionario, status, id_fechamentocx)"
                + " values (1, ?, ?, 4, ?)";
    }

    static String sqlCarregarEntradas() {
        return "select coalesce(sum(case when status=4 then -valor else valor end),0) as total from tbl_fluxocx"
                + " where (status=1 or status=8 or status=4) and id_funcionario=?";
    }

    static String sqlCarregarTrocos() {
        return "select valor from tbl_fluxocx where (status=2 or status=12) and id_funcionario=?";
    }

    /* ---------- helpers ---------- */

    private static String nomeFuncionario(Connection con, long id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("select nome from tbl_funcionario where id_funcionario=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // An operator id with no employee row yields N/D, so the receipt can still be
                // built.
                return rs.next() ? rs.getString("nome") : "N/D";
            }
        }
    }

    /** Serializa o comprovante da sangria com XStream, sem a declaracao {@code <?xml ...?>}. */
    static String criarXML(int idFechamento, String ocorrencia, String nomeResp, String nomeOperador, String valorSangria) {
        xmlFechamentoCx xml = new xmlFechamentoCx();
        // With id 57 the title is SANGRIA N.57; the provisional call passes 0 and gets plain
        // SANGRIA.
        xml.setTitulo(idFechamento > 0 ? "SANGRIA N." + idFechamento : "SANGRIA");
        xml.setDatahora2(DF.format(LocalDateTime.now()));
        xml.setResponsavel(nomeResp);
        xml.setFuncionario(nomeOperador);
        xml.setOcorrencia(ocorrencia);
        xml.setInfDinheiro(valorSangria);

        XStream xs = new XStream(new StaxDriver());
        xs.autodetectAnnotations(true);
        xs.alias("caixa", xmlFechamentoCx.class);

        String out = xs.toXML(xml);
        // Everything up to the first ?> is dropped, so a declaration followed by <caixa>...
        // becomes <caixa>...; if no ?> follows, the text comes back unchanged.
        if (out.startsWith("<?xml")) {
            int p = out.indexOf("?>");
            return p > 0 ? out.substring(p + 2) : out;
        }
        return out;
    }
}
