/*
 * Builds a SPED fiscal text file for a date range from database data. gerar stores the range in
 * static fields of GerarSped and loads incoming and outgoing invoices, with their items, into
 * GerarSped.listNF. It then joins the text of each block object in a fixed order and hands the
 * result to bloco9, whose return value is the final file. salvar stores that text, either
 * inserting a record or overwriting the latest unvalidated one, and uses the range the last gerar
 * call left in GerarSped. Because the invoice map, C190 list and line counter are static and are
 * cleared at both ends of every run, only one generation may run at a time.
 */
package financeiro.sped.service;

import norvotor.ui.metodos.Datas;

import conexao.ConexaoBD;

import financeiro.sped.CfopEntradaSped;
import financeiro.sped.GerarSped;
import financeiro.sped.blocos.Bloco0;
import financeiro.sped.blocos.Bloco1;
import financeiro.sped.blocos.Bloco9;
import financeiro.sped.blocos.BlocoB;
import financeiro.sped.blocos.BlocoC001a165;
import financeiro.sped.blocos.BlocoC170a197;
import financeiro.sped.blocos.BlocoC300a495;
import financeiro.sped.blocos.BlocoC500a990;
import financeiro.sped.blocos.BlocoD;
import financeiro.sped.blocos.BlocoE;
import financeiro.sped.blocos.BlocoG;
import financeiro.sped.blocos.BlocoH;
import financeiro.sped.blocos.BlocoK;
import financeiro.sped.dao.GerarSpedDAO;
import financeiro.sped.objeto.NotaFiscal;
import financeiro.sped.objeto.Participante;
import financeiro.sped.objeto.Produto;
import financeiro.sped.util.FuncaoSped;
import financeiro.sped.xml.LeituraXMLNF;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.swing.SwingUtilities;

public class GerarSpedService {

    /**
     * Each block object is created once per service and reused across every gerar call and by the
     * abrir methods, so a block window shows the same instance that produced the text.
     */
    private final Bloco0 bloco0 = new Bloco0();
    private final BlocoB blocoB = new BlocoB();
    private final BlocoC001a165 blocoC100 = new BlocoC001a165();
    private final BlocoC170a197 blocoC170 = new BlocoC170a197();
    private final BlocoC300a495 blocoC300 = new BlocoC300a495();
    private final BlocoC500a990 blocoC500 = new BlocoC500a990();
    private final BlocoD blocoD = new BlocoD();
    private final BlocoE blocoE = new BlocoE();
    private final BlocoG blocoG = new BlocoG();
    private final BlocoH blocoH = new BlocoH();
    private final BlocoK blocoK = new BlocoK();
    private final Bloco1 bloco1 = new Bloco1();
    private final Bloco9 bloco9 = new Bloco9();
    private final GerarSpedDAO dao = new GerarSpedDAO();
    /**
     * Starts as a no-op so that participant lookup errors are dropped silently until a caller
     * registers a handler.
     */
    private Consumer<String> avisoErro = mensagem -> {};
    /**
     * Next key for GerarSped.listNF, starting at 1. It rises once per invoice across both the
     * entrada and saída loaders and is set back to 1 by resetarEstado.
     */
    private int countNF = 1;

    /**
     * A null argument becomes a no-op consumer, so avisarErro can always call accept without a
     * null check.
     */
    public void setAvisoErro(Consumer<String> avisoErro) {
        this.avisoErro = avisoErro == null ? mensagem -> {} : avisoErro;
    }

    /**
     * Suggests the next range to generate. The end is always yesterday. The start is the day after
     * the last saved final date, or yesterday if that date is already later than yesterday. With
     * no saved record, the start is 90 days before today.
     */
    public PeriodoSped carregarPeriodoPadrao() throws SQLException {
        Calendar calendario = Calendar.getInstance();
        calendario.add(Calendar.DATE, -1);
        Date diaAnteriorDate = calendario.getTime();
        LocalDate diaAnterior = toLocalDate(diaAnteriorDate);

        Timestamp ultimaDataFinal = dao.buscarUltimaDataFinal();

        LocalDate dataInicial;
        if (ultimaDataFinal != null) {
            Date dataFinal = new Date(ultimaDataFinal.getTime());
            // A saved final date past yesterday would give a start after the end, so the start is
            // clamped to yesterday and the range becomes a single day.
            if (dataFinal.after(diaAnteriorDate)) {
                dataInicial = diaAnterior;
            } else {
                // Example: if the last record ends on day D and D is not after yesterday, the
                // Calendar moves D forward one day. The suggested range is then D+1 through
                // yesterday.
                calendario = Calendar.getInstance();
                calendario.setTime(dataFinal);
                calendario.add(Calendar.DATE, 1);
                dataInicial = toLocalDate(calendario.getTime());
            }
        } else {
            dataInicial = LocalDate.now().minusDays(90);
        }

        return new PeriodoSped(dataInicial, diaAnterior);
    }

    /**
     * Resets the shared state, records the range, loads invoices, then collects each block's text.
     * The loading has to finish before any getInfSalvas call so that GerarSped.listNF holds this
     * range's invoices when the blocks are asked.
     */
    public String gerar(LocalDate dataInicial, LocalDate dataFinal) throws Exception {
        resetarEstado();
        setDates(dataInicial, dataFinal);
        try {
            carregarNfs();

            String b0 = bloco0.getInfSalvas();
            String bb = blocoB.getInfSalvas();
            String bc100 = blocoC100.getInfSalvas();
            String bc170 = blocoC170.getInfSalvas();
            String bc300 = blocoC300.getInfSalvas();
            String bc500 = blocoC500.getInfSalvas();
            String bd = blocoD.getInfSalvas();
            String be = blocoE.getInfSalvas();
            String bg = blocoG.getInfSalvas();
            String bh = blocoH.getInfSalvas();
            String bk = blocoK.getInfSalvas();
            String b1 = bloco1.getInfSalvas();

            // The order of concatenation is the order of blocks in the file: 0, B, C (C100, C170,
            // C300, C500), D, E, G, H, K and 1. Block 9 gets the whole preceding text and its
            // return value is the result.
            String arquivo = b0 + bb + bc100 + bc170 + bc300 + bc500 + bd + be + bg + bh + bk + b1;
            return bloco9.getInfSalvas(arquivo);
        } finally {
            // Runs in finally so that a failed load does not leave invoices or C190 entries in the
            // static lists for the next run. The dates set by setDates are not cleared, which is
            // what salvar relies on.
            resetarEstado();
        }
    }

    /**
     * Returns true once a row is inserted or updated. It returns false when an overlapping
     * unvalidated record exists and the predicate is null or declines the overwrite. It throws
     * when the overlapping record is already validated.
     */
    public boolean salvar(String arquivo, boolean validado, IntPredicate confirmarSobrescrever) throws SQLException {
        // The dates come only from setDates inside gerar, so this guard stops a save before any
        // file has been generated in this process.
        if (GerarSped.dtInicialBD == null || GerarSped.dtFinalBD == null) {
            throw new IllegalStateException("Gere o arquivo antes de salvar.");
        }

        boolean insert = true;
        GerarSpedDAO.RegistroSped registro = dao.buscarUltimoRegistro();

        // Overlap test: the latest record's final timestamp must be strictly after the new initial
        // timestamp. Example: if the last record ends on day X and the new range starts on day
        // X+1, it is not after, so a new row is inserted. If the new range starts on or before day
        // X, the existing row is candidate for overwrite.
        if (registro != null && new Date(registro.getDataFinal().getTime()).after(new Date(GerarSped.dtInicialBD.getTime()))) {
            insert = false;
            if (registro.isValidado()) {
                throw new IllegalStateException("Ja existe um arquivo relacionado ao ID " + registro.getId()
                        + ", gerado na data inserida.");
            }

            // The predicate receives the record id and decides whether to overwrite. A null
            // predicate is treated as a refusal, so nothing is written.
            if (confirmarSobrescrever == null || !confirmarSobrescrever.test(registro.getId())) {
                return false;
            }

            dao.atualizar(registro.getId(), arquivo, GerarSped.dtInicialBD, GerarSped.dtFinalBD, validado);
        }

        if (insert) {
            dao.inserir(arquivo, GerarSped.dtInicialBD, GerarSped.dtFinalBD, validado);
        }

        return true;
    }

    /**
     * Writing the text out is done entirely by FuncaoSped.exportarArquivo.
     */
    public void exportar(String arquivo) {
        FuncaoSped.exportarArquivo(arquivo);
    }

    /**
     * Each opener shows a block window on the Swing event thread via invokeLater, so these methods
     * may be called from any thread.
     */
    public void abrirBloco0() { SwingUtilities.invokeLater(() -> bloco0.setVisible(true)); }
    public void abrirBlocoB() { SwingUtilities.invokeLater(() -> blocoB.setVisible(true)); }
    public void abrirBlocoC100() { SwingUtilities.invokeLater(() -> blocoC100.setVisible(true)); }
    public void abrirBlocoC170() { SwingUtilities.invokeLater(() -> blocoC170.setVisible(true)); }
    public void abrirBlocoC300() { SwingUtilities.invokeLater(() -> blocoC300.setVisible(true)); }
    public void abrirBlocoC500() { SwingUtilities.invokeLater(() -> blocoC500.setVisible(true)); }
    public void abrirBlocoD() { SwingUtilities.invokeLater(() -> blocoD.setVisible(true)); }
    public void abrirBloco1() { SwingUtilities.invokeLater(() -> bloco1.setVisible(true)); }

    /**
     * One connection, closed by try-with-resources, serves both loaders. Entrada notes are loaded
     * first and so receive the lower listNF keys. Any failure is rethrown with a fixed prefix and
     * the original exception as its cause.
     */
    private void carregarNfs() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            carregarNFEntrada(cx);
            carregarNFSaida(cx);
        } catch (Exception e) {
            throw new Exception("Erro ao carregar nfs sped: " + e.getMessage(), e);
        }
    }

    /**
     * Resolves a document number to a participant. An 11-character value is searched as a CPF in
     * the natural-person client table. Any other length is searched in the company client table
     * and, when absent there, in the supplier table via getPart. Each lookup opens its own
     * connection.
     */
    private Participante retornarCodPart(String cnpjCpf) {
        Participante part = new Participante();
        if (cnpjCpf != null && !cnpjCpf.equals("")) {
            try (Connection cx = new ConexaoBD().conexao_2) {
                if (cnpjCpf.length() == 11) {
                    PreparedStatement ps = cx.prepareStatement("SELECT id_clientepf, nome, cidade, uf, cpf, logadouro, numero, bairro, complemento FROM tbl_clientepf WHERE cpf = ?");
                    ps.setString(1, cnpjCpf);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        part.setId(rs.getString("id_clientepf"));
                        part.setNome(rs.getString("nome"));
                        part.setMunicipio(rs.getString("cidade"));
                        part.setUf(rs.getString("uf"));
                        part.setCnpjCpf(rs.getString("cpf"));
                        // pessoa física não tem inscrição estadual
                        part.setIe("");
                        part.setEnd(rs.getString("logadouro"));
                        part.setNum(rs.getString("numero"));
                        part.setBairro(rs.getString("bairro"));
                        part.setCompl(rs.getString("complemento"));
                        part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
                    }
                } else {
                    PreparedStatement ps = cx.prepareStatement("SELECT id_clientepj, rsocial, cidade, uf, cnpj, ie, logadouro, numero, bairro, complemento FROM tbl_clientepj WHERE cnpj = ?");
                    ps.setString(1, cnpjCpf);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        part.setId(rs.getString("id_clientepj"));
                        part.setNome(rs.getString("rsocial"));
                        part.setMunicipio(rs.getString("cidade"));
                        part.setUf(rs.getString("uf"));
                        part.setCnpjCpf(rs.getString("cnpj"));
                        part.setIe(rs.getString("ie"));
                        part.setEnd(rs.getString("logadouro"));
                        part.setNum(rs.getString("numero"));
                        part.setBairro(rs.getString("bairro"));
                        part.setCompl(rs.getString("complemento"));
                        part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
                    } else {
                        ps = cx.prepareStatement("SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE cnpj = ?");
                        ps.setString(1, cnpjCpf);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            part = getPart(rs.getString("id_fornecedorpj"));
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are reported through the callback and not rethrown. The method still
                // returns a participant, filled by the block below.
                avisarErro(e.getMessage());
            }
        }
        // A null id means no table matched, the input was null or empty, or the lookup failed.
        // Fixed default values are then filled, with the id and document set to the input, so
        // every outgoing invoice gets a participant with an id.
        if (part.getId() == null) {
            part.setId(cnpjCpf);
            part.setNome("R SOCIAL");
            part.setMunicipio("ATIBAIA");
            part.setUf("SP");
            part.setCnpjCpf(cnpjCpf);
            part.setIe("");
            part.setEnd("END");
            part.setNum("123");
            part.setBairro("BAIRRO");
            part.setCompl("COMP");
            part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
        }
        return part;
    }

    /**
     * Converts numeric text to a value with two decimals, rounding half-even. Example: "12.345"
     * becomes 12.34 and "12.355" becomes 12.36. Null or empty text gives ZERO, while non-numeric
     * text throws NumberFormatException.
     */
    private BigDecimal isNull(String obj) {
        return obj != null && !obj.equals("") ? new BigDecimal(obj).setScale(2, RoundingMode.HALF_EVEN) : BigDecimal.ZERO;
    }

    /**
     * Only maps null to ZERO. Unlike the String overload, it leaves the scale unchanged.
     */
    private BigDecimal isNull(BigDecimal obj) {
        return obj == null ? BigDecimal.ZERO : obj;
    }

    /**
     * Copies an item read from an invoice XML into the SPED item type. codSit and indEmit come
     * from the owning invoice so that items match their header. Reduced base is always zero and
     * the operation value equals the item value.
     */
    private Produto clonarObj(fiscal.importacao.produto.Produto obj, boolean nfEntrada, String codSit, int indEmit) {
        Produto prod = new Produto();
        prod.setNumItem(obj.getNumitem());
        prod.setNome(obj.getProduto());
        prod.setCodItem(obj.getCProd());
        prod.setQtd(obj.getQuantidade());
        prod.setUnid(obj.getuCom());
        prod.setVlItem(obj.getValorBruto());
        prod.setVlDesc(obj.getvDesc());
        prod.setIndMov("1");
        prod.setOrigem(obj.getOrig());
        // Uses the CST when present and otherwise the CSOSN. The length check below then needs a
        // non-null value from one of the two.
        prod.setCstIcms(obj.getCstICMS() != null ? obj.getCstICMS() : obj.getCSOSN());
        // For incoming items, a two-character CST gets the origin digit in front. Example: origin
        // "0" and CST "60" become "060". A three-character CSOSN is left as is.
        if (prod.getCstIcms().length() == 2 && nfEntrada) {
            prod.setCstIcms(prod.getOrigem() + prod.getCstIcms());
        }
        if (nfEntrada) {
            prod.setCfop("1102");
            System.out.println("***** VERIFICAR CFOP DE ENTRADA *****");
        } else {
            prod.setCfop(obj.getCFOP());
        }
        prod.setVlBcIcms(obj.getvBCICMS());
        prod.setAliqIcms(obj.getpICMS());
        prod.setVlIcms(obj.getvICMS());
        prod.setVlBcIcmsSt(obj.getvBCICMSST());
        prod.setAliqSt(obj.getpICMSST());
        prod.setVlIcmsSt(obj.getvICMSST());
        prod.setIndApur("0");
        prod.setCstIpi(nfEntrada ? "" : obj.getCstIPI());
        System.out.println("***** VERIFICAR CST IPI DE ENTRADA *****");
        prod.setVlBcIpi(obj.getvBCIPI());
        prod.setVlIpi(obj.getvIPI());
        prod.setCstPis(obj.getCstPIS());
        prod.setVlBcPis(obj.getvBCPIS());
        prod.setAliqPisPercentual(obj.getpPIS());
        prod.setAliqPisReais(obj.getvPIS());
        prod.setVlPis(obj.getvPIS());
        prod.setCstCofins(obj.getCstCOFINS());
        prod.setVlBcCofins(obj.getvBCCOFINS());
        prod.setAliqCofinsPercentual(obj.getpCOFINS());
        prod.setAliqCofinsReais(obj.getvCOFINS());
        prod.setVlCofins(obj.getvCOFINS());
        prod.setCodCta("");
        prod.setCodObs("");
        prod.setVlOpr(prod.getVlItem());
        prod.setVlRedBc(BigDecimal.ZERO);
        prod.setCodSit(codSit);
        prod.setIndEmit(indEmit);
        prod.setCodBarra(obj.getCodigoBarras());
        prod.setCodNcm(obj.getNcm());
        prod.setCest(obj.getCEST());
        return prod;
    }

    /**
     * Loads outgoing invoices in two passes. The first takes model 55 invoices with status 4 saved
     * within the range, reads their items from the database and totals those items into the
     * header. The second takes model 65 invoices from tbl_consultapedido by parsing their stored
     * XML.
     */
    private void carregarNFSaida(Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT tbl_nfe.id_nfe, tbl_nfe.numero, nfe,datahoraautorizado, datahoraentsai, valornota, modalidade, valorservico, valoricms, tbl_nfe.cnpj, tbl_nfe.serie FROM tbl_nfe " +
                "INNER JOIN tbl_nfedadosnf ON tbl_nfe.id_nfe = tbl_nfedadosnf.id_nfe " +
                "INNER JOIN tbl_nfetransporte ON tbl_nfe.id_nfe = tbl_nfetransporte.id_nfe " +
                "WHERE salvo >= ? AND salvo <= ? AND status = 4");
        ps.setTimestamp(1, GerarSped.dtInicialBD);
        ps.setTimestamp(2, GerarSped.dtFinalBD);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            NotaFiscal nf = new NotaFiscal();
            nf.setIndOper(1);
            nf.setIndEmit(0);
            // The participant is resolved from the invoice's stored CNPJ, and its id becomes
            // COD_PART. This keeps the code and the participant record in step, including when
            // default values were filled.
            nf.setPart(retornarCodPart(rs.getString("cnpj")));
            nf.setCodPart(nf.getPart().getId());
            nf.setCodMod("55");
            nf.setCodSit("00");
            nf.setSer(rs.getString("serie"));
            nf.setNumDoc(rs.getString("numero"));
            String chaveDeAcesso = rs.getString("nfe");
            // remove o prefixo antes dos 44 dígitos da chave
            if (!chaveDeAcesso.equals("")) {
                // Keeps characters 3 through 46, which is exactly 44. A non-empty key therefore
                // needs at least 47 characters, while an empty key passes through unchanged.
                chaveDeAcesso = chaveDeAcesso.substring(3, 47);
            }
            nf.setChvNfe(chaveDeAcesso);
            nf.setDtDoc(Datas.dataView(rs.getTimestamp("datahoraautorizado")));
            String dhEntSai = rs.getString("datahoraentsai");
            // Values of ten or more characters are cut to their first ten, so a date-time text
            // keeps only its date part. Shorter values are stored as they are.
            nf.setDtES(dhEntSai.length() > 9 ? dhEntSai.substring(0, 10) : dhEntSai);
            nf.setIndPgto("0");
            System.out.println("***** ARRUMAR FORMA DE PAGAMENTO *****");
            nf.setVlDoc(rs.getBigDecimal("valornota"));
            String valorServico = rs.getString("valorservico");
            // The stored service value may use a decimal comma. Example: "15,50" becomes "15.50"
            // and then 15.50.
            nf.setVlFrt(isNull(valorServico == null ? null : valorServico.replaceAll(",", ".")));
            nf.setIndFrt(rs.getString("modalidade"));

            // Running totals over this invoice's items. They are restarted for each invoice and
            // written to the header, at scale 2, after the item loop.
            BigDecimal desconto = BigDecimal.ZERO,
                    valorTotalMerc = BigDecimal.ZERO,
                    valorTotalSeguro = BigDecimal.ZERO,
                    valorTotalDA = BigDecimal.ZERO,
                    valorIcms = BigDecimal.ZERO,
                    valorTotalBCIcms = BigDecimal.ZERO,
                    valorTotalBCIcmsSt = BigDecimal.ZERO,
                    valorIcmsSt = BigDecimal.ZERO,
                    valorIpi = BigDecimal.ZERO,
                    valorPis = BigDecimal.ZERO,
                    valorCofins = BigDecimal.ZERO;

            int idNfe = rs.getInt("id_nfe");
            PreparedStatement ps2 = cx.prepareStatement("SELECT produto, linha, iditem, caracteristica, quantidade, unicomercial, valortotalbruto,tbl_nfeprodutolist.desc, seguro, outrasdesp, grupoicms, cfop, bcicms, icmsaliq,icmsvalor, bcicmsst, icmsaliqst, icmsvalorst, grupoipi, ipibc, ipivalor," +
                    "grupopis, pisbc, pisaliq, pisaliqreais, pisvalor," +
                    "grupocofins, cofinsbc, cofinsaliq, cofinsaliqreais, cofinsvalor, icmsredbc, codbarras, ncm, cest FROM tbl_nfeprodutolist " +
                    "WHERE id_nfe = ? ORDER BY linha");
            ps2.setInt(1, idNfe);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()) {
                Produto prod = new Produto();
                prod.setNumItem(rs2.getInt("linha") + 1 + "");
                prod.setNome(rs2.getString("produto"));
                prod.setCodItem(rs2.getString("iditem"));
                prod.setDescrCompl(rs2.getString("caracteristica"));
                // Quantity and gross value are parsed without the null guard used for the tax
                // fields, so both columns must hold numeric text.
                prod.setQtd(new BigDecimal(rs2.getString("quantidade")));
                prod.setUnid(rs2.getString("unicomercial"));
                prod.setVlItem(new BigDecimal(rs2.getString("valortotalbruto")));
                prod.setVlDesc(isNull(rs2.getString("desc")));
                prod.setIndMov("1");
                prod.setCstIcms(rs2.getString("grupoicms"));
                prod.setCfop(rs2.getString("cfop"));
                prod.setVlBcIcms(isNull(rs2.getString("bcicms")));
                prod.setAliqIcms(isNull(rs2.getString("icmsaliq")));
                prod.setVlIcms(isNull(rs2.getString("icmsvalor")));
                prod.setVlBcIcmsSt(isNull(rs2.getString("bcicmsst")));
                prod.setAliqSt(isNull(rs2.getString("icmsaliqst")));
                prod.setVlIcmsSt(isNull(rs2.getString("icmsvalorst")));
                prod.setIndApur("0");
                prod.setCstIpi(rs2.getString("grupoipi"));
                prod.setVlBcIpi(isNull(rs2.getString("ipibc")));
                prod.setVlIpi(isNull(rs2.getString("ipivalor")));
                prod.setCstPis(rs2.getString("grupopis"));
                prod.setVlBcPis(isNull(rs2.getString("pisbc")));
                prod.setAliqPisPercentual(isNull(rs2.getString("pisaliq")));
                prod.setAliqPisReais(isNull(rs2.getString("pisaliqreais")));
                prod.setVlPis(isNull(rs2.getString("pisvalor")));
                prod.setCstCofins(rs2.getString("grupocofins"));
                prod.setVlBcCofins(isNull(rs2.getString("cofinsbc")));
                prod.setAliqCofinsPercentual(isNull(rs2.getString("cofinsaliq")));
                prod.setAliqCofinsReais(isNull(rs2.getString("cofinsaliqreais")));
                prod.setVlCofins(isNull(rs2.getString("cofinsvalor")));
                prod.setCodCta("");
                prod.setCodObs("");
                prod.setVlOpr(prod.getVlItem());
                // The literal text "null" is handled like a missing value, so both it and an empty
                // string give a reduced base of zero.
                if (rs2.getString("icmsredbc") != null && !rs2.getString("icmsredbc").equals("null")
                        && !rs2.getString("icmsredbc").isEmpty()) {
                    prod.setVlRedBc(new BigDecimal(rs2.getString("icmsredbc")));
                } else {
                    prod.setVlRedBc(BigDecimal.ZERO);
                }
                prod.setCodSit(nf.getCodSit());
                prod.setIndEmit(nf.getIndEmit());
                prod.setCodBarra(rs2.getString("codbarras"));
                prod.setCodNcm(rs2.getString("ncm"));
                prod.setCest(rs2.getString("cest"));
                nf.getListProd().add(prod);

                // Insurance and other expenses are summed straight from the row, since the item
                // object has no field for them.
                desconto = desconto.add(prod.getVlDesc());
                valorTotalMerc = valorTotalMerc.add(prod.getVlItem());
                valorTotalSeguro = valorTotalSeguro.add(isNull(rs2.getString("seguro")));
                valorTotalDA = valorTotalDA.add(isNull(rs2.getString("outrasdesp")));
                valorIcms = valorIcms.add(prod.getVlIcms());
                valorTotalBCIcms = valorTotalBCIcms.add(prod.getVlBcIcms());
                valorTotalBCIcmsSt = valorTotalBCIcmsSt.add(prod.getVlBcIcmsSt());
                valorIcmsSt = valorIcmsSt.add(prod.getVlIcmsSt());
                valorIpi = valorIpi.add(prod.getVlIpi());
                valorPis = valorPis.add(prod.getVlPis());
                valorCofins = valorCofins.add(prod.getVlCofins());
            }
            // Totals are rounded to two decimals half-even only after summing. Example: item
            // values 10.125 and 5 add up to 15.125, which is stored as 15.12.
            nf.setVlDesc(desconto.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlMerc(valorTotalMerc.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlSeg(valorTotalSeguro.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlOutDa(valorTotalDA.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcms(valorIcms.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcms(valorTotalBCIcms.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcmsSt(valorTotalBCIcmsSt.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcmsSt(valorIcmsSt.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIpi(valorIpi.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlPis(valorPis.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlCofins(valorCofins.setScale(2, RoundingMode.HALF_EVEN));
            GerarSped.listNF.put(countNF, nf);
            countNF++;
            //<editor-fold defaultstate="collapsed" desc="NFCe">
        }
        // Second pass: consumer invoices saved in the range, read from the stored XML file named
        // in the arquivo column.
        ps = cx.prepareStatement("SELECT tbl_consultapedido.xml, arquivo, serie FROM tbl_consultapedido WHERE salvo >= ? AND salvo <= ?");
        ps.setTimestamp(1, GerarSped.dtInicialBD);
        ps.setTimestamp(2, GerarSped.dtFinalBD);
        rs = ps.executeQuery();
        while(rs.next()){
            // Rows whose xml value starts with "CFe" are skipped, which requires at least three
            // characters. Only the remaining rows become model 65 invoices.
            if(!rs.getString("xml").substring(0,3).equals("CFe")) {
                LeituraXMLNF x = new LeituraXMLNF(rs.getString("arquivo"));
                NotaFiscal nf = new NotaFiscal();
                nf.setIndOper(1);
                nf.setIndEmit(0);
                nf.setCodMod("65");
                nf.setSer(rs.getString("serie"));
                nf.setCodSit("00");
                nf.setVlFrt(BigDecimal.ZERO);
                nf.setChvNfe(rs.getString("xml"));
                nf.setNumDoc(x.getEntradaXML().getnNF());
                nf.setUf(x.getEntradaXML().getUf());
                nf.setVlDoc(x.getEntradaXML().getvProd());
                nf.setDtDoc(x.getEntradaXML().getDhEmi());
                nf.setDtES(x.getEntradaXML().getDhEmi());
                nf.setIndFrt(x.getEntradaXML().getModFrete());
                // The payment indicator comes from the XML's pag element when present and
                // otherwise defaults to "0".
                if(x.getEntradaXML().getPag() != null && x.getEntradaXML().getPag().getIndPag() != null) {
                    nf.setIndPgto(x.getEntradaXML().getPag().getIndPag());
                } else {
                    nf.setIndPgto("0");
                }
                nf.setVlDesc(isNull(x.getEntradaXML().getvDesc()));
                nf.setVlMerc(isNull(x.getEntradaXML().getvProd()));
                nf.setVlSeg(isNull(x.getEntradaXML().getvSeg()));
                nf.setVlOutDa(isNull(x.getEntradaXML().getvOutro()));
                // Each parsed item is converted with nfEntrada false, so its CFOP and IPI CST come
                // from the XML item.
                for (fiscal.importacao.produto.Produto obj : x.getEntradaXML().getListProduto()) {
                    nf.getListProd().add(clonarObj(obj, false, nf.getCodSit(), nf.getIndEmit()));
                }
                GerarSped.listNF.put(countNF, nf);
                countNF++;
            }
        }
        //</editor-fold>
    }

    /**
     * Loads incoming invoices whose datahora falls within the range. Each must have a number and
     * XML and must not have a stock-entry reversal. Header totals are read from the invoice row
     * itself, not summed from the items as in the outgoing loader.
     */
    private void carregarNFEntrada(Connection cx) throws SQLException {
        //<editor-fold defaultstate="collapsed" desc="NOTA FISCAL">
        PreparedStatement ps = cx.prepareStatement(
            "SELECT id_notafiscal, id_fornecedor, xml, serie, notafiscal, valornota, vprod, chnfe, dataemissao, dhsaient,"
                    + "indpag, vdesc, modfrete, vfrete, vseg, voutro, vbc, vicms, vbcst, vst, vipi, vpis, vcofins, id_fornecedor, pisst, cofinsst "
                    + "FROM tbl_notafiscal nf "
                    + "WHERE datahora >= ? AND datahora <= ? AND notafiscal NOTNULL AND xml NOTNULL "
                    + "AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada WHERE estorno_entrada.id_notafiscal = nf.id_notafiscal)"
        );
        ps.setTimestamp(1, GerarSped.dtInicialBD);
        ps.setTimestamp(2, GerarSped.dtFinalBD);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            NotaFiscal nf = new NotaFiscal();
            nf.setIndOper(0);
            nf.setIndEmit(1);
            nf.setCodPart(rs.getString("id_fornecedor"));
            nf.setCodMod("55");
            nf.setCodSit("00");
            // A missing series defaults to "1", and a missing payment indicator defaults to "0" a
            // few lines below.
            nf.setSer(rs.getString("serie") == null ? "1" : rs.getString("serie"));
            nf.setNumDoc(rs.getString("notafiscal"));
            nf.setVlDoc(rs.getBigDecimal("valornota").setScale(2, RoundingMode.HALF_EVEN));
            nf.setChvNfe(rs.getString("chnfe"));
            nf.setDtDoc(Datas.getDataViewV().format(rs.getDate("dataemissao")));
            // When the entry/exit date is missing, DT_E_S stays null instead of being formatted.
            nf.setDtES(rs.getDate("dhsaient") != null ? Datas.getDataViewV().format(rs.getDate("dhsaient")) : null);
            nf.setIndPgto(rs.getString("indpag") == null ? "0" : rs.getString("indpag"));
            nf.setVlDesc(rs.getBigDecimal("vdesc").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlAbatNt(BigDecimal.ZERO);
            nf.setVlMerc(rs.getBigDecimal("vprod").setScale(2, RoundingMode.HALF_EVEN));
            nf.setIndFrt(rs.getString("modfrete"));
            nf.setVlFrt(rs.getBigDecimal("vfrete").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlSeg(rs.getBigDecimal("vseg").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlOutDa(rs.getBigDecimal("voutro").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcms(rs.getBigDecimal("vbc").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcms(rs.getBigDecimal("vicms").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcmsSt(rs.getBigDecimal("vbcst").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcmsSt(rs.getBigDecimal("vst").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIpi(rs.getBigDecimal("vipi").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlPis(rs.getBigDecimal("vpis").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlCofins(rs.getBigDecimal("vcofins").setScale(2, RoundingMode.HALF_EVEN));
            // PIS and COFINS ST are the only header amounts that default to zero when null. They
            // keep the scale of the database value.
            nf.setVlPisSt(isNull(rs.getBigDecimal("pisst")));
            nf.setVlCofinsSt(isNull(rs.getBigDecimal("cofinsst")));

            // The participant is loaded by the supplier id, which is also used as COD_PART.
            nf.setPart(getPart(nf.getCodPart()));
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="ITENS">
            int idNotaFiscal = rs.getInt("id_notafiscal");
            PreparedStatement ps2 = cx.prepareStatement(
                "SELECT tbl_produto.id_produto, nitem, grupoproduto, codigofabricante, quantidade, ucom, valortotal, csticms, csosn, vbcicms, picms, vicms, "
                        + " vbcicmsst, picmsst, vicmsst, vipi, cstipi, vbcpis, ppis, vpis, cstcofins, vbccofins, pcofins, vcofins,"
                        + "codigobarra, tbl_prod_entrada_estoque.ncm, tbl_prod_entrada_estoque.cest AS cest_entrada, tbl_produto.cest AS cest_cadastro, cfop_nota, cfop_entrada, vbcipi, cstpis, predbc, vdesc, vprod, tbl_prod_entrada_estoque.origem "
                        + "FROM tbl_prod_entrada_estoque "
                        + "INNER JOIN tbl_produto on tbl_produto.id_produto = tbl_prod_entrada_estoque.id_produto "
                        + "WHERE id_notafiscal = ?"
            );
            ps2.setInt(1, idNotaFiscal);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()) {
                Produto prod = new Produto();
                prod.setIdProduto(rs2.getString("id_produto"));
                prod.setNumItem(rs2.getString("nitem"));
                prod.setNome(rs2.getString("grupoproduto"));
                prod.setCodItem(rs2.getString("codigofabricante"));
                prod.setQtd(rs2.getBigDecimal("quantidade"));
                prod.setUnid(rs2.getString("ucom"));
                prod.setVlItem(rs2.getBigDecimal("vprod"));
                prod.setVlDesc(rs2.getBigDecimal("vdesc"));
                prod.setIndMov("1");
                // The item CFOP comes from CfopEntradaSped.exigirValido. It receives the CFOP on
                // the note, the entry CFOP and a label naming the note id and item number for its
                // messages.
                prod.setCfop(CfopEntradaSped.exigirValido(rs2.getString("cfop_nota"), rs2.getString("cfop_entrada"),
                        "nota " + idNotaFiscal + ", item " + rs2.getString("nitem")));
                prod.setOrigem(rs2.getString("origem"));
                // Uses the CST and falls back to the CSOSN when the CST is null. A two-character
                // result then gets the origin prefixed, as in clonarObj.
                prod.setCstIcms(rs2.getString("csticms") == null ? rs2.getString("csosn") : rs2.getString("csticms"));
                if (prod.getCstIcms().length() == 2) {
                    prod.setCstIcms(prod.getOrigem() + prod.getCstIcms());
                }
                prod.setVlBcIcms(rs2.getBigDecimal("vbcicms"));
                prod.setAliqIcms(rs2.getBigDecimal("picms"));
                prod.setVlIcms(rs2.getBigDecimal("vicms"));
                prod.setVlBcIcmsSt(rs2.getBigDecimal("vbcicmsst"));
                prod.setAliqSt(rs2.getBigDecimal("picmsst"));
                prod.setVlIcmsSt(rs2.getBigDecimal("vicmsst"));
                prod.setIndApur("0");
                prod.setCstIpi("");
                System.out.println("***** VERIFICAR CST IPI DE ENTRADA *****");
                prod.setVlBcIpi(rs2.getBigDecimal("vbcipi"));
                prod.setVlIpi(rs2.getBigDecimal("vipi"));
                prod.setCstPis(rs2.getString("cstpis"));
                prod.setVlBcPis(rs2.getBigDecimal("vbcpis"));
                prod.setAliqPisPercentual(rs2.getBigDecimal("ppis"));
                prod.setAliqPisReais(rs2.getBigDecimal("vpis"));
                prod.setVlPis(rs2.getBigDecimal("vpis"));
                prod.setCstCofins(rs2.getString("cstcofins"));
                prod.setVlBcCofins(rs2.getBigDecimal("vbccofins"));
                prod.setAliqCofinsPercentual(rs2.getBigDecimal("pcofins"));
                prod.setAliqCofinsReais(rs2.getBigDecimal("vcofins"));
                prod.setVlCofins(rs2.getBigDecimal("vcofins"));
                prod.setCodCta("");
                prod.setCodObs("");
                prod.setVlOpr(prod.getVlItem());
                prod.setVlRedBc(rs2.getBigDecimal("predbc"));
                prod.setCodSit(nf.getCodSit());
                prod.setIndEmit(nf.getIndEmit());
                prod.setCodBarra(rs2.getString("codigobarra"));
                prod.setCodNcm(rs2.getString("ncm"));
                String cestEntrada = rs2.getString("cest_entrada");
                // The CEST recorded on the stock entry wins, and the product register value is
                // used only when the entry has none.
                prod.setCest(cestEntrada != null ? cestEntrada : rs2.getString("cest_cadastro"));
                nf.getListProd().add(prod);
            }
            //</editor-fold>
            GerarSped.listNF.put(countNF, nf);
            countNF++;
        }
    }

    /**
     * Loads a supplier by numeric id into a participant. A non-numeric id, a missing row or a
     * database error all leave an object with a null id. Errors are reported through avisoErro.
     */
    private Participante getPart(String idFornecedor) {
        Participante part = new Participante();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fornecedorpj WHERE id_fornecedorpj = ?");
            ps.setInt(1, Integer.valueOf(idFornecedor));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                part.setId(rs.getString("id_fornecedorpj"));
                part.setNome(rs.getString("rsocial"));
                part.setMunicipio(rs.getString("cidade"));
                part.setUf(rs.getString("uf"));
                part.setCnpjCpf(rs.getString("cnpj"));
                part.setIe(rs.getString("ie"));
                part.setEnd(rs.getString("logadouro"));
                part.setNum(rs.getString("numero"));
                part.setBairro(rs.getString("bairro"));
                part.setCompl(rs.getString("complemento"));
                part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
            }
        } catch (Exception e) {
            avisarErro("Erro ao carregar nfs sped " + e.getMessage());
        }
        return part;
    }

    private void avisarErro(String mensagem) {
        avisoErro.accept(mensagem);
    }

    /**
     * Clears the static lists and counters shared with the block classes. The range fields set by
     * setDates are left as they are.
     */
    private void resetarEstado() {
        GerarSped.qtdLinhaBlC = 0;
        countNF = 1;
        GerarSped.listNF.clear();
        BlocoC170a197.listC190.clear();
    }

    /**
     * Stores each date twice: as ddMMyyyy text, for example the first of March of a year Y becomes
     * "0103Y", and as timestamps from Datas used as bounds in the SQL queries.
     */
    private void setDates(LocalDate dataInicial, LocalDate dataFinal) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

        Date date = toDate(dataInicial);
        GerarSped.sDtInicial = sdf.format(date);
        GerarSped.dtInicialBD = Datas.dataHoraInicial(date);

        date = toDate(dataFinal);
        GerarSped.sDtFinal = sdf.format(date);
        GerarSped.dtFinalBD = Datas.dataHoraFinal(date);
    }

    /**
     * Converts using midnight in the system default time zone, matching toLocalDate, so a round
     * trip returns the same calendar day.
     */
    private Date toDate(LocalDate data) {
        return Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private LocalDate toLocalDate(Date data) {
        return data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Immutable pair holding the range suggested by carregarPeriodoPadrao, start first and end
     * second.
     */
    public static class PeriodoSped {
        private final LocalDate dataInicial;
        private final LocalDate dataFinal;

        public PeriodoSped(LocalDate dataInicial, LocalDate dataFinal) {
            this.dataInicial = dataInicial;
            this.dataFinal = dataFinal;
        }

        public LocalDate getDataInicial() {
            return dataInicial;
        }

        public LocalDate getDataFinal() {
            return dataFinal;
        }
    }
}
