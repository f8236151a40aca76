/*
 * Gathers the fiscal documents saved within a date range from several tables into one
 * ResultadoExportaNfe, and keeps the e-mail settings used to send them in three inf_versao rows
 * keyed 1376, 1377 and 1378. carregarTabela runs seven queries in a fixed order, turning each row
 * into an NfeExportacaoModel and bumping the matching counter. Every method opens its own
 * connection through ConexaoBD().conexao_2 and closes it with try-with-resources. carregarEmail
 * inserts any of the three rows that is missing. The update methods only run UPDATE statements, so
 * until carregarEmail has seeded the rows they change nothing and report no error.
 */
package financeiro.extrairnfe.dao;

import norvotor.ui.metodos.Datas;

import conexao.ConexaoBD;

import financeiro.extrairnfe.model.EmailConfiguracaoModel;
import financeiro.extrairnfe.model.NfeExportacaoModel;
import financeiro.extrairnfe.model.ResultadoExportaNfe;

import fiscal.nfe.Retorno;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ExportaNfeDAO {

    /**
     * The range bounds are inclusive: tsInicial is midnight of dataInicial and tsFinal is 23:59:59
     * of dataFinal, so a one-day range covers that whole day. Because tsFinal has zero
     * nanoseconds, a salvo value with fractional seconds past 23:59:59 falls outside the range.
     */
    public ResultadoExportaNfe carregarTabela(LocalDate dataInicial, LocalDate dataFinal) throws Exception {
        ResultadoExportaNfe r = new ResultadoExportaNfe();
        // The display pattern drops seconds, so two documents saved in the same minute show the
        // same data text.
        SimpleDateFormat formata = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Timestamp tsInicial = Timestamp.valueOf(dataInicial.atStartOfDay());
        Timestamp tsFinal = Timestamp.valueOf(dataFinal.atTime(23, 59, 59));

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Because of the LEFT JOIN there is one row per event, so only the first row of each
            // note is kept and the note is added, counted and summed once. A note with no event
            // gets a null auxiliary XML.
            PreparedStatement ps = cx.prepareStatement("""
                    SELECT tbl_nfe.id_nfe, serie, numero, salvo, valornota, xmlenvio, xml AS xmlcartacorrecao
                    FROM tbl_nfe
                    LEFT JOIN tbl_nfeevento ON tbl_nfeevento.id_nfe = tbl_nfe.id_nfe
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND (tbl_nfe.status = 4 OR tbl_nfe.status = 8)
                      AND tipo <> 7
                    ORDER BY salvo DESC
                    """);
            // All seven queries bind the same two bounds. The entry-note query compares them
            // against datahora instead of salvo.
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            ResultSet rs = ps.executeQuery();
            // The query orders only by salvo, so among one note's event rows the first one is not
            // fixed. The auxiliary XML kept for a note with several events is whichever event row
            // the database returns first.
            Set<String> nfeListadas = new HashSet<>();
            while (rs.next()) {
                if (!nfeListadas.add(rs.getString("id_nfe"))) {
                    continue;
                }
                r.incNfeE();
                r.somarTotalNF(rs.getBigDecimal("valornota"));
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie(rs.getString("serie"));
                m.setNumero(rs.getString("numero"));
                m.setDocumento("NFe Autorizado");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                m.setValorNota(rs.getBigDecimal("valornota"));
                m.setPedido("");
                m.setXmlPrincipal(rs.getString("xmlenvio"));
                m.setXmlAuxiliar(rs.getString("xmlcartacorrecao"));
                r.add(m);
            }

            // Inutilização rows are tipo 7 with status 4, and the first query excludes tipo 7.
            // Each tbl_nfe row with status 4 therefore lands in exactly one of the two lists.
            ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_nfe
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND status = 4
                      AND tipo = 7
                    ORDER BY salvo DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            while (rs.next()) {
                r.incNfeI();
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie(rs.getString("serie"));
                m.setNumero(rs.getString("numero"));
                m.setDocumento("NFe Inutilização");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                // A null value, and no call to somarTotalNF, keep inutilizações out of the NFe
                // total. The auxiliary XML is left at whatever the model holds by default.
                m.setValorNota(null);
                m.setPedido("");
                m.setXmlPrincipal(rs.getString("xmlenvio"));
                r.add(m);
            }

            // For cancelled NFe the cancellation event XML (event status 5) becomes the principal
            // file and the sent XML the auxiliary one, the reverse of authorized rows. Unlike the
            // others, this query sorts by seguencia.
            ps = cx.prepareStatement("""
                    SELECT salvo, xmlenvio, valornota, numero, xml
                    FROM tbl_nfe
                    LEFT JOIN tbl_nfeevento ON tbl_nfeevento.id_nfe = tbl_nfe.id_nfe
                                           AND tbl_nfeevento.status = 5
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND tbl_nfe.status = 5
                    ORDER BY seguencia DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            // This loop does not skip duplicates. A cancelled note with more than one status-5
            // event produces one entry, and one incNfeC count, per event row. A note with none
            // gets a null principal XML.
            while (rs.next()) {
                r.incNfeC();
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie("");
                m.setNumero(rs.getString("numero"));
                m.setDocumento("NFe Cancelada");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                // The value is shown but not added to the NFe total, which sums only authorized
                // notes.
                m.setValorNota(rs.getBigDecimal("valornota"));
                m.setPedido("");
                m.setXmlPrincipal(rs.getString("xml"));
                m.setXmlAuxiliar(rs.getString("xmlenvio"));
                r.add(m);
            }

            // The three tbl_consultapedido queries split NFCe by status: 5 is inutilizado, 1 is
            // authorized and 0 is cancelled. Each uses nota as the number and arquivo as the XML.
            ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_consultapedido
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND status = 5
                    ORDER BY salvo DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            while (rs.next()) {
                r.incNfceI();
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie("");
                m.setNumero(rs.getString("nota"));
                m.setDocumento("NFCe Inutilizado");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                m.setValorNota(null);
                m.setPedido("");
                m.setXmlPrincipal(rs.getString("arquivo"));
                r.add(m);
            }

            ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_consultapedido
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND status = 1
                    ORDER BY salvo DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            while (rs.next()) {
                r.incNfceE();
                // Only authorized NFCe feed somarTotalNFCe. Cancelled NFCe keep their value in the
                // row but are left out of the total.
                r.somarTotalNFCe(rs.getBigDecimal("valornota"));
                String arquivo = rs.getString("arquivo");
                // Rewrites the stored XML so that infProt sits inside a protNFe element carrying
                // xmlns and versao="4.00". The first pattern handles an infProt with an Id
                // attribute and the second one without it. The third closes protNFe before
                // </nfeProc>. For example, "</NFe><infProt xmlns=…
                // Id=\"ID1\">…</xMotivo></infProt></nfeProc>" becomes "</NFe><protNFe xmlns=…
                // versao=\"4.00\"><infProt Id=\"ID1\">…</xMotivo></infProt></protNFe></nfeProc>".
                // Text that already has protNFe matches none of the patterns and is left
                // unchanged. A null arquivo makes replace throw, which ends the whole load with an
                // exception.
                arquivo = arquivo.replace(
                                "</NFe><infProt xmlns=\"http://www.portalfiscal.inf.br/nfe\" Id=",
                                "</NFe><protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infProt Id=")
                        .replace(
                                "</NFe><infProt xmlns=\"http://www.portalfiscal.inf.br/nfe\">",
                                "</NFe><protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infProt>")
                        .replace(
                                "</xMotivo></infProt></nfeProc>",
                                "</xMotivo></infProt></protNFe></nfeProc>");
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie("");
                m.setNumero(rs.getString("nota"));
                m.setDocumento("NFCe Autorizado");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                m.setValorNota(rs.getBigDecimal("valornota"));
                // Only the NFCe lists fill pedido from the row; every NFe and entry-note entry
                // gets an empty string.
                m.setPedido(rs.getString("pedido"));
                m.setXmlPrincipal(arquivo);
                r.add(m);
            }

            ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_consultapedido
                    WHERE salvo >= ?
                      AND salvo <= ?
                      AND status = 0
                    ORDER BY salvo DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            while (rs.next()) {
                r.incNfceC();
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie("");
                m.setNumero(rs.getString("nota"));
                m.setDocumento("NFCe Cancelada");
                m.setData(formata.format(rs.getTimestamp("salvo")));
                m.setValorNota(rs.getBigDecimal("valornota"));
                m.setPedido(rs.getString("pedido"));
                m.setXmlPrincipal(rs.getString("arquivo"));
                r.add(m);
            }

            // Entry notes come from tbl_notafiscal. Only rows with a stored XML are kept, and a
            // note referenced by any tbl_estorno_entrada_estoque row is left out. They are counted
            // through incNfceEntrada and not added to either total.
            ps = cx.prepareStatement("""
                    SELECT *
                    FROM tbl_notafiscal nf
                    WHERE datahora >= ?
                      AND datahora <= ?
                      AND xml IS NOT NULL
                      AND NOT EXISTS (
                          SELECT 1
                          FROM tbl_estorno_entrada_estoque estorno_entrada
                          WHERE estorno_entrada.id_notafiscal = nf.id_notafiscal
                      )
                    ORDER BY datahora DESC
                    """);
            ps.setTimestamp(1, tsInicial);
            ps.setTimestamp(2, tsFinal);
            rs = ps.executeQuery();
            while (rs.next()) {
                r.incNfceEntrada();
                NfeExportacaoModel m = new NfeExportacaoModel();
                m.setSerie(rs.getString("serie"));
                m.setNumero(rs.getString("notafiscal"));
                m.setDocumento("Nota Entrada");
                m.setData(formata.format(rs.getTimestamp("datahora")));
                m.setValorNota(rs.getBigDecimal("valornota"));
                m.setPedido("");
                m.setXmlPrincipal(rs.getString("xml"));
                r.add(m);
            }
        }

        // Entries are added in query order: authorized NFe, NFe inutilização, cancelled NFe, then
        // NFCe inutilizado, authorized and cancelled, and finally entry notes. Within each group
        // the newest come first, except cancelled NFe, which are sorted by seguencia.
        return r;
    }

    /**
     * Reads the three settings rows into an EmailConfiguracaoModel, inserting a default row for
     * each one that is absent. Only the first matching row of each query is read. A freshly
     * inserted row fills only part of the dto: emailContador, mensagem and emailCopia stay at the
     * model's defaults on a first call.
     */
    public EmailConfiguracaoModel carregarEmail() throws Exception {
        EmailConfiguracaoModel dto = new EmailConfiguracaoModel();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                    SELECT informacao, obs
                    FROM inf_versao
                    WHERE id_versao = 1376
                    """);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                dto.setEmailContador(rs.getString("informacao"));
                dto.setAssunto(rs.getString("obs"));
            } else {
                // The seeded row stores an empty e-mail address and the default subject, and only
                // the subject is copied into the dto.
                ps = cx.prepareStatement("""
                        INSERT INTO inf_versao (informacao, obs, id_versao)
                        VALUES (?, ?, 1376)
                        """);
                ps.setString(1, "");
                ps.setString(2, "Notas fiscal XML");
                ps.execute();
                dto.setAssunto("Notas fiscal XML");
            }

            ps = cx.prepareStatement("""
                    SELECT informacao, obs
                    FROM inf_versao
                    WHERE id_versao = 1377
                    """);
            rs = ps.executeQuery();
            if (rs.next()) {
                dto.setCorpo(rs.getString("informacao"));
                dto.setMensagem(rs.getString("obs"));
            } else {
                // The default body concatenates retorno.getRazaosocial() and retorno.getCNPJ(). It
                // is both stored and returned, so later calls read it back from the row.
                Retorno retorno = new Retorno();
                String corpo = "Segue em anexo notas, empresa " + retorno.getRazaosocial() + ", CNPJ: " + retorno.getCNPJ();
                ps = cx.prepareStatement("""
                        INSERT INTO inf_versao (informacao, obs, id_versao)
                        VALUES (?, ?, 1377)
                        """);
                ps.setString(1, corpo);
                ps.setString(2, "");
                ps.execute();
                dto.setCorpo(corpo);
            }

            ps = cx.prepareStatement("""
                    SELECT informacao, obs
                    FROM inf_versao
                    WHERE id_versao = 1378
                    """);
            rs = ps.executeQuery();
            if (rs.next()) {
                dto.setEmailCopia(rs.getString("obs"));
            } else {
                ps = cx.prepareStatement("""
                        INSERT INTO inf_versao (informacao, obs, id_versao)
                        VALUES (?, ?, 1378)
                        """);
                // Row 1378 keeps the timestamp of the last save or send in informacao and the copy
                // address in obs. Seeding writes the current date and an empty copy address.
                ps.setString(1, Datas.dataBanco(new Date()));
                ps.setString(2, "");
                ps.execute();
            }
        }
        return dto;
    }

    /**
     * Overwrites all three rows. For 1377 only informacao (the body) is written, so the last-send
     * note in obs is kept. Row 1378 also gets the current date in informacao, the same field the
     * send-recording methods stamp.
     */
    public void salvarEmailConfiguracao(String emailContador, String assunto, String corpo, String emailCopia) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?,
                           obs = ?
                     WHERE id_versao = 1376
                    """);
            ps.setString(1, emailContador);
            ps.setString(2, assunto);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?
                     WHERE id_versao = 1377
                    """);
            ps.setString(1, corpo);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET obs = ?,
                           informacao = ?
                     WHERE id_versao = 1378
                    """);
            ps.setString(1, emailCopia);
            ps.setString(2, Datas.dataBanco(new Date()));
            ps.executeUpdate();
        }
    }

    /**
     * Writes the same fields as salvarEmailConfiguracao except that row 1378's informacao date is
     * left untouched. Only obs, the copy address, changes there.
     */
    public void atualizarEmailParaEnvio(String email, String assunto, String corpo, String emailCopia) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?,
                           obs = ?
                     WHERE id_versao = 1376
                    """);
            ps.setString(1, email);
            ps.setString(2, assunto);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?
                     WHERE id_versao = 1377
                    """);
            ps.setString(1, corpo);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET obs = ?
                     WHERE id_versao = 1378
                    """);
            ps.setString(1, emailCopia);
            ps.executeUpdate();
        }
    }

    /**
     * Replaces row 1377's obs, which carregarEmail returns as mensagem, with "Envio Manual "
     * followed by dataFormatada. It then stamps row 1378's informacao with the current date from
     * Datas.dataBanco. The body and the addresses are not touched.
     */
    public void registrarEnvioManual(String dataFormatada) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET obs = ?
                     WHERE id_versao = 1377
                    """);
            ps.setString(1, "Envio Manual " + dataFormatada);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?
                     WHERE id_versao = 1378
                    """);
            ps.setString(1, Datas.dataBanco(new Date()));
            ps.executeUpdate();
        }
    }

    /**
     * Matches registrarEnvioManual except for the "Envio Automático " prefix, so the stored note
     * records which path sent the last e-mail.
     */
    public void registrarEnvioAutomatico(String dataFormatada) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET obs = ?
                     WHERE id_versao = 1377
                    """);
            ps.setString(1, "Envio Automático " + dataFormatada);
            ps.executeUpdate();

            ps = cx.prepareStatement("""
                    UPDATE inf_versao
                       SET informacao = ?
                     WHERE id_versao = 1378
                    """);
            ps.setString(1, Datas.dataBanco(new Date()));
            ps.executeUpdate();
        }
    }
}
