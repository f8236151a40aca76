/*
 * Creates, sends, checks, cancels and downloads boletos against an Inter connection, keeping each
 * bank response tied to a local record held by BoletosDao. novo validates payer, amount and due
 * date and stores a draft carrying its JSON request. emitir marks the record through the DAO
 * before the API call, so a repeated call only queries. A query goes by protocol when there is
 * one; otherwise recuperar searches by seu-numero across 30-day windows. Each bank response passes
 * validarResposta before guardar writes it, and every public instance method first calls
 * AcessoModuloBoletos.verificar.
 */
package financeiro.boleto.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.api.ApiBoletosClient;
import financeiro.boleto.api.ConexaoBoleto;
import financeiro.boleto.dao.BoletosDao;
import financeiro.boleto.model.BoletoLocal;
import financeiro.boleto.model.PagadorBoleto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BoletosService {
    private static final SecureRandom ALEATORIO = new SecureRandom();
    /**
     * Calendar days and the same-day cutoff are measured in this zone, not the machine's.
     */
    private static final ZoneId FUSO_INTER = ZoneId.of("America/Sao_Paulo");

    private final BoletosDao dao; private final ApiBoletosClient api;

    public BoletosService() { this(new BoletosDao(), new ApiBoletosClient()); }
    public BoletosService(BoletosDao d, ApiBoletosClient a) { dao=d; api=a; }

    public List<BoletoLocal> listar(int pagina) throws Exception { AcessoModuloBoletos.verificar(); return dao.listar(pagina); }
    public BoletoLocal obter(UUID id) throws Exception { AcessoModuloBoletos.verificar(); return dao.obter(id); }
    public List<PagadorBoleto> clientes(String busca) throws Exception { AcessoModuloBoletos.verificar(); return dao.clientes(busca); }

    public BoletoLocal novo(ConexaoBoleto c, PagadorBoleto sel, BigDecimal valor, LocalDate venc) throws Exception {
        AcessoModuloBoletos.verificar();
        if (c==null || !c.ativa() || !"INTER".equals(c.banco())) throw new IllegalArgumentException("Selecione uma conexao Inter de boletos ativa.");
        if (sel==null) throw new IllegalArgumentException("Selecione um cliente cadastrado.");
        // The payer is reloaded by type and id, so the draft uses stored data rather than the
        // selected object.
        PagadorBoleto p=dao.cliente(sel.tipoCliente(), sel.idCliente()); p.validar(); validarValorData(valor,venc);
        // Exact: validarValorData already rejected more than two significant decimals, e.g. 10.500
        // becomes 10.50.
        valor=valor.setScale(2, RoundingMode.UNNECESSARY);
        UUID id=UUID.randomUUID();
        // 70 random bits take at most 14 base-36 digits, so the seu-numero has at most 15
        // characters; recuperar later searches by this value.
        String seu="E"+new BigInteger(70, ALEATORIO).toString(36).toUpperCase(Locale.ROOT);
        String pedido=pedido(id,seu,p,valor,venc);
        BoletoLocal b=new BoletoLocal(id,seu,null,c.id(),p.nome(),valor,venc,LocalDate.now(),null,"RASCUNHO",pedido,null);
        // Access is checked again right before the write.
        AcessoModuloBoletos.verificar(); dao.salvarRascunho(b,p); return b;
    }

    public BoletoLocal emitir(UUID id) throws Exception {
        AcessoModuloBoletos.verificar(); BoletoLocal b=dao.obter(id);
        // A draft may have become invalid since it was created, e.g. due today after the cutoff;
        // other states skip this check.
        if (b.rascunho()) validarValorData(b.valorNominal(),b.vencimento());
        AcessoModuloBoletos.verificar();
        // Marca o pedido imediatamente antes da saida; se ja estava marcado, apenas consulta.
        if (!dao.iniciarEnvio(id)) return consultar(id);
        // Reloaded after marking so the request uses the record as the DAO now holds it.
        b=dao.obter(id);
        try { return guardar(b, api.emitir(b.conexaoId(), b.pedidoJson())); }
        catch (AcessoModuloBoletos.Bloqueado e) { dao.naoEnviado(id); throw e; }
        catch (ApiBoletosClient.Falha e) {
            // Marked not sent only when the client reports the request never left; otherwise the
            // bank may have it, so the record is marked uncertain for a later query or recovery.
            if (e.emissaoNaoEnviada()) dao.naoEnviado(id); else dao.incerto(id);
            throw e;
        } catch (Exception e) { dao.incerto(id); throw e; }
    }

    /**
     * A draft was never sent, so it returns unchanged with no bank call; the empty hooks add no
     * pre-call step and no write guard.
     */
    public BoletoLocal consultar(UUID id) throws Exception { AcessoModuloBoletos.verificar(); BoletoLocal b=dao.obter(id); if(b.rascunho()) return b; return consultar(b, ()->{}, cx->{}); }

    /**
     * Atualiza um boleto elegivel para sincronizacao: {@code antes} roda antes de cada
     * chamada bancaria e {@code guarda} acompanha a gravacao do resultado.
     */
    public BoletoLocal consultarSincronizacao(UUID id, AntesConsulta antes,
                                              BoletosDao.GuardaAtualizacao guarda) throws Exception {
        AcessoModuloBoletos.verificar(); BoletoLocal b=dao.obter(id);
        // Records the DAO does not consider eligible come back untouched.
        if (!BoletosDao.elegivel(b)) return b;
        return consultar(b, antes, guarda);
    }

    private BoletoLocal consultar(BoletoLocal b, AntesConsulta antes,
                                  BoletosDao.GuardaAtualizacao guarda) throws Exception {
        // Without a protocol the charge can only be found by searching.
        if (!b.temProtocolo()) return recuperar(b, antes, guarda);
        antes.executar();
        return guardar(b, api.consultar(b.conexaoId(), b.codigoSolicitacao()), guarda);
    }

    /**
     * Localiza a cobranca de um pedido sem protocolo pesquisando por seu-numero em periodos
     * de 30 dias. Exige seu-numero exato, periodos completos e uma unica cobranca vinculada;
     * qualquer divergencia lanca excecao e preserva o pedido.
     */
    private BoletoLocal recuperar(BoletoLocal b, AntesConsulta antes,
                                  BoletosDao.GuardaAtualizacao guarda) throws Exception {
        Map<String, JsonNode> candidatos = new LinkedHashMap<>();
        LocalDate hoje = LocalDate.now(FUSO_INTER);
        // Refused before any request when recovery would start more than two years back.
        if (b.inicioRecuperacao().isBefore(hoje.minusYears(2)))
            throw new IllegalArgumentException("Emissao antiga sem protocolo. Solicite verificacao ao suporte antes de nova emissao.");
        // Example: a start 45 days back gives two windows, 45 to 16 days back and then 15 days
        // back to today.
        for (LocalDate inicio=b.inicioRecuperacao(); !inicio.isAfter(hoje); inicio=inicio.plusDays(30)) {
            LocalDate fim=inicio.plusDays(29).isAfter(hoje)?hoje:inicio.plusDays(29);
            // -1 means page 0 is unread; later pages must repeat page 0's totals.
            long total=-1; int paginas=-1, lidos=0, pagina=0;
            Set<String> protocolosPeriodo=new HashSet<>();
            while (pagina < 1000) {
                antes.executar();
                JsonNode r=api.listar(b.conexaoId(), inicio, fim, b.seuNumero(), pagina);
                if (!r.path("itens").isArray() || !r.path("pagina").isIntegralNumber()
                        || r.path("pagina").asInt()!=pagina || !r.path("totalPaginas").isIntegralNumber()
                        || !r.path("totalElementos").isIntegralNumber())
                    throw recuperacaoInvalida();
                int p=r.path("totalPaginas").asInt();
                long t=r.path("totalElementos").asLong();
                // Totals must be plausible and stable: at most 50 items per page, 1000 pages and
                // 50,000 elements; a non-empty result must report pages, an empty one at most one;
                // and every page must repeat the same totals.
                if (p<0 || p>1000 || t<0 || t>50_000 || (t>0 && p==0)
                        || (t==0 && p>1) || (pagina>0 && (p!=paginas || t!=total))
                        || r.path("itens").size()>50)
                    throw recuperacaoInvalida();
                paginas=p; total=t; lidos+=r.path("itens").size();
                for (JsonNode item : r.path("itens")) {
                    // A decisao exige o seu-numero exato.
                    if (!b.seuNumero().equals(item.path("seuNumero").asText()))
                        throw recuperacaoInvalida();
                    // b has no protocol here, so the item must match fully: code format,
                    // connection, amount, due date and payer document.
                    validarResposta(b,item);
                    String codigo=item.path("codigoSolicitacao").asText();
                    // A code repeated within one window is inconsistent; the same code in another
                    // window is accepted only if the item is identical.
                    if (!protocolosPeriodo.add(codigo)) throw recuperacaoInvalida();
                    JsonNode anterior=candidatos.putIfAbsent(codigo,item);
                    if (anterior != null && !anterior.equals(item)) throw recuperacaoInvalida();
                }
                // On the last page (page 0 when totalPaginas is 0), the items read must add up to
                // totalElementos; e.g. 73 elements over 2 pages arrive as 50 then 23.
                if (pagina >= Math.max(0,paginas-1)) {
                    if (lidos != total) throw recuperacaoInvalida();
                    break;
                }
                if (pagina == 999) throw recuperacaoInvalida();
                pagina++;
            }
        }
        // Exactly one charge must match across all windows; none or several leave the record as it
        // was.
        if (candidatos.size()!=1)
            throw new IllegalArgumentException(candidatos.isEmpty()
                ?"Emissao ainda nao localizada no banco. O pedido permanece pendente; nenhuma nova cobranca foi enviada. Consulte novamente mais tarde."
                :"Mais de uma cobranca encontrada para este pedido. Solicite verificacao ao suporte; nenhuma cobranca foi alterada.");
        String codigo=candidatos.keySet().iterator().next();
        // The listing item is not stored; the full charge is fetched by its code and validated
        // again in guardar.
        antes.executar();
        return guardar(b, api.consultar(b.conexaoId(),codigo), guarda);
    }

    private static IllegalArgumentException recuperacaoInvalida() {
        return new IllegalArgumentException("A consulta de recuperacao nao retornou um periodo completo e consistente. O pedido continua preservado.");
    }
    /**
     * Needs the bank protocol; the reply goes through the same validation and storage as a query.
     */
    public BoletoLocal cancelar(UUID id, String motivo) throws Exception { AcessoModuloBoletos.verificar(); BoletoLocal b=dao.obter(id); if(!b.temProtocolo()) throw new IllegalArgumentException("Aguarde a confirmacao da emissao."); return guardar(b, api.cancelar(b.conexaoId(),b.codigoSolicitacao(),motivo)); }
    /**
     * Returns the API's bytes without storing anything.
     */
    public byte[] pdf(UUID id) throws Exception { AcessoModuloBoletos.verificar(); BoletoLocal b=dao.obter(id); if(!b.temProtocolo()) throw new IllegalArgumentException("Atualize a situacao para obter o boleto emitido."); return api.pdf(b.conexaoId(),b.codigoSolicitacao()); }

    private BoletoLocal guardar(BoletoLocal b, JsonNode r) throws Exception {
        return guardar(b, r, ignorado -> { });
    }

    private BoletoLocal guardar(BoletoLocal b, JsonNode r,
                                BoletosDao.GuardaAtualizacao guarda) throws Exception {
        validarResposta(b,r);
        String s=r.path("situacao").asText();
        // Stores the code, the status and the whole response as JSON, passing the guard on to the
        // DAO.
        dao.atualizar(b.idExterno(),r.path("codigoSolicitacao").asText(),s,ApiBoletosClient.JSON.writeValueAsString(r),guarda);
        // Reloaded so the caller gets the record as stored.
        return dao.obter(b.idExterno());
    }

    /**
     * Confere se a resposta do banco pertence a este boleto. Para boleto com protocolo,
     * respostas EM_PROCESSAMENTO ou FALHA_EMISSAO podem vir sem seu-numero, valor,
     * vencimento ou documento do pagador.
     */
    static void validarResposta(BoletoLocal b, JsonNode r) {
        try {
            // Code format and seu-numero may be off only for a record with a protocol, in
            // EM_PROCESSAMENTO or FALHA_EMISSAO, whose seuNumero is an explicit JSON null; path()
            // returns a missing node for an absent field, and that is not null, so an absent
            // seuNumero fails.
            if ((!r.path("codigoSolicitacao").asText().matches("[A-Za-z0-9-]{1,120}")
                        || !b.seuNumero().equals(r.path("seuNumero").asText()))
                    && (!b.temProtocolo()
                        || !Set.of("EM_PROCESSAMENTO", "FALHA_EMISSAO")
                                .contains(r.path("situacao").asText())
                        || !r.path("seuNumero").isNull()))
                throw new IllegalArgumentException();
            // With a protocol the code must equal the stored one; an absent or malformed conexaoId
            // makes UUID.fromString throw, which ends in the catch.
            if ((b.temProtocolo() && !b.codigoSolicitacao()
                        .equals(r.path("codigoSolicitacao").asText()))
                    || !b.conexaoId().equals(UUID.fromString(r.path("conexaoId").asText()))
                    || !r.path("situacao").asText().matches("[A-Z_]{1,40}"))
                throw new IllegalArgumentException();
            boolean parcial=b.temProtocolo() && Set.of("EM_PROCESSAMENTO", "FALHA_EMISSAO")
                    .contains(r.path("situacao").asText());
            // compareTo treats 10.5 and 10.50 as equal; a partial response may skip this only with
            // an explicit null.
            if ((!parcial || !r.path("valorNominal").isNull())
                    && (!r.path("valorNominal").isNumber()
                        || b.valorNominal().compareTo(r.path("valorNominal").decimalValue()) != 0))
                throw new IllegalArgumentException();
            if ((!parcial || !r.path("vencimento").isNull())
                    && !b.vencimento().equals(LocalDate.parse(r.path("vencimento").asText())))
                throw new IllegalArgumentException();
            // The expected document comes from the stored request, which pedido wrote as digits
            // only, and the response value is reduced to digits before comparing.
            String documento=ApiBoletosClient.JSON.readTree(b.pedidoJson()).path("pagador")
                    .path("cpfCnpj").asText();
            if ((!parcial || !r.path("documentoPagador").isNull())
                    && !documento.equals(PagadorBoleto.digitos(r.path("documentoPagador").asText())))
                throw new IllegalArgumentException();
        } catch (Exception e) {
            // Every mismatch or parse error becomes this one message, so callers cannot tell which
            // field failed.
            throw new IllegalArgumentException("A resposta nao corresponde a este boleto. O pedido foi preservado para verificacao.");
        }
    }
    public static void validarValorData(BigDecimal valor, LocalDate venc) {
        // Bounds 2.50 and 99999999.99 are inclusive; stripTrailingZeros lets 3.500 pass but
        // rejects 3.005.
        if (valor==null || valor.compareTo(new BigDecimal("2.50"))<0 || valor.compareTo(new BigDecimal("99999999.99"))>0 || valor.stripTrailingZeros().scale()>2) throw new IllegalArgumentException("Informe um valor a partir de R$ 2,50, com ate duas casas decimais.");
        // O dia de referencia e o do fuso do Inter.
        LocalDate hoje=LocalDate.now(FUSO_INTER);
        if (venc==null||venc.isBefore(hoje)||venc.isAfter(hoje.plusYears(10))) throw new IllegalArgumentException("Informe vencimento a partir de hoje, dentro dos proximos dez anos.");
        // Due today is refused from any moment after 19:59:59, including fractions of that second.
        if (venc.equals(hoje) && LocalTime.now(FUSO_INTER).isAfter(LocalTime.of(19,59,59)))
            throw new IllegalArgumentException("O horario de emissao com vencimento hoje encerrou no Inter. Escolha uma data a partir de amanha.");
    }

    static String pedido(UUID id,String seu,PagadorBoleto p,BigDecimal valor,LocalDate venc) throws Exception {
        ObjectNode n=ApiBoletosClient.JSON.createObjectNode().put("idExterno",id.toString()).put("seuNumero",seu).put("tipoClienteErp",p.tipoCliente()).put("idClienteErp",p.idCliente()).put("valorNominal",valor).put("vencimento",venc.toString()).put("diasAposVencimento",30);
        // Any type other than PF is sent as JURIDICA; document, phone and postal code become
        // digits, a null email or complement becomes empty, and the state code is upper-cased.
        n.putObject("pagador").put("tipoPessoa","PF".equals(p.tipoCliente())?"FISICA":"JURIDICA").put("cpfCnpj",PagadorBoleto.digitos(p.cpfCnpj())).put("nome",p.nome()).put("email",vazio(p.email())).put("telefone",PagadorBoleto.digitos(p.telefone())).put("cep",PagadorBoleto.digitos(p.cep())).put("endereco",p.endereco()).put("numero",p.numero()).put("complemento",vazio(p.complemento())).put("bairro",p.bairro()).put("cidade",p.cidade()).put("uf",p.uf().toUpperCase(Locale.ROOT));
        return ApiBoletosClient.JSON.writeValueAsString(n);
    }
    /**
     * Null becomes empty; other values are trimmed.
     */
    private static String vazio(String s){return s==null?"":s.trim();}
    /** Executado imediatamente antes de cada chamada bancaria. */
    @FunctionalInterface public interface AntesConsulta { void executar() throws Exception; }
}
