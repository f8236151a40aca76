/*
 * Reads and writes NF-e records in tbl_nfe and its child tables, and coordinates sending through
 * PostgreSQL session-level advisory locks. Most public methods take a connection from a new
 * ConexaoBD, run one or a few prepared statements and close it again. The multi-table writes
 * (salvarDadosServidor, gravarCartaCorrecao, gravarCancelamento, renumerarNfePendente) turn
 * auto-commit off, roll back on any exception and restore the previous mode. Saving spreads one
 * NfeSalvarDados over a header row, whose generated id_nfe keys every child insert, and the
 * buscar...Edicao methods read those child rows back in the same column order. For sending,
 * bloquearNumeroParaEnvio returns a BloqueioEnvioNfe that owns the connection holding the
 * per-serie lock; proximoNumeroDisponivel and renumerarNfePendente need that open lock, and
 * closing it releases the lock.
 */
package financeiro.nfc.dao;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;

import financeiro.nfc.model.NfeCancelamentoDados;
import financeiro.nfc.model.NfeCartaCorrecaoDados;
import financeiro.nfc.model.NfeConsultaDados;
import financeiro.nfc.model.NfeDocumentoImpressao;
import financeiro.nfc.model.NfeEdicaoDados;
import financeiro.nfc.model.NfeEmailEnvio;
import financeiro.nfc.model.NfeEventoImpressao;
import financeiro.nfc.model.NfeSalvarDados;
import financeiro.nfc.model.NfeServidorLinha;

import fiscal.nfe.FiscalContext;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class NfeServidorDao {
    /**
     * First key of the two-int advisory lock that reserves a whole serie; the second key is the
     * serie itself, so serie 1 locks the pair (550000, 1).
     */
    private static final int CHAVE_BLOQUEIO_ENVIO_NFE = 550000;
    /**
     * Base for the first key of the per-note lock; chaveBloqueioNota adds the serie (0 to 999), so
     * every value falls in 551000..551999 and stays apart from the serie-lock key above.
     */
    private static final int CHAVE_BASE_BLOQUEIO_NOTA_NFE = 551000;

    // Rede de recuperacao: se a conexao do bloqueio morrer sem fechar
    // (PC desligado, rede cortada, servidor reiniciado), o PostgreSQL revoga
    // sozinho a sessao ociosa e libera o lock, evitando bloqueio permanente.
    // Ao concluir, a aplicacao fecha a conexao e libera os locks explicitamente.
    private static final String TIMEOUT_SESSAO_BLOQUEIO_NFE = "5min";

    /* ========= LISTAR ========= */

    public List<NfeServidorLinha> listar(LocalDate dataInicial, LocalDate dataFinal)
            throws Exception {
        // Lists the notes saved in the inclusive date range, one NfeServidorLinha per tbl_nfe row,
        // with status and emission type turned into display text.
        debugNFe("listar inicio " + dataInicial + " ate " + dataFinal);
        List<NfeServidorLinha> notas = new ArrayList<>();
        // A null complementoNFe becomes "" so nothing is appended to the WHERE clause. Because the
        // fragment is spliced in right after "nfe.salvo <= ? " and only two parameters are set, it
        // must begin with a connector such as AND and must not add placeholders.
        String complemento = FiscalContext.complementoNFe == null ? "" : FiscalContext.complementoNFe;
        debugNFe("complementoNFe='" + complemento + "'");

        // The client name depends on the length of the stored document: 11 characters reads
        // tbl_clientepf.nome and 14 reads tbl_clientepj.fantasia, with the same length checks in
        // the join conditions so a note never picks up a row from the wrong table; any other
        // length gives ''. The left join to tbl_nfedadosnf leaves natureza null when that row is
        // missing.
        String sql =
                "SELECT " +
                        "nfe.valornota, " +
                        "nfe.serie, " +
                        "nfe.numero, " +
                        "nfe.salvo, " +
                        "nfe.datahoraautorizado, " +
                        "nfe.tipo, " +
                        "nfe.status, " +
                        "nfe.impresso, " +
                        "nfe.email, " +
                        "nfe.cnpj, " +
                        "nfe.id_nfe, " +
                        "CASE " +
                        "  WHEN CHAR_LENGTH(nfe.cnpj) = 11 THEN pf.nome " +
                        "  WHEN CHAR_LENGTH(nfe.cnpj) = 14 THEN pj.fantasia " +
                        "  ELSE '' " +
                        "END AS cliente, " +
                        "dados.natureza " +
                        "FROM tbl_nfe nfe " +
                        "LEFT JOIN tbl_clientepf pf " +
                        "  ON pf.id_clientepf = nfe.id_cliente " +
                        " AND CHAR_LENGTH(nfe.cnpj) = 11 " +
                        "LEFT JOIN tbl_clientepj pj " +
                        "  ON pj.id_clientepj = nfe.id_cliente " +
                        " AND CHAR_LENGTH(nfe.cnpj) = 14 " +
                        " AND pj.cnpj = nfe.cnpj " +
                        "LEFT JOIN tbl_nfedadosnf dados " +
                        "  ON dados.id_nfe = nfe.id_nfe " +
                        "WHERE nfe.salvo >= ? " +
                        "AND nfe.salvo <= ? " +
                        complemento +
                        " ORDER BY nfe.serie, nfe.numero DESC";

        debugNFe("abrindo conexao");
        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            debugNFe("conexao aberta e prepareStatement ok");
            // The range is made inclusive on both ends: the first date from 00:00 and the last up
            // to 23:59:59.999999999, so passing the same date twice returns that whole day.
            ps.setTimestamp(1, inicioDoDia(dataInicial));
            ps.setTimestamp(2, fimDoDia(dataFinal));

            debugNFe("antes executeQuery");
            try (ResultSet rs = ps.executeQuery()) {
                debugNFe("executeQuery ok");
                while (rs.next()) {
                    // tipo and status arrive as text codes and are mapped to labels; an unknown
                    // code gives "" and a message on stderr instead of failing the listing.
                    // getBoolean reads the impresso and email columns, which inserirNfe stores as
                    // 0 and the mark methods later set to 1.
                    notas.add(new NfeServidorLinha(
                            rs.getString("serie"),
                            rs.getString("numero"),
                            localDateTime(rs.getTimestamp("salvo")),
                            localDateTime(rs.getTimestamp("datahoraautorizado")),
                            getTipoEmissao(rs.getString("tipo")),
                            getDescricaoStatus(rs.getString("status")),
                            rs.getBoolean("impresso"),
                            rs.getBoolean("email"),
                            rs.getString("cliente"),
                            rs.getString("cnpj"),
                            rs.getInt("id_nfe"),
                            rs.getBigDecimal("valornota"),
                            rs.getString("natureza")
                    ));
                }
                debugNFe("resultSet lido total=" + notas.size());
            }
        }

        debugNFe("listar fim total=" + notas.size());

        return notas;
    }

    /**
     * Every diagnostic line goes to stderr with the same prefix and is flushed at once, so it
     * keeps its place next to stack traces printed to the same stream.
     */
    private void debugNFe(String mensagem) {
        System.err.println("[NFE DEBUG] NfeServidorDao - " + mensagem);
        System.err.flush();
    }


    /* ========= IMPRESSÃO ========= */

    public NfeDocumentoImpressao buscarDocumentoImpressao(int idNfe) throws Exception {
        // Gathers what printing needs on a single connection: the key and stored XML from tbl_nfe,
        // then every event XML for the note in seguencia order. A note without events still
        // returns, with an empty list.
        String chave = "";
        String xmlEnvio = "";
        List<NfeEventoImpressao> eventos = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement(
                    "select nfe, xmlenvio from tbl_nfe where id_nfe = ?")) {
                ps.setInt(1, idNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing id throws, so the caller never gets a document with an empty key
                    // and XML.
                    if (!rs.next()) {
                        throw new Exception("Nota nao encontrada: " + idNfe);
                    }
                    chave = rs.getString("nfe");
                    xmlEnvio = rs.getString("xmlenvio");
                }
            }

            try (PreparedStatement ps = cx.prepareStatement(
                    "select seguencia, xml from tbl_nfeevento where id_nfe = ? order by seguencia")) {
                ps.setInt(1, idNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        eventos.add(new NfeEventoImpressao(
                                rs.getInt("seguencia"),
                                rs.getString("xml")
                        ));
                    }
                }
            }
        }

        return new NfeDocumentoImpressao(idNfe, chave, xmlEnvio, eventos);
    }

    /* ========= EDICAO ========= */

    public NfeEdicaoDados buscarDadosEdicao(int idNfe) throws Exception {
        // Every column is aliased with a table prefix (nfe_, dados_, dest_, lista_, inf_, trans_,
        // fat_) because dadosEdicao stores each value under its column label; renaming an alias
        // renames the key that edit screens read. Every child table is left-joined, so a missing
        // child row gives nulls rather than no row.
        final String sql =
                "select " +
                        "nfe.id_nfe, " +
                        "nfe.status as nfe_status, " +
                        "nfe.nfe as nfe_chave, " +
                        "nfe.xmlenvio as nfe_xmlenvio, " +
                        "nfe.protocolo as nfe_protocolo, " +
                        "nfe.datahoraautorizado as nfe_datahoraautorizado, " +
                        "dados.modelo as dados_modelo, " +
                        "dados.serie as dados_serie, " +
                        "dados.numero as dados_numero, " +
                        "dados.datahoraemissao as dados_datahoraemissao, " +
                        "dados.tipodocumento as dados_tipodocumento, " +
                        "dados.datahoraentsai as dados_datahoraentsai, " +
                        "dados.finalidadeemissao as dados_finalidadeemissao, " +
                        "dados.consumidorfinal as dados_consumidorfinal, " +
                        "dados.tipoatendimento as dados_tipoatendimento, " +
                        "dados.natureza as dados_natureza, " +
                        "dados.uf as dados_uf, " +
                        "dados.municipioocorrencia as dados_municipioocorrencia, " +
                        "dados.valortotal as dados_valortotal, " +
                        "dados.intermediador as dados_intermediador, " +
                        "dest.tipodocumento as dest_tipodocumento, " +
                        "dest.cnpj as dest_cnpj, " +
                        "dest.razaosocial as dest_razaosocial, " +
                        "dest.tipocontribuinte as dest_tipocontribuinte, " +
                        "dest.ie as dest_ie, " +
                        "dest.isuframa as dest_isuframa, " +
                        "dest.im as dest_im, " +
                        "dest.logradouro as dest_logradouro, " +
                        "dest.numero as dest_numero, " +
                        "dest.complemento as dest_complemento, " +
                        "dest.bairro as dest_bairro, " +
                        "dest.uf as dest_uf, " +
                        "dest.municipio as dest_municipio, " +
                        "dest.pais as dest_pais, " +
                        "dest.cep as dest_cep, " +
                        "dest.telefone as dest_telefone, " +
                        "dest.email as dest_email, " +
                        "lista.retirada as lista_retirada, " +
                        "lista.cnpjr as lista_cnpjr, " +
                        "lista.logadouror as lista_logadouror, " +
                        "lista.numeror as lista_numeror, " +
                        "lista.complementor as lista_complementor, " +
                        "lista.bairror as lista_bairror, " +
                        "lista.ufr as lista_ufr, " +
                        "lista.municipior as lista_municipior, " +
                        "lista.cepr as lista_cepr, " +
                        "lista.entrega as lista_entrega, " +
                        "lista.cnpje as lista_cnpje, " +
                        "lista.logadouroe as lista_logadouroe, " +
                        "lista.numeroe as lista_numeroe, " +
                        "lista.complementoe as lista_complementoe, " +
                        "lista.bairroe as lista_bairroe, " +
                        "lista.ufe as lista_ufe, " +
                        "lista.municipioe as lista_municipioe, " +
                        "lista.cepe as lista_cepe, " +
                        "inf.inffisco as inf_inffisco, " +
                        "inf.infcontribuinte as inf_infcontribuinte, " +
                        "trans.modalidade as trans_modalidade, " +
                        "trans.cnpj as trans_cnpj, " +
                        "trans.nome as trans_nome, " +
                        "trans.ie as trans_ie, " +
                        "trans.isentoicms as trans_isentoicms, " +
                        "trans.logradouro as trans_logradouro, " +
                        "trans.uftransportador as trans_uftransportador, " +
                        "trans.municipiotransportador as trans_municipiotransportador, " +
                        "trans.retencaoicms as trans_retencaoicms, " +
                        "trans.bc as trans_bc, " +
                        "trans.aliquota as trans_aliquota, " +
                        "trans.valorservico as trans_valorservico, " +
                        "trans.ufretencao as trans_ufretencao, " +
                        "trans.municipio as trans_municipio, " +
                        "trans.cfop as trans_cfop, " +
                        "trans.icmsretido as trans_icmsretido, " +
                        "trans.informartransporte as trans_informartransporte, " +
                        "trans.placa as trans_placa, " +
                        "trans.uftransporte as trans_uftransporte, " +
                        "trans.rntc as trans_rntc, " +
                        "trans.index as trans_index, " +
                        "trans.balsa as trans_balsa, " +
                        "trans.vagao as trans_vagao, " +
                        "fat.numero as fat_numero " +
                        "from tbl_nfe nfe " +
                        "left join tbl_nfedadosnf dados on dados.id_nfe = nfe.id_nfe " +
                        "left join tbl_nfedestinatario dest on dest.id_nfe = nfe.id_nfe " +
                        "left join tbl_nfelist lista on lista.id_nfe = nfe.id_nfe " +
                        "left join tbl_nfeinfadic inf on inf.id_nfe = nfe.id_nfe " +
                        "left join tbl_nfetransporte trans on trans.id_nfe = nfe.id_nfe " +
                        "left join tbl_nfefatura fat on fat.id_nfe = nfe.id_nfe " +
                        "where nfe.id_nfe = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Nota nao encontrada: " + idNfe);
                }
                // Only the first row is used; if a child table held several rows for the same
                // note, the join would repeat the header and the extra rows would be ignored.
                return dadosEdicao(rs);
            }
        }
    }

    public List<ProdutoList> buscarProdutosEdicao(int idNfe) throws Exception {
        // Products come back in linha order, which inserirProdutos fills from the list index
        // starting at 0, so the saved order is kept.
        List<ProdutoList> produtos = new ArrayList<>();
        final String sql = "select * from tbl_nfeprodutolist where id_nfe = ? order by linha";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    produtos.add(produtoEdicao(rs));
                }
            }
        }
        return produtos;
    }

    /**
     * Each row is [item, tipo, chave], the same positions inserirNotasReferenciadas reads when
     * saving, so a loaded list can be written back unchanged.
     */
    public List<List<String>> buscarNotasReferenciadasEdicao(int idNfe) throws Exception {
        List<List<String>> notas = new ArrayList<>();
        final String sql = "SELECT * FROM tbl_nfevincular where id_nfe = ? order by item";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    notas.add(linha(
                            rs.getString("item"),
                            rs.getString("tipo"),
                            rs.getString("chave")
                    ));
                }
            }
        }
        return notas;
    }

    public List<List<String>> buscarEventosEdicao(int idNfe) throws Exception {
        // Builds the event history as rows of [protocolo, formatted date, label], starting with
        // the authorization itself.
        List<List<String>> eventos = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            int status = 0;
            try (PreparedStatement ps = cx.prepareStatement("select * from tbl_nfe where id_nfe = ?")) {
                ps.setInt(1, idNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        status = rs.getInt("status");
                        // Statuses 4, 5 and 8 (authorized, cancelled, corrected) all imply a past
                        // authorization, so its protocol and time from tbl_nfe come first; other
                        // statuses give an empty history.
                        if (status == 4 || status == 5 || status == 8) {
                            eventos.add(linha(
                                    rs.getString("protocolo"),
                                    Datas.dataView(rs.getTimestamp("datahoraautorizado")),
                                    "Autorizada"
                            ));
                        }
                    }
                }
            }

            // Event rows are read only when the note is cancelled or corrected; status stays 0
            // when the id does not exist, which skips this query too.
            if (status == 5 || status == 8) {
                try (PreparedStatement ps = cx.prepareStatement("select * from tbl_nfeevento where id_nfe = ? order by seguencia")) {
                    ps.setInt(1, idNfe);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // An event with status "5" is a cancellation and any other, such as
                            // the 8 written by gravarCartaCorrecao, is shown as a correction
                            // letter.
                            eventos.add(linha(
                                    rs.getString("protocolo"),
                                    Datas.dataView(rs.getTimestamp("datahoraautorizado")),
                                    "5".equals(rs.getString("status")) ? "Cancelado" : "Carta de corre\u00e7\u00e3o"
                            ));
                        }
                    }
                }
            }
        }
        return eventos;
    }

    public List<List<String>> buscarDuplicatasEdicao(int idNfe) throws Exception {
        // Rows are [numero, data, formatted valor]; the value goes through
        // FormatGeral.formatoDinheiro for display, and inserirDuplicatas parses it back with
        // decimalLinha, which accepts grouped forms such as "1.234,56".
        List<List<String>> duplicatas = new ArrayList<>();
        final String sql = "SELECT * FROM tbl_nfeduplicatas where id_nfe = ? order by id";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    duplicatas.add(linha(
                            rs.getString("numero"),
                            rs.getString("data"),
                            FormatGeral.formatoDinheiro(rs.getBigDecimal("valor"))
                    ));
                }
            }
        }
        return duplicatas;
    }

    public List<List<String>> buscarPagamentosEdicao(int idNfe) throws Exception {
        // Rows are [forma, valor, tipo, bandeira, numero, cnpj, outros], the same positions
        // inserirPagamentos reads. No ORDER BY is given, so the row order is whatever the database
        // returns.
        List<List<String>> pagamentos = new ArrayList<>();
        final String sql = "SELECT * FROM tbl_nfepagamento where id_nfe = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    pagamentos.add(linha(
                            rs.getString("forma"),
                            rs.getString("valor"),
                            rs.getString("tipo"),
                            rs.getString("bandeira"),
                            rs.getString("numero"),
                            rs.getString("cnpj"),
                            rs.getString("outros")
                    ));
                }
            }
        }
        return pagamentos;
    }

    public List<List<String>> buscarReboquesEdicao(int idNfe) throws Exception {
        // Rows are [id, placa, uf, rntc], matching the positions inserirReboques reads.
        List<List<String>> reboques = new ArrayList<>();
        final String sql = "SELECT * FROM tbl_nfereboque where id_nfe = ? order by id";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reboques.add(linha(
                            rs.getString("id"),
                            rs.getString("placa"),
                            rs.getString("uf"),
                            rs.getString("rntc")
                    ));
                }
            }
        }
        return reboques;
    }

    public List<List<String>> buscarVolumesEdicao(int idNfe) throws Exception {
        // Rows are [item, quantidade, especie, marca, numero, peso, pesobruto] in item order, the
        // same order buscarLacresVolumesEdicao uses, so position i in both lists refers to the
        // same volume.
        List<List<String>> volumes = new ArrayList<>();
        final String sql = "SELECT * FROM tbl_nfevolume where id_nfe = ? order by item";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    volumes.add(linha(
                            rs.getString("item"),
                            rs.getString("quantidade"),
                            rs.getString("especie"),
                            rs.getString("marca"),
                            rs.getString("numero"),
                            rs.getString("peso"),
                            rs.getString("pesobruto")
                    ));
                }
            }
        }
        return volumes;
    }

    public List<List<String>> buscarLacresVolumesEdicao(int idNfe) throws Exception {
        // Returns one list of seal numbers per volume, aligned by position with
        // buscarVolumesEdicao; it first collects the volume ids, then queries seals per volume.
        List<List<String>> lacresVolumes = new ArrayList<>();
        List<Integer> idsVolumes = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement("SELECT id_nfevolume FROM tbl_nfevolume where id_nfe = ? order by item")) {
                ps.setInt(1, idNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        idsVolumes.add(rs.getInt("id_nfevolume"));
                    }
                }
            }

            // One prepared statement is reused for every volume, with only the parameter changing
            // on each pass.
            try (PreparedStatement ps = cx.prepareStatement("SELECT numero FROM tbl_nfelacre where id_nfevolume = ? order by item")) {
                for (Integer idVolume : idsVolumes) {
                    List<String> lacres = new ArrayList<>();
                    ps.setInt(1, idVolume);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            lacres.add(rs.getString("numero"));
                        }
                    }
                    // A volume without seals still gets an empty list, so later volumes keep their
                    // positions; inserirVolumes depends on that alignment through lacresNaPosicao.
                    lacresVolumes.add(lacres);
                }
            }
        }
        return lacresVolumes;
    }

    public int salvarDadosServidor(NfeSalvarDados dados, boolean proximoNumero) throws Exception {
        // Writes the whole note in one transaction and returns its new id_nfe; if any insert
        // fails, nothing is kept, including the deletion of an earlier copy.
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            try {
                cx.setAutoCommit(false);

                // When the number is not a fresh one, an existing tbl_nfe row with the same serie
                // and numero is deleted first, so saving again replaces the note instead of adding
                // a second row with that pair.
                if (!proximoNumero) {
                    excluirPorSerieNumero(cx, dados.inteiro("serie"), dados.inteiro("numero"));
                }
                // The header insert must come first, because its generated id is the foreign key
                // passed to every child insert below.
                int idNfe = inserirNfe(cx, dados);
                inserirDadosNota(cx, idNfe, dados);
                inserirDestinatario(cx, idNfe, dados);
                inserirProdutos(cx, idNfe, dados.getProdutos());
                inserirListaEmitente(cx, idNfe, dados.getListEndereco());
                inserirInformacoesAdicionais(cx, idNfe, dados);
                inserirTransporte(cx, idNfe, dados);
                inserirReboques(cx, idNfe, dados.getReboques());
                inserirVolumes(cx, idNfe, dados.getVolumes(), dados.getLacresVolumes());
                inserirDuplicatas(cx, idNfe, dados.getDuplicatas());
                inserirFatura(cx, idNfe, dados);
                inserirNotasReferenciadas(cx, idNfe, dados.getNotasReferenciadas());
                inserirPagamentos(cx, idNfe, dados.getPagamentos());
                // Only a fresh number advances the stored counter in inf_versao, and this happens
                // inside the same transaction, so a failed save does not use up the number.
                if (proximoNumero) {
                    atualizarProximoNumero(cx, dados.inteiro("serie"), dados.inteiro("numero"));
                }

                cx.commit();
                return idNfe;
            } catch (Exception e) {
                // Rollback runs for any exception, checked or not, before rethrowing, so the
                // caller sees the original error.
                cx.rollback();
                throw e;
            } finally {
                // Auto-commit is restored even after a rollback, so the connection is not left in
                // manual-commit mode when it is closed.
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    private int inserirNfe(Connection cx, NfeSalvarDados dados) throws Exception {
        // A new note always starts with status 1 (shown as "Em Edição"), tipo 0 ("Normal"), not
        // printed, not e-mailed, an empty key and the server's now() as datahora; RETURNING hands
        // back the generated id without a second query.
        final String sql =
                "insert into tbl_nfe " +
                        "(nfe,status,tipo,impresso,email,datahora,serie, numero,cnpj,valornota,xmlenvio,id_cliente) " +
                        "values ('' ,1 , 0, 0, 0, now(), ?, ?, ? , ? , ?,?) RETURNING id_nfe";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, dados.inteiro("serie"));
            ps.setInt(2, dados.inteiro("numero"));
            ps.setString(3, dados.texto("dest_cnpj"));
            ps.setBigDecimal(4, dados.decimal("valor_total_nota"));
            ps.setString(5, dados.texto("xml_envio"));
            // The client id is looked up through the destination document on the same connection;
            // 0 is stored when the document matches no registered client or supplier.
            ps.setInt(6, retornaIdCliente(cx, dados.texto("dest_cnpj")));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id_nfe");
                }
            }
        }
        // Reached only if the insert returned no row, so callers never get an id of 0 for a note
        // that was not written.
        throw new SQLException("Nao foi possivel gravar a NF-e");
    }

    private void inserirDadosNota(Connection cx, int idNfe, NfeSalvarDados dados) throws Exception {
        // The leading fixed values (formadepg, formadeemissao, tipoimpressao, destinooperacao, the
        // two ICMS totals, contingency time and justification) are the same for every note; only
        // the fields after id_nfe come from the form. valortotal repeats the header's valornota.
        final String sql =
                "insert into tbl_nfedadosnf" +
                        "(formadepg, formadeemissao, tipoimpressao, destinooperacao," +
                        "valoricms, valoricmsst,datahoracontigencia, justificativa," +
                        "id_nfe, modelo, serie, numero," +
                        " datahoraemissao, tipodocumento, datahoraentsai," +
                        "finalidadeemissao, consumidorfinal, tipoatendimento," +
                        " natureza, uf, municipioocorrencia, valortotal, " +
                        " intermediador) " +
                        "VALUES (0, 1, 1, 1, 0, 0, '','', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            ps.setString(2, dados.texto("modelo"));
            ps.setInt(3, dados.inteiro("serie"));
            ps.setInt(4, dados.inteiro("numero"));
            ps.setString(5, dados.texto("datahora_emissao"));
            ps.setInt(6, dados.inteiro("tipo_documento"));
            ps.setString(7, dados.texto("data_ent_sai"));
            ps.setInt(8, dados.inteiro("finalidade_emissao"));
            ps.setInt(9, dados.inteiro("consumidor_final"));
            ps.setInt(10, dados.inteiro("tipo_atendimento"));
            ps.setString(11, dados.texto("natureza"));
            ps.setString(12, dados.texto("uf"));
            ps.setString(13, dados.texto("municipio_ocorrencia"));
            ps.setBigDecimal(14, dados.decimal("valor_total_nota"));
            ps.setString(15, dados.texto("intermediador"));
            ps.execute();
        }
    }

    private void inserirDestinatario(Connection cx, int idNfe, NfeSalvarDados dados) throws Exception {
        // direitocredito is always stored as 1; parameter 1 therefore maps to tipodocumento, and
        // each later index is one column to the right of its position in the list.
        final String sql =
                "INSERT INTO tbl_nfedestinatario(" +
                        "direitocredito, tipodocumento, cnpj, razaosocial, tipocontribuinte, ie, isuframa, im, logradouro, numero, complemento, bairro, uf, " +
                        " municipio, pais, cep, telefone, email, " +
                        " id_nfe) VALUES (1, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?)";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {

            ps.setInt(1, dados.inteiro("dest_tipo_documento"));
            ps.setString(2, dados.texto("dest_cnpj"));
            ps.setString(3, dados.texto("dest_nome"));
            ps.setInt(4, dados.inteiro("dest_tipo_contribuinte"));
            ps.setString(5, dados.texto("dest_ie"));
            ps.setString(6, dados.texto("dest_suframa"));
            ps.setString(7, dados.texto("dest_im"));
            ps.setString(8, dados.texto("dest_logradouro"));
            ps.setString(9, dados.texto("dest_numero"));
            ps.setString(10, dados.texto("dest_complemento"));
            ps.setString(11, dados.texto("dest_bairro"));
            ps.setString(12, dados.texto("dest_uf"));
            ps.setString(13, dados.texto("dest_municipio"));
            ps.setString(14, dados.texto("dest_pais"));
            ps.setString(15, dados.texto("dest_cep"));
            ps.setString(16, dados.texto("dest_telefone"));
            ps.setString(17, dados.texto("dest_email"));

            ps.setInt(18, idNfe);
            ps.execute();
        }
    }

    private void inserirProdutos(Connection cx, int idNfe, List<ProdutoList> produtos) throws Exception {
        // The first three value slots hold literal 'NUt' and '' for icmsaliqinter, icmscredst and
        // icmstaxaredbc; valorValido treats "NUt" as empty when rows are read back. The remaining
        // 59 placeholders follow the column list in order.
        final String sql =
                "INSERT INTO tbl_nfeprodutolist(" +
                        "icmsaliqinter, icmscredst,icmstaxaredbc, produto, caracteristica,aplicacao, fabricante, imagem, iditem, coditem, codbarras, localizacao, unicomercial, precounitario, valorcomercial," +
                        "unicomerctrib, quanttrib, valortrib, seguro, \"desc\", frete, ean, eantrib, outrasdesp, quantidade,valortotalbruto, ncm, cest," +
                        "cfop, origem, grupoicms, bcicms, bcicmsst, icmsvalor, icmsvalorst, icmsaliq,  icmsaliqst, icmscred, icmsmvast, icmsredbcst,icmsredbc, icmsmodbcst, icmsmodbc," +
                        "grupoipi, ipialiq, ipibc, ipivalor, grupopis, pisbc, pisvalor, pisaliq, pisaliqreais," +
                        "grupocofins, cofinsbc, cofinsvalor, cofinsaliq, cofinsaliqreais, id_nfe," +
                        "linha, basecalculo, anp, descanp)" +
                        "VALUES (" +
                        "'NUt','','NUt'," +
                        "? , ?, ?, ?, " +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "? , ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "? , ? , " +
                        "? , ?, ?, ?, ?, ?, ?, ?," +
                        "?, ?, ?)";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // All products go into one batch sent by executeBatch; an empty list sends an empty
            // batch and inserts nothing.
            for (int i = 0; i < produtos.size(); i++) {
                ProdutoList p = produtos.get(i);
                ps.setString(1, texto(p.getProduto()));
                ps.setString(2, texto(p.getCaracteristica()));
                ps.setString(3, texto(p.getAplicacao()));
                ps.setString(4, texto(p.getFabricante()));
                ps.setString(5, texto(p.getImagem()));
                ps.setString(6, texto(p.getIdItem()));
                ps.setString(7, texto(p.getCodItem()));
                ps.setString(8, texto(p.getEan()));
                ps.setString(9, texto(p.getLocalizacao()));
                ps.setString(10, texto(p.getUniComercial()));
                ps.setBigDecimal(11, decimal(p.getPrecoUnitario()));
                ps.setBigDecimal(12, decimal(p.getValorComercial()));
                ps.setString(13, texto(p.getUniComercTrib()));
                ps.setBigDecimal(14, decimal(p.getQuantTrib()));
                ps.setBigDecimal(15, decimal(p.getValorTrib()));
                ps.setBigDecimal(16, decimal(p.getSeguro()));
                ps.setBigDecimal(17, decimal(p.getDesc()));
                ps.setBigDecimal(18, decimal(p.getFrete()));
                ps.setString(19, texto(p.getEan()));
                ps.setString(20, texto(p.getEanTrib()));
                ps.setBigDecimal(21, decimal(p.getOutrasDesp()));
                ps.setBigDecimal(22, decimal(p.getQuantidade()));
                ps.setBigDecimal(23, decimal(p.getValorTotalBruto()));
                ps.setString(24, texto(p.getNCM()));
                ps.setString(25, texto(p.getCEST()));
                ps.setString(26, texto(p.getCFOP()));
                ps.setString(27, texto(p.getOrigem()));
                ps.setString(28, texto(p.getVgrupoICMS()));
                ps.setBigDecimal(29, decimal(p.getVbcICMS()));
                ps.setBigDecimal(30, decimal(p.getVbcICMSST()));
                ps.setBigDecimal(31, decimal(p.getVICMSValor()));
                ps.setBigDecimal(32, decimal(p.getVICMSValorST()));
                ps.setBigDecimal(33, decimal(p.getVicmsAliq()));
                ps.setBigDecimal(34, decimal(p.getVicmsAliqST()));
                ps.setBigDecimal(35, decimal(p.getVicmsCred()));
                ps.setBigDecimal(36, decimal(p.getVIcmsMVAST()));
                ps.setBigDecimal(37, decimal(p.getVIcmsredbcst()));
                ps.setBigDecimal(38, decimal(p.getVIcmsredbc()));
                // The two ICMS base-mode fields are written as plain ints, so a product always
                // stores a number for them.
                ps.setInt(39, p.getVicmsmodbcSt());
                ps.setInt(40, p.getVicmsmodbc());
                // When IPI is not active, the group is stored as "" and the three numeric IPI
                // fields as SQL null; on reading, produtoEdicao sets IPIAtivo from
                // valorValido(grupoipi), so "" comes back as inactive.
                ps.setString(41, p.isIPIAtivo() ? texto(p.getCstIpi()) : "");
                ps.setBigDecimal(42, p.isIPIAtivo() ? p.getIPIPorcentagem() : null);
                ps.setBigDecimal(43, p.isIPIAtivo() ? p.getIPIBC() : null);
                ps.setBigDecimal(44, p.isIPIAtivo() ? p.getIPIValor() : null);
                ps.setString(45, texto(p.getCstPis()));
                ps.setBigDecimal(46, decimal(p.getPisBc()));
                ps.setBigDecimal(47, decimal(p.getPisValor()));
                ps.setBigDecimal(48, decimal(p.getPisPorcentagem()));
                ps.setBigDecimal(49, decimal(p.getPisReais()));
                ps.setString(50, texto(p.getCstCofins()));
                ps.setBigDecimal(51, decimal(p.getCofinsBC()));
                ps.setBigDecimal(52, decimal(p.getCofinsValor()));
                ps.setBigDecimal(53, decimal(p.getCofinsPorcentagem()));
                ps.setBigDecimal(54, decimal(p.getCofinsReais()));
                ps.setInt(55, idNfe);
                // linha stores the zero-based list index, which buscarProdutosEdicao orders by;
                // the second product gets 1.
                ps.setInt(56, i);
                ps.setBigDecimal(57, decimal(p.getBaseCalculo()));
                ps.setString(58, texto(p.getcProdANP()));
                ps.setString(59, texto(p.getDescANP()));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void inserirListaEmitente(Connection cx, int idNfe, ListDadosEmitente lista)
            throws Exception {
        // One row holds both the pickup (suffix R) and delivery (suffix E) addresses plus the
        // issuer data for this note.
        final String sql =
                "INSERT INTO tbl_nfelist( " +
                        "retirada, cnpjr, logadouror, numeror, complementor, " +
                        "bairror, ufr, municipior, cepr, entrega, cnpje, logadouroe, " +
                        "numeroe, complementoe, bairroe, ufe, municipioe, cepe, " +
                        "cnpj, razaosocial, fantasia, ie, iest, im, cnae, " +
                        "regimetributario, logradouro, numero,  complemento, " +
                        "bairro, cep, pais, uf, municipio, fone, crt, id_nfe) " +
                        "VALUES ( " +
                        "?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?, ? , ?, " +
                        " ?, ?, ?,  ?, " +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // A null list is allowed: both flags become false and every text field becomes ""
            // through the null-safe texto(lista, getter) helper.
            ps.setBoolean(1, lista != null && lista.isRetirada());
            ps.setString(2, texto(lista, ListDadosEmitente::getCNPJR));
            ps.setString(3, texto(lista, ListDadosEmitente::getLogadouroR));
            ps.setString(4, texto(lista, ListDadosEmitente::getNumeroR));
            ps.setString(5, texto(lista, ListDadosEmitente::getComplementoR));
            ps.setString(6, texto(lista, ListDadosEmitente::getBairroR));
            ps.setString(7, texto(lista, ListDadosEmitente::getUFR));
            ps.setString(8, texto(lista, ListDadosEmitente::getMunicipioR));
            ps.setString(9, texto(lista, ListDadosEmitente::getCEPR));

            ps.setBoolean(10, lista != null && lista.isEntrega());
            ps.setString(11, texto(lista, ListDadosEmitente::getCNPJE));
            ps.setString(12, texto(lista, ListDadosEmitente::getLogadouroE));
            ps.setString(13, texto(lista, ListDadosEmitente::getNumeroE));
            ps.setString(14, texto(lista, ListDadosEmitente::getComplementoE));
            ps.setString(15, texto(lista, ListDadosEmitente::getBairroE));
            ps.setString(16, texto(lista, ListDadosEmitente::getUFE));
            ps.setString(17, texto(lista, ListDadosEmitente::getMunicipioE));
            ps.setString(18, texto(lista, ListDadosEmitente::getCEPE));

            ps.setString(19, texto(lista, ListDadosEmitente::getCnpj));
            ps.setString(20, texto(lista, ListDadosEmitente::getRazaoSocial));
            ps.setString(21, texto(lista, ListDadosEmitente::getFantasia));
            ps.setString(22, texto(lista, ListDadosEmitente::getIE));
            ps.setString(23, texto(lista, ListDadosEmitente::getIEST));
            ps.setString(24, texto(lista, ListDadosEmitente::getIM));
            ps.setString(25, texto(lista, ListDadosEmitente::getCNAE));

            ps.setString(26, texto(lista, ListDadosEmitente::getRegimeTributario));

            ps.setString(27, texto(lista, ListDadosEmitente::getLogadouro));
            ps.setString(28, texto(lista, ListDadosEmitente::getNumero));
            ps.setString(29, texto(lista, ListDadosEmitente::getComplemento));

            ps.setString(30, texto(lista, ListDadosEmitente::getBairro));
            ps.setString(31, texto(lista, ListDadosEmitente::getCep));
            ps.setString(32, texto(lista, ListDadosEmitente::getPais));
            ps.setString(33, texto(lista, ListDadosEmitente::getUf));
            ps.setString(34, texto(lista, ListDadosEmitente::getMunicipio));
            ps.setString(35, texto(lista, ListDadosEmitente::getFone1));
            ps.setString(36, texto(lista, ListDadosEmitente::getCRT));
            ps.setInt(37, idNfe);
            ps.execute();
        }
    }

    private void inserirInformacoesAdicionais(Connection cx, int idNfe, NfeSalvarDados dados) throws Exception {
        // Stores the two free-text additional-information fields for the note as one row.
        try (PreparedStatement ps = cx.prepareStatement("insert into " +
                "tbl_nfeinfadic (inffisco,infcontribuinte, id_nfe) values (?,?,?)")) {
            ps.setString(1, dados.texto("inf_fisco"));
            ps.setString(2, dados.texto("inf_contribuinte"));
            ps.setInt(3, idNfe);
            ps.execute();
        }
    }

    private void inserirTransporte(Connection cx, int idNfe, NfeSalvarDados dados) throws Exception {
        // Note that index is a reserved word in many SQL dialects but is listed here unquoted;
        // keep the column list and the 24 placeholders in step when adding fields.
        final String sql =
                "INSERT INTO tbl_nfetransporte(" +
                        "modalidade, cnpj, nome, ie, isentoicms, logradouro, uftransportador, " +
                        "municipiotransportador, retencaoicms, bc, aliquota, valorservico, " +
                        "ufretencao, municipio, cfop, icmsretido, informartransporte, placa, " +
                        "uftransporte, rntc, index, balsa, vagao, id_nfe)" +
                        "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, dados.inteiro("trans_modalidade"));
            ps.setString(2, dados.texto("trans_cnpj"));
            ps.setString(3, dados.texto("trans_nome"));
            ps.setString(4, dados.texto("trans_ie"));
            // Boolean form fields are stored as 1 or 0 in integer columns, here and for
            // retencaoicms and informartransporte.
            ps.setInt(5, dados.bool("trans_isento_icms") ? 1 : 0);
            ps.setString(6, dados.texto("trans_logradouro"));
            ps.setString(7, dados.texto("trans_uf_transportador"));
            ps.setString(8, dados.texto("trans_municipio_transportador"));
            ps.setInt(9, dados.bool("trans_retencao_icms") ? 1 : 0);
            ps.setString(10, dados.texto("trans_bc"));
            ps.setString(11, dados.texto("trans_aliquota"));
            ps.setString(12, dados.texto("trans_valor_servico"));
            ps.setString(13, dados.texto("trans_uf_retencao"));
            ps.setString(14, dados.texto("trans_municipio"));
            ps.setString(15, dados.texto("trans_cfop"));
            ps.setString(16, dados.texto("trans_icms_retido"));
            ps.setInt(17, dados.bool("trans_informar") ? 1 : 0);
            ps.setString(18, dados.texto("trans_placa"));
            ps.setString(19, dados.texto("trans_uf_veiculo"));
            ps.setString(20, dados.texto("trans_rntc"));
            ps.setInt(21, dados.inteiro("trans_index"));
            ps.setString(22, dados.texto("trans_balsa"));
            ps.setString(23, dados.texto("trans_vagao"));
            ps.setInt(24, idNfe);
            ps.execute();
        }
    }

    private void inserirReboques(Connection cx, int idNfe, List<List<String>> reboques) throws Exception {
        // Each row is read as [id, placa, uf, rntc]; missing positions become "" and a non-numeric
        // id becomes 0 through the line helpers.
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfereboque (id,placa,uf,rntc,id_nfe) values (?, ?, ?, ?, ?)")) {
            for (List<String> r : reboques) {
                ps.setInt(1, inteiroLinha(r, 0));
                ps.setString(2, valorLinha(r, 1));
                ps.setString(3, valorLinha(r, 2));
                ps.setString(4, valorLinha(r, 3));
                ps.setInt(5, idNfe);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void inserirVolumes(Connection cx, int idNfe, List<List<String>> volumes,
                                List<List<String>> lacresVolumes) throws Exception {
        // Volumes are inserted one at a time rather than batched because each insert's generated
        // id_nfevolume is needed to attach that volume's seals.
        for (int i = 0; i < volumes.size(); i++) {
            List<String> v = volumes.get(i);
            final String sqlVolume =
                    "INSERT INTO tbl_nfevolume(" +
                            " item, quantidade, especie, marca, numero, peso, pesobruto, id_nfe)" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING id_nfevolume";
            try (PreparedStatement ps = cx.prepareStatement(sqlVolume)) {
                ps.setInt(1, inteiroLinha(v, 0));
                ps.setString(2, valorLinha(v, 1));
                ps.setString(3, valorLinha(v, 2));
                ps.setString(4, valorLinha(v, 3));
                ps.setString(5, valorLinha(v, 4));
                ps.setString(6, valorLinha(v, 5));
                ps.setString(7, valorLinha(v, 6));
                ps.setInt(8, idNfe);
                // The seals for the volume at index i are taken from the same index in
                // lacresVolumes, so both lists must be in the same order.
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        inserirLacresVolume(cx, rs.getInt("id_nfevolume"),
                                lacresNaPosicao(lacresVolumes, i));
                    }
                }
            }
        }
    }

    private void inserirLacresVolume(Connection cx, int idVolume, List<String> lacres) throws Exception {
        // Nothing is written for a null or empty list, which avoids sending an empty batch.
        if (lacres == null || lacres.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfelacre (item, numero, id_nfevolume) values (? , ?, ?)")) {
            for (int i = 0; i < lacres.size(); i++) {
                // Seal items are numbered from 1 in list order, which is the order
                // buscarLacresVolumesEdicao reads them back.
                ps.setInt(1, i + 1);
                ps.setString(2, texto(lacres.get(i)));
                ps.setInt(3, idVolume);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private List<String> lacresNaPosicao(List<List<String>> lacresVolumes, int posicao) {
        // Out-of-range positions, a null outer list or a null entry all give an empty list, so a
        // volume with no matching seals is saved without seals instead of failing.
        if (lacresVolumes == null || posicao < 0 || posicao >= lacresVolumes.size()) {
            return new ArrayList<>();
        }
        List<String> lacres = lacresVolumes.get(posicao);
        return lacres == null ? new ArrayList<>() : lacres;
    }

    private void inserirDuplicatas(Connection cx, int idNfe, List<List<String>> duplicatas) throws Exception {
        // Rows are [numero, data, valor]; the value text is parsed with decimalLinha and stored in
        // plain notation, so "1.234,56" is written as "1234.56" and an unreadable value as "0".
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfeduplicatas (id, numero, data,valor,id_nfe) values (1, ?, ?, ?, ?)")) {
            for (List<String> d : duplicatas) {
                ps.setString(1, valorLinha(d, 0));
                ps.setString(2, valorLinha(d, 1));
                ps.setString(3, decimalLinha(d, 2).toPlainString());
                ps.setInt(4, idNfe);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void inserirFatura(Connection cx, int idNfe, NfeSalvarDados dados) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfefatura (numero,id_nfe) values (?, ?)")) {
            ps.setString(1, dados.texto("fatura_numero"));
            ps.setInt(2, idNfe);
            ps.execute();
        }
    }

    private void inserirNotasReferenciadas(Connection cx, int idNfe, List<List<String>> notas) throws Exception {
        // The row positions are [item, tipo, chave], while the statement's columns are ordered
        // id_nfe, chave, item, tipo, which is why the indices are set as 2, 0, 1.
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfevincular (id_nfe, chave, item, tipo) values (?, ?, ?, ?)")) {
            for (List<String> n : notas) {
                ps.setInt(1, idNfe);
                ps.setString(2, valorLinha(n, 2));
                ps.setString(3, valorLinha(n, 0));
                ps.setString(4, valorLinha(n, 1));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void inserirPagamentos(Connection cx, int idNfe, List<List<String>> pagamentos) throws Exception {
        // Each row is read as [forma, valor, tipo, bandeira, numero, cnpj, outros] and every value
        // is stored as trimmed text.
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_nfepagamento (id_nfe, forma, valor,tipo, bandeira,numero,cnpj, outros)  " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (List<String> p : pagamentos) {
                ps.setInt(1, idNfe);
                ps.setString(2, valorLinha(p, 0));
                ps.setString(3, valorLinha(p, 1));
                ps.setString(4, valorLinha(p, 2));
                ps.setString(5, valorLinha(p, 3));
                ps.setString(6, valorLinha(p, 4));
                ps.setString(7, valorLinha(p, 5));
                ps.setString(8, valorLinha(p, 6));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Null lists, out-of-range indices and null entries all read as "", and values are trimmed, so
     * short rows from the UI do not throw.
     */
    private static String valorLinha(List<String> linha, int indice) {
        if (linha == null || indice < 0 || indice >= linha.size()) {
            return "";
        }
        String valor = linha.get(indice);
        return valor == null ? "" : valor.trim();
    }

    private static int inteiroLinha(List<String> linha, int indice) {
        // Every character except digits and '-' is dropped before parsing: " 12a " gives 12, "-"
        // or "" gives 0, and "1-2" fails to parse and also gives 0, as does a value beyond int
        // range.
        String valor = valorLinha(linha, indice).replaceAll("[^0-9-]", "");
        if (valor.isBlank() || "-".equals(valor)) {
            return 0;
        }
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static BigDecimal decimalLinha(List<String> linha, int indice) {
        // Parses a row cell as money through decimal(String), so a missing cell yields zero.
        return decimal(valorLinha(linha, indice));
    }

    private static BigDecimal decimal(BigDecimal valor) {
        // Null BigDecimal becomes ZERO so numeric product columns are never written as null
        // through this path.
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private static BigDecimal decimal(String valor) {
        // Accepts Brazilian-formatted money: "R$" and spaces are removed first, so "R$ 1.234,56"
        // becomes "1.234,56".
        String limpo = texto(valor)
                .replace("R$", "")
                .replace(" ", "")
                .trim();
        // With a comma present, dots are group separators and the comma is the decimal point:
        // "1.234,56" becomes "1234.56".
        if (limpo.contains(",")) {
            limpo = limpo.replace(".", "").replace(",", ".");
        } else if (limpo.matches("-?\\d{1,3}(\\.\\d{3})+")) {
            limpo = limpo.replace(".", "");
        }
        if (limpo.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(limpo);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public int buscarIdPorChave(String chave) throws Exception {
        // The stored key may or may not carry the "NFe" prefix, so both the given form and the
        // form without it are compared; the first matching row wins, and no match throws.
        String chaveOriginal = texto(chave);
        String chaveSemPrefixo = removerPrefixoNfe(chaveOriginal);
        String sql = "select id_nfe from tbl_nfe where nfe = ? or nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, chaveOriginal);
            ps.setString(2, chaveSemPrefixo);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Dados nao encontrado no Banco de dados");
                }
                return rs.getInt("id_nfe");
            }
        }
    }

    public NfeCancelamentoDados buscarDadosCancelamento(String chave) throws Exception {
        // Finds the note by key in the same two forms as buscarIdPorChave and returns what a
        // cancellation event needs, including the next event sequence.
        String chaveOriginal = texto(chave);
        String chaveSemPrefixo = removerPrefixoNfe(chaveOriginal);
        String sql = "select id_nfe, nfe, protocolo from tbl_nfe where nfe = ? or nfe = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, chaveOriginal);
            ps.setString(2, chaveSemPrefixo);
            int idNfe;
            String chaveBanco;
            String protocolo;
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Dados nao encontrado no Banco de dados");
                }
                idNfe = rs.getInt("id_nfe");
                chaveBanco = rs.getString("nfe");
                protocolo = rs.getString("protocolo");
            }
            // The sequence is read on the same connection before it closes; it is one past the
            // highest existing event for the note, shared with correction letters.
            return new NfeCancelamentoDados(
                    idNfe,
                    chaveBanco,
                    protocolo,
                    proximaSequenciaEvento(cx, idNfe)
            );
        }
    }

    public NfeConsultaDados buscarDadosConsulta(int idNfe) throws Exception {
        // Returns the identifiers, receipt number and stored XML used to query a note's processing
        // status; a missing id throws.
        final String sql = "select id_nfe, nfe, serie, numero, nrec, xmlenvio from tbl_nfe where id_nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Nota nao encontrada: " + idNfe);
                }
                return new NfeConsultaDados(
                        rs.getInt("id_nfe"),
                        rs.getString("nfe"),
                        rs.getString("serie"),
                        rs.getString("numero"),
                        rs.getString("nrec"),
                        rs.getString("xmlenvio")
                );
            }
        }
    }

    public void marcarNfeAutorizada(int idNfe, String xmlProc, Timestamp dataHoraAutorizado, String protocolo)
            throws Exception {
        // Marks the note authorized (status 4) with the caller's timestamp, replacing xmlenvio
        // with the processed XML; the key is not touched.
        String sql = "update tbl_nfe set status = 4, xmlenvio = ?, datahoraautorizado = ?, protocolo = ? where id_nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, xmlProc);
            ps.setTimestamp(2, dataHoraAutorizado);
            ps.setString(3, protocolo);
            ps.setInt(4, idNfe);
            ps.execute();
        }
    }

    public void marcarNfeAutorizadaEnvio(int idNfe, String chave, String protocolo, String xmlProc) throws Exception {
        // Variant used right after sending: it also stores the key and takes the authorization
        // time from the database clock with now().
        String sql = "update tbl_nfe set status = 4, nfe = ?, datahoraautorizado = now(), protocolo = ?, xmlenvio = ? where id_nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, chave);
            ps.setString(2, protocolo);
            ps.setString(3, xmlProc);
            ps.setInt(4, idNfe);
            ps.execute();
        }
    }

    public void marcarNfeRejeitadaEnvio(int idNfe, String chave) throws Exception {
        // Marks the note rejected (status 3) and stores the key so the note can still be found by
        // key later.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_nfe set status = 3, nfe = ? where id_nfe = ?")) {
            ps.setString(1, chave);
            ps.setInt(2, idNfe);
            ps.execute();
        }
    }

    public void marcarNfeRejeitada(int idNfe, Timestamp dataHoraAutorizado) throws Exception {
        // Marks the note rejected with the caller's timestamp in datahoraautorizado.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(
                     "update tbl_nfe set status = 3, datahoraautorizado = ? where id_nfe = ?")) {
            ps.setTimestamp(1, dataHoraAutorizado);
            ps.setInt(2, idNfe);
            ps.execute();
        }
    }

    public void marcarNfeRejeitada(int idNfe) throws Exception {
        // Marks the note rejected without changing any other column.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_nfe set status = 3 where id_nfe = ?")) {
            ps.setInt(1, idNfe);
            ps.execute();
        }
    }

    public NfeEmailEnvio buscarDadosEnvioEmail(int idNfe) throws Exception {
        // Looks up the recipient's e-mail from the client tables by the destination document:
        // email1 from the person table by CPF, email2 from the company table by CNPJ. The inner
        // join requires a tbl_nfedestinatario row, so a note without one throws.
        final String sql =
                "select nfe.nfe, dest.razaosocial, " +
                        "(select email from tbl_clientepf where tbl_clientepf.cpf = dest.cnpj) as email1, " +
                        "(select email from tbl_clientepj where tbl_clientepj.cnpj = dest.cnpj) as email2 " +
                        "from tbl_nfe nfe inner join tbl_nfedestinatario dest on dest.id_nfe = nfe.id_nfe where nfe.id_nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Dados de e-mail da nota nao encontrados: " + idNfe);
                }
                String email = "";
                if (rs.getString("email1") != null) {
                    email = rs.getString("email1");
                }
                // When both lookups return a value, email2 is kept because it is checked last;
                // when neither does, the e-mail is "".
                if (rs.getString("email2") != null) {
                    email = rs.getString("email2");
                }
                return new NfeEmailEnvio(idNfe, rs.getString("nfe"), rs.getString("razaosocial"), email);
            }
        }
    }

    public void marcarEmailEnviado(int idNfe) throws Exception {
        // Sets the e-mailed flag that listar reads back as a boolean.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("update tbl_nfe set email = 1 where id_nfe = ?")) {
            ps.setInt(1, idNfe);
            ps.execute();
        }
    }

    public NfeCartaCorrecaoDados buscarDadosCartaCorrecao(int idNfe) throws Exception {
        // Returns the data needed to build a correction letter, including the next event sequence
        // read on the same connection.
        String sql = "select id_nfe, nfe, serie, numero from tbl_nfe where id_nfe = ?";
        try (Connection cx = new ConexaoBD().conexao_2) {
            int id;
            String chave;
            String serie;
            String numero;
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setInt(1, idNfe);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new Exception("Nota nao encontrada: " + idNfe);
                    }
                    id = rs.getInt("id_nfe");
                    chave = rs.getString("nfe");
                    serie = rs.getString("serie");
                    numero = rs.getString("numero");
                }
            }
            // The sequence comes from the event table shared with cancellations, so a correction
            // after a cancellation continues the same numbering.
            return new NfeCartaCorrecaoDados(
                    id,
                    chave,
                    serie,
                    numero,
                    proximaSequenciaCartaCorrecao(cx, idNfe)
            );
        }
    }

    public void gravarCartaCorrecao(int idNfe, int sequencia, Timestamp dataHoraAutorizado,
                                    String protocolo, String xml, String motivo) throws Exception {
        // Records an accepted correction letter: the note's status becomes 8 and the event row is
        // inserted in the same transaction, so status and history cannot disagree.
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            try {
                cx.setAutoCommit(false);

                // The status is updated before the event insert; if the insert fails, the rollback
                // undoes the status change too.
                try (PreparedStatement ps = cx.prepareStatement("update tbl_nfe set status = 8 where id_nfe = ?")) {
                    ps.setInt(1, idNfe);
                    ps.execute();
                }

                String sql = "insert into tbl_nfeevento " +
                        "(id_nfe, seguencia, datahoraautorizado, status, protocolo, xml, motivo) " +
                        "values (?, ?, ?, 8, ?, ?, ?)";
                try (PreparedStatement ps = cx.prepareStatement(sql)) {
                    ps.setInt(1, idNfe);
                    ps.setInt(2, sequencia);
                    ps.setTimestamp(3, dataHoraAutorizado);
                    ps.setString(4, protocolo);
                    ps.setString(5, xml);
                    ps.setString(6, motivo);
                    ps.execute();
                }
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    public void gravarCancelamento(int idNfe, int sequencia, Timestamp dataHoraAutorizado,
                                   String protocolo, String xml, String motivo) throws Exception {
        // Same two-step transaction as gravarCartaCorrecao, with status 5 on both the note and the
        // event row, so buscarEventosEdicao labels it as a cancellation.
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitOriginal = cx.getAutoCommit();
            try {
                cx.setAutoCommit(false);

                try (PreparedStatement ps = cx.prepareStatement("update tbl_nfe set status = 5 where id_nfe = ?")) {
                    ps.setInt(1, idNfe);
                    ps.execute();
                }

                String sql = "insert into tbl_nfeevento " +
                        "(id_nfe, seguencia, datahoraautorizado, status, protocolo, xml, motivo) " +
                        "values (?, ?, ?, 5, ?, ?, ?)";
                try (PreparedStatement ps = cx.prepareStatement(sql)) {
                    ps.setInt(1, idNfe);
                    ps.setInt(2, sequencia);
                    ps.setTimestamp(3, dataHoraAutorizado);
                    ps.setString(4, protocolo);
                    ps.setString(5, xml);
                    ps.setString(6, motivo);
                    ps.execute();
                }
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    public boolean existeSerieNumero(int serie, int numero) throws Exception {
        // Opens its own connection; the private static overload of the same name checks the same
        // thing on the lock's connection.
        String sql = "select numero, serie from tbl_nfe where serie = ? and numero = ?";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {

            ps.setInt(1, serie);
            ps.setInt(2, numero);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Reserva a serie com um advisory lock de sessao para evitar nota duplicada.
     *
     * Usa uma conexao dedicada ao lock, que permanece aberta ate o bloqueio
     * retornado ser fechado.
     */
    public BloqueioEnvioNfe bloquearNumeroParaEnvio(int serie, int numero) throws Exception {
        // The connection is opened outside try-with-resources because on success its ownership
        // passes to the returned BloqueioEnvioNfe; every failure path below closes it instead.
        long inicio = System.nanoTime();
        debugNFe("envio bloqueio antes de abrir conexao serie=" + serie + " numero=" + numero);

        Connection cx = new ConexaoBD().conexao_2;
        try {
            // The session is named first and the idle timeout set before the lock is taken, so a
            // holder seen in pg_stat_activity can be recognized and a lock left by a dropped
            // client does not last forever.
            identificarConexaoEnvio(cx, serie, numero);
            configurarExpiracaoBloqueio(cx);

            debugNFe(
                    "envio bloqueio conexao aberta duracaoMs="
                            + duracaoMs(inicio)
                            + "; tentando pg_try_advisory_lock serie="
                            + serie
            );

            boolean adquirido;
            // pg_try_advisory_lock returns at once instead of waiting, so a second machine gets
            // false rather than blocking while another sends on the same serie.
            try (PreparedStatement ps = cx.prepareStatement(
                    "select pg_try_advisory_lock(?, ?)")) {
                ps.setInt(1, CHAVE_BLOQUEIO_ENVIO_NFE);
                ps.setInt(2, serie);
                try (ResultSet rs = ps.executeQuery()) {
                    adquirido = rs.next() && rs.getBoolean(1);
                }
            }

            if (!adquirido) {
                debugNFe(
                        "envio bloqueio ocupado duracaoMs="
                                + duracaoMs(inicio)
                                + " serie="
                                + serie
                );
                // Before failing, the current holder is logged from pg_locks and pg_stat_activity;
                // this only writes diagnostics and never throws.
                diagnosticarTitularBloqueio(
                        cx,
                        CHAVE_BLOQUEIO_ENVIO_NFE,
                        serie,
                        "reserva da serie"
                );
                throw new EnvioNfeEmAndamentoException(serie);
            }
            debugNFe(
                    "envio bloqueio adquirido duracaoMs="
                            + duracaoMs(inicio)
                            + " serie="
                            + serie
            );

            debugNFe(
                    "envio bloqueio antes de consultar nota existente serie="
                            + serie
                            + " numero="
                            + numero
            );
            // The existing-note check runs only after the lock is held and on the same connection,
            // so no other locked caller can change the answer before the lock is released.
            boolean jaAutorizada =
                    existeNfeAutorizada(cx, serie, numero);
            debugNFe(
                    "envio bloqueio consulta concluida duracaoMs="
                            + duracaoMs(inicio)
                            + " jaAutorizada="
                            + jaAutorizada
            );
            // From here the BloqueioEnvioNfe owns the connection and the lock; callers should
            // close it, ideally with try-with-resources.
            return new BloqueioEnvioNfe(cx, serie, jaAutorizada);
        } catch (EnvioNfeEmAndamentoException e) {
            try {
                cx.close();
            } catch (Exception ignored) {
            }
            throw e;
        } catch (Exception e) {
            debugNFe(
                    "envio bloqueio ERRO duracaoMs="
                            + duracaoMs(inicio)
                            + " tipo="
                            + e.getClass().getName()
                            + " mensagem="
                            + e.getMessage()
            );
            e.printStackTrace(System.err);
            System.err.flush();
            try {
                cx.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    public BloqueioNotaEnvioNfe bloquearNotaParaEnvio(int serie, int numero)
            throws Exception {
        long inicio = System.nanoTime();
        // The key is computed before opening the connection, so a serie outside 0..999 fails with
        // IllegalArgumentException without touching the database.
        int chaveNota = chaveBloqueioNota(serie);
        debugNFe(
                "envio nota antes de abrir conexao serie="
                        + serie
                        + " numero="
                        + numero
        );

        Connection cx = new ConexaoBD().conexao_2;
        try {
            identificarConexaoEnvioNota(cx, serie, numero);
            configurarExpiracaoBloqueio(cx);

            boolean adquirido;
            try (PreparedStatement ps = cx.prepareStatement(
                    "select pg_try_advisory_lock(?, ?)")) {
                ps.setInt(1, chaveNota);
                // The lock pair is (551000 + serie, numero): serie 1, numero 42 locks (551001,
                // 42), which blocks only another send of that same note.
                ps.setInt(2, numero);
                try (ResultSet rs = ps.executeQuery()) {
                    adquirido = rs.next() && rs.getBoolean(1);
                }
            }

            if (!adquirido) {
                debugNFe(
                        "envio nota bloqueio ocupado duracaoMs="
                                + duracaoMs(inicio)
                                + " serie="
                                + serie
                                + " numero="
                                + numero
                );
                diagnosticarTitularBloqueio(
                        cx,
                        chaveNota,
                        numero,
                        "envio da nota"
                );
                throw new EnvioNfeEmAndamentoException(serie, numero);
            }

            debugNFe(
                    "envio nota bloqueio adquirido duracaoMs="
                            + duracaoMs(inicio)
                            + " serie="
                            + serie
                            + " numero="
                            + numero
            );
            // On success the returned BloqueioNotaEnvioNfe owns the connection; any failure above
            // closes it before rethrowing.
            return new BloqueioNotaEnvioNfe(cx, serie, numero, chaveNota);
        } catch (Exception e) {
            try {
                cx.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    private void identificarConexaoEnvio(Connection cx, int serie, int numero)
            throws Exception {
        String identificacao = identificacaoConexaoEnvio(serie, numero);
        // set_config with false makes application_name last for the whole session rather than only
        // the current transaction, so it stays visible while the lock is held.
        try (PreparedStatement ps = cx.prepareStatement(
                "select set_config('application_name', ?, false)")) {
            ps.setString(1, identificacao);
            ps.executeQuery();
        }
        debugNFe("envio conexao identificada como '" + identificacao + "'");
    }

    private void identificarConexaoEnvioNota(
            Connection cx,
            int serie,
            int numero
    ) throws Exception {
        String identificacao = identificacaoConexaoEnvioNota(serie, numero);
        // Same session naming as identificarConexaoEnvio, with the per-note label.
        try (PreparedStatement ps = cx.prepareStatement(
                "select set_config('application_name', ?, false)")) {
            ps.setString(1, identificacao);
            ps.executeQuery();
        }
        debugNFe(
                "envio nota conexao identificada como '"
                        + identificacao
                        + "'"
        );
    }

    /**
     * Zero-padded label used as application_name: serie 1, numero 42 gives "EXEMPLO-NFE serie=001
     * numero=000000042".
     */
    static String identificacaoConexaoEnvio(int serie, int numero) {
        return String.format(
                "EXEMPLO-NFE serie=%03d numero=%09d",
                serie,
                numero
        );
    }

    /**
     * Same layout as identificacaoConexaoEnvio with "ENVIO" added, so per-note lock sessions can
     * be told apart from serie reservations.
     */
    static String identificacaoConexaoEnvioNota(int serie, int numero) {
        return String.format(
                "EXEMPLO-NFE ENVIO serie=%03d numero=%09d",
                serie,
                numero
        );
    }

    /**
     * The range check keeps the result within 551000..551999; serie 7 gives 551007.
     */
    static int chaveBloqueioNota(int serie) {
        if (serie < 0 || serie > 999) {
            throw new IllegalArgumentException(
                    "Serie da NF-e fora do intervalo de 000 a 999"
            );
        }
        return CHAVE_BASE_BLOQUEIO_NOTA_NFE + serie;
    }

    /**
     * Sets idle_session_timeout for this session only. If the server rejects the setting, the
     * error is logged and the lock is still taken, only without this timeout protection.
     */
    void configurarExpiracaoBloqueio(Connection cx) {
        try (PreparedStatement ps = cx.prepareStatement(
                "select set_config('idle_session_timeout', ?, false)")) {
            ps.setString(1, TIMEOUT_SESSAO_BLOQUEIO_NFE);
            ps.executeQuery();
            debugNFe(
                    "envio bloqueio protecao idle_session_timeout="
                            + TIMEOUT_SESSAO_BLOQUEIO_NFE
            );
        } catch (Exception e) {
            debugNFe(
                    "envio bloqueio sem idle_session_timeout"
                            + " tipo=" + e.getClass().getName()
                            + " mensagem=" + e.getMessage()
            );
        }
    }

    private void diagnosticarTitularBloqueio(
            Connection cx,
            int chave1,
            int chave2,
            String contexto
    ) {
        // Two-int advisory locks appear in pg_locks with objsubid 2, the first key in classid and
        // the second in objid; both are oid columns, so they are cast to bigint and compared with
        // long parameters.
        String sql =
                "select a.pid, a.application_name, coalesce(a.client_addr::text,"
                        + " 'local') as client_addr, a.state, a.backend_start,"
                        + " a.state_change, a.wait_event_type, a.wait_event"
                        + " from pg_locks l join pg_stat_activity a on a.pid = l.pid"
                        + " where l.locktype = 'advisory' and l.granted"
                        + " and l.objsubid = 2 and l.classid::bigint = ?"
                        + " and l.objid::bigint = ?";
        int encontrados = 0;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, chave1);
            ps.setLong(2, chave2);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    encontrados++;
                    debugNFe(
                            "envio bloqueio titular tipo=" + contexto
                                    + " pid=" + rs.getInt("pid")
                                    + " aplicacao='"
                                    + texto(rs.getString("application_name"))
                                    + "' ip="
                                    + texto(rs.getString("client_addr"))
                                    + " estado="
                                    + texto(rs.getString("state"))
                                    + " backendInicio="
                                    + texto(rs.getString("backend_start"))
                                    + " ultimaMudanca="
                                    + texto(rs.getString("state_change"))
                                    + " espera="
                                    + texto(rs.getString("wait_event_type"))
                                    + "/"
                                    + texto(rs.getString("wait_event"))
                    );
                }
            }
            // Zero holders can mean the lock was released between the try and this query, or that
            // the holder is not visible to this session in pg_stat_activity.
            if (encontrados == 0) {
                debugNFe("envio bloqueio titular nao identificado na pg_stat_activity");
            }
        } catch (Exception e) {
            debugNFe(
                    "envio bloqueio diagnostico indisponivel"
                            + " tipo=" + e.getClass().getName()
                            + " mensagem=" + e.getMessage()
            );
        }
    }

    /**
     * Elapsed milliseconds from a System.nanoTime start, truncated toward zero; used only in log
     * messages.
     */
    private static long duracaoMs(long inicioNanos) {
        return (System.nanoTime() - inicioNanos) / 1_000_000L;
    }

    /**
     * Verificacao feita depois de obter o lock da serie: indica se ja existe
     * nota com essa serie e numero autorizada, cancelada, com carta de
     * correcao ou com protocolo.
     */
    private boolean existeNfeAutorizada(
            Connection cx,
            int serie,
            int numero
    ) throws Exception {
        // Several rows may share the serie and numero, so every row is checked and the first
        // blocking one ends the scan; no row at all gives false.
        String sql =
                "select status, protocolo from tbl_nfe where serie = ? and numero = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, serie);
            ps.setInt(2, numero);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (registroImpedeNovoEnvio(
                            rs.getString("status"),
                            rs.getString("protocolo"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calcula o proximo numero livre na serie informada.
     *
     * Quando a serie e a serie configurada em inf_versao, considera tambem o
     * proximo numero registrado para ela. A existencia do candidato e
     * verificada na mesma conexao protegida pelo advisory lock da serie.
     */
    public int proximoNumeroDisponivel(
            BloqueioEnvioNfe bloqueio,
            int serie,
            int numeroAtual
    ) throws Exception {
        // Fails with IllegalStateException unless the serie lock for this same serie is still
        // open, because the number search relies on that lock to keep others from taking the same
        // number.
        validarBloqueioSerie(bloqueio, serie);

        int serieConfigurada = serie;
        // Defaults used when inf_versao has no row 170: the stored serie is taken to be this serie
        // and the stored next number numeroAtual + 1, which leaves the candidate at numeroAtual +
        // 1.
        int numeroConfigurado = numeroAtual + 1;
        try (PreparedStatement ps = bloqueio.conexao.prepareStatement(
                "select versao, informacao from inf_versao where id_versao = ?")) {
            ps.setInt(1, 170);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    serieConfigurada = rs.getInt("versao");
                    numeroConfigurado = rs.getInt("informacao");
                }
            }
        }

        // Example: serie 1, numeroAtual 10, stored serie 1 and next 15 gives 15; with serie 2 the
        // stored value is ignored and the candidate is 11. The loop then steps past every number
        // already present in tbl_nfe for this serie.
        int candidato = primeiroCandidatoDisponivel(
                serie,
                numeroAtual,
                serieConfigurada,
                numeroConfigurado
        );

        // Pula numeros ja usados na serie.
        while (existeSerieNumero(bloqueio.conexao, serie, candidato)) {
            candidato++;
        }
        return candidato;
    }

    /**
     * Renumera a nota somente se ela nao estiver autorizada, cancelada ou com
     * carta de correcao e ainda nao tiver protocolo.
     */
    public boolean renumerarNfePendente(
            BloqueioEnvioNfe bloqueio,
            int idNfe,
            int serie,
            int novoNumero
    ) throws Exception {
        // Changes a note's number only while the caller holds the serie lock for the target serie;
        // returns false without changing anything when the note is already authorized, cancelled,
        // corrected or has a protocol.
        validarBloqueioSerie(bloqueio, serie);
        Connection cx = bloqueio.conexao;
        boolean autoCommitOriginal = cx.getAutoCommit();
        try {
            cx.setAutoCommit(false);
            // The guard is inside the UPDATE itself, so the check and the change happen in one
            // statement; a null or blank protocol both count as no protocol.
            String sql =
                    "update tbl_nfe set serie = ?, numero = ? "
                            + "where id_nfe = ? "
                            + "and status not in (4, 5, 8) "
                            + "and coalesce(trim(protocolo), '') = ''";
            int atualizadas;
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setInt(1, serie);
                ps.setInt(2, novoNumero);
                ps.setInt(3, idNfe);
                atualizadas = ps.executeUpdate();
            }
            // Zero updated rows means the guard failed or the id does not exist; the transaction
            // is rolled back and false tells the caller to keep the old number.
            if (atualizadas == 0) {
                cx.rollback();
                return false;
            }

            // tbl_nfedadosnf keeps its own copy of serie and numero, so it is updated too or
            // editing would show the old number.
            try (PreparedStatement ps = cx.prepareStatement(
                    "update tbl_nfedadosnf set serie = ?, numero = ? "
                            + "where id_nfe = ?")) {
                ps.setInt(1, serie);
                ps.setInt(2, novoNumero);
                ps.setInt(3, idNfe);
                ps.executeUpdate();
            }
            // Advances the stored counter to novoNumero + 1 in the same transaction, so it only
            // moves if the renumbering is committed.
            atualizarProximoNumero(cx, serie, novoNumero);
            cx.commit();
            return true;
        } catch (Exception e) {
            cx.rollback();
            throw e;
        } finally {
            cx.setAutoCommit(autoCommitOriginal);
        }
    }

    private static void validarBloqueioSerie(
            BloqueioEnvioNfe bloqueio,
            int serie
    ) {
        // Rejects a missing, already closed, or different-serie lock; fields of the nested class
        // are readable here because it is a member of this class.
        if (bloqueio == null || bloqueio.fechado || bloqueio.serie != serie) {
            throw new IllegalStateException(
                    "Bloqueio da serie da NF-e nao esta ativo"
            );
        }
    }

    private static boolean existeSerieNumero(
            Connection cx,
            int serie,
            int numero
    ) throws Exception {
        // Checks on the given connection, which in proximoNumeroDisponivel is the lock's own
        // session.
        try (PreparedStatement ps = cx.prepareStatement(
                "select 1 from tbl_nfe where serie = ? and numero = ?")) {
            ps.setInt(1, serie);
            ps.setInt(2, numero);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    static int primeiroCandidatoDisponivel(
            int serie,
            int numeroAtual,
            int serieConfigurada,
            int numeroConfigurado
    ) {
        // The stored next number only counts for the serie it was stored with and can only raise
        // the candidate, never lower it below numeroAtual + 1.
        int candidato = numeroAtual + 1;
        if (serie == serieConfigurada) {
            candidato = Math.max(candidato, numeroConfigurado);
        }
        return candidato;
    }

    static boolean registroImpedeNovoEnvio(String status, String protocolo) {
        // Status "3" with protocolo " " gives false, status "3" with a non-blank protocol gives
        // true, and "4", "5" or "8" give true whatever the protocol; a null status only blocks
        // through the protocol.
        return "4".equals(status)
                || "5".equals(status)
                || "8".equals(status)
                || !texto(protocolo).isBlank();
    }

    /**
     * Libera os bloqueios advisory de NF-e.
     *
     * A conexão com locks de sessão também é fechada explicitamente. O
     * idle_session_timeout fica de segunda camada para quedas abruptas.
     */
    private static void liberarBloqueio(
            Connection cx,
            int chave1,
            int chave2,
            String identificadoresBloqueio
    ) {
        // Static so both nested lock classes can call it. Unlocking and closing are attempted
        // separately: an unlock failure is only logged, and the finally block still closes the
        // connection.
        long inicio = System.nanoTime();
        System.err.println(
                "[NFE DEBUG] NfeServidorDao - bloqueio antes de liberar "
                        + identificadoresBloqueio
        );
        System.err.flush();
        try {
            // pg_advisory_unlock returns false when this session does not hold the pair; the
            // result is not read, so that case is not reported.
            try (PreparedStatement ps = cx.prepareStatement(
                    "select pg_advisory_unlock(?, ?)")) {
                ps.setInt(1, chave1);
                ps.setInt(2, chave2);
                ps.executeQuery();
                System.err.println(
                        "[NFE DEBUG] NfeServidorDao - bloqueio liberado duracaoMs="
                                + duracaoMs(inicio)
                                + " "
                                + identificadoresBloqueio
                );
                System.err.flush();
            } catch (Exception e) {
                System.err.println(
                        "[NFE] Nao foi possivel liberar explicitamente o bloqueio "
                                + identificadoresBloqueio
                                + ": "
                                + e.getMessage()
                );
            }
        } finally {
            // The close runs whatever happened above, so the lock's connection is never left open
            // by this method; its own failure is only logged.
            try {
                cx.close();
            } catch (Exception e) {
                System.err.println(
                        "[NFE] Nao foi possivel fechar a conexao do bloqueio "
                                + identificadoresBloqueio
                                + ": "
                                + e.getMessage()
                );
            }
        }
    }

    /**
     * Checked exception meaning another machine holds the lock; the constructors are private, so
     * only this DAO creates it. Its messages are meant for the user: the serie-only form says the
     * saved note was not sent, the serie-and-numero form says that note is already being sent.
     */
    public static final class EnvioNfeEmAndamentoException extends Exception {
        private EnvioNfeEmAndamentoException(int serie) {
            super(
                    "Outra maquina esta reservando um numero da serie "
                            + String.format("%03d", serie)
                            + ". Tente novamente em instantes. "
                            + "Sua nota continua salva e nao foi enviada."
            );
        }

        private EnvioNfeEmAndamentoException(int serie, int numero) {
            super(
                    "A NF-e serie "
                            + String.format("%03d", serie)
                            + ", numero "
                            + String.format("%09d", numero)
                            + " ja esta sendo enviada por outra maquina. "
                            + "Aguarde a conclusao antes de tentar novamente."
            );
        }
    }

    /**
     * Holds the serie lock and its dedicated connection until close; jaAutorizada records the
     * result of the check made while the lock was held.
     */
    public static final class BloqueioEnvioNfe implements AutoCloseable {
        private final Connection conexao;
        private final int serie;
        private final boolean jaAutorizada;
        /**
         * Guards against releasing twice; it is set before release, so a second close does nothing
         * even if the first one failed.
         */
        private boolean fechado;

        private BloqueioEnvioNfe(
                Connection conexao,
                int serie,
                boolean jaAutorizada
        ) {
            this.conexao = conexao;
            this.serie = serie;
            this.jaAutorizada = jaAutorizada;
        }

        /**
         * True means a note with this serie and numero is already authorized, cancelled, corrected
         * or has a protocol, per registroImpedeNovoEnvio.
         */
        public boolean isJaAutorizada() {
            return jaAutorizada;
        }

        @Override
        public void close() {
            // Closing more than once is harmless, which allows both an explicit close and a
            // try-with-resources close.
            if (fechado) {
                return;
            }
            fechado = true;
            liberarBloqueio(
                    conexao,
                    CHAVE_BLOQUEIO_ENVIO_NFE,
                    serie,
                    "reserva da serie " + serie
            );
        }
    }

    /**
     * Holds the per-note lock (551000 + serie, numero) and its connection; chaveNota is kept so
     * close unlocks the same pair that was locked.
     */
    public static final class BloqueioNotaEnvioNfe implements AutoCloseable {
        private final Connection conexao;
        private final int serie;
        private final int numero;
        private final int chaveNota;
        private boolean fechado;

        private BloqueioNotaEnvioNfe(
                Connection conexao,
                int serie,
                int numero,
                int chaveNota
        ) {
            this.conexao = conexao;
            this.serie = serie;
            this.numero = numero;
            this.chaveNota = chaveNota;
        }

        /**
         * Fails if the lock was already released, then runs "select 1" so a dropped connection,
         * and with it a lost session lock, shows up as an exception before the caller goes on.
         */
        public void validarAtivo() throws Exception {
            if (fechado) {
                throw new IllegalStateException(
                        "Bloqueio da NF-e ja foi liberado"
                );
            }
            try (PreparedStatement ps = conexao.prepareStatement("select 1")) {
                ps.executeQuery();
            }
        }

        @Override
        public void close() {
            // Same idempotent release as BloqueioEnvioNfe.close, with the per-note key pair.
            if (fechado) {
                return;
            }
            fechado = true;
            liberarBloqueio(
                    conexao,
                    chaveNota,
                    numero,
                    "NF-e serie " + serie + " numero " + numero
            );
        }
    }

    public void excluirPorSerieNumero(Connection cx, int serie, int numero) throws Exception {
        // Uses the caller's connection so the delete joins the caller's transaction, as
        // salvarDadosServidor needs.
        try (PreparedStatement ps = cx.prepareStatement("delete from tbl_nfe where serie = ? and numero = ?")) {
            ps.setInt(1, serie);
            ps.setInt(2, numero);
            ps.execute();
        }
    }

    public void atualizarProximoNumero(Connection cx, int serie, int numeroAtual) throws Exception {
        // Stores the serie and the number after numeroAtual in inf_versao row 170, the same row
        // proximoNumeroDisponivel reads; serie 1 with numero 41 stores versao 1 and informacao
        // "42" as text.
        try (PreparedStatement ps = cx.prepareStatement(
                "update inf_versao set versao = ?, informacao = ? where id_versao = ?")) {
            ps.setInt(1, serie);
            ps.setString(2, String.valueOf(numeroAtual + 1));
            ps.setInt(3, 170);
            ps.execute();
        }
    }

    private static int retornaIdCliente(Connection cx, String cnpj) throws SQLException {
        // The document is only trimmed, so its length alone picks the lookup: 11 characters
        // searches clients by CPF, 14 searches clients and then suppliers by CNPJ, and anything
        // else returns 0 without a query.
        String doc = texto(cnpj);
        if (doc.length() != 11 && doc.length() != 14) {
            return 0;
        }

        if (doc.length() == 11) {
            try (PreparedStatement ps = cx.prepareStatement("select * from tbl_clientepf where cpf = ?")) {
                ps.setString(1, doc);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_clientepf");
                    }
                }
            }
        }

        if (doc.length() == 14) {
            try (PreparedStatement ps = cx.prepareStatement("select * from tbl_clientepj where cnpj = ?")) {
                ps.setString(1, doc);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_clientepj");
                    }
                }
            }
            // Reached only when no company client matches; a supplier with the same CNPJ supplies
            // the id, and otherwise the method falls through to 0.
            try (PreparedStatement ps = cx.prepareStatement("select * from tbl_fornecedorpj where cnpj = ?")) {
                ps.setString(1, doc);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_fornecedorpj");
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Null list or getter gives "", and any exception thrown by the getter is also turned into "",
     * so one bad field cannot stop the issuer row from being saved.
     */
    private static String texto(ListDadosEmitente lista, Function<ListDadosEmitente, String> getter) {
        if (lista == null || getter == null) {
            return "";
        }
        try {
            return texto(getter.apply(lista));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies every column of the current row into the map under its label, so the aliases in
     * buscarDadosEdicao become the keys and any column added to that SELECT appears here without
     * further code.
     */
    private static NfeEdicaoDados dadosEdicao(ResultSet rs) throws SQLException {
        NfeEdicaoDados dados = new NfeEdicaoDados();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            dados.put(meta.getColumnLabel(i), rs.getObject(i));
        }
        return dados;
    }

    private static ProdutoList produtoEdicao(ResultSet rs) throws SQLException {
        // Rebuilds a product from one tbl_nfeprodutolist row. Most tax fields are set twice, on
        // the V-prefixed setter and its plain counterpart, and only when valorValido accepts the
        // stored text, so empty, "null" and "NUt" values leave the product's own defaults in
        // place.
        ProdutoList prod = new ProdutoList();
        prod.setProduto(rs.getString("produto"));
        prod.setCaracteristica(rs.getString("caracteristica"));
        prod.setAplicacao(rs.getString("aplicacao"));
        prod.setFabricante(rs.getString("fabricante"));
        prod.setImagem(rs.getString("imagem"));
        prod.setIdItem(rs.getString("iditem"));
        String coditem = rs.getString("coditem");
        // The item code is cut to its first 60 characters; a null code stays null.
        prod.setCodItem(coditem != null && coditem.length() > 60 ? coditem.substring(0, 60) : coditem);
        // A blank ean falls back to the codbarras column, which inserirProdutos also fills, so
        // older rows with only codbarras still show a barcode.
        prod.setEan(textoOu(rs.getString("ean"), rs.getString("codbarras")));
        prod.setLocalizacao(rs.getString("localizacao"));
        prod.setUniComercial(rs.getString("unicomercial"));
        prod.setPrecoUnitario(decimalZero(rs, "precounitario"));
        prod.setValorComercial(decimalZero(rs, "valorcomercial"));
        prod.setUniComercTrib(rs.getString("unicomerctrib"));
        prod.setQuantTrib(decimalZero(rs, "quanttrib"));
        prod.setValorTrib(decimalZero(rs, "valortrib"));
        prod.setSeguro(decimalZero(rs, "seguro"));
        prod.setDesc(decimalZero(rs, "desc"));
        prod.setFrete(decimalZero(rs, "frete"));
        prod.setEanTrib(rs.getString("eantrib"));
        prod.setOutrasDesp(decimalZero(rs, "outrasdesp"));
        prod.setQuantidade(decimalZero(rs, "quantidade"));
        prod.setValorTotalBruto(decimalZero(rs, "valortotalbruto"));
        prod.setCFOP(rs.getString("cfop"));
        prod.setOrigem(rs.getString("origem"));
        prod.setIPIBC(decimalZero(rs, "ipibc"));
        prod.setIPIValor(decimalZero(rs, "ipivalor"));
        prod.setPisBc(decimalZero(rs, "pisbc"));
        prod.setPisValor(decimalZero(rs, "pisvalor"));
        prod.setCstPis(rs.getString("grupopis"));
        prod.setCofinsBC(decimalZero(rs, "cofinsbc"));
        prod.setCofinsValor(decimalZero(rs, "cofinsvalor"));
        prod.setCstCofins(rs.getString("grupocofins"));
        // IPI is considered active exactly when a group code was stored, mirroring
        // inserirProdutos, which stores "" for the group when IPI is off.
        String grupoipi = rs.getString("grupoipi");
        prod.setCstIpi(grupoipi);
        prod.setIPIAtivo(valorValido(grupoipi));
        // The text form is checked before reading, so stored values such as "null" or "NUt" are
        // skipped instead of causing a conversion error or being shown.
        if (valorValido(rs.getString("ncm"))) {
            prod.setNCM(rs.getString("ncm"));
        }
        if (valorValido(rs.getString("cest"))) {
            prod.setCEST(rs.getString("cest"));
        }
        if (valorValido(rs.getString("grupoicms"))) {
            prod.setVgrupoICMS(rs.getString("grupoicms"));
            prod.setCstIcms(rs.getString("grupoicms"));
        }
        // The same value feeds both the V-prefixed and the plain ICMS base fields, so either
        // setter family sees the stored base.
        if (valorValido(rs.getString("bcicms"))) {
            BigDecimal bc = rs.getBigDecimal("bcicms");
            prod.setVbcICMS(bc);
            prod.setBcICMS(bc);
        }
        if (valorValido(rs.getString("bcicmsst"))) {
            BigDecimal bcst = rs.getBigDecimal("bcicmsst");
            prod.setVbcICMSST(bcst);
            prod.setBcICMSST(bcst);
        }
        if (valorValido(rs.getString("icmsvalor"))) {
            BigDecimal icms = rs.getBigDecimal("icmsvalor");
            prod.setVICMSValor(icms);
            prod.setICMSValor(icms);
        }
        if (valorValido(rs.getString("icmsvalorst"))) {
            BigDecimal icmsst = rs.getBigDecimal("icmsvalorst");
            prod.setVICMSValorST(icmsst);
            prod.setICMSValorST(icmsst);
        }
        if (valorValido(rs.getString("icmscred"))) {
            BigDecimal icmscred = rs.getBigDecimal("icmscred");
            prod.setVicmsCred(icmscred);
            prod.setIcmsCred(icmscred);
        }
        if (valorValido(rs.getString("icmsaliq"))) {
            BigDecimal aliq = rs.getBigDecimal("icmsaliq");
            prod.setVicmsAliq(aliq);
            prod.setIcmsAliq(aliq);
        }
        if (valorValido(rs.getString("icmsaliqst"))) {
            BigDecimal aliqst = rs.getBigDecimal("icmsaliqst");
            prod.setVicmsAliqST(aliqst);
            prod.setIcmsAliqST(aliqst);
        }
        if (valorValido(rs.getString("icmsmvast"))) {
            BigDecimal mvast = rs.getBigDecimal("icmsmvast");
            prod.setVIcmsMVAST(mvast);
            prod.setIcmsMVAST(mvast);
        }
        if (valorValido(rs.getString("icmsredbc"))) {
            BigDecimal redbc = rs.getBigDecimal("icmsredbc");
            prod.setVIcmsredbc(redbc);
            prod.setIcmsredbc(redbc);
        }
        if (valorValido(rs.getString("icmsredbcst"))) {
            BigDecimal redbcst = rs.getBigDecimal("icmsredbcst");
            prod.setVIcmsredbcst(redbcst);
            prod.setIcmsredbcst(redbcst);
        }
        if (valorValido(rs.getString("icmsmodbc"))) {
            int modbc = rs.getInt("icmsmodbc");
            prod.setVicmsmodbc(modbc);
            prod.setIcmsmodbc(modbc);
        }
        if (valorValido(rs.getString("icmsmodbcst"))) {
            int modbcst = rs.getInt("icmsmodbcst");
            prod.setVicmsmodbcSt(modbcst);
            prod.setIcmsmodbcSt(modbcst);
        }
        if (valorValido(rs.getString("ipialiq"))) {
            prod.setIPIPorcentagem(rs.getBigDecimal("ipialiq"));
        }
        if (valorValido(rs.getString("pisaliq"))) {
            prod.setPisPorcentagem(rs.getBigDecimal("pisaliq"));
        }
        if (valorValido(rs.getString("pisaliqreais"))) {
            prod.setPisReais(rs.getBigDecimal("pisaliqreais"));
        }
        if (valorValido(rs.getString("cofinsaliq"))) {
            prod.setCofinsPorcentagem(rs.getBigDecimal("cofinsaliq"));
        }
        if (valorValido(rs.getString("cofinsaliqreais"))) {
            prod.setCofinsReais(rs.getBigDecimal("cofinsaliqreais"));
        }
        // The base falls back in order: basecalculo, then the ICMS base, then zero, so the field
        // is never left unset.
        if (valorValido(rs.getString("basecalculo"))) {
            prod.setBaseCalculo(rs.getBigDecimal("basecalculo"));
        } else if (valorValido(rs.getString("bcicms"))) {
            prod.setBaseCalculo(rs.getBigDecimal("bcicms"));
        } else {
            prod.setBaseCalculo(BigDecimal.ZERO);
        }
        prod.setcProdANP(rs.getString("anp"));
        prod.setDescANP(rs.getString("descanp"));
        return prod;
    }

    /**
     * Null numeric columns become zero, so products read back never carry null in these fields.
     */
    private static BigDecimal decimalZero(ResultSet rs, String campo) throws SQLException {
        BigDecimal valor = rs.getBigDecimal(campo);
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Rejects null, blank, the literal text "null" and the "NUt" written by inserirProdutos into
     * some columns.
     */
    private static boolean valorValido(String valor) {
        return valor != null && !valor.isBlank() && !"null".equals(valor) && !"NUt".equals(valor);
    }

    /**
     * Falls back to padrao only for null or blank; padrao may itself be null.
     */
    private static String textoOu(String valor, String padrao) {
        return valor == null || valor.isBlank() ? padrao : valor;
    }

    /**
     * Builds a row for the edit tables with every null turned into "", so readers of these rows
     * never see null cells.
     */
    private static List<String> linha(String... valores) {
        List<String> linha = new ArrayList<>(valores.length);
        for (String valor : valores) {
            linha.add(valor == null ? "" : valor);
        }
        return linha;
    }

    /* ========= CARTA DE CORRECAO ========= */

    private static int proximaSequenciaCartaCorrecao(Connection cx, int idNfe) throws Exception {
        // Correction letters use the same per-note counter as cancellations, so both kinds of
        // event share one increasing sequence.
        return proximaSequenciaEvento(cx, idNfe);
    }

    private static int proximaSequenciaEvento(Connection cx, int idNfe) throws Exception {
        // Only the first row of the descending order is used: events 1 and 2 give 3, and a note
        // with no events gives 1.
        String sql = "select seguencia from tbl_nfeevento where id_nfe = ? order by seguencia desc";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNfe);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("seguencia") + 1;
                }
                return 1;
            }
        }
    }

    /* ========= UTIL ========= */

    private static String removerPrefixoNfe(String chave) {
        // Every "NFe" occurrence is removed, not just a leading one, and the result is trimmed;
        // null becomes "".
        return texto(chave).replace("NFe", "").trim();
    }

    /**
     * Null becomes "" and other values are trimmed, so callers can compare and test lengths
     * without null checks.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Start of the day in the JVM's default time zone, used as the inclusive lower bound in
     * listar.
     */
    private static java.sql.Timestamp inicioDoDia(LocalDate data) {
        return Timestamp.valueOf(data.atStartOfDay());
    }

    /**
     * LocalTime.MAX makes the upper bound 23:59:59.999999999, so rows saved late on the last day
     * are included.
     */
    private static java.sql.Timestamp fimDoDia(LocalDate data) {
        return Timestamp.valueOf(data.atTime(LocalTime.MAX));
    }

    /**
     * Null-safe, since datahoraautorizado is null for notes that were never authorized.
     */
    private static LocalDateTime localDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    private static String getDescricaoStatus(String status) {
        if (status == null) {
            return "";
        }

        // Code to label mapping for tbl_nfe.status; the codes 1, 3, 4, 5 and 8 written in this
        // class appear here as "Em Edição", "Rejeitada", "Autorizada", "Cancelada" and "Carta de
        // correção".
        switch (status) {
            case "1":
                return "Em Edição";
            case "2":
                return "Em processamento";
            case "3":
                return "Rejeitada";
            case "4":
                return "Autorizada";
            case "5":
                return "Cancelada";
            case "6":
                return "Denegada";
            case "7":
                return "Pendente Conciliação";
            case "8":
                return "Carta de correção";
            default:
                // An unknown code is reported on stderr and shown as "", so one bad row does not
                // stop the listing.
                System.err.println("Status nao valido");
                return "";
        }
    }

    private static String getTipoEmissao(String tipo) {
        if (tipo == null) {
            return "";
        }

        // Code to label mapping for tbl_nfe.tipo; inserirNfe always starts notes at "0", shown as
        // "Normal".
        switch (tipo) {
            case "0":
                return "Normal";
            case "1":
                return "Cont FS-IA";
            case "2":
                return "Cont SCAN";
            case "3":
                return "Cont Via DPEC";
            case "4":
                return "Cont FS-DA";
            case "5":
                return "Cont SVC-AN";
            case "6":
                return "SVC-RS";
            case "7":
                return "Inutilizado";
            default:
                // As with status, an unknown code only logs and yields "".
                System.err.println("Tipo de emissao nao valido");
                return "";
        }
    }
}
