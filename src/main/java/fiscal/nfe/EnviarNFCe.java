/*
 * Links a point-of-sale order to NFC-e operations on the SEFAZ web services of the issuer UF.
 * emitirNFCe checks the order and takes series and number from the terminal or from the company
 * contingency settings. It then builds and signs the XML in montarNFCe, and either stores it for
 * later sending or sends it and records the authorization. cancelarNFCe and enviarNotasContigencia
 * act on rows of tbl_consultapedido found by the key in the xml column, and every database step
 * uses cx.conexao_2. FiscalContext supplies the certificate and issuer data, and servico builds a
 * new endpoint set on each call.
 */
package fiscal.nfe;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.administrativo.model.DadosDaEmpresaObjeto;
import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;
import core.model.StatusPedido;
import core.permissao.Permissao;

import financeiro.nfc.controller.ProdutoNfeController;
import financeiro.nfc.model.NfeSalvarDados;
import financeiro.nfc.service.NfeXmlService;

import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;
import fiscal.nfe.configuracao.model.MaquinaObjeto;
import fiscal.nfe.configuracao.service.ConfiguracaoNFCeService;
import fiscal.nfe.documento.ModeloDocumentoFiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Servicos da NFC-e ligados ao PDV: emissao do cupom de um pedido faturado, status da SEFAZ,
 * cancelamento de um cupom e reenvio das notas emitidas em contingencia. Grava em
 * tbl_consultapedido pela conexao recebida.
 */
public class EnviarNFCe {

    /** Coluna de pagamento de tbl_pedido e seu tPag: o pos-pago e o credito de loja sao credito loja. */
    private static final Map<String, String> FORMAS_PAGAMENTO = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so pagamentos reads the columns, and emits its
        // leftover lines, in this order.
        FORMAS_PAGAMENTO.put("dinheiro1", "01");
        FORMAS_PAGAMENTO.put("cheque1", "02");
        FORMAS_PAGAMENTO.put("cartaocredito", "03");
        // cartaocredito2 to cartaocredito12 map to the same code as cartaocredito, so pagamentos
        // sums their amounts into one line.
        for (int parcelas = 2; parcelas <= 12; parcelas++) {
            FORMAS_PAGAMENTO.put("cartaocredito" + parcelas, "03");
        }
        FORMAS_PAGAMENTO.put("cartaodebito", "04");
        // fiado and credito_loja share one code and are merged the same way.
        FORMAS_PAGAMENTO.put("fiado", "05");
        FORMAS_PAGAMENTO.put("credito_loja", "05");
        FORMAS_PAGAMENTO.put("cartaova", "10");
        FORMAS_PAGAMENTO.put("cartaovr", "11");
    }

    /** CST e CSOSN com ICMS proprio destacado (base e valor). */
    private static final List<String> CST_ICMS_PROPRIO = List.of("00", "10", "20", "51", "70", "90", "900");

    /**
     * Notified after an authorization is stored, both on direct emission and on a contingency
     * resend.
     */
    private final NfcePdvCallback callback;
    private final JFrame janela;
    private final String justificativa;
    /**
     * Every statement runs on conexao_2 of this object; nothing in this class calls commit or
     * close on it.
     */
    private final ConexaoBD cx;
    /**
     * Reset at the start of each enviarNotasContigencia call and set on every path out of it, so
     * it describes only the most recent call.
     */
    private RetornoContingencia ultimoRetornoContingencia;

    /**
     * justificativa e a do cancelamento; null, ela e pedida ao usuario na janela dada.
     */
    public EnviarNFCe(NfcePdvCallback callback, JFrame janela, String justificativa, ConexaoBD cx) {
        this.callback = callback;
        this.janela = janela;
        // Kept as given; when it is null, cancelarNFCe asks the user in the dialog on every call.
        this.justificativa = justificativa;
        this.cx = cx;
    }

    /**
     * Emite a NFC-e do pedido faturado com os itens do carrinho carregado dele e os pagamentos
     * gravados no pedido (tPag), na serie e no numero do terminal (tbl_maquina) e com o CSC da
     * Configuracao NFC-e. Autorizada, fica em tbl_consultapedido (status 1, xml a chave, recibo o
     * protocolo, arquivo o nfeProc) e o callback e avisado. Com a contingencia ligada
     * (Permissao.NFCeContigencia) a nota sai com tpEmis 9 na serie de contingencia e fica em
     * tbl_contigencia (status 0) e tbl_consultapedido (status 7) para o envio posterior. Devolve o
     * XML para o DANFE NFC-e; a recusa sai como excecao com o cStat e o motivo. So o pedido
     * faturado (status 3) sem outra NFC-e autorizada ou em contingencia tem cupom; o outro sai
     * como excecao com o motivo.
     */
    public String emitirNFCe(int idPedido, Carrinho carrinho) throws Exception {
        // Runs first, so an order that is refused uses no number and writes no row.
        validarPedido(idPedido);
        boolean contingencia = Permissao.isNFCeContigencia();
        ConfiguracaoNFCeService configuracao = new ConfiguracaoNFCeService();
        DadosDaEmpresaObjeto empresa = configuracao.carregarDadosEmpresa();
        MaquinaObjeto maquina = configuracao.carregarMaquina(ArquivoConfiguracao.getMaquina());
        // The machine id from the configuration file is set on the loaded object, so updateMaquina
        // later receives an object that carries this terminal's id.
        maquina.setIdMaquina(ArquivoConfiguracao.getMaquina());
        int serie = contingencia ? empresa.getSerieCont() : maquina.getSerie();
        // Math.max keeps the number at 1 or more: a stored 0 or a negative value becomes 1.
        int numero = Math.max(1, contingencia ? empresa.getNumeroCont() : maquina.getNumero());
        // A contingencia off-line da NFC-e nao troca de autorizador: os enderecos sao os da UF.
        HttpServicoNfe servico = servico();
        // Built before any write, so a failure while building, signing or validating leaves the
        // database and both counters untouched.
        String xml = montarNFCe(idPedido, carrinho, serie, numero, contingencia, servico, empresa);
        // Captures the 44 digits after the NFe prefix of the infNFe Id, or "" if the pattern is
        // absent.
        String chave = valorTag(xml, "infNFe[^>]*Id=\"NFe(\\d{44})\"");
        // Stored unrounded as valornota, while the total in the XML is rounded to two places.
        BigDecimal valor = carrinho.getValorLiquido();
        // The status 7 consulta row written in this branch is what validarPedido finds on a retry,
        // so a second cupom for the same order is refused.
        if (contingencia) {
            try (PreparedStatement ps = cx.conexao_2.prepareStatement(
                    "INSERT INTO tbl_contigencia (id_pedido, status, xml) VALUES (?, 0, ?)")) {
                ps.setInt(1, idPedido);
                ps.setString(2, xml);
                ps.executeUpdate();
            }
            gravarConsulta(idPedido, 7, serie, numero, valor, chave, null, xml);
            // Only the company contingency counter advances here; the terminal number is left
            // unchanged.
            empresa.setNumeroCont(numero + 1);
            configuracao.updateDadosEmpresa(empresa);
            return xml;
        }
        RespostaSefaz resposta = new EnviaNfe().enviaNFCe(xml, servico);
        String cStat = resposta.getInfProtCStat();
        // Duplicidade: o numero ja foi usado na SEFAZ e o proximo cupom segue adiante.
        if (StatusAutorizacaoNfe.autorizada(cStat) || "204".equals(cStat) || "539".equals(cStat)) {
            // The number advances for an authorization and for both duplicate codes, before the
            // check below. A rejection for any other reason reuses the same number on the next
            // attempt.
            maquina.setNumero(numero + 1);
            configuracao.updateMaquina(maquina);
        }
        // A null protocol cStat means no per-note status came back, so the message falls back to
        // the lot cStat and xMotivo.
        if (!StatusAutorizacaoNfe.autorizada(cStat)) {
            throw new Exception("NFC-e nao autorizada\nCod " + (cStat != null ? cStat + " : " + resposta.getInfProtXMotivo()
                    : resposta.getcStat() + " : " + resposta.getxMotivo()));
        }
        // The status 1 row holds the key in xml, the protocol in recibo and the nfeProc in
        // arquivo. The callback runs only after this insert succeeds.
        gravarConsulta(idPedido, 1, serie, numero, valor, chave, resposta.getInfnProt(), resposta.getInfXmlProc());
        callback.nfceAutorizada(idPedido, resposta.getInfXmlProc(), cx);
        return resposta.getInfXmlProc();
    }

    /**
     * Lote enviNFe da NFC-e (modelo 65) montado por NfeXmlService, assinado com o certificado
     * carregado, com o QR-Code e a URL de consulta, e validado no schema.
     */
    private String montarNFCe(int idPedido, Carrinho carrinho, int serie, int numero, boolean contingencia,
            HttpServicoNfe servico, DadosDaEmpresaObjeto empresa) throws Exception {
        // The certificate is checked before anything is built, so a missing certificate costs no
        // work.
        Certificado certificado = FiscalContext.obterCertificado();
        if (certificado == null) {
            throw new Exception("Certificado digital nao selecionado.");
        }
        // Ambiente "1" selects the production token and CSC; any other value selects the
        // homologation pair.
        boolean producao = "1".equals(servico.getAmbiente());
        String idToken = producao ? empresa.getIdToken() : empresa.getTokenHouse();
        String csc = producao ? empresa.getCsc() : empresa.getCscHouse();
        // Both values must be present and not blank for the chosen environment, since the QR-Code
        // hash needs them.
        if (idToken == null || idToken.isBlank() || csc == null || csc.isBlank()) {
            throw new Exception("Informe o ID do token e o CSC (" + (producao ? "producao" : "homologacao")
                    + ") em Configuracao NFC-e.");
        }
        NfeSalvarDados dados = new NfeSalvarDados();
        dados.setListEndereco(FiscalContext.listDadosEmitente);
        dados.put("modelo", ModeloDocumentoFiscal.NFCE_65.getCodigo());
        dados.put("serie", serie);
        dados.put("numero", numero);
        dados.put("forma_emissao", contingencia ? "9" : "1");
        // Put even when forma_emissao is "1".
        dados.put("justificativa_contingencia", "SEFAZ indisponivel, cupom emitido em contingencia off-line");
        dados.put("tipo_documento", 1);
        dados.put("uf", FiscalContext.listDadosEmitente.getUf());
        dados.put("municipio_ocorrencia", FiscalContext.listDadosEmitente.getMunicipio());
        dados.put("dest_uf", FiscalContext.listDadosEmitente.getUf());
        dados.put("consumidor_final", 1);
        dados.put("tipo_atendimento", 1);
        dados.put("trans_modalidade", 3);
        // The note total is the cart net value rounded half up to two places.
        dados.put("valor_total_nota", carrinho.getValorLiquido().setScale(2, RoundingMode.HALF_UP));
        // Masks are stripped, and only an 11- or 14-digit document adds recipient data. A null
        // document or one of any other length leaves the note without dest fields.
        String documento = carrinho.getCliente().getCPF() == null ? "" : carrinho.getCliente().getCPF().replaceAll("\\D", "");
        if (documento.length() == 11 || documento.length() == 14) {
            dados.put("dest_cnpj", documento);
            dados.put("dest_nome", carrinho.getCliente().getNomeCliente());
            dados.put("dest_tipo_contribuinte", 2);
        }
        List<ProdutoList> produtos = new ArrayList<>();
        // One ProdutoList per cart item, in cart order.
        carrinho.getListProd().forEach(item -> produtos.add(produtoNFCe(item)));
        dados.setProdutos(produtos);
        dados.setPagamentos(pagamentos(idPedido));

        NfeXmlService.Resultado gerado = new NfeXmlService().gerar(dados, servico);
        // Called with the unsigned lot, before signing changes it.
        XmlEnvioNfceWriter.salvarGeradoSeNfce(gerado.getXmlEnvio());
        // Signs infNFe inside each NFe, with the reference built from the generated key, which
        // matches the Id written by the generator.
        String xml = AssinaturaXML.assinaXML(gerado.getXmlEnvio(), certificado.getAlias(), certificado.getKs(),
                certificado.getSenha(), "#" + gerado.getChave(), "NFe", "infNFe", "Id");
        // The QR-Code is added after signing because infNFeSupl lies outside infNFe. In
        // contingency it also needs the DigestValue that signing has just produced.
        xml = comQrCode(xml, servico, idToken.trim(), csc.trim());
        // Validation runs last, on the exact XML that is returned and sent.
        new ValidaXmlNfe().validaXmlEnvio(xml);
        return xml;
    }

    /**
     * Poe infNFeSupl depois de infNFe (fora da parte assinada): QR-Code 2.00 com o hash SHA-1 do
     * CSC; em contingencia (tpEmis 9) ele leva tambem o dia da emissao, o vNF e o digest em hexa.
     */
    static String comQrCode(String xml, HttpServicoNfe servico, String idToken, String csc) throws Exception {
        // p starts as key|2|ambiente, for example key|2|1 when the ambiente is "1".
        String p = valorTag(xml, "infNFe[^>]*Id=\"NFe(\\d{44})\"") + "|2|" + servico.getAmbiente();
        if ("9".equals(valorTag(xml, "tpEmis>([^<]*)<"))) {
            // substring(8, 10) takes the day digits from a dhEmi in yyyy-MM-dd form. The
            // DigestValue is hex-encoded from its Base64 text as ASCII bytes, not decoded first.
            p += "|" + valorTag(xml, "dhEmi>([^<]*)<").substring(8, 10) + "|" + valorTag(xml, "vNF>([^<]*)<") + "|"
                    + HexFormat.of().formatHex(valorTag(xml, "DigestValue>([^<]*)<").getBytes(StandardCharsets.US_ASCII));
        }
        // Leading zeros are removed while at least one digit is kept: "000012" becomes "12" and
        // "000" becomes "0".
        p += "|" + idToken.replaceFirst("^0+(?=\\d)", "");
        // The hash covers p so far with the CSC appended. Only the uppercase hex digest goes into
        // the URL, never the CSC itself.
        p += "|" + HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-1").digest((p + csc).getBytes(StandardCharsets.UTF_8)));
        // Every "</infNFe>" is replaced; a lot holding one NFe has exactly one.
        return xml.replace("</infNFe>", "</infNFe><infNFeSupl><qrCode>" + servico.getQrcodeNFCe() + "?p=" + p
                + "</qrCode><urlChave>" + servico.getUrlChave() + "</urlChave></infNFeSupl>");
    }

    private static String valorTag(String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        // Returns the first capture group, or "" when there is no match, so callers never get
        // null.
        return m.find() ? m.group(1) : "";
    }

    /**
     * Item do carrinho como item da nota: valores com duas casas, o desconto e o acrescimo do
     * item, e o ICMS proprio, o PIS e o COFINS calculados sobre o valor liquido do item.
     */
    private static ProdutoList produtoNFCe(ListProd item) {
        ProdutoList produto = new ProdutoList();
        // A null or blank unit falls back to "UN", which is used for both the commercial and the
        // taxable unit.
        String unidade = item.getUnComerc() == null || item.getUnComerc().isBlank() ? "UN" : item.getUnComerc();
        produto.setIdItem(String.valueOf(item.getIdProduto()));
        // A blank product code falls back to the numeric product id.
        produto.setCodItem(item.getCodProduto().isBlank() ? String.valueOf(item.getIdProduto()) : item.getCodProduto());
        produto.setEan(item.getCodBarras());
        produto.setProduto(item.getProduto());
        produto.setNCM(item.getNcm());
        produto.setCEST(item.getCest());
        produto.setCFOP(item.getCfop());
        // A null origin defaults to "0".
        produto.setOrigem(item.getOrigem() == null ? "0" : item.getOrigem());
        produto.setUniComercial(unidade);
        produto.setUniComercTrib(unidade);
        produto.setQuantidade(item.getQuantidade());
        produto.setQuantTrib(item.getQuantidade());
        produto.setPrecoUnitario(item.getPrecoUni());
        produto.setValorComercial(item.getPrecoUni());
        produto.setValorTrib(item.getPrecoUni());
        produto.setValorTotalBruto(item.getPrecoTotal());
        produto.setDesc(item.getDesc().setScale(2, RoundingMode.HALF_UP));
        produto.setOutrasDesp(item.getAcresc().setScale(2, RoundingMode.HALF_UP));
        produto.setcBenefFiscal(item.getCbenef());
        // base is the item net value rounded to two places and is shared by the ICMS, PIS and
        // COFINS calculations.
        BigDecimal base = item.getValorLiquido().setScale(2, RoundingMode.HALF_UP);
        // No Simples Nacional o CST do cadastro vira o CSOSN da mesma posicao, como na NF-e.
        String crt = FiscalContext.listDadosEmitente.getCRT();
        String cst = "1".equals(crt) || "4".equals(crt)
                ? ProdutoNfeController.retornarCstIcms(ProdutoNfeController.retornarIndexIcms(item.getCst()), true)
                : item.getCst();
        produto.setCstIcms(cst);
        produto.setIcmsmodbc(item.getIndexModDetBcIcms());
        produto.setIcmsAliq(item.getAliqIcms());
        produto.setIcmsredbc(item.getReducaoBcIcms());
        // Only codes in this list get an ICMS base and value; any other code leaves both unset.
        if (CST_ICMS_PROPRIO.contains(cst)) {
            // Example: base 100.00 with reduction 20 gives bc 80.00, and rate 18 then gives ICMS
            // 14.40.
            BigDecimal bc = base.subtract(percentual(base, item.getReducaoBcIcms()));
            produto.setBcICMS(bc);
            produto.setICMSValor(percentual(bc, item.getAliqIcms()));
        }
        produto.setCstPis(item.getCstPis());
        produto.setPisPorcentagem(item.getAliqPercentualPis());
        produto.setPisBc(base);
        // PIS and COFINS use the full base with no reduction: base 100.00 at 1.65 gives 1.65.
        produto.setPisValor(percentual(base, item.getAliqPercentualPis()));
        produto.setCstCofins(item.getCstCofins());
        produto.setCofinsPorcentagem(item.getAliqPercentualCofins());
        produto.setCofinsBC(base);
        produto.setCofinsValor(percentual(base, item.getAliqPercentualCofins()));
        return produto;
    }

    private static BigDecimal percentual(BigDecimal valor, BigDecimal aliquota) {
        // A null rate gives 0.00. Otherwise the result is valor times the rate over 100, rounded
        // half up to two places, so 33.33 at 7 gives 2.33.
        return aliquota == null ? BigDecimal.ZERO.setScale(2)
                : valor.multiply(aliquota).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * Uma linha (tPag, valor, integracao 2 = maquininha, bandeira, autorizacao, CNPJ) por cartao do
     * pedido (tbl_pedidocartao) e por outra forma paga nele; sem bandeira escolhida ela e 99
     * (outros), e o CNPJ so vai com a autorizacao.
     */
    private List<List<String>> pagamentos(int idPedido) throws SQLException {
        // Sums, per payment code, the positive amounts found in the order's payment columns,
        // keeping codes in the order first seen.
        Map<String, BigDecimal> porForma = new LinkedHashMap<>();
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("SELECT * FROM tbl_pedido WHERE id_pedido = ?")) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Pedido " + idPedido + " nao encontrado.");
                }
                // Every key of the map must be a column of tbl_pedido, since each one is read by
                // name.
                for (Map.Entry<String, String> forma : FORMAS_PAGAMENTO.entrySet()) {
                    BigDecimal valor = rs.getBigDecimal(forma.getKey());
                    if (valor != null && valor.signum() > 0) {
                        // Example: cartaocredito 50.00 and cartaocredito3 30.00 merge into one
                        // amount of 80.00 under their shared code.
                        porForma.merge(forma.getValue(), valor, BigDecimal::add);
                    }
                }
            }
        }
        List<List<String>> linhas = new ArrayList<>();
        // tband is padded to two digits and defaults to 99, caut is trimmed, and the CNPJ keeps
        // only digits and is sent only when caut is not blank.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("SELECT forma, valor, lpad(COALESCE(tband, '99'), 2, '0'),"
                + " COALESCE(trim(caut), ''), CASE WHEN trim(caut) <> '' THEN regexp_replace(COALESCE(cnpj, ''), '\\D', '', 'g')"
                + " ELSE '' END FROM tbl_pedidocartao WHERE id_pedido = ? ORDER BY id_pedidocartao")) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The card row's forma is translated to its code through the same map.
                    String tPag = FORMAS_PAGAMENTO.get(rs.getString(1));
                    // Removing the code drops the amount summed from tbl_pedido for it, so a code
                    // that has card rows is reported only through those rows.
                    porForma.remove(tPag);
                    linhas.add(List.of(tPag, rs.getBigDecimal(2).setScale(2, RoundingMode.HALF_UP).toPlainString(), "2",
                            rs.getString(3), rs.getString(4), rs.getString(5)));
                }
            }
        }
        // The remaining codes get four fields: code, amount, "2" and "99", with no authorization
        // and no CNPJ.
        porForma.forEach((tPag, valor) -> linhas.add(List.of(tPag, valor.setScale(2, RoundingMode.HALF_UP).toPlainString(), "2", "99")));
        return linhas;
    }

    private void validarPedido(int idPedido) throws Exception {
        // One query returns the order status and whether a consulta row with status 1 or 7 exists
        // for the order.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("SELECT status, EXISTS (SELECT 1 FROM tbl_consultapedido"
                + " WHERE id_pedido = ? AND status IN (1, 7)) AS emitida FROM tbl_pedido WHERE id_pedido = ?")) {
            ps.setInt(1, idPedido);
            ps.setInt(2, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Pedido " + idPedido + " nao encontrado.");
                }
                if (rs.getInt("status") != StatusPedido.FATURADO.getCodigo()) {
                    throw new Exception("NFC-e nao emitida\nO pedido " + idPedido + " nao esta faturado (pago).");
                }
                // A status 7 contingency row that has not been sent yet also blocks emission,
                // under the same message.
                if (rs.getBoolean("emitida")) {
                    throw new Exception("NFC-e nao emitida\nO pedido " + idPedido + " ja tem NFC-e autorizada.");
                }
            }
        }
    }

    private void gravarConsulta(int idPedido, int status, int serie, int numero, BigDecimal valor, String chave,
            String recibo, String arquivo) throws SQLException {
        // pedido and id_pedido both receive the order id, serie and nota are stored as text, and
        // salvo takes the database now().
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("INSERT INTO tbl_consultapedido (status, serie, nota,"
                + " pedido, id_pedido, valornota, xml, recibo, arquivo, salvo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, now())")) {
            ps.setInt(1, status);
            ps.setString(2, String.valueOf(serie));
            ps.setString(3, String.valueOf(numero));
            ps.setInt(4, idPedido);
            ps.setInt(5, idPedido);
            ps.setBigDecimal(6, valor);
            ps.setString(7, chave);
            ps.setString(8, recibo);
            ps.setString(9, arquivo);
            ps.executeUpdate();
        }
    }

    /**
     * Delegates to StatusServico with a fresh endpoint set and returns its text.
     */
    public String consultarStatusServico() {
        return new StatusServico().verificaStatusServico(servico());
    }

    /**
     * Cancela a NFC-e da chave (recibo e o protocolo de autorizacao). Com sucesso a nota da chave
     * fica com status 0 e o texto comeca por "NF-e Cancelada".
     */
    public String cancelarNFCe(String recibo, String chave, String idPedido) throws Exception {
        // Returns a message instead of throwing when no certificate is loaded, as the other
        // refusals below do.
        if (FiscalContext.obterCertificado() == null) {
            return "NF-e Não foi Cancelada\nCertificado digital nao selecionado.";
        }
        String motivo = justificativa;
        if (motivo == null) {
            motivo = JOptionPane.showInputDialog(janela, "Justificativa do cancelamento (15 a 255 caracteres):");
        }
        // The trimmed length must be from 15 to 255 inclusive. A cancelled dialog returns null and
        // ends here.
        if (motivo == null || motivo.trim().length() < 15 || motivo.trim().length() > 255) {
            return "NF-e Não foi Cancelada\nJustificativa deve ter mais de 15 caracteres e menos que 255";
        }
        // The key keeps only digits, the recibo is passed as the authorization protocol, and the
        // issuer CNPJ becomes the event author.
        Map<String, Object> retorno = new CancelaNfe().cancelaNfe(FiscalContext.obterCertificado(), servico(),
                chave.replaceAll("\\D", ""), recibo, motivo.trim(), FiscalContext.listDadosEmitente.getCnpj());
        String motivos = "\n" + retorno.get("motivo1") + "\n" + retorno.get("motivo2");
        // Any value other than Boolean TRUE, including null, counts as not cancelled.
        if (!Boolean.TRUE.equals(retorno.get("nfeCancelada"))) {
            return "NF-e Não foi Cancelada" + motivos;
        }
        // Every row whose xml holds this key gets status 0.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("UPDATE tbl_consultapedido SET status = 0 WHERE xml = ?")) {
            ps.setString(1, chave.replaceAll("\\D", ""));
            ps.executeUpdate();
        }
        return "NF-e Cancelada com sucesso" + motivos;
    }

    /**
     * Envia a NFC-e emitida em contingencia (arquivo, o XML assinado). Devolve 2 autorizada, 3
     * rejeitada, 4 duplicidade sem autorizacao, 9 sem resposta, 10 lote nao processado e 11 erro
     * local; o detalhe fica em getUltimoRetornoContingencia.
     */
    public int enviarNotasContigencia(String arquivo, String idPedido, String serie, String nota, String chave) {
        // Reset so that a failure early in the call cannot leave a previous result visible.
        ultimoRetornoContingencia = null;
        try {
            HttpServicoNfe servico = servico();
            // Cuts from the first "<NFe" to the end of the first "</NFe>", which is 6 characters
            // long. A missing tag makes substring throw, and that ends in return 11.
            String nfe = arquivo.substring(arquivo.indexOf("<NFe"), arquivo.indexOf("</NFe>") + 6);
            // The order id becomes the idLote, and the extracted NFe is sent unchanged, keeping
            // its original signature.
            String lote = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>" + idPedido
                    + "</idLote><indSinc>1</indSinc>" + nfe + "</enviNFe>";
            RespostaSefaz resposta = new EnviaNfe().enviaNFCe(lote, servico);
            String cStat = resposta.getInfProtCStat();
            // Records the protocol status when one exists, otherwise the lot status.
            ultimoRetornoContingencia = new RetornoContingencia(cStat != null ? cStat : resposta.getcStat(),
                    cStat != null ? resposta.getInfProtXMotivo() : resposta.getxMotivo(), null);
            if (StatusAutorizacaoNfe.autorizada(cStat)) {
                return autorizada(idPedido, chave, resposta.getInfnProt(), resposta.getInfXmlProc());
            }
            // For both duplicate codes the key is queried. If SEFAZ reports it authorized, that
            // protocol and nfeProc are stored as for a normal authorization.
            if ("204".equals(cStat) || "539".equals(cStat)) {
                RespostaSefaz consulta = new EnviaNfe().verificaNFeChave(chave, lote, servico);
                ultimoRetornoContingencia = new RetornoContingencia(cStat, resposta.getInfProtXMotivo(), chave);
                if (consulta.size() > 0 && consulta.get(0).isAutorizado()) {
                    return autorizada(idPedido, chave, consulta.get(0).getnProt(), consulta.get(0).getXmlProc());
                }
                // Still not authorized: the row is marked 4 and 4 is returned.
                atualizarStatus(chave, 4);
                return 4;
            }
            // Any other protocol status counts as a rejection: the row becomes 6 while the method
            // returns 3.
            if (cStat != null) {
                atualizarStatus(chave, 6);
                return 3;
            }
            // No protocol status means the lot carried no per-note result, and the row is left
            // unchanged.
            return 10;
        } catch (SefazTimeoutException | IOException e) {
            ultimoRetornoContingencia = new RetornoContingencia("", e.getMessage(), null);
            return 9;
        } catch (Exception e) {
            ultimoRetornoContingencia = new RetornoContingencia("", e.getMessage(), null);
            return 11;
        }
    }

    public RetornoContingencia getUltimoRetornoContingencia() {
        return ultimoRetornoContingencia;
    }

    /**
     * Updates the row by key and then notifies the callback with the parsed order id. A
     * non-numeric idPedido throws after the update and the caller returns 11.
     */
    private int autorizada(String idPedido, String chave, String protocolo, String xmlProc) throws Exception {
        try (PreparedStatement ps = cx.conexao_2.prepareStatement(
                "UPDATE tbl_consultapedido SET status = 1, recibo = ?, arquivo = ? WHERE xml = ?")) {
            ps.setString(1, protocolo);
            ps.setString(2, xmlProc);
            ps.setString(3, chave);
            ps.executeUpdate();
        }
        callback.nfceAutorizada(Integer.parseInt(idPedido), xmlProc, cx);
        return 2;
    }

    private void atualizarStatus(String chave, int status) throws Exception {
        // Updates every row that holds the key; if none matches, nothing changes and no error is
        // raised.
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("UPDATE tbl_consultapedido SET status = ? WHERE xml = ?")) {
            ps.setInt(1, status);
            ps.setString(2, chave);
            ps.executeUpdate();
        }
    }

    private HttpServicoNfe servico() {
        // Built again on every call from the issuer UF current at that moment.
        return new HttpServicoNfe(FiscalContext.listDadosEmitente.getUf(), 1, false);
    }

    /** cStat e motivo da ultima resposta da SEFAZ no reenvio, e a chave consultada, se houve. */
    public static class RetornoContingencia {

        /**
         * Empty when the call failed before any SEFAZ response arrived.
         */
        private final String cStat;
        private final String motivo;
        private final String chaveConsultada;

        /**
         * chaveConsultada is set only on the duplicate path, where the key was queried; it is null
         * everywhere else.
         */
        public RetornoContingencia(String cStat, String motivo, String chaveConsultada) {
            this.cStat = cStat;
            this.motivo = motivo;
            this.chaveConsultada = chaveConsultada;
        }

        public String getCStat() {
            return cStat;
        }

        public String getMotivo() {
            return motivo;
        }

        public String getChaveConsultada() {
            // null unless the last resend ran the key query.
            return chaveConsultada;
        }
    }
}
