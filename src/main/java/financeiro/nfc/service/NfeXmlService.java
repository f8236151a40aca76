/*
 * Builds an NF-e document tree from the NfeSalvarDados fields and the emitter record, then
 * serializes it as a synchronous lot. gerar first runs the product list through the interstate
 * ICMS rule and then through consumption taxation loaded from the database. gerarXMLNFe then asks
 * one private method per XML group and hands each result to DocumentoFiscalXmlBuilder in a fixed
 * order. The fields cNF, chave, cDV and dhEmi carry values between steps: the key built for infNFe
 * supplies the check digit later written into ide, so infNFe must be built before ide.
 * Municipality and state codes come from the inf_ibge table on every lookup, and the result
 * bundles the lot text, the key id and the numeric code.
 */
package financeiro.nfc.service;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;

import core.permissao.Modulos;

import financeiro.nfc.model.NfeSalvarDados;

import fiscal.nfe.FiscalContext;
import fiscal.nfe.HttpServicoNfe;
import fiscal.nfe.InscricaoEstadualXml;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import fiscal.nfe.TotalListProduto;
import fiscal.nfe.XmlNfeTexto;
import fiscal.nfe.documento.ChaveAcessoNfe;
import fiscal.nfe.documento.DataHoraFiscal;
import fiscal.nfe.documento.DocumentoFiscalXmlBuilder;
import fiscal.nfe.documento.LoteNfeXml;
import fiscal.nfe.documento.ModeloDocumentoFiscal;
import fiscal.nfe.documento.ModoEnvioLote;
import fiscal.nfe.documento.ProdutoNfeXmlFactory;
import fiscal.nfe.documento.RegraAliquotaIcmsInterestadual;
import fiscal.nfe.documento.TotalNfeXmlFactory;
import fiscal.nfe.documento.TotalizadorFiscal;
import fiscal.nfe.documento.tributacao.cadastro.RegraTributariaRtcRepository;
import fiscal.nfe.documento.tributacao.cadastro.TributacaoConsumoCadastroService;
import fiscal.schema.nfe.rtc.v100.ObjectFactory;
import fiscal.schema.nfe.rtc.v100.TEnderEmi;
import fiscal.schema.nfe.rtc.v100.TEndereco;
import fiscal.schema.nfe.rtc.v100.TInfRespTec;
import fiscal.schema.nfe.rtc.v100.TIpi;
import fiscal.schema.nfe.rtc.v100.TLocal;
import fiscal.schema.nfe.rtc.v100.TNFe;
import fiscal.schema.nfe.rtc.v100.TUf;
import fiscal.schema.nfe.rtc.v100.TUfEmi;
import fiscal.schema.nfe.rtc.v100.TVeiculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

/**
 * Monta o XML da NF-e a partir dos dados da tela e devolve o lote serializado.
 */
public class NfeXmlService {

    /**
     * Per-call input: gerar overwrites it on every call, and the builder methods below read it
     * instead of taking parameters.
     */
    private NfeSalvarDados dados;
    /**
     * Emitter data, taken from dados, else from the static FiscalContext.listDadosEmitente, else a
     * new empty ListDadosEmitente, so it is never null once gerar has passed its fallbacks.
     */
    private ListDadosEmitente listEndereco;

    /**
     * Its getFuncao value switches paths: 0 gives tpImp "1", the full transport group and always a
     * dest group; any other value gives tpImp "4", stops transp after modFrete and drops dest when
     * dest_cnpj is blank. It also supplies the layout version and tpAmb.
     */
    private HttpServicoNfe httpServico;
    /**
     * Eight-digit numeric code written to ide.cNF and at the end of the key text; set once per
     * gerar before any XML step reads it.
     */
    private int cNF;
    /**
     * cDV is written by chaveDeAcesso while infNFe is built and read later by
     * dadosDeIdentificacao; chave keeps the generated id returned in Resultado; dhEmi keeps the
     * formatted emission time, reused as dhCont for contingency.
     */
    private String cDV = "", chave = "", dhEmi = "";

    public NfeXmlService() {
    }

    /**
     * Order matters: emitter data and cNF must be set before the tax rules and XML steps read
     * them, and both product rules run before any det or total group is built from the products.
     */
    public Resultado gerar(NfeSalvarDados dados, HttpServicoNfe httpServico) throws Exception {
        this.dados = dados;
        this.httpServico = httpServico;
        this.listEndereco = dados.getListEndereco();
        if (this.listEndereco == null) {
            this.listEndereco = FiscalContext.listDadosEmitente;
        }
        if (this.listEndereco == null) {
            this.listEndereco = new ListDadosEmitente();
        }

        // A positive codigo_numerico is reused as typed; zero or negative draws one.
        // nextInt(89999999) yields 0 to 89999998, so adding 10000000 gives 10000000 to 99999998,
        // always eight digits.
        cNF = dados.inteiro("codigo_numerico");
        if (cNF <= 0) {
            cNF = new Random().nextInt(89999999) + 10000000;
        }

        aplicarAliquotaIcmsInterestadual();
        aplicarTributacaoConsumo();
        // gerarXMLNFe already wraps builder failures in IllegalStateException, so this check only
        // covers a null result from construir.
        TNFe nfe = gerarXMLNFe();
        if (nfe == null) {
            throw new Exception("Nao foi possivel gerar o XML da NF-e");
        }
        // enviarNFE returns an empty string when serialization fails, so the caller receives a
        // Resultado with a blank xmlEnvio rather than an exception from this step.
        return new Resultado(enviarNFE(nfe), chave, cNF);
    }

    /**
     * Applies the interstate ICMS rule using emitter UF, destination UF, model (blank falls back
     * to the NFE_55 code), document type and emission purpose, and logs only when at least one
     * item was reported as changed.
     */
    private void aplicarAliquotaIcmsInterestadual() {
        int alterados = RegraAliquotaIcmsInterestadual.aplicar( dados.getProdutos(), new RegraAliquotaIcmsInterestadual.Contexto( listEndereco.getUf(), dados.texto("dest_uf"), valorOuPadrao(dados.texto("modelo"), ModeloDocumentoFiscal.NFE_55.getCodigo()),dados.inteiro("tipo_documento"),  dados.inteiro("finalidade_emissao")));
        if (alterados > 0) {
            System.out.println("[NFE ICMS] Aliquota interestadual normalizada em " + alterados + " item(ns).");
        }
    }

/**
 * Fills consumption-tax data for products that lack it, loading rules through a database
 * repository. No connection is opened when the list is null or empty or when every item already
 * has getTributacaoConsumo set.
 */
protected void aplicarTributacaoConsumo() throws Exception {
    List<ProdutoList> produtos = dados.getProdutos();
    if (produtos == null || produtos.isEmpty()
            || produtos.stream().allMatch(item -> item.getTributacaoConsumo() != null)) {
        return;
    }

    // The connection lives only for this call; try-with-resources closes it even when aplicar
    // throws, and that exception propagates out of gerar.
    try (Connection connection = new ConexaoBD().conexao_2) {
        TributacaoConsumoCadastroService service = new TributacaoConsumoCadastroService( new RegraTributariaRtcRepository(connection));
        // The emission date passes through java.sql.Date only to reach toLocalDate; when
        // datahora_emissao does not parse, data falls back to the current date.
        service.aplicar(produtos,
                new TributacaoConsumoCadastroService.ContextoEmissao(
                        listEndereco.getUf(),
                        listEndereco.getCRT(),
                        valorOuPadrao(dados.texto("modelo"), ModeloDocumentoFiscal.NFE_55.getCodigo()),
                        new Date(dataEmissao().getTime()).toLocalDate()));
    }
}

    /**
     * Assembles the groups in XML order. dadosDeInfNfe runs first because it computes chave and
     * cDV, which dadosDeIdentificacao then reads.
     */
    private TNFe gerarXMLNFe() {
        TNFe.InfNFe infNFe = dadosDeInfNfe();// tag infnfe
        try {
            DocumentoFiscalXmlBuilder documento = DocumentoFiscalXmlBuilder.novo(infNFe)
                    .identificacao(dadosDeIdentificacao()) // tag ide
                    .emitente(dadosDeEmitente()); // tag emit
            // Retirada and entrega depend on flags of the emitter record, not on dados, and read
            // the emitter's R- and E-suffixed address fields.
            if (listEndereco.isRetirada()) {
                documento.retirada(dadosDeRetirada());
            }
            if (listEndereco.isEntrega()) {
                documento.entrega(dadosDeEntrega());
            }
            // A NFC-e sem documento do consumidor vai sem a tag dest.
            documento.destinatario(httpServico.getFuncao() != 0 && dados.texto("dest_cnpj").isBlank() ? null : dadosDest()) // tag dest
                    .intermediador(dadosDoIntermediador());

            // One det per product, numbered from 1 inside dadosDoProduto; an empty list adds no
            // det, and a null list throws here and is wrapped by the catch below.
            List<ProdutoList> produtos = dados.getProdutos();
            for (int i = 0; i < produtos.size(); i++) {
                documento.adicionarItem(dadosDoProduto(i)); // tag det
            }
            documento.total(totaisDaNFe()) // tag total
                    .transporte(dadosDoTransporte()) // tag transp
                    .adicionais(informacoesAdicionais()); // tag infAdic
            // The cobr group goes out only when an invoice number is typed; duplicate rows alone
            // do not trigger it.
            if (!dados.texto("fatura_numero").isBlank()) {
                documento.cobranca(informacoesCobranca());
            }
            // dadosDoResponsavelTecnico returns null outside its five states, and that null is
            // passed to the builder as is.
            return documento.pagamento(pag()) // tag pag
                    .autorizadosXml(listEndereco.getDocumentosContadores())
                    .responsavelTecnico(dadosDoResponsavelTecnico()) // tag infrespTec
                    .construir();
        } catch (Exception e) {
            // Any exception from a group method ends here with its message kept and the cause
            // chained. Typical causes are an enum lookup on an unknown UF and a blank monetary
            // value in a table row.
            throw new IllegalStateException("Erro ao montar XML da NF-e: " + e.getMessage(), e);
        }
    }

    // tag infNFe -------------------------------------------
    private TNFe.InfNFe dadosDeInfNfe() {
        TNFe.InfNFe infNFe = new TNFe.InfNFe();
        // The layout version comes from httpServico.getVersaoPadao, not from dados.
        infNFe.setVersao(httpServico.getVersaoPadao());
        // codUF returns an empty string when the UF is not in inf_ibge or the query fails, and
        // that empty text is concatenated into the key as is.
        String uf = codUF(listEndereco.getUf());
        java.util.Date dataUsuario = dataEmissao();
        // Key parts: yyMM of the emission date, serie padded to 3 digits and numero to 9,
        // forma_emissao defaulting to "1", and cNF. For serie 1 and numero 123 this gives "001"
        // and "000000123".
        String emissao = new SimpleDateFormat("yyMM").format(dataUsuario),
                cnpj = texto(listEndereco.getCnpj()),
                modelo = valorOuPadrao(dados.texto("modelo"), ModeloDocumentoFiscal.NFE_55.getCodigo()),
                serie = formatarNumero(dados.inteiro("serie"), 3),
                numero = formatarNumero(dados.inteiro("numero"), 9),
                formaEmissao = valorOuPadrao(dados.texto("forma_emissao"), "1"),
                codNumerico = String.valueOf(cNF);

        // A 14-character emitter document goes in directly; any other length gets "000" in front,
        // so an 11-digit CPF fills the same 14 positions. With a two-digit UF code and model, the
        // text passed on has 2+4+14+2+3+9+1+8 = 43 digits.
        if (cnpj.length() == 14) {
            chave = chaveDeAcesso(uf + emissao + cnpj + modelo + serie + numero + formaEmissao + codNumerico);
        } else {
            chave = chaveDeAcesso(uf + emissao + "000" + cnpj + modelo + serie + numero + formaEmissao + codNumerico);
        }
        // The id returned by ChaveAcessoNfe, not the raw digit text, becomes the infNFe Id and the
        // chave later returned in Resultado.
        infNFe.setId(chave);
        return infNFe;
    }

    // tag ide --------------------------------------------
    private TNFe.InfNFe.Ide dadosDeIdentificacao() {
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
        java.util.Date dataUsuario = dataEmissao();
        ide.setCUF(codUF(listEndereco.getUf()));
        ide.setCNF(String.valueOf(cNF));
        // natureza is upper-cased before the blank check, so a blank text falls back to "VENDA".
        ide.setNatOp(valorOuPadrao(dados.texto("natureza").toUpperCase(), "VENDA"));
        ide.setMod(valorOuPadrao(dados.texto("modelo"), ModeloDocumentoFiscal.NFE_55.getCodigo()));
        // serie and numero go out unpadded here, unlike in the key: serie 1 is written as "1" and
        // numero 123 as "123".
        ide.setSerie(String.valueOf(dados.inteiro("serie")));
        ide.setNNF(String.valueOf(dados.inteiro("numero")));

        // dhEmi is kept in the field so the contingency branch below reuses the same text; it is
        // null if DataHoraFiscal.formatar fails.
        dhEmi = retornaDataNfe(dataUsuario);
        ide.setDhEmi(dhEmi);

        // Only a text longer than 8 characters counts as an entry/exit date; one that does not
        // parse becomes the current time through data.
        if (dados.texto("data_ent_sai").length() > 8) {
            ide.setDhSaiEnt(retornaDataNfe(data(dados.texto("data_ent_sai"))));
        }

        ide.setTpNF(String.valueOf(dados.inteiro("tipo_documento")));
        // idDest is "1" when the emitter UF equals dest_uf and "2" for any other pair, a blank
        // dest_uf included.
        ide.setIdDest(listEndereco.getUf().equals(dados.texto("dest_uf")) ? "1" : "2");
        // cMunFG reads the uf and municipio_ocorrencia fields, which need not match the emitter's
        // own address.
        ide.setCMunFG(codMunicipio(dados.texto("uf"), dados.texto("municipio_ocorrencia")));
        ide.setTpImp(httpServico.getFuncao() == 0 ? "1" : "4");
        ide.setTpEmis(valorOuPadrao(dados.texto("forma_emissao"), "1"));
        // cDV was set by chaveDeAcesso during dadosDeInfNfe; if this ran first it would hold the
        // initial empty string or the digit of the previous gerar call.
        ide.setCDV(cDV);

        ide.setTpAmb(httpServico.getAmbiente());

        // Screen index plus one: finalidade_emissao 0 is sent as "1" and 3 as "4".
        ide.setFinNFe(String.valueOf(dados.inteiro("finalidade_emissao") + 1));
        ide.setIndFinal(String.valueOf(dados.inteiro("consumidor_final")));

        // Screen values 2 to 7 come in pairs that share indPres and differ in indIntermed: 2 gives
        // indPres 2 with indIntermed 0, 3 gives indPres 2 with 1, and 4/5 and 6/7 do the same with
        // indPres 3 and 9. Any other value, such as 1, is sent unchanged.
        int atend = dados.inteiro("tipo_atendimento"), ind = -1;
        switch (atend) {
            case 2:
                atend = 2;
                ind = 0;
                break;
            case 3:
                atend = 2;
                ind = 1;
                break;
            case 4:
                atend = 3;
                ind = 0;
                break;
            case 5:
                atend = 3;
                ind = 1;
                break;
            case 6:
                atend = 9;
                ind = 0;
                break;
            case 7:
                atend = 9;
                ind = 1;
                break;
        }

        ide.setIndPres(String.valueOf(atend));
        // ind stays -1 for values without a case, which leaves indIntermed out of ide.
        if (ind != -1) {
            ide.setIndIntermed(String.valueOf(ind));
        }

        ide.setProcEmi("0");
        ide.setVerProc("v." + FiscalContext.versao);
        // Emissão em contingência: a entrada nela é a própria emissão, com a justificativa dada.
        if (!"1".equals(valorOuPadrao(dados.texto("forma_emissao"), "1"))) {
            ide.setDhCont(dhEmi);
            ide.setXJust(dados.texto("justificativa_contingencia"));
        }

        // Each referenced-note row supplies its key from column 2; a short row gives an empty
        // refNFe instead of failing.
        for (List<String> nota : dados.getNotasReferenciadas()) {
            TNFe.InfNFe.Ide.NFref nFref = new TNFe.InfNFe.Ide.NFref();
            nFref.setRefNFe(valorLinha(nota, 2));
            ide.getNFref().add(nFref);
        }

        return ide;
    }

    // tag emit -------------------------------------------
    private TNFe.InfNFe.Emit dadosDeEmitente() {
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();

        // Emitter document chosen by trimmed length: exactly 14 characters is sent as CNPJ, and
        // any other length, blank included, as CPF with the untrimmed value.
        if (texto(listEndereco.getCnpj()).length() == 14) {
            emit.setCNPJ(listEndereco.getCnpj());
        } else {
            emit.setCPF(listEndereco.getCnpj());
        }

        emit.setXNome(XmlNfeTexto.limitarXNome(listEndereco.getRazaoSocial()));
        // Fantasia, complemento, fone and IEST become null when blank so their optional tags are
        // left out.
        emit.setXFant(textoOpcional(listEndereco.getFantasia()));

        /* ENDEREÇO EMITENTE */
        TEnderEmi enderEmit = new TEnderEmi();
        enderEmit.setXLgr(listEndereco.getLogadouro()); // tag xLgr
        enderEmit.setNro(listEndereco.getNumero()); // tag nro
        enderEmit.setXCpl(textoOpcional(listEndereco.getComplemento())); // tag xCpl
        enderEmit.setXBairro(listEndereco.getBairro());
        // The municipality code is iduf followed by idmunicipio from codMunicipio; it is an empty
        // string when the name and UF pair is not found.
        enderEmit.setCMun(codMunicipio(listEndereco.getUf(), listEndereco.getMunicipio()));
        enderEmit.setXMun(listEndereco.getMunicipio());
        // TUfEmi.valueOf throws IllegalArgumentException for a UF that is not an enum constant,
        // blank included; gerarXMLNFe turns that into its IllegalStateException.
        enderEmit.setUF(TUfEmi.valueOf(listEndereco.getUf()));
        enderEmit.setCEP(listEndereco.getCep());
        // getPais reads dest_pais for this code, while xPais is a fixed text.
        enderEmit.setCPais(getPais()); // tag cPais
        enderEmit.setXPais("BRASIL"); // tag xPais = Brasil
        enderEmit.setFone(textoOpcional(listEndereco.getFone1()));
        emit.setEnderEmit(enderEmit); // tag enderEmit

        // Both inscriptions pass through InscricaoEstadualXml.normalizar; only IEST is dropped
        // when the normalized value is blank.
        emit.setIE(InscricaoEstadualXml.normalizar(listEndereco.getIE()));
        emit.setIEST(textoOpcional(InscricaoEstadualXml.normalizar(listEndereco.getIEST())));
        emit.setIM(listEndereco.getIM());
        // The schema takes CNAE only together with IM.
        emit.setCNAE(listEndereco.getIM() == null ? null : listEndereco.getCNAE());
        // CRT also steers dadosImpostos: "1" or "4" selects the CSOSN groups for every item.
        emit.setCRT(listEndereco.getCRT());
        return emit;
    }

    // tag entrega: local de entrega informado no emitente -------------------------------------------------------------->
    private TLocal dadosDeEntrega() {
        TLocal tlocal = new TLocal();
        // Entrega reads the E-suffixed emitter fields; exactly 14 trimmed characters means CNPJ,
        // any other length CPF.
        if (texto(listEndereco.getCNPJE()).length() == 14) {
            tlocal.setCNPJ(listEndereco.getCNPJE());
        } else {
            tlocal.setCPF(listEndereco.getCNPJE());
        }
        tlocal.setXLgr(listEndereco.getLogadouroE());
        tlocal.setNro(listEndereco.getNumeroE());
        // The complement is set only when it has non-blank text.
        if (!texto(listEndereco.getComplementoE()).isBlank()) {
            tlocal.setXCpl(textoOpcional(listEndereco.getComplementoE()));
        }
        tlocal.setXBairro(listEndereco.getBairroE());
        tlocal.setCMun(codMunicipio(listEndereco.getUFE(), listEndereco.getMunicipioE()));
        tlocal.setXMun(listEndereco.getMunicipioE());
        // TUf.valueOf throws for a blank or unknown UF, which aborts the whole XML through
        // gerarXMLNFe.
        tlocal.setUF(TUf.valueOf(listEndereco.getUFE()));

        // CEP is sent only when it has exactly 8 characters after trimming; nothing strips dashes
        // or dots before the check.
        if (texto(listEndereco.getCEPE()).length() == 8) {
            tlocal.setCEP(listEndereco.getCEPE());
        }

        return tlocal;
    }

    // tag retirada ------------------------------------------------------------------
    private TLocal dadosDeRetirada() {
        TLocal tlocal = new TLocal();
        // Same rules as dadosDeEntrega, reading the R-suffixed emitter fields.
        if (texto(listEndereco.getCNPJR()).length() == 14) {
            tlocal.setCNPJ(listEndereco.getCNPJR());
        } else {
            tlocal.setCPF(listEndereco.getCNPJR());
        }
        tlocal.setXLgr(listEndereco.getLogadouroR());
        tlocal.setNro(listEndereco.getNumeroR());
        if (!texto(listEndereco.getComplementoR()).isBlank()) {
            tlocal.setXCpl(textoOpcional(listEndereco.getComplementoR()));
        }
        tlocal.setXBairro(listEndereco.getBairroR());
        tlocal.setCMun(codMunicipio(listEndereco.getUFR(), listEndereco.getMunicipioR()));
        tlocal.setXMun(listEndereco.getMunicipioR());
        tlocal.setUF(TUf.valueOf(listEndereco.getUFR()));

        if (texto(listEndereco.getCEPR()).length() == 8) {
            tlocal.setCEP(listEndereco.getCEPR());
        }

        return tlocal;
    }

    // tag dest -----------------------------------------------
    private TNFe.InfNFe.Dest dadosDest() {
        TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();

        // Only digits are kept, so a masked document with dots, dashes and a slash still measures
        // 11 or 14.
        String documento = FabioUtil.soNumeros(dados.texto("dest_cnpj"));

        // dest_tipo_documento 0 sets CPF or CNPJ by digit count and neither for other counts; 1
        // sends the digits as idEstrangeiro; any other value leaves all three unset.
        if (dados.inteiro("dest_tipo_documento") == 0) {
            if (documento.length() == 11) {
                dest.setCPF(documento);
            } else if (documento.length() == 14) {
                dest.setCNPJ(documento);
            }
        } else if (dados.inteiro("dest_tipo_documento") == 1) {
            dest.setIdEstrangeiro(documento);
        }

        // When Modulos.isNOTAFISCAL is false the typed name is replaced by a fixed homologation
        // text.
        if (Modulos.isNOTAFISCAL()) {
            dest.setXNome(XmlNfeTexto.limitarXNome(dados.texto("dest_nome")));
        } else {
            dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
        }

        /* ENDEREÇO DEST */
        TEndereco enderDest = new TEndereco();
        enderDest.setXLgr(dados.texto("dest_logradouro")); // tag xLgr
        // A blank house number is sent as "0" so the nro tag is never empty.
        enderDest.setNro(dados.texto("dest_numero").isBlank() ? "0" : dados.texto("dest_numero")); // tag nro
        enderDest.setXCpl(dados.texto("dest_complemento").isBlank() ? null : dados.texto("dest_complemento")); // tag xCpl
        enderDest.setXBairro(dados.texto("dest_bairro")); // tag xBairro
        // Looked up in inf_ibge by name and UF; a name typed differently from the table yields an
        // empty code.
        enderDest.setCMun(codMunicipio(dados.texto("dest_uf"), dados.texto("dest_municipio")));
        enderDest.setXMun(dados.texto("dest_municipio")); // tag xMun
        // TUf.valueOf throws for a blank dest_uf even when the address is later dropped for
        // lacking a street.
        enderDest.setUF(TUf.valueOf(dados.texto("dest_uf")));
        String cep = FabioUtil.soNumeros(dados.texto("dest_cep"));
        enderDest.setCEP(cep.length() == 8 ? cep : null); // posta null se o CEP não tiver 8 dígitos
        enderDest.setCPais("1058"); // Posta Brasil fixo
        enderDest.setXPais("BRASIL"); // Posta Brasil fixo
        String tel = FabioUtil.soNumeros(dados.texto("dest_telefone"));
        enderDest.setFone(tel.length() == 10 || tel.length() == 11 ? tel : null); // null quando o telefone não tiver 10 ou 11 dígitos
        dest.setEnderDest(dados.texto("dest_logradouro").isBlank() ? null : enderDest); // fim endereço dest (sem logradouro, sem endereço)
        
        int ind = dados.inteiro("dest_tipo_contribuinte");
        // dest_tipo_contribuinte 0 maps to indIEDest "1", 1 to "2", and any other value to "9".
        dest.setIndIEDest(ind == 0 ? "1" : ind == 1 ? "2" : "9");
        String ie = FabioUtil.soNumeros(dados.texto("dest_ie"));
        // IE is null when the field has no digits.
        dest.setIE(ie.isBlank() ? null: ie);
        String isuf = FabioUtil.soNumeros(dados.texto("dest_suframa"));
        // Suframa, IM and e-mail are dropped below 2 characters, so a single stray digit or letter
        // is not sent.
        dest.setISUF(isuf.length() < 2 ? null: isuf);
        String im = FabioUtil.soNumeros(dados.texto("dest_im"));
        dest.setIM(im.length() < 2 ? null: im);
        String email = FabioUtil.textoSimples(dados.texto("dest_email"));
        dest.setEmail(email.length() < 2 ? null: email);

        return dest;
    }

    /*
    tag infIntermed: informada só nos atendimentos com intermediador (3, 5 e 7).
    O valor traz o CNPJ da plataforma nos 14 primeiros caracteres, seguido do
    identificador cadastrado no intermediador.
     */
    private TNFe.InfNFe.InfIntermed dadosDoIntermediador() {
        int atendimento = dados.inteiro("tipo_atendimento");
        if (atendimento != 3 && atendimento != 5 && atendimento != 7) {
            return null;
        }
        // Removing the " | " separator joins CNPJ and identifier: 14 digits, " | " and "ABC"
        // become a 17-character text split at position 14.
        String valor = dados.texto("intermediador").replace(" | ", "");
        // 15 characters or fewer leave an identifier shorter than 2 characters after the
        // 14-character CNPJ, so the group is omitted.
        if (valor.length() <= 15) {
            return null;
        }
        TNFe.InfNFe.InfIntermed infIntermed = new TNFe.InfNFe.InfIntermed();
        infIntermed.setCNPJ(valor.substring(0, 14));
        infIntermed.setIdCadIntTran(valor.substring(14));
        return infIntermed;
    }

    // tag transp ---------------------------------------------------------------------
    private TNFe.InfNFe.Transp dadosDoTransporte() {
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        
        // trans_modalidade 3 is sent as modFrete "9" and ends the group with no carrier, vehicle
        // or volumes; every other value goes out as its own number.
        int modF = dados.inteiro("trans_modalidade");
        if(modF == 3) {
           transp.setModFrete("9");
           return transp;
        } else {
           transp.setModFrete(String.valueOf(modF));
        }
        // With a non-zero function only modFrete is sent.
        if (httpServico.getFuncao() != 0) {
            return transp;
        }
        
        // The carrier element is attached even if every field below stays empty, for example a
        // document with neither 11 nor 14 digits and a blank name.
        TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();
        String variavel = FabioUtil.soNumeros(dados.texto("trans_cnpj"));
        if (variavel.length() == 14) {
           transporta.setCNPJ(variavel);
        } else if (variavel.length() == 11) {
           transporta.setCPF(variavel);
        }
        
        variavel = FabioUtil.textoSimples(dados.texto("trans_nome"));
        transporta.setXNome((variavel.isBlank()) ? null : XmlNfeTexto.limitarXNome(variavel));
        
        variavel = FabioUtil.soNumeros(dados.texto("trans_ie"));
        // Address, municipality and UF are filled only when trans_ie has digits; without an IE
        // they are skipped.
        if(!variavel.isBlank()) {
            transporta.setIE(variavel);
            
            String endereco = dados.texto("trans_logradouro").toUpperCase().trim();
            transporta.setXEnder((endereco.length()>=2) ? endereco : null);
            
            transporta.setXMun((dados.texto("trans_municipio_transportador").length()>=2) ? dados.texto("trans_municipio_transportador") : null);
            if(dados.texto("trans_uf_transportador").length()>=2) {
               // The UF needs at least 2 characters; a two-character text that is not a TUf
               // constant throws.
               transporta.setUF(TUf.valueOf(dados.texto("trans_uf_transportador")));
            }
            
        }
        transp.setTransporta(transporta);
        
        // retenção do ICMS do transporte
        if(dados.bool("trans_retencao_icms")) {
           TNFe.InfNFe.Transp.RetTransp ret = new TNFe.InfNFe.Transp.RetTransp();
           ret.setVServ(decimalXml(dados.decimal("trans_valor_servico")));
           ret.setVBCRet(decimalXml(dados.decimal("trans_bc")));
           ret.setPICMSRet(percentualXml(dados.decimal("trans_aliquota"))); 
           ret.setVICMSRet(decimalXml(dados.decimal("trans_icms_retido"))); 
           ret.setCFOP(dados.texto("trans_cfop"));
           ret.setCMunFG(codMunicipio(dados.texto("trans_uf_retencao"), dados.texto("trans_municipio"))); 
           transp.setRetTransp(ret);
        }
        
        if(dados.bool("trans_informar")) {
           // trans_index picks the conveyance: 1 or less a vehicle with its trailers, 2 a balsa, 3
           // a vagao; larger values add nothing.
           int indice = dados.inteiro("trans_index");    
           if(indice<=1) {
             TVeiculo veiculo = new TVeiculo();
             veiculo.setPlaca(FabioUtil.textoSimples(dados.texto("trans_placa")));
             // A blank or unknown vehicle UF throws and aborts the XML.
             veiculo.setUF(TUf.valueOf(dados.texto("trans_uf_veiculo")));
             String rntc = FabioUtil.textoSimples(dados.texto("trans_rntc"));
             veiculo.setRNTC(rntc.length()<2 ? null : rntc);
             transp.setVeicTransp(veiculo);
             // Trailer rows read plate, UF and RNTC from columns 1 to 3; column 0 is not read
             // here.
             for (List<String> reboque : dados.getReboques()) {
                 TVeiculo reb = new TVeiculo();
                 reb.setPlaca(valorLinha(reboque, 1));
                 // A trailer row without a valid UF in column 2 throws, since valorLinha returns
                 // "" for a short row.
                 reb.setUF(TUf.valueOf(valorLinha(reboque, 2)));
                 String rntcReboque = valorLinha(reboque, 3);
                 reb.setRNTC(rntcReboque.length()<2 ? null : rntcReboque);
                 transp.getReboque().add(reb);
             }
           } else if(indice==2) {
                transp.setBalsa(dados.texto("trans_balsa"));
        } else if(indice==3) {
                transp.setVagao(dados.texto("trans_vagao"));
           }
        }        
        
        /*
        colunas do volume:
        [1] quantidade
        [2] espécie
        [3] marca
        [4] numeração
        [5] peso líquido
        [6] peso bruto
        */
        for (List<String> volume : dados.getVolumes()) {
            TNFe.InfNFe.Transp.Vol vol = new TNFe.InfNFe.Transp.Vol();
            // qVol is sent as typed, while both weights below have commas turned into dots, so
            // "2,500" becomes "2.500".
            vol.setQVol(valorLinha(volume, 1));
            // Species, brand and numbering need more than one character to be sent.
            if (valorLinha(volume, 2).length() > 1) vol.setEsp(valorLinha(volume, 2));
            if (valorLinha(volume, 3).length() > 1) vol.setMarca(valorLinha(volume, 3));
            if (valorLinha(volume, 4).length() > 1) vol.setNVol(valorLinha(volume, 4));
            vol.setPesoL(valorLinha(volume, 5).replace(",", "."));
            vol.setPesoB(valorLinha(volume, 6).replace(",", "."));
            transp.getVol().add(vol);
        }

        return transp;
    }

    // tag cobr -----------------------------------------------
    private TNFe.InfNFe.Cobr informacoesCobranca() {
        TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr();
        TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat();

        fat.setNFat(dados.texto("fatura_numero").trim());
        // valor_total_nota is taken as the net value and the summed item discounts are added back:
        // net 90.00 with 10.00 of discounts gives vOrig 100.00, vDesc 10.00 and vLiq 90.00.
        BigDecimal valorLiq = dados.decimal("valor_total_nota"),
                   desconto = totalProduto(ProdutoList::getDesc);
       
        fat.setVOrig(decimalXml(valorLiq.add(desconto)));
        fat.setVDesc(decimalXml(desconto));
        fat.setVLiq(decimalXml(valorLiq));

        cobr.setFat(fat);

        // Rows hold number, due date and value in columns 0 to 2. A row whose value is blank or
        // unparseable throws inside decimal, is printed to stderr and left out, while the other
        // rows stay.
        for (List<String> duplicata : dados.getDuplicatas()) {
            try {
                TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup();
                dup.setNDup(valorLinha(duplicata, 0));
                // An unparseable date does not fail the row: data falls back to the current date.
                dup.setDVenc(Datas.dataBanco(data(valorLinha(duplicata, 1))));
                dup.setVDup(decimalXml(decimal(valorLinha(duplicata, 2))));
                cobr.getDup().add(dup);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return cobr;
    }

    // tag infAdic -----------------------------------------------
    private TNFe.InfNFe.InfAdic informacoesAdicionais() {
        TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();
        // Texts of 2 characters or fewer are treated as empty and their tag is left out.
        if (dados.texto("inf_contribuinte").length() > 2) {
            infAdic.setInfCpl(dados.texto("inf_contribuinte"));
        }
        if (dados.texto("inf_fisco").length() > 2) {
            infAdic.setInfAdFisco(dados.texto("inf_fisco"));
        }
        return infAdic;
    }

    // tag pag ------------------------------------------------------
    private TNFe.InfNFe.Pag pag() {
        TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
        // With no payment rows a single detPag with tPag "90" and vPag "0.00" is sent, and vTroco
        // is not set.
        if (!dados.getPagamentos().isEmpty()) {
            for (List<String> pagamento : dados.getPagamentos()) {
                TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
                // Column 0 is trimmed and cut to two characters, so a text such as "01 -
                // description" yields "01".
                String tPag = substring(valorLinha(pagamento, 0), 0, 2);
                detPag.setTPag(tPag);
                // A blank or invalid value in column 1 throws from decimal and, unlike duplicates,
                // aborts the whole XML through gerarXMLNFe.
                detPag.setVPag(decimalXml(decimal(valorLinha(pagamento, 1))));
                if ("99".equals(tPag)) {
                    // Only tPag "99" carries the description from column 6.
                    detPag.setXPag(valorLinha(pagamento, 6));
                }
                // Codes "03" and "04" add a card group: integration type is the first character of
                // column 2 and the brand the first two of column 3.
                if ("03".equals(tPag) || "04".equals(tPag)) {
                    TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
                    card.setTpIntegra(substring(valorLinha(pagamento, 2), 0, 1));
                    card.setTBand(substring(valorLinha(pagamento, 3), 0, 2));
                    String cnpj = valorLinha(pagamento, 5),
                            aut = valorLinha(pagamento, 4);
                    // The CNPJ from column 5 and the authorization from column 4 go together, and
                    // only when the CNPJ has exactly 14 characters.
                    if (cnpj.length() == 14) {
                        card.setCNPJ(cnpj);
                        card.setCAut(aut);
                    }
                    detPag.setCard(card);
                }
                pag.getDetPag().add(detPag);
            }
            // A null pag_troco is written as "0".
            pag.setVTroco(decimalXml(dados.decimal("pag_troco")));
        } else {
            TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("90");
            detPag.setVPag("0.00");
            pag.getDetPag().add(detPag);
        }

        return pag;
    }

    // tag det -------------------------------------------------------
    private TNFe.InfNFe.Det dadosDoProduto(int i) {
        ProdutoList produtoList = dados.getProdutos().get(i);
        // The description is trimmed and cut to 120 characters before FabioUtil.textoSimples sees
        // it.
        String produto = texto(produtoList.getProduto());
        if (produto.length() > 120) {
            produto = produto.substring(0, 120);
        }

        // All three formatter slots receive decimalXml, and the last slot lets the factory call
        // adicionarCombustivel on the prod element it creates.
        ProdutoNfeXmlFactory.Configuracao configuracao = new ProdutoNfeXmlFactory.Configuracao(this::decimalXml,
                this::decimalXml, this::decimalXml, prod -> adicionarCombustivel(produtoList, prod));
        // nItem is the list index plus one, so the first product is item 1; dadosImpostos is built
        // with the same index before the factory call.
        return ProdutoNfeXmlFactory.criar( i + 1, produtoList, FabioUtil.textoSimples(produto),dadosImpostos(i), configuracao);
    }

    private void adicionarCombustivel(ProdutoList produtoList, TNFe.InfNFe.Det.Prod prod) {
        // Only CFOPs in the list of isCfopCombustivel get the comb group; any other CFOP, blank
        // included, leaves prod untouched.
        String cfop = texto(produtoList.getCFOP());
        if (!isCfopCombustivel(cfop)) {
            return;
        }
        TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb();
        // UFCons uses TUf.fromValue on dest_uf, which throws for a value that matches no constant.
        comb.setUFCons(TUf.fromValue(dados.texto("dest_uf")));
        comb.setCProdANP(produtoList.getcProdANP());
        comb.setDescANP(produtoList.getDescANP());
        prod.setComb(comb);
    }

    private boolean isCfopCombustivel(String cfop) {
        // Exact match on the trimmed CFOP text against a fixed list; a code with inner spaces or
        // extra characters falls to default and returns false.
        switch (cfop) {
            case "1651":
            case "1652":
            case "1653":
            case "1658":
            case "1659":
            case "1660":
            case "1661":
            case "1662":
            case "1663":
            case "1664":
            case "2651":
            case "2652":
            case "2653":
            case "2658":
            case "2659":
            case "2660":
            case "2661":
            case "2662":
            case "2663":
            case "2664":
            case "3651":
            case "3652":
            case "3653":
            case "5651":
            case "5652":
            case "5653":
            case "5654":
            case "5655":
            case "5656":
            case "5657":
            case "5658":
            case "5659":
            case "5660":
            case "5661":
            case "5662":
            case "5663":
            case "5664":
            case "5665":
            case "5666":
            case "5667":
            case "6651":
            case "6652":
            case "6653":
            case "6654":
            case "6655":
            case "6656":
            case "6657":
            case "6658":
            case "6659":
            case "6660":
            case "6661":
            case "6662":
            case "6663":
            case "6664":
            case "6665":
            case "6666":
            case "6667":
            case "7651":
            case "7654":
            case "7667":
                return true;
            default:
                return false;
        }
    }

    // tag imposto ---------------------------------------------------------
    private TNFe.InfNFe.Det.Imposto dadosImpostos(int index) {
        ProdutoList produto = dados.getProdutos().get(index);
        // ICMS is added to the content list first, then IPI when present, then PIS and COFINS,
        // which fixes their order in the output.
        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
        TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
        imposto.getContent().add((new ObjectFactory()).createTNFeInfNFeDetImpostoICMS(icms));
        String grupoICMS = texto(produto.getCstIcms());

        // CRT "1" or "4" selects the CSOSN groups; any other CRT, null included, selects the CST
        // groups.
        if ("1".equals(listEndereco.getCRT()) || "4".equals(listEndereco.getCRT())) {
            preencherIcmsSimples(icms, produto, grupoICMS);
        } else {
            preencherIcmsNormal(icms, produto, grupoICMS);
        }

        preencherIpi(imposto, produto);
        preencherPis(imposto, produto);
        preencherCofins(imposto, produto);
        return imposto;
    }

    private void preencherIcmsSimples(TNFe.InfNFe.Det.Imposto.ICMS icms, ProdutoList produto, String grupoICMS) {
        // Each CSOSN maps to one group; a code outside the listed ones leaves the ICMS element
        // with no group set.
        if ("101".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icms101 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101();
            icms.setICMSSN101(icms101);
            icms101.setOrig(produto.getOrigem());
            icms101.setCSOSN(grupoICMS);
            // The credit rate gets 2 to 4 decimals; a null rate becomes "0.00" and a null value
            // "0".
            icms101.setPCredSN(percentualXml(produto.getIcmsaliqCreditoSn()));
            icms101.setVCredICMSSN(decimalXml(produto.getIcmsCred()));
        } else if ("102".equals(grupoICMS) || "103".equals(grupoICMS) || "300".equals(grupoICMS) || "400".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
            icms.setICMSSN102(icms102);
            icms102.setOrig(produto.getOrigem());
            icms102.setCSOSN(grupoICMS);
        } else if ("201".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms201 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201();
            icms.setICMSSN201(icms201);
            icms201.setOrig(produto.getOrigem());
            icms201.setCSOSN(grupoICMS);
            icms201.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
            // MVA and ST base reduction are set only when present; the ST base, rate and value are
            // always written, as zero when null.
            setIfNotNull(produto.getIcmsMVAST(), icms201::setPMVAST);
            setIfNotNull(produto.getIcmsredbcst(), icms201::setPRedBCST);
            icms201.setVBCST(decimalXml(produto.getBcICMSST()));
            icms201.setPICMSST(percentualXml(produto.getIcmsAliqST()));
            icms201.setVICMSST(decimalXml(produto.getICMSValorST()));
            icms201.setPCredSN(percentualXml(produto.getIcmsaliqCreditoSn()));
            icms201.setVCredICMSSN(decimalXml(produto.getIcmsCred()));
        } else if ("202".equals(grupoICMS) || "203".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms202 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();
            icms.setICMSSN202(icms202);
            icms202.setOrig(produto.getOrigem());
            icms202.setCSOSN(grupoICMS);
            icms202.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
            setIfNotNull(produto.getIcmsMVAST(), icms202::setPMVAST);
            setIfNotNull(produto.getIcmsredbcst(), icms202::setPRedBCST);
            icms202.setVBCST(decimalXml(produto.getBcICMSST()));
            icms202.setPICMSST(percentualXml(produto.getIcmsAliqST()));
            icms202.setVICMSST(decimalXml(produto.getICMSValorST()));
        } else if ("500".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms500 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
            icms.setICMSSN500(icms500);
            icms500.setCSOSN(grupoICMS);
            icms500.setOrig(produto.getOrigem());
        } else if ("900".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms900 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();
            icms.setICMSSN900(icms900);
            icms900.setOrig(produto.getOrigem());
            icms900.setCSOSN(grupoICMS);
            // 900 has independent parts: own ICMS only when an aliquot exists, ST only when an ST
            // aliquot exists, so either, both or neither can appear.
            if (produto.getIcmsAliq() != null) {
                icms900.setModBC(String.valueOf(produto.getIcmsmodbc()));
                icms900.setVBC(decimalXml(produto.getBcICMS()));
                setIfNotNull(produto.getIcmsredbc(), icms900::setPRedBC);
                icms900.setPICMS(percentualXml(produto.getIcmsAliq()));
                icms900.setVICMS(decimalXml(produto.getICMSValor()));
            }
            if (produto.getIcmsAliqST() != null) {
                icms900.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
                setIfNotNull(produto.getIcmsMVAST(), icms900::setPMVAST);
                setIfNotNull(produto.getIcmsredbcst(), icms900::setPRedBCST);
                icms900.setVBCST(decimalXml(produto.getBcICMSST()));
                icms900.setPICMSST(percentualXml(produto.getIcmsAliqST()));
                icms900.setVICMSST(decimalXml(produto.getICMSValorST()));
            }
            // The credit pair is written only when consumidor_final is 0.
            if (dados.inteiro("consumidor_final") == 0) {
                icms900.setPCredSN(percentualXml(produto.getIcmsaliqCreditoSn()));
                icms900.setVCredICMSSN(decimalXml(produto.getIcmsCred()));
            }
        }
    }

    private void preencherIcmsNormal(TNFe.InfNFe.Det.Imposto.ICMS icms, ProdutoList produto, String grupoICMS) {
        // CST groups; a CST outside the listed ones leaves the ICMS element with no group set.
        if ("00".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();
            icms.setICMS00(icms00);
            icms00.setCST(grupoICMS);
            icms00.setOrig(produto.getOrigem());
            icms00.setModBC(String.valueOf(produto.getIcmsmodbc()));
            icms00.setVBC(decimalXml(produto.getBcICMS()));
            icms00.setPICMS(percentualXml(produto.getIcmsAliq()));
            icms00.setVICMS(decimalXml(produto.getICMSValor()));
        } else if ("10".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS10();
            icms.setICMS10(icms10);
            icms10.setCST(grupoICMS);
            icms10.setOrig(produto.getOrigem());
            icms10.setModBC(String.valueOf(produto.getIcmsmodbc()));
            icms10.setVBC(decimalXml(produto.getBcICMS()));
            icms10.setPICMS(percentualXml(produto.getIcmsAliq()));
            icms10.setVICMS(decimalXml(produto.getICMSValor()));
            icms10.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
            setIfNotNull(produto.getIcmsMVAST(), icms10::setPMVAST);
            setIfNotNull(produto.getIcmsredbcst(), icms10::setPRedBCST);
            icms10.setVBCST(decimalXml(produto.getBcICMSST()));
            icms10.setPICMSST(percentualXml(produto.getIcmsAliqST()));
            icms10.setVICMSST(decimalXml(produto.getICMSValorST()));
        } else if ("20".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS20();
            icms.setICMS20(icms20);
            icms20.setCST(grupoICMS);
            icms20.setOrig(produto.getOrigem());
            // In CST 20 the base reduction is always written, as "0.00" when null, while CST 70
            // and 90 skip it when null.
            icms20.setPRedBC(percentualXml(produto.getIcmsredbc()));
            icms20.setModBC(String.valueOf(produto.getIcmsmodbc()));
            icms20.setVBC(decimalXml(produto.getBcICMS()));
            icms20.setPICMS(percentualXml(produto.getIcmsAliq()));
            icms20.setVICMS(decimalXml(produto.getICMSValor()));
        } else if ("30".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS30();
            icms.setICMS30(icms30);
            icms30.setCST(grupoICMS);
            icms30.setOrig(produto.getOrigem());
            icms30.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
            setIfNotNull(produto.getIcmsMVAST(), icms30::setPMVAST);
            setIfNotNull(produto.getIcmsredbcst(), icms30::setPRedBCST);
            icms30.setVBCST(decimalXml(produto.getBcICMSST()));
            icms30.setPICMSST(percentualXml(produto.getIcmsAliqST()));
            icms30.setVICMSST(decimalXml(produto.getICMSValorST()));
        } else if ("40".equals(grupoICMS) || "41".equals(grupoICMS) || "50".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
            icms.setICMS40(icms40);
            icms40.setCST(grupoICMS);
            icms40.setOrig(produto.getOrigem());
        } else if ("51".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS51();
            icms.setICMS51(icms51);
            icms51.setCST(grupoICMS);
            icms51.setOrig(produto.getOrigem());
        } else if ("60".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
            icms.setICMS60(icms60);
            icms60.setCST(grupoICMS);
            icms60.setOrig(produto.getOrigem());
        } else if ("70".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS70();
            icms.setICMS70(icms70);
            icms70.setCST(grupoICMS);
            icms70.setOrig(produto.getOrigem());
            icms70.setModBC(String.valueOf(produto.getIcmsmodbc()));
            setIfNotNull(produto.getIcmsredbc(), icms70::setPRedBC);
            icms70.setPICMS(percentualXml(produto.getIcmsAliq()));
            icms70.setVICMS(decimalXml(produto.getICMSValor()));
            icms70.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
            icms70.setVBC(decimalXml(produto.getBcICMS()));
            setIfNotNull(produto.getIcmsMVAST(), icms70::setPMVAST);
            setIfNotNull(produto.getIcmsredbcst(), icms70::setPRedBCST);
            icms70.setVBCST(decimalXml(produto.getBcICMSST()));
            icms70.setPICMSST(percentualXml(produto.getIcmsAliqST()));
            icms70.setVICMSST(decimalXml(produto.getICMSValorST()));
        } else if ("90".equals(grupoICMS)) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS90();
            icms.setICMS90(icms90);
            icms90.setCST(grupoICMS);
            icms90.setOrig(produto.getOrigem());
            // 90 mirrors 900: own ICMS and ST are each written only when their aliquot is present.
            if (produto.getIcmsAliq() != null) {
                icms90.setModBC(String.valueOf(produto.getIcmsmodbc()));
                setIfNotNull(produto.getIcmsredbc(), icms90::setPRedBC);
                icms90.setVBC(decimalXml(produto.getBcICMS()));
                icms90.setPICMS(percentualXml(produto.getIcmsAliq()));
                icms90.setVICMS(decimalXml(produto.getICMSValor()));
            }
            if (produto.getIcmsAliqST() != null) {
                icms90.setModBCST(String.valueOf(produto.getIcmsmodbcSt()));
                setIfNotNull(produto.getIcmsMVAST(), icms90::setPMVAST);
                setIfNotNull(produto.getIcmsredbcst(), icms90::setPRedBCST);
                icms90.setVBCST(decimalXml(produto.getBcICMSST()));
                icms90.setPICMSST(percentualXml(produto.getIcmsAliqST()));
                icms90.setVICMSST(decimalXml(produto.getICMSValorST()));
            }
        }
    }

    private void preencherIpi(TNFe.InfNFe.Det.Imposto imposto, ProdutoList produto) {
        // No IPI element at all when IPI is inactive or its CST is blank.
        if (!produto.isIPIAtivo()) {
            return;
        }
        String grupoIpi = texto(produto.getCstIpi());
        if (grupoIpi.isBlank()) {
            return;
        }
        TIpi ipi = new TIpi();
        // cEnq is the same fixed code for every item.
        ipi.setCEnq("999");
        imposto.getContent().add((new ObjectFactory()).createTNFeInfNFeDetImpostoIPI(ipi));
        // CSTs 00, 49, 50 and 99 get IPITrib; every other non-blank CST gets IPINT carrying only
        // the CST.
        if ("00".equals(grupoIpi) || "49".equals(grupoIpi) || "50".equals(grupoIpi) || "99".equals(grupoIpi)) {
            TIpi.IPITrib ipiTrib = new TIpi.IPITrib();
            ipi.setIPITrib(ipiTrib);
            ipiTrib.setCST(grupoIpi);
            // A base value selects the rate form; otherwise a quantity selects the unit form; with
            // neither, IPITrib carries only the CST.
            if (produto.getIPIBC() != null) {
                ipiTrib.setVBC(decimalXml(produto.getIPIBC()));
                ipiTrib.setPIPI(percentualXml(produto.getIPIPorcentagem()));
                ipiTrib.setVIPI(decimalXml(produto.getIPIValor()));
            } else if (produto.getIPIQuantidade() != null) {
                ipiTrib.setQUnid(decimalXml(produto.getIPIQuantidade()));
                ipiTrib.setVUnid(decimalXml(produto.getIPIReais()));
                ipiTrib.setVIPI(decimalXml(produto.getIPIValor()));
            }
        } else {
            TIpi.IPINT ipint = new TIpi.IPINT();
            ipi.setIPINT(ipint);
            ipint.setCST(grupoIpi);
        }
    }

    private void preencherPis(TNFe.InfNFe.Det.Imposto imposto, ProdutoList produto) {
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
        // The PIS element is added for every item, even when its CST is blank.
        imposto.getContent().add((new ObjectFactory()).createTNFeInfNFeDetImpostoPIS(pis));
        String cst = texto(produto.getCstPis());
        // 01 and 02 use the rate form, 03 the quantity form, 04 to 09 the non-taxed group, and any
        // other CST, blank included, the PISOutr group.
        if ("01".equals(cst) || "02".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
            pis.setPISAliq(pisAliq);
            pisAliq.setCST(cst);
            pisAliq.setVBC(decimalXml(produto.getPisBc()));
            pisAliq.setPPIS(percentualXml(produto.getPisPorcentagem()));
            pisAliq.setVPIS(decimalXml(produto.getPisValor()));
        } else if ("03".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
            pis.setPISQtde(pisQtde);
            pisQtde.setCST(cst);
            pisQtde.setQBCProd(decimalXml(produto.getPisQuantidade()));
            pisQtde.setVAliqProd(decimalXml(produto.getPisReais()));
            pisQtde.setVPIS(decimalXml(produto.getPisValor()));
        } else if (!"04".equals(cst) && !"05".equals(cst) && !"06".equals(cst) && !"07".equals(cst) && !"08".equals(cst) && !"09".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
            pis.setPISOutr(pisOutr);
            pisOutr.setCST(cst);
            // In PISOutr a percentage selects base and rate; without one the quantity and unit
            // value are written, as zero when null.
            if (produto.getPisPorcentagem() != null) {
                pisOutr.setVBC(decimalXml(produto.getPisBc()));
                pisOutr.setPPIS(percentualXml(produto.getPisPorcentagem()));
            } else {
                pisOutr.setQBCProd(decimalXml(produto.getPisQuantidade()));
                pisOutr.setVAliqProd(decimalXml(produto.getPisReais()));
            }
            pisOutr.setVPIS(decimalXml(produto.getPisValor()));
        } else {
            TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
            pis.setPISNT(pisNT);
            pisNT.setCST(cst);
        }
    }

    private void preencherCofins(TNFe.InfNFe.Det.Imposto imposto, ProdutoList produto) {
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
        // COFINS follows the same CST ranges and choices as preencherPis, reading the COFINS
        // getters.
        imposto.getContent().add((new ObjectFactory()).createTNFeInfNFeDetImpostoCOFINS(cofins));
        String cst = texto(produto.getCstCofins());
        if ("01".equals(cst) || "02".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq aliq = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
            cofins.setCOFINSAliq(aliq);
            aliq.setCST(cst);
            aliq.setVBC(decimalXml(produto.getCofinsBC()));
            aliq.setPCOFINS(percentualXml(produto.getCofinsPorcentagem()));
            aliq.setVCOFINS(decimalXml(produto.getCofinsValor()));
        } else if ("03".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde qtde = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();
            cofins.setCOFINSQtde(qtde);
            qtde.setCST(cst);
            qtde.setQBCProd(decimalXml(produto.getCofinsQuantidade()));
            qtde.setVAliqProd(decimalXml(produto.getCofinsReais()));
            qtde.setVCOFINS(decimalXml(produto.getCofinsValor()));
        } else if (!"04".equals(cst) && !"05".equals(cst) && !"06".equals(cst) && !"07".equals(cst) && !"08".equals(cst) && !"09".equals(cst)) {
            TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr outr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
            cofins.setCOFINSOutr(outr);
            outr.setCST(cst);
            if (produto.getCofinsPorcentagem() != null) {
                outr.setVBC(decimalXml(produto.getCofinsBC()));
                outr.setPCOFINS(percentualXml(produto.getCofinsPorcentagem()));
            } else {
                outr.setQBCProd(decimalXml(produto.getCofinsQuantidade()));
                outr.setVAliqProd(decimalXml(produto.getCofinsReais()));
            }
            outr.setVCOFINS(decimalXml(produto.getCofinsValor()));
        } else {
            TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT nt = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
            cofins.setCOFINSNT(nt);
            nt.setCST(cst);
        }
    }

    // tag total -----------------------------------------------
    private TNFe.InfNFe.Total totaisDaNFe() {
        // TotalizadorFiscal sums the items, then vNF is overwritten with valor_total_nota, so the
        // typed note total is what goes into the total group.
        TotalListProduto totais = TotalizadorFiscal.somar(dados.getProdutos());
        totais.setvNF(dados.decimal("valor_total_nota"));
        return TotalNfeXmlFactory.criar(totais, dados.getProdutos(), this::decimalXml, true);
    }

    // tag infRespTec
    private TInfRespTec dadosDoResponsavelTecnico() {
        // Only emitters in MS, SC, TO, PR or PE get this group; for any other UF, blank included,
        // null is returned.
        String uf = texto(listEndereco.getUf());
        if (!"MS".equals(uf) && !"SC".equals(uf) && !"TO".equals(uf) && !"PR".equals(uf) && !"PE".equals(uf)) {
            return null;
        }
        TInfRespTec infRespTec = new TInfRespTec();
        // Fixed contact values, the same for every note and every emitter.
        infRespTec.setCNPJ("00000000000000");
        infRespTec.setEmail("contato@softwarehouse.example");
        infRespTec.setXContato("Responsavel Tecnico");
        infRespTec.setFone("00000000000");
        return infRespTec;
    }

    public String enviarNFE(TNFe nFe) {
        try {
          // Serializes as a synchronous lot; any exception is caught and an empty string returned,
          // so callers must check for it.
          return LoteNfeXml.serializar(nFe, ModoEnvioLote.SINCRONO);
        } catch (Exception e) {
            return "";
        }
    }

    private String chaveDeAcesso(String x) {
        // Besides returning the id, stores the check digit in cDV for the ide group built
        // afterwards.
        ChaveAcessoNfe.ChaveGerada chaveGerada = ChaveAcessoNfe.gerar(x);
        cDV = chaveGerada.digitoVerificador();
        return chaveGerada.id();
    }

    protected String codMunicipio(String uf, String municipio) {
        // Looks up by exact municipality name and UF and returns iduf followed by idmunicipio; if
        // no row matches or the query throws, both parts stay empty and the result is "".
        String codUF = "",
               codMun = "";
        // A new connection is opened and closed per lookup, so a note with dest, entrega and
        // retirada makes several queries.
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement("select idmunicipio, iduf from inf_ibge where municipio = ? and uf = ?")) {
            ps.setString(1, municipio);
            ps.setString(2, uf);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    codMun = rs.getString("idmunicipio");
                    codUF = rs.getString("iduf");
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return codUF + codMun;
    }

    protected String codUF(String uf) {
        // Returns iduf of the first inf_ibge row for the UF, or "" when there is none or the query
        // fails.
        String idUF = "";
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement("select * from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    idUF = rs.getString("iduf");
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return idUF;
    }

    private String retornaDataNfe(java.util.Date dataASerFormatada) {
        try {
            // Formats through DataHoraFiscal; on failure logs and returns null, which leaves the
            // date tag unset.
            return DataHoraFiscal.formatar(dataASerFormatada);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return null;
        }
    }

    private String getPais() {
        // Returns "2496" only for the exact text "ESTADOS UNIDOS" and "1058" for anything else,
        // blank included.
        String pais = dados.texto("dest_pais");
        if ("ESTADOS UNIDOS".equals(pais)) {
            return "2496";
        }
        return "1058";
    }

    private java.util.Date dataEmissao() {
        // Each call parses datahora_emissao again, so the key, ide and the tax context all read
        // the same text.
        return data(dados.texto("datahora_emissao"));
    }

    private java.util.Date data(String texto) {
        try {
            // Parses with the format from Datas.getDataViewV; a blank or malformed text yields the
            // current date instead of an error.
            return Datas.getDataViewV().parse(texto);
        } catch (Exception e) {
            return new java.util.Date();
        }
    }

    private BigDecimal totalProduto(ProdutoGetter getter) {
        // Sums one field over all products, counting null as zero; with no products the sum is
        // zero.
        BigDecimal total = BigDecimal.ZERO;
        for (ProdutoList produto : dados.getProdutos()) {
            total = total.add(valorDecimal(getter.get(produto)));
        }
        return total;
    }

    private BigDecimal decimal(String valor) {
        // Strict parse for money from table rows: blank throws, and a NumberFormatException from
        // FormatGeral.parseDinheiro is rethrown with the offending text.
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException("Valor monetario em branco no XML da NF-e");
        }
        try {
            return FormatGeral.parseDinheiro(valor);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Valor monetario invalido no XML da NF-e: " + valor, e);
        }
    }

    private BigDecimal valorDecimal(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String decimalXml(BigDecimal valor) {
        // Writes the value with its own scale and no rounding: 10.5 gives "10.5", 1E+3 gives
        // "1000", null gives "0".
        return valorDecimal(valor).toPlainString();
    }

    private String percentualXml(BigDecimal valor) {
        BigDecimal normalizado = valorDecimal(valor);
        // Clamps the scale to 2..4 with HALF_UP: 18 gives "18.00", 4.65 stays "4.65", 1.23456
        // gives "1.2346", null gives "0.00".
        int escala = Math.max(2, Math.min(4, normalizado.scale()));
        return normalizado.setScale(escala, RoundingMode.HALF_UP).toPlainString();
    }

    private void setIfNotNull(BigDecimal valor, ValorSetter setter) {
        // Leaves the tag unset for null instead of writing zero, and formats present values as
        // percentages.
        if (valor != null) {
            setter.set(percentualXml(valor));
        }
    }

    private String valorLinha(List<String> linha, int coluna) {
        // Returns "" for a null row, a negative or out-of-range column, or a null cell, so short
        // rows never throw here.
        if (linha == null || coluna < 0 || coluna >= linha.size()) {
            return "";
        }
        String valor = linha.get(coluna);
        return valor == null ? "" : valor;
    }

    private String texto(String valor) {
        // Null becomes "" and other text is trimmed; most length checks above rely on this.
        return valor == null ? "" : valor.trim();
    }

    private String textoOpcional(String valor) {
        String resultado = texto(valor);
        // Blank after trimming becomes null so optional tags are omitted.
        return resultado.isBlank() ? null : resultado;
    }

    private String valorOuPadrao(String valor, String padrao) {
        String texto = texto(valor);
        // Trims first, so padrao is used for null, empty or whitespace-only input.
        return texto.isBlank() ? padrao : texto;
    }

    private String substring(String valor, int inicio, int fim) {
        // Trims, returns "" when the text is not longer than inicio, and otherwise cuts at fim or
        // the end: (" 4 ", 0, 2) gives "4" and ("0399", 0, 2) gives "03".
        String texto = texto(valor);
        if (texto.length() <= inicio) {
            return "";
        }
        return texto.substring(inicio, Math.min(texto.length(), fim));
    }

    private String formatarNumero(int numero, int casas) {
        // Zero-pads to casas digits: 7 with 3 gives "007"; wider numbers keep all digits, so 1000
        // with 3 gives "1000", and -7 gives "-07".
        return String.format("%0" + casas + "d", numero);
    }

    /**
     * Lets totalProduto take getter references such as ProdutoList::getDesc.
     */
    private interface ProdutoGetter {
        BigDecimal get(ProdutoList produto);
    }

    /**
     * Lets setIfNotNull take setter references of the generated ICMS groups.
     */
    private interface ValorSetter {
        void set(String valor);
    }

    /**
     * Immutable result of gerar: the serialized lot (empty when serialization failed), the key id
     * and the numeric code actually used, which may have been drawn at random.
     */
    public static final class Resultado {

        private final String xmlEnvio;
        private final String chave;
        private final int codigoNumerico;

        public Resultado(String xmlEnvio, String chave, int codigoNumerico) {
            this.xmlEnvio = xmlEnvio;
            this.chave = chave;
            this.codigoNumerico = codigoNumerico;
        }

        public String getXmlEnvio() {
            return xmlEnvio;
        }

        public String getChave() {
            return chave;
        }

        public int getCodigoNumerico() {
            return codigoNumerico;
        }
    }
}
